/*
 * Checks ForceAuthnParameterLookupStrategy, which decides whether to ask for fresh authentication.
 * The agent DDF's forceAuthn integer is read as a boolean, with 1 giving true and 0 giving false.
 * A disallowed-features setting can veto a requested true. The configuration's forceAuthn flag
 * fills in when the input has none. Without a relying party context the answer is false rather
 * than null.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ForceAuthnParameterLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    /** Class under test. */
    private ForceAuthnParameterLookupStrategy strategy;

    private DDF ddf;

    @BeforeMethod
    @Override
    public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new ForceAuthnParameterLookupStrategy();

        ddf = new DDF(null).structure();
        ddf.addmember("http").structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test
    public void testForceAuthnSetToOne() {
        // An integer 1 in the input maps to Boolean true.
        ddf.addmember("forceAuthn").integer(1);

        final Boolean result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertTrue(result);
    }

    @Test
    public void testForceAuthnSetToZero() {
        // An explicit 0 maps to false, not null.
        ddf.addmember("forceAuthn").integer(0);

        final Boolean result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertFalse(result);
    }

    @Test
    public void testForceAuthnDisallowed() {
        ddf.addmember("forceAuthn").integer(1);

        // With disallowed features set to 4, a forceAuthn of 1 in the input is ignored and the
        // result is a non-null false.
        rpConfig.setDisallowedFeatures(4);

        final Boolean result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertFalse(result);
    }

    @Test
    public void testForceAuthnNotPresentUsesRpConfig() {
        // No forceAuthn member in the input, so the configured true is used.
        rpConfig.setForceAuthn(true);

        final Boolean result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertTrue(result);
    }

    @Test
    public void testForceAuthnNotPresentNoRpConfig() {
        // Even with no configuration at all the strategy returns false rather than null.
        prc.removeSubcontext(getRelyingPartyContext());

        final Boolean result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertFalse(result);
    }

}
