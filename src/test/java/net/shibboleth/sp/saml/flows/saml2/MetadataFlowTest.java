/*
 * Exercises the SAML 2 metadata-generation web flow end to end through Spring Web Flow. Each test
 * sets an authentication mode, binds an empty DDF structure as request input under a named
 * application, and launches the flow. It then expects either a specific error event or success.
 * Successful runs go through validateOutputMessage, which reads the DDF output from the
 * AgentRequestContext and parses the HTTP body as an EntityDescriptor. It then checks that
 * descriptor's timing, role and signature. The signature check needs kiResolver, so the
 * @BeforeClass method must have run first.
 */
package net.shibboleth.sp.saml.flows.saml2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeTest;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.Criterion;
import net.shibboleth.shared.xml.ParserPool;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.security.criteria.UsageCriterion;
import org.opensaml.xmlsec.config.impl.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Test the metadata flow. */
@ContextConfiguration(
        locations = {"classpath:/net/shibboleth/sp/saml-test-beans.xml"},
        initializers = {
                TestSPSAMLEnvironmentApplicationContextInitializer.class,
                PreferFileSystemApplicationContextInitializer.class,
                IdPPropertiesApplicationContextInitializer.class},
        inheritInitializers = false)
@WebAppConfiguration
public class MetadataFlowTest extends AbstractSPFlowTest {

    /** Flow ID. */
    @Nonnull public static final String FLOW_ID = "sp/metadata/saml2";

    /** Issuer name. */
    @Nonnull public static final String ISSUER = "https://testsp.example.org";

    /** KeyInfo credential resolver for the signature trust engine. */
    @NonnullBeforeTest private KeyInfoCredentialResolver kiResolver;

    /** Parser pool for deserializing DDF response data. **/
    @Autowired @Qualifier("shibboleth.ParserPool")
    protected ParserPool parserPool;

    /** Credential for signing and validating message. */
    @Autowired @Qualifier("default.sp.Credential")
    protected Credential spCredential;

    /** Credential for signing and validating message. */
    @Autowired @Qualifier("MetadataSigningCredential")
    protected Credential metadataCredential;

    // Passes the same flow ID that every test later hands to launchExecution.
    protected MetadataFlowTest() {
        super(FLOW_ID);
    }

    /** Create Key resolver. */
    @BeforeClass
    public void buildKeyInfoCredentialResolver() {
        // Builds a resolver that pulls verification keys from KeyInfo inline in the signature; it
        // is built once and shared by every signed-metadata check.
        kiResolver = DefaultSecurityConfigurationBootstrap.buildBasicInlineKeyInfoCredentialResolver();
    }

    /** Test with the profile disabled. */
    @Test
    public void testProfileDisabled() throws IOException {
        setDefaultAuth();

        // An empty structure is enough input, because the application name is the only thing each
        // test varies.
        final DDF input = new DDF(null).structure();
        setApplicationRequest("no-profile", input);

        // No input attribute map is passed, so the flow sees only what the external context
        // carries.
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        // The event name tells this failure apart from the MessageProcessingError and
        // InputOutputError cases below.
        assertOutputMessageEvent(result, "InvalidProfileConfiguration");
    }

    /** Test verification without metadata. */
    @Test
    public void testNoMetadataViaResolverVerified() throws IOException {
        setDefaultAuth();

        // The same "default" application succeeds in testSelfSignedMetadataViaTemplate under basic
        // auth, so here the default auth setting alone leads to the error.
        final DDF input = new DDF(null).structure();
        setApplicationRequest("default", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "MessageProcessingError");
    }

    /** Test lookup with no metadata. */
    @Test
    public void testNoMetadataViaResolverUnverified() throws IOException {
        setDefaultAuth();

        final DDF input = new DDF(null).structure();
        setApplicationRequest("no-metadata", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "MessageProcessingError");
    }

    /** Test lookup with no authority. */
    @Test
    public void testNoAuthorityViaResolverUnverified() throws IOException {
        setDefaultAuth();

        final DDF input = new DDF(null).structure();
        setApplicationRequest("no-authority", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "MessageProcessingError");
    }

    /** Test lookup with no metadata, supplied via template. */
    @Test
    public void testNoMetadataViaTemplate() throws IOException {
        setDefaultAuth();

        final DDF input = new DDF(null).structure();
        setApplicationRequest("metadata-template", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        // This case fails with an I/O error rather than a message-processing error, unlike the
        // resolver-based failures.
        assertOutputMessageEvent(result, "InputOutputError");
    }

    /** Test metadata via resolver. */
    @Test
    public void testMetadataViaResolver() throws Exception {
        setBasicAuth("published.example.org", "foo");

        final DDF input = new DDF(null).structure();
        setApplicationRequest("use-resolver", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        // A null key makes the validator require unsigned metadata.
        validateOutputMessage(result, "https://published.example.org", null);
    }

    /** Test self-signed metadata via template. */
    @Test
    public void testSelfSignedMetadataViaTemplate() throws Exception {
        setBasicAuth("published.example.org", "foo");

        final DDF input = new DDF(null).structure();
        setApplicationRequest("default", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        // The SP's default credential both signs and verifies here, so the metadata must be
        // self-signed.
        validateOutputMessage(result, "https://published.example.org", spCredential);
    }

    /** Test metadata signed with an alternate credential via template. */
    @Test
    public void testAltSignedMetadataViaTemplate() throws Exception {
        setBasicAuth("published.example.org", "foo");

        final DDF input = new DDF(null).structure();
        setApplicationRequest("alt-signing", input);

        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        // Verification uses the separate metadata-signing credential, so a signature made with the
        // default SP key would fail the trust check.
        validateOutputMessage(result, "https://published.example.org", metadataCredential);
    }

    /**
     * Validate constraints on resulting message.
     *
     * @param result        flow execution result
     * @param entityID      ID to expect in result
     * @param signingKey    expected verification key, or null to expect no signature
     *
     * @return parsed metadata
     */
    @Nonnull private EntityDescriptor validateOutputMessage(
            @Nonnull final FlowExecutionResult result, @Nonnull final String entityID,
            @Nullable final Credential signingKey) throws Exception {

        // Java assert statements only run when assertions are enabled; the TestNG Assert calls run
        // regardless.
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc != null;
        // ensureSubcontext returns the existing child context or creates an empty one, and an
        // empty one would leave input and output null and trip the asserts below.
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        final DDF input = arc.getInput();
        final DDF output = arc.getOutput();

        assert input != null;
        assert output != null;
        Assert.assertTrue(output.isstruct());
        // The HTTP response is a nested structure holding both the headers and the response data
        // checked next.
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        Assert.assertEquals(http.getmember("headers.[Content-Type]").string(), "application/samlmetadata+xml");
        // The body is read as raw bytes so the XML is parsed without any string decoding; a
        // missing body yields null and fails the next check.
        final byte[] body = http.getmember("response.data").unsafe_string();
        Assert.assertNotNull(body);
        final EntityDescriptor entity;
        // Try-with-resources closes the stream whether parsing succeeds or throws.
        try (final ByteArrayInputStream in = new ByteArrayInputStream(body)) {
            // Parsing uses the autowired pool; the root element must be a single EntityDescriptor,
            // not a wrapper of several entities.
            final XMLObject xml = XMLObjectSupport.unmarshallFromInputStream(parserPool, in);
            assert xml instanceof EntityDescriptor;
            entity = (EntityDescriptor) xml;
            Assert.assertEquals(entity.getEntityID(), entityID);
            // The cache duration must be exactly one day, not just at least one.
            Assert.assertEquals(entity.getCacheDuration(), Duration.ofDays(1));
            // validUntil must lie more than six days ahead: seven days from now passes, while
            // exactly six fails because isBefore is strict.
            Assert.assertTrue(Instant.now().plus(Duration.ofDays(6)).isBefore(entity.getValidUntil()));
            // The role is looked up by the SAML 2.0 protocol URI and must exist with exactly one
            // assertion consumer service.
            final SPSSODescriptor role = entity.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
            assert role != null;
            Assert.assertEquals(role.getAssertionConsumerServices().size(), 1);
            if (signingKey != null) {
                Assert.assertTrue(entity.isSigned());
                final Signature sig = entity.getSignature();
                assert sig != null;
                // Checks the signature's structure against the SAML signature profile before any
                // cryptographic check; a violation throws and fails the test.
                new SAMLSignatureProfileValidator().validate(sig);

                // The static resolver holds only the expected key, so the trust engine can accept
                // no other signer.
                final StaticCredentialResolver switchCredResolver = new StaticCredentialResolver(signingKey);
                // The explicit-key engine verifies the signature with the KeyInfo key, then
                // accepts it only if that key matches the trusted one.
                final ExplicitKeySignatureTrustEngine trustEngine = new ExplicitKeySignatureTrustEngine(switchCredResolver, kiResolver);
                // The usage criterion asks for a signing credential; validate returns false rather
                // than throwing when the key does not match.
                Assert.assertTrue(trustEngine.validate(sig,
                        new CriteriaSet(new Criterion[]{new UsageCriterion(UsageType.SIGNING)})));
            } else {
                // Unsigned metadata is required when no key is given, so an unexpected signature
                // also fails.
                Assert.assertFalse(entity.isSigned());
            }
        }
        // Returns the descriptor only after every check above has passed.
        return entity;
    }
}
