/*
 * Checks how PostLogoutRedirectLookupStrategy derives the post-logout redirect URI from the
 * "target" member of the agent request input. setUp only builds the shared fixture and stubs the
 * agent's character encoding. Each test then attaches no input, input without a target, or input
 * with a valid or malformed target. Every case except the valid target expects a null result
 * rather than an exception.
 */
package net.shibboleth.sp.oidc.profile.context.logic;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.config.navigate.PostLogoutRedirectLookupStrategy;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PostLogoutRedirectLookupStrategyTest extends AbstractLogoutLookupStrategyTest
{
    private PostLogoutRedirectLookupStrategy strategy;

    private DDF ddf;

    @Override
    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        super.setUp();
        strategy = new PostLogoutRedirectLookupStrategy();
        // Stubs the mocked agent to report UTF-8, the encoding the tests use to write the raw
        // "target" bytes, so those bytes can be turned back into the same string.
        Mockito.when(agent.getCharacterEncoding()).thenReturn(StandardCharsets.UTF_8);
    }

    @Test
    public void testNoDDF() {
        // No input DDF has been attached to the agent request context here, and the result must be
        // null.
        final URI redirect = strategy.apply(mc);
        Assert.assertNull(redirect);
    }

    @Test
    public void testNoTarget() {
        // The input is an empty structure with no "target" member, so there is nothing to redirect
        // to.
        ddf = new DDF(null).structure();
        addDDFToAgentRequestContext(ddf);
        final URI redirect = strategy.apply(mc);
        Assert.assertNull(redirect);
    }

    @Test
    public void testWithTarget() {
        ddf = new DDF(null).structure();
        // The UTF-8 bytes of the target are expected to come back as exactly the same URI string.
        ddf.addmember("target").unsafe_string("https://sp.example.org/".getBytes(StandardCharsets.UTF_8));
        addDDFToAgentRequestContext(ddf);
        final URI redirect = strategy.apply(mc);
        Assert.assertNotNull(redirect);
        assert redirect != null;
        Assert.assertEquals(redirect.toString(), "https://sp.example.org/");
    }

    @Test
    public void testWithMalformedTarget() {
        ddf = new DDF(null).structure();
        // A space in place of "://" makes the value unparseable as a URI, so the strategy must
        // return null rather than throw.
        ddf.addmember("target").unsafe_string("https sp.example.org/".getBytes(StandardCharsets.UTF_8));
        addDDFToAgentRequestContext(ddf);
        final URI redirect = strategy.apply(mc);
        Assert.assertNull(redirect);
    }
}
