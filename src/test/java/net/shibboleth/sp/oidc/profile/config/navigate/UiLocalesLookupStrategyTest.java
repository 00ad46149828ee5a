/*
 * Checks that UiLocalesLookupStrategy turns the input's space-separated "ui_locales" string into a
 * list of locale tags. setUp attaches a base input DDF without that member. One test adds it; the
 * other leaves it out to cover the empty case.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class UiLocalesLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    private UiLocalesLookupStrategy strategy;

    private DDF ddf;

    @Override
    @BeforeMethod public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new UiLocalesLookupStrategy();

        ddf = new DDF(null).structure();
        DDF httpMember = ddf.addmember("http");
        httpMember.structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test public void testThreeLocales() {

        DDF oidcUiLocalesMember = ddf.addmember("ui_locales");
        // Three space-separated tags, one with a region subtag, give three list entries. The
        // assertions check membership only, not order.
        oidcUiLocalesMember.string("fr-CA fr en");

        List<String> locales = strategy.apply(mc);

        Assert.assertNotNull(locales);
        assert locales != null;
        Assert.assertEquals(locales.size(), 3);
        Assert.assertTrue(locales.contains("fr-CA"));
        Assert.assertTrue(locales.contains("fr"));
        Assert.assertTrue(locales.contains("en"));
    }

    @Test public void testNoLocales() {

        // With no "ui_locales" member, the result is an empty list, not null.
        List<String> locales = strategy.apply(mc);

        Assert.assertNotNull(locales);
        assert locales != null;
        Assert.assertEquals(locales.size(), 0);
    }
}
