/*
 * Tests how ValidateSessionInitiatorRequest accepts or rejects session-initiation input, and how
 * it fills in the relying party id. Each test first clears any RelyingPartyContext. It then builds
 * the action through createAction with two flags, one requiring a relying party id and one
 * requiring a discovery URL. Next it places a DDF structure (or nothing) as input on arc, executes
 * the action against src, and checks the resulting event. Rejected input ends in "InvalidMessage"
 * with no context created. Accepted input proceeds, and the new context holds the input's
 * "authority" member, the application's authenticating authority, or null.
 */
package net.shibboleth.sp.profile.impl;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import javax.annotation.Nonnull;

import net.shibboleth.idp.profile.testing.ActionTestingSupport;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.ddf.DDF;

import org.springframework.webflow.execution.Event;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ValidateSessionInitiatorRequestTest extends BaseApplicationActionTest {
    
    @Nonnull @NotEmpty private static final String TEST_VALUE = "https://idp.example.org";
    
    private ValidateSessionInitiatorRequest action;
    
    @BeforeMethod public void setUp() throws ComponentInitializationException {
        super.beforeMethod();
        // Removed so that any RelyingPartyContext found after execution was created by the action;
        // the rejection tests assert it stays absent.
        prc.removeSubcontext(RelyingPartyContext.class);
    }

    @AfterMethod public void tearDown() {
        // Destroys the action unconditionally, so every test must call createAction before it
        // ends.
        action.destroy();
        action = null;
    }
    
    @Test public void testNoInput() throws ComponentInitializationException {
        // No input is set on arc at all, and even with both requirements off the action rejects
        // the message.
        createAction(false, false);
        final Event event = action.execute(src);
        ActionTestingSupport.assertEvent(event, "InvalidMessage");
        Assert.assertNull(prc.getSubcontext(RelyingPartyContext.class));
    }
    
    @Test public void testNoHandlerWhenRequired() throws ComponentInitializationException {
        createAction(false, true);
        // An empty structure lacks "disco_return_url", which this action configuration requires.
        final DDF input = new DDF(null).structure();
        arc.setInput(input);
        final Event event = action.execute(src);
        ActionTestingSupport.assertEvent(event, "InvalidMessage");
        Assert.assertNull(prc.getSubcontext(RelyingPartyContext.class));
    }

    @Test public void testHandlerWhenRequired() throws ComponentInitializationException {
        createAction(false, true);
        Escaper esc = UrlEscapers.urlFormParameterEscaper();
        final DDF input = new DDF(null).structure();
        // The form escaper turns the URL into "https%3A%2F%2Fsp.example.org%2Fhandler%3FDS%3D1";
        // only the proceed event is checked, not the context.
        input.addmember("disco_return_url").string(esc.escape("https://sp.example.org/handler?DS=1"));
        arc.setInput(input);
        Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
    }
    
    @Test public void testNoAuthorityWhenRequired() throws ComponentInitializationException {
        // The authority is required, but neither the input nor the application supplies one.
        createAction(true, false);
        final DDF input = new DDF(null).structure();
        arc.setInput(input);
        final Event event = action.execute(src);
        ActionTestingSupport.assertEvent(event, "InvalidMessage");
        Assert.assertNull(prc.getSubcontext(RelyingPartyContext.class));
    }

    @Test public void testNoAuthorityWhenNotRequired() throws ComponentInitializationException {
        createAction(false, false);
        final DDF input = new DDF(null).structure();
        arc.setInput(input);
        final Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        RelyingPartyContext rpc = prc.getSubcontext(RelyingPartyContext.class);
        assert rpc != null;
        // With nothing to take an id from and nothing required, the action still creates the
        // context, but leaves its id null.
        Assert.assertNull(rpc.getRelyingPartyId());
    }

    @Test public void testAuthorityWhenNotRequired() throws ComponentInitializationException {
        // The authority is set on the application before createAction, which initializes the
        // application.
        application.setAuthenticatingAuthority(TEST_VALUE);
        createAction(false, false);
        final DDF input = new DDF(null).structure();
        arc.setInput(input);
        final Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        RelyingPartyContext rpc = prc.getSubcontext(RelyingPartyContext.class);
        assert rpc != null;
        Assert.assertEquals(rpc.getRelyingPartyId(), TEST_VALUE);
    }
    
    @Test public void testFallbackAuthority() throws ComponentInitializationException {
        application.setAuthenticatingAuthority(TEST_VALUE);
        // The input has no "authority" member, so the application's authenticating authority
        // satisfies the requirement.
        createAction(true, false);
        final DDF input = new DDF(null).structure();
        arc.setInput(input);
        final Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        RelyingPartyContext rpc = prc.getSubcontext(RelyingPartyContext.class);
        assert rpc != null;
        Assert.assertEquals(rpc.getRelyingPartyId(), TEST_VALUE);
    }

    @Test public void testInputAuthority() throws ComponentInitializationException {
        application.setAuthenticatingAuthority(TEST_VALUE);
        createAction(true, false);
        final DDF input = new DDF(null).structure();
        input.addmember("authority").string(TEST_VALUE + "/shibboleth");
        arc.setInput(input);
        final Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        RelyingPartyContext rpc = prc.getSubcontext(RelyingPartyContext.class);
        assert rpc != null;
        Assert.assertEquals(rpc.getRelyingPartyId(), TEST_VALUE + "/shibboleth");
    }
    
    /**
     * requireAuthority maps to the relying-party-id requirement and requireDisco to the
     * discovery-URL requirement; the application is initialized after the action, using whatever
     * settings the test made beforehand.
     */
    private void createAction(final boolean requireAuthority, final boolean requireDisco) throws ComponentInitializationException {
        action = new ValidateSessionInitiatorRequest();
        action.setRequireRelyingPartyId(requireAuthority);
        action.setRequireDiscoveryURL(requireDisco);
        action.initialize();
        application.initialize();
    }
}
