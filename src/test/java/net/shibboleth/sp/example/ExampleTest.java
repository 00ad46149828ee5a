/*
 * Runs Example.main once per state manager, choosing the manager through the sp.stateManager
 * system property. Each run passes key=value arguments, captures standard output and checks the
 * printed lines.
 */
package net.shibboleth.sp.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

/** Runs the example, as the README does, for each state manager. */
public class ExampleTest {

    /**
     * The property is cleared after each test so that one test's state manager choice cannot carry
     * over to the next.
     */
    @AfterMethod public void tearDown() {
        System.clearProperty("sp.stateManager");
    }

    @Test public void testPassthrough() throws Exception {
        // The target contains a non-ASCII character, checking that it survives both the state
        // round trip and the UTF-8 capture of the output.
        final String out = run("passthrough", "target=https://sp.example.org/secure/p\u00e4ge",
                "response_url=https://sp.example.org/cb", "authority=https://idp.example.org");
        Assert.assertTrue(out.contains("Recovered target: https://sp.example.org/secure/p\u00e4ge"), out);
        Assert.assertTrue(out.contains("authenticatingAuthority=https://idp.example.org"), out);
    }

    @Test public void testCookie() throws Exception {
        final String out = run("cookie", "target=https://sp.example.org/secure", "http.remote_addr=127.0.0.1");
        Assert.assertTrue(out.contains("Recovered target: https://sp.example.org/secure"), out);
        // The cookie manager's Set-Cookie header is named with the state prefix, then the
        // application id, then the token.
        Assert.assertTrue(out.contains("Set-Cookie=__Host-shibsp_state_default_"), out);
    }

    @Test public void testPostReplay() throws Exception {
        final String out = run("passthrough", "target=https://sp.example.org/form",
                "http.content_type=application/x-www-form-urlencoded", "http.body=name=a%3Cb&x=1");
        Assert.assertTrue(out.contains("action=\"https://sp.example.org/form\""), out);
        // The percent-encoded form value a<b is expected to appear HTML-escaped in the replay
        // form.
        Assert.assertTrue(out.contains("value=\"a&lt;b\""), out);
    }

    @Test public void testAuthenticationRequest() throws Exception {
        // The repeated resource arguments are expected to come back as one list holding both
        // values, in the order given.
        final String out = run("cookie", "target=https://sp.example.org/secure", "client_id=sp-client",
                "response_url=https://sp.example.org/cb", "scope=openid email", "resource=https://api.example.org/",
                "resource=https://cal.example.org/", "ui_locales=fr-CA en");
        Assert.assertTrue(out.contains("client_id=[sp-client]"), out);
        Assert.assertTrue(out.contains("resource=[https://api.example.org/, https://cal.example.org/]"), out);
        Assert.assertTrue(out.contains("redirect_uri=[https://sp.example.org/cb]"), out);
        Assert.assertTrue(out.contains("Recovered state: AuthenticationRequestStateData{"), out);
        Assert.assertTrue(out.contains("Recovered target: https://sp.example.org/secure"), out);
    }

    private String run(final String stateManager, final String... args) throws Exception {
        System.setProperty("sp.stateManager", stateManager);
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is redirected into a UTF-8 buffer and restored in the finally block, even if main
        // throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Example.main(args);
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
