/*
 * Supplies the mock Spring environment for SAML flow tests, layering agent, authentication-method,
 * state-token and property-file settings over the superclass's properties. Beyond the ECP
 * initializer's settings, it also sets a default authority.
 */
package net.shibboleth.sp.saml.flows.saml2;

import javax.annotation.Nonnull;

import net.shibboleth.sp.flows.TestSPEnvironmentApplicationContextInitializer;

import org.springframework.mock.env.MockPropertySource;

public class TestSPSAMLEnvironmentApplicationContextInitializer extends TestSPEnvironmentApplicationContextInitializer {

    /** {@inheritDoc} */
    @Override protected void addProperties(@Nonnull final MockPropertySource mock) {
        // Must come first, because setting a key again in the mock source overwrites the parent's
        // value.
        super.addProperties(mock);
        
        mock.setProperty("sp.service.agents.resources", "test.sp.saml.AgentResolverResources");
        mock.setProperty("sp.agent.authn.method", "basic");
        
        mock.setProperty("sp.stateToken.sealed", "false");
        
        // The only setting here that the ECP initializer does not also make.
        mock.setProperty("sp.defaultAuthority", "https://idp.example.org");
        
        mock.setProperty("idp.additionalProperties", "/conf/ldap.properties, /conf/saml-nameid.properties, /conf/services.properties, /conf/admin/admin.properties,"
        + " /conf/authn/authn.properties, /conf/c14n/subject-c14n.properties, /credentials/secrets.properties,"
        + " /conf/sp/sp.properties, /conf/sp/saml.properties");
       
    }
    
}
