/*
 * Checks an action that saves a form POST body to a storage service and sets a cookie, named from
 * the state token, whose value is the record's key. beforeMethod builds an agent that allows
 * preservation, an empty memory store, and an input with a URL-encoded content type, a short body
 * and a state token. Each test changes one of these and runs the action. run uses a cookie manager
 * that writes through the remoted response, so a Set-Cookie header on the agent request context
 * shows whether anything was saved.
 */
package net.shibboleth.sp.profile.impl;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequestResponseContext;

import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.impl.MemoryStorageService;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests for {@link PreservePostData}. */
public class PreservePostDataTest extends BaseApplicationActionTest {

    private MemoryStorageService storage;

    private ProfileRequestContext prc;

    private AgentRequestContext arc;

    @BeforeMethod public void beforeMethod() throws ComponentInitializationException {
        super.beforeMethod();
        agent.setSupportsPostPreservation(true);
        storage = new MemoryStorageService();
        prc = new ProfileRequestContext();
        arc = prc.ensureSubcontext(AgentRequestContext.class);
        arc.setAgent(agent);
        arc.setApplication(application);
        arc.setInput(new DDF(null).structure());
        // Only this form content type is kept; the multipart test swaps it to show that other
        // types are skipped.
        arc.getInput().addmember("http.content_type").string("application/x-www-form-urlencoded; charset=UTF-8");
        // The body is seven bytes, so the post limit of 6 in the over-limit test is just too
        // small.
        arc.getInput().addmember("http.body").unsafe_string("a=1&b=2".getBytes(StandardCharsets.UTF_8));
        // The token is longer than 16 characters; the cookie name keeps only the first 16, as
        // testPreserve checks.
        prc.ensureSubcontext(StateDataContext.class).setStateToken("0123456789abcdefXYZ");
    }

    /**
     * errorFatal decides whether a missing state token stops the flow or is passed over.
     */
    private String run(final boolean errorFatal) throws ComponentInitializationException {
        final CookieManager cookieManager = new CookieManager();
        // Both suppliers point at the remoted request and response, so cookies read and written
        // here end up on the agent request context.
        cookieManager.setHttpServletRequestSupplier(RemotedHttpServletRequestResponseContext::getRequest);
        cookieManager.setHttpServletResponseSupplier(RemotedHttpServletRequestResponseContext::getResponse);
        cookieManager.initialize();
        final PreservePostData action = new PreservePostData();
        action.setId("test");
        action.setCookieManager(cookieManager);
        action.setStorageService(storage);
        action.setErrorFatal(errorFatal);
        action.initialize();
        return action.execute(prc);
    }

    private void assertNotPreserved() {
        // No Set-Cookie header means nothing was preserved.
        Assert.assertNull(arc.getRemotedHttpServletResponse().getHeader("Set-Cookie"));
    }

    @Test public void testPreserve() throws Exception {
        Assert.assertEquals(run(true), EventIds.PROCEED_EVENT_ID);
        final String cookie = arc.getRemotedHttpServletResponse().getHeader("Set-Cookie");
        Assert.assertTrue(cookie.startsWith("_shibsp_post_0123456789abcdef="), cookie);
        // The cookie value, between the = and the first ;, is the storage key of the record in the
        // agent.PostData context.
        final String key = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        Assert.assertEquals(storage.read("agent.PostData", key).getValue(), "a=1&b=2");
    }

    @Test public void testUnsupportedContentType() throws Exception {
        arc.getInput().addmember("http.content_type").string("multipart/form-data");
        Assert.assertEquals(run(true), EventIds.PROCEED_EVENT_ID);
        assertNotPreserved();
    }

    @Test public void testOverLimit() throws Exception {
        // The limit counts body bytes: 7 is more than 6, so nothing is saved, yet the action still
        // proceeds.
        agent.setPostLimit(6);
        Assert.assertEquals(run(true), EventIds.PROCEED_EVENT_ID);
        assertNotPreserved();
    }

    @Test public void testNotPermitted() throws Exception {
        // With preservation turned off on the agent, the action skips its work and still proceeds.
        agent.setSupportsPostPreservation(false);
        Assert.assertEquals(run(true), EventIds.PROCEED_EVENT_ID);
        assertNotPreserved();
    }

    @Test public void testNoStateToken() throws Exception {
        prc.getSubcontext(StateDataContext.class).setStateToken(null);
        // With errorFatal set, the missing token raises INVALID_MESSAGE; without it the action
        // proceeds, and in both cases no cookie is set.
        Assert.assertEquals(run(true), EventIds.INVALID_MESSAGE);
        Assert.assertEquals(run(false), EventIds.PROCEED_EVENT_ID);
        assertNotPreserved();
    }

    @Test public void testNoAgent() throws Exception {
        arc.setAgent(null);
        // With no agent the action fails with INVALID_PROFILE_CTX, even though nothing else is
        // wrong.
        Assert.assertEquals(run(true), EventIds.INVALID_PROFILE_CTX);
        assertNotPreserved();
    }

    @Test public void testSetLifetime() {
        // A zero lifetime is refused by the setter itself.
        Assert.expectThrows(IllegalArgumentException.class, () -> new PreservePostData().setLifetime(Duration.ZERO));
    }
}
