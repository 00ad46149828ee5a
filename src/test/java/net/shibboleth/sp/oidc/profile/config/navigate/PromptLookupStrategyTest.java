/*
 * Checks PromptLookupStrategy, which turns the agent's prompt input into a Nimbus Prompt. A
 * space-separated prompt string is parsed into its values and rendered back in the same order.
 * Combinations Prompt rejects, such as none with consent, and unknown values give null instead of
 * an exception. With no prompt, isPassive set to 1 maps to prompt none. An explicit prompt wins
 * over isPassive, and with neither member the result is null.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.openid.connect.sdk.Prompt;

import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PromptLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    /** Class under test. */
    private PromptLookupStrategy strategy;

    private DDF ddf;

    @BeforeMethod
    @Override
    public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new PromptLookupStrategy();

        ddf = new DDF(null).structure();
        ddf.addmember("http").structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test
    public void testSuccess_PromptNone() {
        // A single none value gives a Prompt of size 1.
        ddf.addmember("prompt").string("none");

        final Prompt result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertTrue(result.size() == 1);
        Assert.assertEquals(result.toString(), "none");
    }

    @Test
    public void testSuccess_PromptLoginConsent() {
        // Two values parse to a Prompt of size 2 whose toString keeps the input order.
        ddf.addmember("prompt").string("login consent");

        final Prompt result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertTrue(result.size() == 2);
        Assert.assertEquals(result.toString(), "login consent");
    }

    @Test
    public void testFail_PromptNoneConsent() {
        // none may not be combined with another value, so parsing fails and the strategy returns
        // null.
        ddf.addmember("prompt").string("none consent");

        final Prompt result = strategy.apply(mc);

        Assert.assertNull(result);
    }

    @Test
    public void testFail_BadPrompt() {
        // An unrecognised token also fails parsing and gives null rather than an exception.
        ddf.addmember("prompt").string("bad");

        final Prompt result = strategy.apply(mc);

        Assert.assertNull(result);
    }

    @Test
    public void testSuccess_NoPromptIsPassive() {
        // Only isPassive = 1 and no prompt member: the strategy produces prompt none on its own.
        ddf.addmember("isPassive").integer(1);

        final Prompt result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertTrue(result.size() == 1);
        Assert.assertEquals(result.toString(), "none");
    }

    @Test
    public void testSuccess_PromptAndIsPassive() {
        // An explicit prompt wins: isPassive does not add none to login consent, and the result
        // stays at two values.
        ddf.addmember("prompt").string("login consent");
        ddf.addmember("isPassive").integer(1);

        final Prompt result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertTrue(result.size() == 2);
        Assert.assertEquals(result.toString(), "login consent");
    }

    @Test
    public void testSuccess_Nothing() {
        // Neither prompt nor isPassive present: the result is null, not a default prompt.
        final Prompt result = strategy.apply(mc);
        Assert.assertNull(result);
    }
}
