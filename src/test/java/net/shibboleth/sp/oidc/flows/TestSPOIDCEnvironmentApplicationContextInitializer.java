/*
 * Supplies a test property source for the OIDC SP flow tests and places it ahead of every other
 * source in the Spring environment, so its values take precedence. It points the home and flow
 * locations at the classpath and selects the cookie state manager with unsealed state tokens and
 * replay checking. It also routes OIDC HTTP calls to a mock client, enables attribute resolution
 * and ACR validation, and lists the extra property files to load.
 */
package net.shibboleth.sp.oidc.flows;

import javax.annotation.Nonnull;

import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.sp.flows.TestSPEnvironmentApplicationContextInitializer;

import org.slf4j.Logger;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockPropertySource;

public class TestSPOIDCEnvironmentApplicationContextInitializer extends TestSPEnvironmentApplicationContextInitializer {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(TestSPOIDCEnvironmentApplicationContextInitializer.class);
    
    /**
     * The superclass initialize is not called, so this class adds only the properties set here.
     */
    public void initialize(@Nonnull final ConfigurableApplicationContext applicationContext) {
        
        MockPropertySource mock = new MockPropertySource();
        mock.setProperty("idp.home", "classpath:/net/shibboleth/idp/module");
        mock.setProperty("idp.webflows", "classpath*:/flows");
        mock.setProperty("idp.service.logging.resource", "/logback-flow-test.xml");
        mock.setProperty("sp.service.agents.resources", "test.sp.oidc.AgentResolverResources");
        mock.setProperty("sp.stateToken.Manager", "shibboleth.sp.CookieStateManager");
        // Names the bean used for OIDC HTTP traffic, so token and user-info requests go to a mock.
        mock.setProperty("sp.oidc.HttpClient", "Mock.HttpClient");
        mock.setProperty("sp.agent.authn.method", "basic");
        mock.setProperty("sp.oidc.resolveAttributes", "true");
        mock.setProperty("sp.oidc.idtoken.validateAcrValue", "true");
        mock.setProperty("sp.stateToken.sealed", "false");
        mock.setProperty("sp.oidc.defaultClientSecret", "secret");
        mock.setProperty("sp.stateToken.checkReplay", "true");
        

        // A comma-separated list of property files, with the OIDC test properties last.
        mock.setProperty("idp.additionalProperties", "/conf/ldap.properties, /conf/saml-nameid.properties, "
                + "/conf/services.properties, /conf/admin/admin.properties, /conf/authn/authn.properties, "
                + "/conf/c14n/subject-c14n.properties, /credentials/secrets.properties, "
                + "/conf/sp/sp.properties, /conf/sp/oidc.properties,  /conf/sp/oidc-test.properties");
        
        // addFirst gives these values precedence over any property source already registered.
        applicationContext.getEnvironment().getPropertySources().addFirst(mock);
        log.info("Prepending properties '{}'", mock.getSource());
        
    }

}
