/*
 * Builds a variant of the OIDC test initializer that selects the storage-and-cookie state manager
 * instead of the cookie-only one. It does not call its parent's initialize, so it repeats the
 * parent's properties itself. The one it leaves out is the logging resource, which it does not
 * set. Its property source is also placed first in the environment.
 */
package net.shibboleth.sp.oidc.flows;

import javax.annotation.Nonnull;

import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockPropertySource;

public class TestSPOIDCEnvironmentApplicationContextInitializerWithStorageService
        extends TestSPOIDCEnvironmentApplicationContextInitializer {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(TestSPOIDCEnvironmentApplicationContextInitializerWithStorageService.class);
    
    /**
     * A fresh source is built rather than extending the parent's. Any property added to the parent
     * therefore has to be copied here before it applies to this variant.
     */
    @Override
    public void initialize(@Nonnull final ConfigurableApplicationContext applicationContext) {
        
        MockPropertySource mock = new MockPropertySource();
        mock.setProperty("idp.home", "classpath:/net/shibboleth/idp/module");
        mock.setProperty("idp.webflows", "classpath*:/flows");
        mock.setProperty("sp.service.agents.resources", "test.sp.oidc.AgentResolverResources");
        // With this manager, state is kept in the storage service, which is where
        // OIDCTokenConsumerFlowUsingStorageServiceTest writes its state record.
        mock.setProperty("sp.stateToken.Manager", "shibboleth.sp.StorageAndCookieStateManager");
        mock.setProperty("sp.oidc.HttpClient", "Mock.HttpClient");
        mock.setProperty("sp.agent.authn.method", "basic");
        mock.setProperty("sp.oidc.resolveAttributes", "true");
        mock.setProperty("sp.oidc.idtoken.validateAcrValue", "true");
        mock.setProperty("sp.stateToken.sealed", "false");
        mock.setProperty("sp.oidc.defaultClientSecret", "secret");
        mock.setProperty("sp.stateToken.checkReplay", "true");
        

        mock.setProperty("idp.additionalProperties", "/conf/ldap.properties, /conf/saml-nameid.properties, "
                + "/conf/services.properties, /conf/admin/admin.properties, /conf/authn/authn.properties, "
                + "/conf/c14n/subject-c14n.properties, /credentials/secrets.properties, "
                + "/conf/sp/sp.properties, /conf/sp/oidc.properties,  /conf/sp/oidc-test.properties");
        
        // Placed first, so these values override the same keys in any other source.
        applicationContext.getEnvironment().getPropertySources().addFirst(mock);
        log.info("Prepending properties '{}'", mock.getSource());
        
    }

}
