/*
 * Tests PassthroughStateManager, whose returned token alone is enough to recover the StateData,
 * since no request or cookies are involved. The class builds one DataSealer from the test keystore
 * and shares it across tests. getStateManager builds a fresh manager per test, optionally
 * attaching that sealer and a token prefix. The successful cases preserve and then recover with
 * the same token, and expect an equal object back. The failure cases cover a garbage token under
 * sealing, which must throw IOException, and a prefixed token with its first character removed,
 * which must yield null.
 */
package net.shibboleth.sp.state.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.resource.Resource;
import net.shibboleth.shared.security.DataSealer;
import net.shibboleth.shared.security.impl.BasicKeystoreKeyStrategy;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;
import net.shibboleth.sp.state.StateData;
import net.shibboleth.sp.testing.TestResourceConverter;

import org.springframework.core.io.ClassPathResource;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class PassthroughStateManagerTest extends BaseApplicationActionTest {
    
    @Nonnull @NotEmpty private static final String TEST_ISSUER = "https://sp.example.org";

    @Nonnull @NotEmpty private static final String TEST_AUTHORITY = "https://idp.example.org";

    @Nonnull @NotEmpty private static final String TEST_RESOURCE = "https://sp.example.org/secure/foo\u262f.cgi";

    private Resource keystoreResource;
    
    private Resource versionResource;
    
    private DataSealer sealer;
    
    /**
     * Runs once per class; the key alias, passwords and classpath files must match the test
     * keystore, or initialization fails.
     */
    @BeforeClass public void setUp() throws ComponentInitializationException {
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
    }

    /**
     * Destroys the shared sealer only after every test's manager has finished with it.
     */
    @AfterClass public void tearDown() {
        sealer.destroy();
    }

    @Test public void testSuccess() throws IOException, ComponentInitializationException {
        // Unsealed and unprefixed; the token is the only carrier of state between the two calls.
        final PassthroughStateManager stateManager = getStateManager(false, null);
        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);
    }

    @Test public void testSuccessSealed() throws IOException, ComponentInitializationException {
        // The shared sealer is attached, so the token is sealed and recovery must unseal it.
        final PassthroughStateManager stateManager = getStateManager(true, null);
        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);
    }

    @Test public void testPrefixSuccess() throws IOException, ComponentInitializationException {
        // The prefix "FOO:" is applied to the token on preserve and is expected again on recover.
        final PassthroughStateManager stateManager = getStateManager(false, "FOO:");
        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);
    }

    @Test public void testPrefixSuccessSealed() throws IOException, ComponentInitializationException {
        // Combines the prefix with sealing; recovery must handle both.
        final PassthroughStateManager stateManager = getStateManager(true, "FOO:");
        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token, StateData.class);
        Assert.assertEquals(source, recovered);
    }

    @Test(expectedExceptions=IOException.class) public void testBadSealed() throws IOException, ComponentInitializationException {
        final PassthroughStateManager stateManager = getStateManager(true, null);
        // "bad" cannot be unsealed, so recovery throws IOException instead of returning null.
        stateManager.recoverFromStateToken(agent, application, "bad", StateData.class);
    }
    
    @Test public void testBadPrefix() throws IOException, ComponentInitializationException {
        final PassthroughStateManager stateManager = getStateManager(false, "FOO:");
        final StateData source = buildStateData();
        final String token = stateManager.preserveToStateToken(agent, application, source);
        assert token != null;
        
        // Dropping the first character spoils the prefixed token; recovery returns null rather
        // than throwing.
        final StateData recovered = stateManager.recoverFromStateToken(agent, application, token.substring(1),
                StateData.class);
        Assert.assertNull(recovered);
    }

    /**
     * A null prefix leaves tokens unprefixed, and the sealer is attached only when sealed is true.
     */
    @Nonnull private PassthroughStateManager getStateManager(final boolean sealed, @Nullable final String prefix) 
            throws ComponentInitializationException {
        
        final PassthroughStateManager stateManager = new PassthroughStateManager();
        stateManager.setId("test");
        stateManager.setPrefix(prefix);
        if (sealed) {
            stateManager.setDataSealer(sealer);
        }
        // JavaTimeModule lets Jackson handle the Instant request time held in StateData.
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        stateManager.setObjectMapper(mapper);
        stateManager.initialize();
        return stateManager;
    }
    
    /**
     * The request time is taken from the current clock, and the resource is UTF-8 bytes that
     * include a multibyte character; both must round-trip for equals to hold.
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
