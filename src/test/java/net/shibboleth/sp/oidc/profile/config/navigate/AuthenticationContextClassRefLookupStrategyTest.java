/*
 * Checks how AuthenticationContextClassRefLookupStrategy builds the list of ACR values to request,
 * from the agent input and the relying party configuration. Each test starts from a minimal agent
 * DDF structure (http, response_url, target) and may add an AuthnContextClassRef list. Values from
 * the input win and keep their order, and a disallowed-features setting empties the list. The
 * configuration's default methods fill in when the input has none. When neither source exists, the
 * result is an empty list rather than null.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.openid.connect.sdk.claims.ACR;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.shibboleth.oidc.authn.principal.AuthenticationContextClassReferencePrincipal;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class AuthenticationContextClassRefLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    /** Class under test. */
    private AuthenticationContextClassRefLookupStrategy strategy;

    private DDF ddf;

    @BeforeMethod
    @Override
    public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new AuthenticationContextClassRefLookupStrategy();

        // Base structure standing in for an agent request; each test adds its own members to this
        // same object after setUp.
        ddf = new DDF(null).structure();
        ddf.addmember("http").structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);

    }

    @Test
    public void testReturnsMappedACRsFromInput() {
        // Members go in as loa1 then loa2, and the assertions expect that order kept in the
        // resulting ACR list.
        final DDF aclist = ddf.addmember("AuthnContextClassRef").list();
        aclist.add(new DDF(null).string("loa1"));
        aclist.add(new DDF(null).string("loa2"));

        final List<ACR> result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.size(), 2);
        Assert.assertEquals(result.get(0).getValue(), "loa1");
        Assert.assertEquals(result.get(1).getValue(), "loa2");
    }

    @Test
    public void testDisallowedFeatureClearsACRs() {
        final DDF aclist = ddf.addmember("AuthnContextClassRef").list();
        aclist.add(new DDF(null).string("loa1"));
        aclist.add(new DDF(null).string("loa2"));

        // With disallowed features set to 1, the input ACRs are dropped and an empty, non-null
        // list comes back.
        rpConfig.setDisallowedFeatures(1);

        final List<ACR> result = strategy.apply(mc);
        assert result != null;
        Assert.assertEquals(result.size(), 0);
    }

    @Test
    public void testFallbackToRpConfigDefaults() {
        // The input has no AuthnContextClassRef member, so the configured default principal
        // becomes a single ACR with the same value.
        rpConfig.setDefaultAuthenticationMethods(
                CollectionSupport.listOf(new AuthenticationContextClassReferencePrincipal("loa1")));

        final List<ACR> result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.size(), 1);
        Assert.assertEquals(result.get(0).getValue(), "loa1");
    }

    @Test
    public void testNoInputNoRpConfig() {
        // With the relying party context removed there is no configuration to fall back on, yet
        // the result is still an empty list, not null.
        prc.removeSubcontext(partyContext);
        final List<ACR> result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.size(), 0);
    }
}
