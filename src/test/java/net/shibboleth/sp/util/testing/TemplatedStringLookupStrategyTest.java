/*
 * Tests a Velocity-backed template lookup strategy: it must fail initialization without a
 * template, return literal text unchanged, and fill in values read from the remoted request in the
 * agent request context. Each test builds a fresh strategy with its own engine, and teardown
 * destroys it.
 */
package net.shibboleth.sp.util.testing;

import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.testing.VelocityEngine;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequest;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;
import net.shibboleth.sp.util.TemplatedStringLookupStrategy;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TemplatedStringLookupStrategyTest extends BaseApplicationActionTest {
    private TemplatedStringLookupStrategy function;

    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        // The inherited setup runs first so the base class fixture is ready before each new
        // strategy is built.
        super.beforeMethod();
        function = new TemplatedStringLookupStrategy();
        function.setVelocityEngine(VelocityEngine.newVelocityEngine());
    }

    @AfterMethod
    public void tearDown() {
        function.destroy();
        function = null;
    }
    
    /**
     * Initializing with no template text set must throw.
     */
    @Test(expectedExceptions = ComponentInitializationException.class)
    public void testNoTemplate() throws ComponentInitializationException {
        function.initialize();
    }
    
    @Test
    public void testLiteral() throws ComponentInitializationException {
        function.setTemplateText("foo");
        function.initialize();
        
        Assert.assertEquals(function.apply(prc), "foo");
    }

    @Test
    public void testSubstitutionl() throws ComponentInitializationException {
        function.setTemplateText("https://$agentRequestContext.getRemotedHttpServletRequest().getServerName()/sp");
        function.initialize();
        
        final DDF request = new DDF().structure();
        // The "hostname" member is what getServerName reads, so "sp.example.org" lands between the
        // scheme and "/sp".
        request.addmember("hostname").unsafe_string("sp.example.org".getBytes(StandardCharsets.UTF_8));
        // Attaching the request after initialize works because the template is only evaluated when
        // apply runs.
        arc.setRemotedHttpServletRequest(new RemotedHttpServletRequest(request));

        Assert.assertEquals(function.apply(prc), "https://sp.example.org/sp");
    }
}
