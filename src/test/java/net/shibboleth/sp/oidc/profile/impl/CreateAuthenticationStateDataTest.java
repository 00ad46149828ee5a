/*
 * Tests CreateStateData, which reads the input DDF from the base class's arc and records its
 * "target" member as the resource of the AuthenticationRequestStateData returned by its lookup
 * strategy. beforeMethod wires a relying party context with an OIDC authorization configuration
 * and an input structure holding a target URL. It also sets lookups that return the shared
 * authnState and stateContext fields. Each test initializes the action, executes it against src,
 * and checks the event and the stored resource. A missing input or missing state data gives
 * INVALID_PROFILE_CTX, while a missing target leaves the resource as it was.
 */
package net.shibboleth.sp.oidc.profile.impl;

import java.nio.charset.StandardCharsets;

import net.shibboleth.idp.profile.testing.ActionTestingSupport;
import net.shibboleth.oidc.profile.config.impl.DefaultOIDCAuthorizationConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;

import org.opensaml.profile.action.EventIds;
import org.springframework.webflow.execution.Event;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests {@link CreateStateData}. */
public class CreateAuthenticationStateDataTest extends BaseApplicationActionTest {

    private CreateStateData action;
    private RelyingPartyContext partyContext;
    private DefaultOIDCAuthorizationConfiguration rpConfig;
    private AuthenticationRequestStateData authnState;
    private DDF input;
    private StateDataContext stateContext;

    @Override
    @BeforeMethod
    public void beforeMethod() throws ComponentInitializationException {
        super.beforeMethod();

        action = new CreateStateData();

        // Attaches the relying party context that carries the OIDC profile configuration for the
        // action.
        partyContext = prc.ensureSubcontext(RelyingPartyContext.class);
        rpConfig = new DefaultOIDCAuthorizationConfiguration();
        partyContext.setProfileConfig(rpConfig);
        prc.addSubcontext(partyContext);
        authnState = new AuthenticationRequestStateData();

        // A DDF with a null name turned into a structure, so that named members such as "target"
        // can be added to it.
        input = new DDF(null).structure();
        arc.setInput(input);

        // The target is stored as raw UTF-8 bytes, and the success test expects the action to read
        // back exactly this URL.
        input.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        // Returns the field itself, so the assertions read the very object the action writes to.
        action.setStateDataLookupStrategy(prc -> authnState);
        stateContext = new StateDataContext();
        // Returning a prebuilt context lets a test place old state in it before execution.
        action.setStateDataContextCreationStrategy(prc -> stateContext);

    }

    @Test
    public void testSuccess_SuccessfulConstruction() throws ComponentInitializationException {
        action.initialize();
        Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        Assert.assertEquals(authnState.getResource(), "https://sp.example.org/secure");
    }

    @Test
    public void testFail_NoInput() throws ComponentInitializationException {
        arc.setInput(null);
        action.initialize();
        Event event = action.execute(src);
        ActionTestingSupport.assertEvent(event, EventIds.INVALID_PROFILE_CTX);
    }

    @Test
    public void testFail_NoStateData() throws ComponentInitializationException {
        action.setStateDataLookupStrategy(prc -> null);
        action.initialize();
        Event event = action.execute(src);
        ActionTestingSupport.assertEvent(event, EventIds.INVALID_PROFILE_CTX);
    }

    @Test
    public void testSuccess_NoTarget() throws ComponentInitializationException {
        // The input stays present but has no target, so the action still proceeds and the resource
        // stays null.
        input.getmember("target").remove();

        action.initialize();
        Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        Assert.assertNull(authnState.getResource());
    }

    @Test
    public void testSuccess_OldStateHasResource() throws ComponentInitializationException {
        input.getmember("target").remove();
        authnState.setResource("https://sp.example.org/old");
        // Old state that already holds a resource; with no new target, that resource is expected
        // to survive execution.
        stateContext.setStateData(authnState);
        action.initialize();
        Event event = action.execute(src);
        ActionTestingSupport.assertProceedEvent(event);
        Assert.assertEquals(authnState.getResource(), "https://sp.example.org/old");
    }
}
