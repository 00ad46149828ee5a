/*
 * Checks DisplayParameterLookupStrategy, which picks the OIDC display value for a request. A
 * display member in the agent DDF takes precedence. Without it the relying party configuration's
 * display setting is used. With no relying party context at all the result is null.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DisplayParameterLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    /** Class under test. */
    private DisplayParameterLookupStrategy strategy;

    private DDF ddf;

    @BeforeMethod
    @Override
    public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new DisplayParameterLookupStrategy();

        ddf = new DDF(null).structure();
        ddf.addmember("http").structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test
    public void testDisplayParameterPresent() {
        // The value from the input, page, is returned as is.
        ddf.addmember("display").string("page");

        final String result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result, "page");
    }

    @Test
    public void testDisplayParameterMissingUsesRpConfig() {
        // The input has no display member, so the configured popup value is returned.
        rpConfig.setDisplay("popup");
        final String result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result, "popup");
    }

    @Test
    public void testDisplayParameterMissingNoRpConfig() {
        // Unlike the ACR and forceAuthn strategies, no default is supplied when the configuration
        // is missing: the result is null.
        prc.removeSubcontext(getRelyingPartyContext());
        final String result = strategy.apply(mc);

        Assert.assertNull(result);
    }
}
