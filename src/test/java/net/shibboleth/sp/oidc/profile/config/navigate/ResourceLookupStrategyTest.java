/*
 * Checks how ResourceLookupStrategy builds the list of resource URIs from the message context.
 * setUp attaches an input DDF to the agent request context through the inherited helper. Each test
 * then adds a "resource" list member to that input or changes the inherited rpConfig, calls
 * apply(mc) and checks the returned list. The tests show which entries are kept: absolute URIs
 * without a fragment. They also show that profile-configured indicators are used when the input
 * has none.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ResourceLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    private ResourceLookupStrategy strategy;

    private DDF ddf;

    @Override
    @BeforeMethod public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new ResourceLookupStrategy();

        // The input structure has an empty "http" structure, a "response_url" string and a
        // "target" set from raw UTF-8 bytes, so each test starts from a request with no resources.
        ddf = new DDF(null).structure();
        DDF httpMember = ddf.addmember("http");
        httpMember.structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test public void testTwoResources() {

        // Both entries are absolute https URIs without fragments, so both pass filtering and the
        // expected size is 2.
        DDF oidcResourceList = ddf.addmember("resource").list();

        DDF resource = new DDF(null);
        resource.string("https://cal.example.com");
        oidcResourceList.add(resource);

        resource = new DDF(null);
        resource.string("https://mail.example.com");
        oidcResourceList.add(resource);

        final List<URI> resourceList = strategy.apply(mc);

        Assert.assertNotNull(resourceList);
        assert resourceList != null;
        Assert.assertEquals(resourceList.size(), 2);
    }


    @Test public void testApply_DisallowedFeature_ResourcesCleared() {

        DDF oidcResourceMember = ddf.addmember("resource");

        DDF resource = new DDF(null);
        resource.string("https://cal.example.com");
        oidcResourceMember.list().add(resource);

        // With feature value 8 disallowed, the resources supplied in the input are expected to be
        // dropped, leaving an empty list rather than an error.
        rpConfig.setDisallowedFeatures(8);

        final List<URI> resourceList = strategy.apply(mc);

        Assert.assertTrue(resourceList.isEmpty());
    }

    @Test public void testApply_InvalidURI_FilteredOut() {

        DDF oidcResourceMember = ddf.addmember("resource");

        DDF resource = new DDF(null);
        // "invalid" has no scheme, so as a URI it can only be relative; it is expected to be
        // dropped.
        resource.string("invalid");
        oidcResourceMember.list().add(resource);

        final List<URI> resourceList = strategy.apply(mc);

        Assert.assertTrue(resourceList.isEmpty());
    }

    @Test public void testApply_InvalidURI_NotAbsolute_FilteredOut() {

        DDF oidcResourceMember = ddf.addmember("resource");

        DDF resource = new DDF(null);
        // A path-only value such as "/calendar" is relative and must be filtered out even though
        // it parses.
        resource.string("/calendar");
        oidcResourceMember.list().add(resource);

        final List<URI> resourceList = strategy.apply(mc);

        Assert.assertTrue(resourceList.isEmpty());
    }

    @Test public void testApply_InvalidFragmentInURI_FilteredOut() {

        DDF oidcResourceMember = ddf.addmember("resource");

        DDF resource = new DDF(null);
        // This URI is absolute, but its "#fragment" part alone is enough for the entry to be
        // rejected.
        resource.string("https://cal.example.com/test#fragment");
        oidcResourceMember.list().add(resource);

        final List<URI> resourceList = strategy.apply(mc);

        Assert.assertTrue(resourceList.isEmpty());
    }

    @Test
    public void testApply_UsesProfileResourcesWhenInputEmpty() {
        // The input has no "resource" member here, so the single configured indicator is expected
        // to be returned instead.
        rpConfig.setResourceIndicators(List.of("https://cal.example.com/"));

        final List<URI> resourceList = strategy.apply(mc);

        Assert.assertEquals(resourceList.size(), 1);
    }
}
