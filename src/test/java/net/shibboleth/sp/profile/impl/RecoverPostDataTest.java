/*
 * Checks an action that finds a saved POST body through the cookie named from the state token. It
 * renders an HTML form whose action is the original resource and whose fields are the decoded
 * body, then clears the cookie and the stored record. beforeMethod stores one URL-encoded body
 * under key1, sends a matching cookie and state, and records the raw resource in the state data.
 * run wires a classpath Velocity engine, a cookie manager over the remoted request and response,
 * and the store. page reads the rendered body from the output, or gives null when none was
 * written.
 */
package net.shibboleth.sp.profile.impl;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequestResponseContext;
import net.shibboleth.sp.state.StateData;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.impl.MemoryStorageService;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests for {@link RecoverPostData}. */
public class RecoverPostDataTest extends BaseApplicationActionTest {

    private MemoryStorageService storage;

    private ProfileRequestContext prc;

    private AgentRequestContext arc;

    private StateData stateData;

    @BeforeMethod public void beforeMethod() throws ComponentInitializationException {
        super.beforeMethod();
        agent.setSupportsPostPreservation(true);
        storage = new MemoryStorageService();
        // The body is percent-encoded UTF-8 and decodes to a name with a u umlaut and to <x">, so
        // it tests both decoding and HTML escaping; the record expires one minute ahead.
        storage.create("agent.PostData", "key1", "a=J%C3%BCrgen&b=%3Cx%22%3E", System.currentTimeMillis() + 60000);
        prc = new ProfileRequestContext();
        arc = prc.ensureSubcontext(AgentRequestContext.class);
        arc.setAgent(agent);
        arc.setApplication(application);
        final DDF input = new DDF(null).structure();
        input.addmember("state").string("0123456789abcdefXYZ");
        // The cookie name uses the first 16 characters of the state token, matching the name the
        // preserve side sets.
        input.addmember("http.headers.Cookie").unsafe_string(
                "_shibsp_post_0123456789abcdef=key1".getBytes(StandardCharsets.ISO_8859_1));
        arc.setInput(input);
        // The resource holds an accented letter and an ampersand, so the form action tests both
        // charset decoding and attribute escaping.
        stateData = new StateData().setRawResource("https://sp.example.org/caf\u00e9?x=1&y=2".getBytes(
                StandardCharsets.UTF_8));
        prc.ensureSubcontext(StateDataContext.class).setStateData(stateData);
    }

    private String run() throws ComponentInitializationException {
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setHttpServletRequestSupplier(RemotedHttpServletRequestResponseContext::getRequest);
        cookieManager.setHttpServletResponseSupplier(RemotedHttpServletRequestResponseContext::getResponse);
        cookieManager.initialize();
        final VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();
        final RecoverPostData action = new RecoverPostData();
        action.setId("test");
        action.setVelocityEngine(velocityEngine);
        action.setCookieManager(cookieManager);
        action.setStorageService(storage);
        action.initialize();
        return action.execute(prc);
    }

    private String page() {
        return page(StandardCharsets.UTF_8);
    }

    private String page(final Charset charset) {
        // unsafe_string gives the raw bytes, which the caller decodes with the charset the page
        // was written in.
        final byte[] data = arc.getOutput().getmember("http.response.data").unsafe_string();
        return data != null ? new String(data, charset) : null;
    }

    private void assertConsumed() throws Exception {
        // A consumed record means a blank cookie with Max-Age=0 is sent and the record is gone
        // from storage.
        Assert.assertTrue(arc.getRemotedHttpServletResponse().getHeader("Set-Cookie")
                .startsWith("_shibsp_post_0123456789abcdef=; Max-Age=0"));
        Assert.assertNull(storage.read("agent.PostData", "key1"));
    }

    @Test public void testRecover() throws Exception {
        Assert.assertEquals(run(), EventIds.PROCEED_EVENT_ID);
        final String page = page();
        // The & in the URL becomes &amp; inside the attribute, and the accented letter survives
        // decoding.
        Assert.assertTrue(page.contains("action=\"https://sp.example.org/caf\u00e9?x=1&amp;y=2\""), page);
        Assert.assertTrue(page.contains("name=\"a\" value=\"J\u00fcrgen\""), page);
        // <x"> is escaped to entities inside the value attribute.
        Assert.assertTrue(page.contains("name=\"b\" value=\"&lt;x&quot;&gt;\""), page);
        assertConsumed();
    }

    @Test public void testAgentCharset() throws Exception {
        // With the agent set to ISO-8859-1, %FC is a single byte for the u umlaut, and both the
        // page bytes and the Content-Type header use that charset.
        agent.setCharacterEncoding(StandardCharsets.ISO_8859_1);
        storage.delete("agent.PostData", "key1");
        storage.create("agent.PostData", "key1", "a=J%FCrgen", System.currentTimeMillis() + 60000);
        stateData.setRawResource("/".getBytes(StandardCharsets.ISO_8859_1));
        Assert.assertEquals(run(), EventIds.PROCEED_EVENT_ID);
        Assert.assertEquals(arc.getRemotedHttpServletResponse().getHeader("Content-Type"),
                "text/html;charset=ISO-8859-1");
        Assert.assertTrue(page(StandardCharsets.ISO_8859_1).contains("value=\"J\u00fcrgen\""));
    }

    @Test public void testMissingRecord() throws Exception {
        // With the record gone the action still proceeds and writes no page, but it clears the
        // cookie anyway.
        storage.delete("agent.PostData", "key1");
        Assert.assertEquals(run(), EventIds.PROCEED_EVENT_ID);
        Assert.assertNull(page());
        assertConsumed();
    }

    @Test public void testNotPermitted() throws Exception {
        agent.setSupportsPostPreservation(false);
        // With preservation turned off the action proceeds without rendering anything.
        Assert.assertEquals(run(), EventIds.PROCEED_EVENT_ID);
        Assert.assertNull(page());
    }

    @Test public void testUndecodable() throws Exception {
        // 0xc3 starts a two-byte UTF-8 sequence that ( cannot finish, so the resource cannot be
        // decoded and the action proceeds without a page.
        stateData.setRawResource(new byte[] {'/', (byte) 0xc3, '('});
        Assert.assertEquals(run(), EventIds.PROCEED_EVENT_ID);
        Assert.assertNull(page());
        stateData.setRawResource("/".getBytes(StandardCharsets.UTF_8));
        // This time the resource decodes, but the body's percent-decoded bytes hold the same
        // broken sequence, which must also give no page.
        storage.create("agent.PostData", "key1", "a=%C3(", System.currentTimeMillis() + 60000);
        Assert.assertEquals(run(), EventIds.PROCEED_EVENT_ID);
        Assert.assertNull(page());
    }
}
