/*
 * Checks three lookups that supply authorization request parameters, using the message context mc,
 * the relying party configuration rpConfig and the profile request context prc from the base
 * class. The redirect URI comes from the response_url member of the agent input, while response
 * mode and response type come from the configuration. Bad or missing values give null rather than
 * an exception.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;

import java.net.URI;

import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of the redirect URI, response mode and response type lookups. */
public class AuthenticationRequestParameterLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    @Test public void testRedirectUri() {
        final RedirectUriLookupStrategy strategy = new RedirectUriLookupStrategy();
        // No input is attached yet, so there is no response_url to find.
        Assert.assertNull(strategy.apply(mc), "no input");

        final DDF input = new DDF(null).structure();
        input.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        addDDFToAgentRequestContext(input);
        Assert.assertEquals(strategy.apply(mc), URI.create("https://sp.example.org/Shibboleth.sso/callback"));

        // Re-adding response_url with a space, which a URI cannot hold, must make the lookup give
        // null instead of throwing.
        input.addmember("response_url").string("https://sp.example.org/a b");
        Assert.assertNull(strategy.apply(mc), "malformed");
    }

    @Test public void testResponseMode() {
        final ResponseModeLookupStrategy strategy = new ResponseModeLookupStrategy();
        Assert.assertNull(strategy.apply(mc), "none configured");

        rpConfig.setResponseMode("form_post");
        Assert.assertEquals(strategy.apply(mc), ResponseMode.FORM_POST);

        // Mode names are matched case-sensitively: form_post maps to FORM_POST, but Form_Post maps
        // to nothing.
        rpConfig.setResponseMode("Form_Post");
        Assert.assertNull(strategy.apply(mc), "case differs");
    }

    @Test public void testResponseType() {
        final ResponseTypeLookupStrategy strategy = new ResponseTypeLookupStrategy();
        // With nothing configured, the result is the code response type.
        Assert.assertEquals(strategy.apply(mc), ResponseType.CODE);

        // none is not an accepted type here, so the lookup gives null.
        rpConfig.setResponseType("none");
        Assert.assertNull(strategy.apply(mc), "unlisted");

        // Removing the relying party context hides rpConfig, so even the valid code setting gives
        // null.
        prc.removeSubcontext(RelyingPartyContext.class);
        rpConfig.setResponseType("code");
        Assert.assertNull(strategy.apply(mc), "no relying party configuration");
    }
}
