package net.shibboleth.sp.profile.impl;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.BasicApplication;

import org.testng.annotations.BeforeMethod;

/** Base for tests that need an agent and the application "default". */
public abstract class BaseApplicationActionTest {

    /** Agent. */
    protected Agent agent;

    /** Application. */
    protected BasicApplication application;

    /**
     * Build a fresh agent and application.
     *
     * @throws ComponentInitializationException if a subclass's setup fails
     */
    @BeforeMethod public void beforeMethod() throws ComponentInitializationException {
        agent = new Agent("agent");
        application = new BasicApplication("default");
    }
}
