/*
 * Checks how ScopeLookupStrategy chooses the set of OIDC scopes. It reads a space-separated
 * "scope" string from the input DDF attached in setUp, or falls back to the inherited rpConfig.
 * Each test sets the input, the configured scopes, the scopes lookup or the disallowed features,
 * then inspects the set returned by apply(mc). Together the cases pin down when "openid" is added
 * by default and when input scopes are ignored.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ScopeLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    private ScopeLookupStrategy strategy;

    private DDF ddf;

    @Override
    @BeforeMethod public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new ScopeLookupStrategy();

        ddf = new DDF(null).structure();
        DDF httpMember = ddf.addmember("http");
        httpMember.structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test public void testDDFScope() {

        DDF scopeMember = ddf.addmember("scope");
        // One space-separated string is split into separate scopes, so "email profile" yields two
        // entries.
        scopeMember.string("email profile");

        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 2);
        Assert.assertTrue(scopes.contains("email"));
        Assert.assertTrue(scopes.contains("profile"));
    }

    @Test public void testRPConfigScope() {

        // With no "scope" member in the input, the configured scopes are returned as they are, and
        // "openid" is not added.
        rpConfig.setScopes(Set.of("email", "profile"));

        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 2);
        Assert.assertTrue(scopes.contains("email"));
        Assert.assertTrue(scopes.contains("profile"));
    }

    @Test public void testRPConfigScope_Empty() {

        // A configured set holding only an empty string yields an empty set. Unlike the case with
        // nothing configured at all, "openid" is not added here.
        rpConfig.setScopes(Set.of(""));

        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 0);
    }

    @Test public void testRPConfigScope_Null() {

        // A scopes lookup that returns null must still produce a non-null, empty set.
        rpConfig.setScopesLookupStrategy(FunctionSupport.constant(null));

        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 0);
    }

    @Test public void testDDFScope_Dissallowed() {

        DDF scopeMember = ddf.addmember("scope");
        scopeMember.string("email profile");

        // Feature value 16 makes the input scopes ignored. With no configured scopes, only the
        // default "openid" remains, so the result has size 1.
        rpConfig.setDisallowedFeatures(16);

        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 1);
        Assert.assertTrue(scopes.contains("openid"));
    }

    @Test public void testDDFScope_Dissallowed_AddFromRPConfig() {

        DDF scopeMember = ddf.addmember("scope");
        scopeMember.string("email profile");

        // The input scopes are disallowed, so the configured pair replaces them. The result is
        // exactly those two, without "openid".
        rpConfig.setDisallowedFeatures(16);
        rpConfig.setScopes(Set.of("email", "profile"));

        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 2);
        Assert.assertTrue(scopes.contains("email"));
        Assert.assertTrue(scopes.contains("profile"));
    }

    @Test public void testDDFScope_NothingInDDF_NothingInConfig() {
        // With neither an input scope nor configured scopes, the strategy falls back to the single
        // default "openid".
        Set<String> scopes = strategy.apply(mc);

        Assert.assertNotNull(scopes);
        Assert.assertEquals(scopes.size(), 1);
        Assert.assertTrue(scopes.contains("openid"));
    }
}
