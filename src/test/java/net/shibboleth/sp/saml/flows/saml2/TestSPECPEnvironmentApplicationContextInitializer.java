/*
 * Builds the mock Spring environment for these SAML flow tests, adding agent resource,
 * authentication-method, state-token and extra property-file settings on top of the superclass's
 * test properties.
 */
package net.shibboleth.sp.saml.flows.saml2;

import javax.annotation.Nonnull;

import net.shibboleth.sp.flows.TestSPEnvironmentApplicationContextInitializer;

import org.springframework.mock.env.MockPropertySource;

public class TestSPECPEnvironmentApplicationContextInitializer extends TestSPEnvironmentApplicationContextInitializer {

    /** {@inheritDoc} */
    @Override protected void addProperties(@Nonnull final MockPropertySource mock) {
        // Called first so the values set below replace any same-named keys the parent already put
        // in the mock source.
        super.addProperties(mock);
        
        mock.setProperty("sp.service.agents.resources", "test.sp.saml.AgentResolverResources");
        mock.setProperty("sp.agent.authn.method", "basic");
        
        mock.setProperty("sp.stateToken.sealed", "false");
        
        // The three concatenated literals form one comma-separated list of property-file paths.
        mock.setProperty("idp.additionalProperties", "/conf/ldap.properties, /conf/saml-nameid.properties, /conf/services.properties, /conf/admin/admin.properties,"
        + " /conf/authn/authn.properties, /conf/c14n/subject-c14n.properties, /credentials/secrets.properties,"
        + " /conf/sp/sp.properties, /conf/sp/saml.properties");
      
    }
    
}
