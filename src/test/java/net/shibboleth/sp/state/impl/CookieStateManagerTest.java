/*
 * Tests how CookieStateManager round-trips StateData through browser cookies, with and without a
 * DataSealer, plus purging of excess cookies and client-address checks. Each test calls setUp
 * itself, choosing sealed or unsealed. setUp wires a CookieManager and the state manager to
 * suppliers that read the request and response fields at call time. Because of this, a test can
 * swap in a new mock request carrying the earlier response's cookies between preserving and
 * recovering. A typical test preserves state, replays the cookies, and recovers by token. It then
 * checks that recovery emits exactly one cookie deleting the state cookie.
 */
package net.shibboleth.sp.state.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.shared.primitive.NonnullSupplier;
import net.shibboleth.shared.resource.Resource;
import net.shibboleth.shared.security.DataSealer;
import net.shibboleth.shared.security.impl.BasicKeystoreKeyStrategy;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;
import net.shibboleth.sp.state.StateData;
import net.shibboleth.sp.testing.TestResourceConverter;

import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class CookieStateManagerTest extends BaseApplicationActionTest {
    
    @Nonnull @NotEmpty private static final String TEST_ISSUER = "https://sp.example.org";

    @Nonnull @NotEmpty private static final String TEST_AUTHORITY = "https://idp.example.org";

    /**
     * The resource URL contains U+262F, a non-ASCII character that takes three bytes in UTF-8, so
     * the round trip covers multibyte content.
     */
    @Nonnull @NotEmpty private static final String TEST_RESOURCE = "https://sp.example.org/secure/foo\u262f.cgi";

    private Resource keystoreResource;
    
    private Resource versionResource;
    
    private DataSealer sealer;
    
    private CookieManager cookieManager;
    
    private CookieStateManager stateManager;
    
    private MockHttpServletRequest request;
    
    private MockHttpServletResponse response;
        
    /**
     * Not a TestNG hook; each test calls it first, so stateManager and cookieManager are rebuilt
     * per test and only sealed runs get a DataSealer.
     */
    public void setUp(final boolean sealed) throws ComponentInitializationException  {
        cookieManager = new CookieManager();
        cookieManager.setCookiePath("/");
        cookieManager.setSameSite(CookieManager.SameSiteValue.None);
        // testPurge depends on this limit: with twelve existing state cookies, preserving yields
        // two deletions plus the new cookie.
        cookieManager.setCookieLimit(10);
        // The supplier dereferences the field on every get(), so reassigning request in a test
        // changes what the cookie manager reads afterward.
        cookieManager.setHttpServletRequestSupplier(new NonnullSupplier<>() {
            public @Nonnull HttpServletRequest get() {
                assert CookieStateManagerTest.this.request != null;
                return CookieStateManagerTest.this.request;
            }
        });
        cookieManager.setHttpServletResponseSupplier(new NonnullSupplier<>() {
            public @Nonnull HttpServletResponse get() {
                assert CookieStateManagerTest.this.response != null;
                return CookieStateManagerTest.this.response;
            }
        });
        cookieManager.initialize();
        
        stateManager = new CookieStateManager();
        stateManager.setId("test");
        if (sealed) {
            // The keystore, key version file, alias and passwords below must all match the test
            // resources on the classpath, or strategy initialization fails.
            ClassPathResource resource = new ClassPathResource("/net/shibboleth/sp/profile/impl/SealerKeyStore.jks");
            Assert.assertTrue(resource.exists());
            keystoreResource = TestResourceConverter.of(resource);
        
            resource = new ClassPathResource("/net/shibboleth/sp/profile/impl/SealerKeyStore.kver");
            Assert.assertTrue(resource.exists());
            versionResource = TestResourceConverter.of(resource);
        
            final BasicKeystoreKeyStrategy strategy = new BasicKeystoreKeyStrategy();
            strategy.setKeyAlias("secret");
            strategy.setKeyPassword("kpassword");
            strategy.setKeystorePassword("password");
            strategy.setKeystoreResource(keystoreResource);
            strategy.setKeyVersionResource(versionResource);
            strategy.initialize();
         
            sealer = new DataSealer();
            sealer.setKeyStrategy(strategy);
            sealer.initialize();
            stateManager.setDataSealer(sealer);
        }
        // JavaTimeModule lets Jackson serialize the Instant request time held in StateData.
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        stateManager.setObjectMapper(mapper);
        // The state manager reads the same request field as the cookie manager, so both see the
        // replayed cookies and remote address.
        stateManager.setHttpServletRequestSupplier(new NonnullSupplier<>() {
            public @Nonnull HttpServletRequest get() {
                assert CookieStateManagerTest.this.request != null;
                return CookieStateManagerTest.this.request;
            }
        });
        stateManager.setCookieManager(cookieManager);
        stateManager.initialize();
    }
    
    @AfterClass public void tearDown() {
        stateManager.destroy();
        cookieManager.destroy();
        // The sealer is set only by setUp(true), so it may still be null here.
        if (sealer != null) {
            sealer.destroy();
        }
    }
    
    /**
     * Runs the base setup first, then gives each test fresh mocks so that cookies from earlier
     * tests never leak in.
     */
    @BeforeMethod public void beforeMethod() throws ComponentInitializationException {
        super.beforeMethod();
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
    }
    
    @Test public void testMissing() throws IOException, ComponentInitializationException {
        setUp(false);
        
        // The only cookie is keyed by a freshly generated name, not by token "foo", so recovery
        // finds nothing and returns null without throwing.
        request.setCookies(new Cookie[] {new Cookie(getCookieName(), "foo")});
        Assert.assertNull(stateManager.recoverFromStateToken(agent, application, "foo", StateData.class));
    }

    @Test public void testPurge() throws IOException, InterruptedException, ComponentInitializationException {
        setUp(false);

        final List<Cookie> cookies = new ArrayList<>(12);
        // The 250 ms pause gives each name a distinct millisecond timestamp, so the cookies have a
        // definite age order for purging.
        for (int i = 0; i < 12; ++i) {
            cookies.add(new Cookie(getCookieName(), "foo" + i));
            Thread.sleep(250);
        }
        request.setCookies(cookies.toArray(new Cookie[12]));

        final String token = stateManager.preserveToStateToken(agent, application, buildStateData());
        assert token != null;
        final Cookie[] respCookies = response.getCookies();
        // Three cookies come back: two deletions of existing cookies and the newly written state
        // cookie.
        Assert.assertEquals(respCookies.length, 3);
        
        // These should be deleted and thus have 0 max-age.
        Assert.assertEquals(respCookies[0].getMaxAge(), 0);
        Assert.assertEquals(respCookies[1].getMaxAge(), 0);

        // The new cookie.
        Assert.assertEquals(respCookies[2].getMaxAge(), stateManager.getExpiration().toSeconds());
    }

    @Test public void testSuccessSealed() throws IOException, ComponentInitializationException {
        setUp(true);

        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        // Simulates the browser's next request: the stored cookies come back on a new request, and
        // a fresh response isolates the cookies written by recovery.
        request = new MockHttpServletRequest();
        request.setCookies(response.getCookies());
        response = new MockHttpServletResponse();

        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);

        final Cookie[] cookies = response.getCookies();
        Assert.assertEquals(cookies.length, 1);
        // Recovery clears the state cookie with a cookie of the same name, a null value and
        // max-age 0, keeping the SameSite=None setting from setUp.
        Assert.assertEquals(cookies[0].getName(), CookieStateManager.DEFAULT_PREFIX + "_default_" + token);
        Assert.assertEquals(cookies[0].getValue(), null);
        Assert.assertEquals(cookies[0].getMaxAge(), 0);
        Assert.assertEquals(cookies[0].getAttribute("SameSite"), CookieManager.SameSiteValue.None.getValue());
    }

    @Test public void testSuccess() throws IOException, ComponentInitializationException {
        setUp(false);

        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        request = new MockHttpServletRequest();
        request.setCookies(response.getCookies());
        response = new MockHttpServletResponse();
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);

        final Cookie[] cookies = response.getCookies();
        Assert.assertEquals(cookies.length, 1);
        Assert.assertEquals(cookies[0].getName(), CookieStateManager.DEFAULT_PREFIX + "_default_" + token);
        Assert.assertEquals(cookies[0].getValue(), null);
        Assert.assertEquals(cookies[0].getMaxAge(), 0);
        Assert.assertEquals(cookies[0].getAttribute("SameSite"), CookieManager.SameSiteValue.None.getValue());
    }
    
    @Test public void testSuccessWithAddress() throws IOException, ComponentInitializationException {
        setUp(false);

        final StateData source = buildStateData();
        // The recorded address matches the replay request's remote address, so recovery succeeds.
        source.setClientAddress("192.168.1.1");
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        request = new MockHttpServletRequest();
        request.setRemoteAddr("192.168.1.1");
        request.setCookies(response.getCookies());
        response = new MockHttpServletResponse();
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);

        final Cookie[] cookies = response.getCookies();
        Assert.assertEquals(cookies.length, 1);
        Assert.assertEquals(cookies[0].getName(), CookieStateManager.DEFAULT_PREFIX + "_default_" + token);
        Assert.assertEquals(cookies[0].getValue(), null);
        Assert.assertEquals(cookies[0].getMaxAge(), 0);
        Assert.assertEquals(cookies[0].getAttribute("SameSite"), CookieManager.SameSiteValue.None.getValue());
    }
    
    @Test public void testFailureWithAddress() throws IOException, ComponentInitializationException {
        setUp(false);

        final StateData source = buildStateData();
        source.setClientAddress("192.168.1.1");
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        request = new MockHttpServletRequest();
        // The replay comes from a different address, so recovery returns null, yet the state
        // cookie is still deleted.
        request.setRemoteAddr("192.168.1.2");
        request.setCookies(response.getCookies());
        response = new MockHttpServletResponse();
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertNull(recovered);

        final Cookie[] cookies = response.getCookies();
        Assert.assertEquals(cookies.length, 1);
        Assert.assertEquals(cookies[0].getName(), CookieStateManager.DEFAULT_PREFIX + "_default_" + token);
        Assert.assertEquals(cookies[0].getValue(), null);
        Assert.assertEquals(cookies[0].getMaxAge(), 0);
        Assert.assertEquals(cookies[0].getAttribute("SameSite"), CookieManager.SameSiteValue.None.getValue());
    }
    
    @Nonnull private String getCookieName() {
        Instant now = Instant.now();
        String rand = stateManager.getIdentifierGenerationStrategy().generateIdentifier(false);
        // The long and int add numerically before string concatenation: if toEpochMilli() were
        // 5000, the key would be "5095" followed by the random identifier.
        return stateManager.getCookieName(application, now.toEpochMilli() + 95 + rand);
    }
    
    /**
     * Every field set here must survive serialization, because the tests compare the source and
     * recovered objects with equals.
     */
    @Nonnull private StateData buildStateData() {
        final StateData data = new StateData();
        data.setRequestTime(Instant.now());
        data.setIssuer(TEST_ISSUER);
        data.setAuthenticationAuthority(TEST_AUTHORITY);
        data.setRawResource(TEST_RESOURCE.getBytes(StandardCharsets.UTF_8));
        return data;
    }

}
