/*
 * Shared fixture for OIDC authentication action tests. beforeMethod loads provider metadata from a
 * classpath JSON file and attaches it under both the outbound and inbound message contexts of the
 * base class's prc. The outbound side carries an OIDCAuthenticationRequest for client
 * "testspclientid". The inbound side carries an authorization code response built by TestHelper
 * with query response mode and state "state". Each side gets an OIDCPeerEntityContext holding an
 * OIDCProviderMetadataContext with the same parsed metadata. Subclasses call super.beforeMethod
 * first, then use the protected fields and two helpers that read an HTTP response body as JSON and
 * fetch the outbound message context.
 */
package net.shibboleth.sp.oidc.profile.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minidev.json.JSONObject;
import net.shibboleth.oidc.metadata.context.OIDCProviderMetadataContext;
import net.shibboleth.oidc.profile.config.impl.DefaultOIDCAuthorizationConfiguration;
import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.oidc.profile.messaging.context.OIDCPeerEntityContext;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.oidc.testing.TestHelper;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.core.io.ClassPathResource;
import org.testng.Assert;

/** Base class for OIDC authentication action tests. */
public abstract class BaseOIDCAuthenticationTest extends BaseApplicationActionTest {

    protected OIDCPeerEntityContext peerEntityCtxOutbound;
    protected OIDCPeerEntityContext peerEntityCtxInbound;
    /**
     * The same object is set as the outbound message, so a subclass that changes it changes the
     * request the actions under test see.
     */
    protected OIDCAuthenticationRequest authnRequest;
    protected DefaultOIDCAuthorizationConfiguration partyConfig;
    /**
     * Assigned in beforeMethod, so they are non-null by the time any test executes an action.
     */
    @NonnullBeforeExec protected OIDCProviderMetadataContext providerCtxOutbound;
    @NonnullBeforeExec protected OIDCProviderMetadataContext providerCtxInbound;
    /**
     * Parsed again for each test method and shared by both provider contexts, inbound and
     * outbound.
     */
    private OIDCProviderMetadata metadata;

    @Override
    public void beforeMethod() throws ComponentInitializationException {
        super.beforeMethod();
        try {
            ClassPathResource metadataFromFile = new ClassPathResource("metadata/openid-configuration.json");
            String json = metadataFromFile.getContentAsString(StandardCharsets.UTF_8);
            metadata = OIDCProviderMetadata.parse(JSONObjectUtils.parse(json));
        } catch (Exception e) {
            // A missing or unparsable metadata file fails the test here instead of leaving
            // metadata null for the provider contexts below.
            Assert.fail(e.getMessage());
        }
        MessageContext outMsgCtx = new MessageContext();
        authnRequest = new OIDCAuthenticationRequest(new ClientID("testspclientid"));
        outMsgCtx.setMessage(authnRequest);
        prc.setOutboundMessageContext(outMsgCtx);
        // add outbound peer entity context with metadata
        peerEntityCtxOutbound = outMsgCtx.ensureSubcontext(OIDCPeerEntityContext.class);
        providerCtxOutbound = new OIDCProviderMetadataContext();
        providerCtxOutbound.setProviderInformation(metadata);
        assert providerCtxOutbound != null;
        peerEntityCtxOutbound.addSubcontext(providerCtxOutbound);
        outMsgCtx.addSubcontext(peerEntityCtxOutbound);

        MessageContext inMsgCtx = new MessageContext();
        inMsgCtx.setMessage(
                TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback",
                        ResponseMode.QUERY, "state")
        );
        // The inbound side mirrors the outbound wiring, with a separate provider context holding
        // the same metadata object.
        peerEntityCtxInbound = inMsgCtx.ensureSubcontext(OIDCPeerEntityContext.class);
        providerCtxInbound = new OIDCProviderMetadataContext();
        providerCtxInbound.setProviderInformation(metadata);
        peerEntityCtxInbound.addSubcontext(providerCtxInbound);
        inMsgCtx.addSubcontext(peerEntityCtxInbound);

        prc.setInboundMessageContext(inMsgCtx);
    }

    /**
     * Jackson reads the entity stream into a string-keyed map, which is then wrapped in a
     * json-smart JSONObject; the body must therefore be a JSON object.
     */
    protected JSONObject convertHttpResponseToJSONObject(final ClassicHttpResponse response) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String,Object> tokenResponseAsMap = mapper.readValue(response.getEntity().getContent(), new TypeReference<>() {});
        return new JSONObject(tokenResponseAsMap);
    }

    /**
     * The TestNG assertions fail the test with a report, while the Java asserts narrow the
     * nullable types for null analysis and only run when assertions are enabled.
     */
    @Nonnull
    protected MessageContext getOutboundMessageContextFailIfNull(@Nullable final ProfileRequestContext prc) {
        Assert.assertNotNull(prc);
        assert prc != null;
        MessageContext outboundMsgCtx = prc.getOutboundMessageContext();
        Assert.assertNotNull(outboundMsgCtx);
        assert outboundMsgCtx != null;
        return outboundMsgCtx;
    }
}
