/*
 * Checks that a file-based resolver of provider key credentials loads a JSON Web Key Set from a
 * file and refuses unusable resources when it is constructed. The first test generates an RSA
 * signing key and writes it to a temp file. It then initializes the resolver and checks that the
 * single credential matches the public key and can sign a token that verifies against that key.
 * The second test expects IllegalArgumentException both for an in-memory resource holding an empty
 * key set and for a file whose text is not a key set.
 */
package net.shibboleth.sp.oidc.metadata;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.security.credential.JWKCredential;
import net.shibboleth.sp.oidc.testing.TestHelper;
import net.shibboleth.sp.testing.TestResourceConverter;

import org.opensaml.security.credential.Credential;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of {@link ProviderMetadataFileBasedCredentialResolver}. */
public class ProviderMetadataFileBasedCredentialResolverTest {

    @Test public void testCredentialsFromFile() throws Exception {
        final RSAKey key = new RSAKeyGenerator(2048).keyID("k1").algorithm(JWSAlgorithm.RS256)
                .keyUse(KeyUse.SIGNATURE).generate();
        final Path file = Files.createTempFile("jwks", ".json");
        file.toFile().deleteOnExit();
        // Passing false keeps the private parameters in the written set, which the credential
        // needs to sign the token further down.
        Files.writeString(file, new JWKSet(key).toString(false));

        final ProviderMetadataFileBasedCredentialResolver resolver =
                new ProviderMetadataFileBasedCredentialResolver(TestResourceConverter.of(new FileSystemResource(file)));
        resolver.initialize();
        Assert.assertTrue(resolver.isInitialized());

        final List<Credential> credentials = new ArrayList<>();
        // With no criteria, every credential loaded from the file comes back; the set holds one
        // key, so exactly one credential is expected.
        resolver.resolve(null).forEach(credentials::add);
        Assert.assertEquals(credentials.size(), 1);
        final JWKCredential credential = (JWKCredential) credentials.get(0);
        // The credential, turned back into JSON and parsed, must equal the public half of the
        // generated key.
        Assert.assertEquals(JWK.parse(TestHelper.createJWKJSONStringFrom(credential)), key.toPublicJWK());

        // Signing with the resolved credential and verifying with the generated public key shows
        // the credential carries the matching private key.
        final SignedJWT jwt = (SignedJWT) TestHelper.createJWT(TestHelper.createBasicClaims(Map.of()),
                JWSAlgorithm.RS256, null, null, credential, null);
        Assert.assertTrue(jwt.verify(new RSASSAVerifier(key.toRSAPublicKey())));
    }

    @Test public void testRefusedResources() throws Exception {
        // The in-memory resource is refused in the constructor itself, before initialize is ever
        // reached.
        Assert.assertThrows(IllegalArgumentException.class, () -> new ProviderMetadataFileBasedCredentialResolver(
                TestResourceConverter.of(new ByteArrayResource("{\"keys\":[]}".getBytes(StandardCharsets.UTF_8)))));

        final Path file = Files.createTempFile("jwks", ".json");
        file.toFile().deleteOnExit();
        // Text that does not parse as a key set is also refused at construction.
        Files.writeString(file, "not a key set");
        Assert.assertThrows(IllegalArgumentException.class, () -> new ProviderMetadataFileBasedCredentialResolver(
                TestResourceConverter.of(new FileSystemResource(file))));
    }
}
