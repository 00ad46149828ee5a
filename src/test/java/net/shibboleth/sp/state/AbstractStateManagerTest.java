/*
 * Checks recovery rules that state managers share, using a pass-through manager. State older than
 * the accepted age, state bound to a client address when no request is given to compare against,
 * and a replayed token each recover as null. newManager builds a manager with an optional replay
 * cache and a Jackson mapper that handles Java time types.
 */
package net.shibboleth.sp.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.time.Instant;

import net.shibboleth.sp.Agent;
import net.shibboleth.sp.BasicApplication;
import net.shibboleth.sp.state.impl.PassthroughStateManager;

import org.opensaml.storage.ReplayCache;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of the recovery rules every state manager shares. */
public class AbstractStateManagerTest {

    private final Agent agent = new Agent("agent");

    private final BasicApplication application = new BasicApplication("default");

    @Test public void testExpiredState() throws Exception {
        final PassthroughStateManager manager = newManager(null);
        final String token = manager.preserveToStateToken(agent, application,
                new StateData().setRequestTime(Instant.now().minus(Duration.ofMinutes(31))));
        Assert.assertNull(manager.recoverFromStateToken(agent, application, token, StateData.class));
    }

    @Test public void testAddressWithoutRequest() throws Exception {
        final PassthroughStateManager manager = newManager(null);
        final String token = manager.preserveToStateToken(agent, application,
                new StateData().setRequestTime(Instant.now()).setClientAddress("127.0.0.1"));
        Assert.assertNull(manager.recoverFromStateToken(agent, application, token, StateData.class));
    }

    @Test public void testReplay() throws Exception {
        final PassthroughStateManager manager = newManager(new ReplayCache());
        final StateData data = new StateData().setRequestTime(Instant.now()).setIssuer("https://idp.example.org");
        final String token = manager.preserveToStateToken(agent, application, data);
        // The first recovery returns equal data; the second, with the same token, counts as a
        // replay and gives null.
        Assert.assertEquals(manager.recoverFromStateToken(agent, application, token, StateData.class), data);
        Assert.assertNull(manager.recoverFromStateToken(agent, application, token, StateData.class));
        // The same token from another application is tracked apart.
        Assert.assertEquals(manager.recoverFromStateToken(agent, new BasicApplication("other"), token,
                StateData.class), data);
    }

    /**
     * Passing null leaves the manager with no replay cache; the tests that do this recover each
     * token only once.
     */
    private PassthroughStateManager newManager(final ReplayCache cache) throws Exception {
        final PassthroughStateManager manager = new PassthroughStateManager();
        manager.setId("test");
        manager.setReplayCache(cache);
        // JavaTimeModule lets the mapper read and write the Instant request time.
        manager.setObjectMapper(new ObjectMapper().registerModule(new JavaTimeModule()));
        manager.initialize();
        return manager;
    }
}
