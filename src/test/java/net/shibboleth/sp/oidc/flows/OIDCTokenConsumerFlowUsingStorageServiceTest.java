/*
 * Runs the sp/token-consumer web flow end to end with a state manager backed by the storage
 * service. The storage-service initializer replaces the inherited initializers. Before each test,
 * an authentication request state is serialized to JSON, Base64-encoded and written into the
 * storage service under a fixed key. The test then sends an authorization-code callback with a
 * cookie built from that same key and application id, so the flow has to find its state in
 * storage. The Spring context is rebuilt after each test method, so stored records do not carry
 * over from one test to the next.
 */
package net.shibboleth.sp.oidc.flows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;
import net.shibboleth.sp.oidc.testing.TestHelper;
import net.shibboleth.sp.state.impl.StorageServiceStateManager;

import org.opensaml.storage.StorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@ContextConfiguration(locations = "classpath:/net/shibboleth/sp/oidc-test-beans.xml",
        initializers = {TestSPOIDCEnvironmentApplicationContextInitializerWithStorageService.class, PreferFileSystemApplicationContextInitializer.class,
        IdPPropertiesApplicationContextInitializer.class }, inheritInitializers=false)
@WebAppConfiguration
@DirtiesContext(classMode=DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
public class OIDCTokenConsumerFlowUsingStorageServiceTest extends AbstractOIDCTokenConsumerFlowTest {
    
    // This is the same storage service bean the flow reads from, so records written here are
    // visible to the flow.
    @Autowired
    @Qualifier("shibboleth.StorageService")
    private StorageService storageService;
    
    // This is the context's own JSON mapper, so the stored state is written in the format the
    // application serializes state in.
    @Autowired
    @Qualifier("shibboleth.JSONObjectMapper")
    private ObjectMapper om;
    
    public OIDCTokenConsumerFlowUsingStorageServiceTest() {
        super("sp/token-consumer");
    }
    

    // The superclass setup runs first, so the injected beans and the base fixtures exist before
    // state is seeded.
    @Override
    @BeforeMethod public void beforeMethod() throws Exception {
        super.beforeMethod();
        Assert.assertNotNull(storageService, "StorageService bean could not be accessed");
        Assert.assertNotNull(om, "JSONObjectMapper bean could not be accessed");
        
        AuthenticationRequestStateData asrd = TestHelper.buildAuthenticationRequestStateData(null, false, null);
        
        // The state is turned into JSON, then UTF-8 bytes, then unchunked Base64. This encoded
        // string is what gets stored.
        String serializedState = om.writeValueAsString(asrd); 
        String encoded = Base64Support.encode(serializedState.getBytes(StandardCharsets.UTF_8), false);
        
        // The storage context is the state manager's fully qualified class name, then the SP name,
        // then the application id, each joined by '!'. For example:
        // "net.shibboleth.sp.state.impl.StorageServiceStateManager!testsp.example.org!test-oidc-application-with-ro".
        StringBuilder stgServiceContext = new StringBuilder(StorageServiceStateManager.class.getName());
        stgServiceContext.append('!').append("testsp.example.org");
        stgServiceContext.append('!').append("test-oidc-application-with-ro"); 
        
        // The record expires 30 minutes after setup, which leaves the test ample time to read it.
        String stgServiceContextString = stgServiceContext.toString();
        
        // insert a state in storage service that will be used when we set a flow httpRequest
        
        storageService.create(stgServiceContextString, "c516767a37f59fe32e049ac1cb1a8921", encoded, 
                Instant.now().plus(Duration.ofMinutes(30)).toEpochMilli());
    }
    
    
    // The mocked token endpoint returns a signed ID token that expires one hour from now, and user
    // info comes back as plain JSON.
    @Test public void testSuccess_SignedIDToken_PlainUserInfo() throws Exception {
        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), 
                Instant.now(), null, null), constructJSONUserInfoResponse());
        
        // The state value in this callback is the same value that is passed into the cookie below.
        AuthenticationSuccessResponse aresp = TestHelper.buildOIDCAuthorizationCodeResponse(
                "https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY, 
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        DDF applicationRequestMessage = buildRemotedQueryStringResponse(aresp);

        // The cookie ties the callback to the application id and to the storage key seeded in
        // beforeMethod.
        applicationRequestMessage.addmember("http.headers.Cookie").unsafe_string(
                TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                        "test-oidc-application-with-ro", "c516767a37f59fe32e049ac1cb1a8921", false));

        
        // This application id must match the one used in the storage context and in the cookie.
        setApplicationRequest("test-oidc-application-with-ro", applicationRequestMessage);
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());
        // Checks the output against four expected attribute names and the expected target URL.
        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"),
                "https://sp.example.org/secure");
    }

}
