package net.shibboleth.sp.oidc.testing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.security.credential.JWKCredential;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.sp.ddf.DDF;

import org.opensaml.security.credential.Credential;
import org.testng.Assert;

/**
 * Helper class for testing to create tokens/DDF values/JWT claims sets.
 * 
 */
public final class TestHelper {
    
    /** Constructor. */
    private TestHelper() {
        
    }
    
    /**
     * Validate the assertion error.
     *
     * @param output the output
     * @param messagePrefix the message prefix
     */
    public static void validateAssertionError(@Nullable final DDF output, @Nullable final String messagePrefix) {
        // Assert.fail throws, so the return is never reached; it only makes the null check visible
        // to flow analysis for the dereference below.
        if (output == null) {
            Assert.fail("No output message");
            return;
        }
        final DDF errors = output.getmember("validation_errors");
        Assert.assertTrue(errors.islist());
        // Only the first validation error is compared, and an empty list throws here rather than
        // failing the assertion. The member must be a list, or the assertion above fails first.
        final String msg = errors.asList().get(0).string();
        // A null messagePrefix makes startsWith throw instead of failing the assertion.
        Assert.assertTrue(msg != null && msg.startsWith(messagePrefix));
    }
    
    /**
     * Creates a basic claims.
     *
     * @param overrideClaims the override claims
     * @return the JWT claims set
     */
    @Nonnull public static JWTClaimsSet createBasicClaims(final Map<String, Object> overrideClaims) {
        return new JWTClaimsSet.Builder()
                .issuer(getClaimValue(overrideClaims, "iss", "test-issuer", String.class))
                .audience(getClaimValue(overrideClaims, "aud", List.of("test-client"), List.class))
                .subject(getClaimValue(overrideClaims, "sub", "jdoe", String.class))
                .claim("preferred_username",
                        getClaimValue(overrideClaims, "preferred_username", "d.tu", String.class))
                .claim("given_name",
                        getClaimValue(overrideClaims, "given_name", "Demo", String.class))
                .claim("family_name",
                        getClaimValue(overrideClaims, "family_name", "User", String.class))
                .claim("nonce", getClaimValue(overrideClaims, "nonce", "abadnonce", String.class))
                .claim("nickname",
                        getClaimValue(overrideClaims, "nickname", "Dee", String.class))
                .claim("azp",
                        getClaimValue(overrideClaims, "azp", "test-client", String.class))
                .claim("name",
                        getClaimValue(overrideClaims, "name", "Demo T. User", String.class))
                .claim("acr", 
                        getClaimValue(overrideClaims, "acr", "urn:mace:incommon:iap:silver", String.class))
                .claim("amr",
                        getClaimValue(overrideClaims, "amr", List.of("pwd", "otp"), List.class))
                .claim("auth_time",
                        getClaimValue(overrideClaims, "auth_time", new Date(), Date.class))
                .issueTime(getClaimValue(overrideClaims, "iat", new Date(), Date.class))
                .expirationTime(
                        getClaimValue(overrideClaims, "exp",
                                Date.from(Instant.now().plusSeconds(120)), Date.class))
                .build();
    }
    
    /**
     * Create JWK JSON string from a JWK credential.
     * @param credential credential
     * @return the JWK JSON String, or an empty string if the public key is not RSA
     */
    @Nonnull public static String createJWKJSONStringFrom(final JWKCredential credential) {
        // Only RSA public keys produce a JWK; an EC credential, for example, yields an empty
        // string.
        final PublicKey publicKey = credential.getPublicKey();
        if (publicKey instanceof RSAPublicKey rsa) {
            final RSAKey publicKeyJWK = new RSAKey.Builder(rsa)
                    .keyID(credential.getKid())
                    .algorithm(credential.getAlgorithm())
                    .keyUse(KeyUse.SIGNATURE)
                    .build();
            return publicKeyJWK.toJSONString();
        }
        return "";
    }
    
    /**
     * Creates basic user info claims.
     *
     * @param overrideClaims the override claims
     * @return the JWT claims set
     */
    @Nonnull public static JWTClaimsSet createBasicUserInfoClaims(final Map<String, Object> overrideClaims) {
        return new JWTClaimsSet.Builder()
                .issuer(getClaimValue(overrideClaims, "iss", "test-issuer", String.class))
                .audience(getClaimValue(overrideClaims, "aud", CollectionSupport.listOf("test-client"), List.class))
                .subject(getClaimValue(overrideClaims, "sub", "jdoe", String.class))
                .claim("preferred_username",
                        getClaimValue(overrideClaims, "preferred_username", "d.tu", String.class))
                .claim("given_name",
                        getClaimValue(overrideClaims, "given_name", "Demo", String.class))
                .claim("family_name",
                        getClaimValue(overrideClaims, "family_name", "User", String.class))
                .claim("nickname",
                        getClaimValue(overrideClaims, "nickname", "Dee", String.class))
                .claim("name",
                        getClaimValue(overrideClaims, "name", "Demo T. User", String.class))
                .build();
    }

    /**
     * Utility helper to get claim value or default if not set.
     *
     * @param <T>           the generic type
     * @param overrideClaims the claims to be updated
     * @param claimName     the name of the claim
     * @param defaultValue  the default value
     * @param type          the type of result claim
     * @return the claim value or default if not set.
     */
    private static <T> T getClaimValue(final Map<String, Object> overrideClaims, final String claimName,
            final Object defaultValue, final Class<T> type) {
        // An override of the wrong type is ignored and the default is used. For example, "iat"
        // mapped to a Long still yields the current Date.
        if (overrideClaims.containsKey(claimName)) {
            final Object override = overrideClaims.get(claimName);
            // A key mapped to null forces a null value, so a test can blank out a claim that has a
            // default.
            if (override == null) {
                return null;
            }
            if (type.isInstance(override)) {
                // Only an empty String is turned into null; an empty List override is passed
                // through as an empty list.
                if (override instanceof String s && s.isEmpty()) {
                    return null;
                }
                return type.cast(override);
            }
        }
        // The default must be an instance of type or this throws ClassCastException. The raw
        // List.class means list element types are never checked.
        return type.cast(defaultValue);

    }
    
    /**
     * Create JWT either as plain or signed or encrypted.
     *
     * @param payload payload
     * @param sigAlg sigAlg
     * @param jweAlg jweAlg
     * @param enc enc
     * @param sigKey sigKey
     * @param encKey encKey
     * @return JWT
     * @throws JOSEException JOSEException
     * @throws ParseException ParseException
     */
    @Nonnull public static JWT createJWT(@Nonnull final JWTClaimsSet payload,
            @Nullable final JWSAlgorithm sigAlg, @Nullable final JWEAlgorithm jweAlg,
            @Nullable final EncryptionMethod enc, @Nullable final Credential sigKey,
            @Nullable final Credential encKey) throws JOSEException, ParseException {
        // Signing happens only when both the algorithm and the key are given. Otherwise a plain
        // unsigned JWT is returned, and any encryption arguments are ignored.
        if (sigAlg != null && sigKey != null) {
            final JWSHeader header = new JWSHeader.Builder(sigAlg).type(JOSEObjectType.JWT).build();
            final SignedJWT signedJWT = new SignedJWT(header, payload);
            if (JWSAlgorithm.Family.HMAC_SHA.contains(sigAlg)) {
                signedJWT.sign(new MACSigner(sigKey.getSecretKey()));
            } else if (JWSAlgorithm.Family.RSA.contains(sigAlg)) {
                signedJWT.sign(new RSASSASigner(sigKey.getPrivateKey()));
            } else if (JWSAlgorithm.Family.EC.contains(sigAlg)) {
                // The cast requires sigKey to hold an EC private key.
                signedJWT.sign(new ECDSASigner((ECPrivateKey) sigKey.getPrivateKey()));
            }
            // Encryption always wraps the already signed token (a nested JWT); a token is never
            // encrypted without first being signed.
            if (jweAlg == null || encKey == null) {
                return signedJWT;
            }
            // The "JWT" content type marks the encrypted payload as a nested signed JWT, so a
            // receiver knows to verify it after decryption.
            final JWEObject jweObject = new JWEObject(new JWEHeader.Builder(jweAlg, enc).contentType("JWT").build(),
                    new Payload(signedJWT));
            if (JWEAlgorithm.Family.RSA.contains(jweAlg)) {
                // The cast requires encKey to hold an RSA public key.
                jweObject.encrypt(new RSAEncrypter((RSAPublicKey) encKey.getPublicKey()));
                // Serializing and re-parsing turns the generic JWEObject into an EncryptedJWT,
                // which the JWT return type needs.
                final EncryptedJWT jwt = EncryptedJWT.parse(jweObject.serialize());
                assert jwt != null;
                return jwt;
            } else if (JWEAlgorithm.Family.AES_KW.contains(jweAlg) || JWEAlgorithm.Family.AES_GCM_KW.contains(jweAlg)) {
                jweObject.encrypt(new AESEncrypter(encKey.getSecretKey()));
                final EncryptedJWT jwt = EncryptedJWT.parse(jweObject.serialize());
                assert jwt != null;
                return jwt;
            } else if (JWEAlgorithm.Family.ECDH_ES.contains(jweAlg)) {
                // The cast requires encKey to hold an EC public key.
                jweObject.encrypt(new ECDHEncrypter((ECPublicKey) encKey.getPublicKey()));
                final EncryptedJWT jwt = EncryptedJWT.parse(jweObject.serialize());
                assert jwt != null;
                return jwt;
            } else if (JWEAlgorithm.DIR == jweAlg) {
                // With direct encryption the secret key is the content key, so its length must
                // match enc. For example, A128GCM needs a 128-bit key.
                jweObject.encrypt(new DirectEncrypter(encKey.getSecretKey()));
                final EncryptedJWT jwt = EncryptedJWT.parse(jweObject.serialize());
                assert jwt != null;
                return jwt;
            }
        }
        // Reached when no signature algorithm or key is given, and also when jweAlg and encKey are
        // set but jweAlg is in none of the families handled above.
        return new PlainJWT(payload);

    }
    
    /**
     * Create JWT either as plain or signed or encrypted.
     *
     * @param overrideClaims overrideClaims
     * @param sigAlg sigAlg
     * @param jweAlg jweAlg
     * @param enc enc
     * @param sigKey sigKey
     * @param encKey encKey
     * @return JWT
     * @throws JOSEException JOSEException
     * @throws ParseException ParseException
     */
    @Nonnull public static JWT createJWTUserInfoResponse(final Map<String, Object> overrideClaims,
            @Nullable final JWSAlgorithm sigAlg, @Nullable final JWEAlgorithm jweAlg,
            @Nullable final EncryptionMethod enc, @Nullable final Credential sigKey,
            @Nullable final Credential encKey) throws JOSEException, ParseException {
        // User info claims carry only identity claims; there is no nonce, azp, acr, amr or any
        // time claim.
        final JWTClaimsSet payload = createBasicUserInfoClaims(overrideClaims);
        return createJWT(payload, sigAlg, jweAlg, enc, sigKey, encKey);
    }
    
    /**
     * Create JSON access token response string.
     *
     * @param overrideClaims the override claims
     * @param sigAlg the sig alg
     * @param jweAlg the jwe alg
     * @param enc the enc
     * @param sigKey the sig key
     * @param encKey the enc key
     * @return the access token JSON response string
     * @throws Exception the exception
     */
    @Nonnull public static String createAccessTokenResponseJSON(final Map<String, Object> overrideClaims,
            @Nullable final JWSAlgorithm sigAlg, @Nullable final JWEAlgorithm jweAlg,
            @Nullable final EncryptionMethod enc, @Nullable final Credential sigKey,
            @Nullable final Credential encKey) throws Exception {
        // The full ID token claim set is used here, including the default nonce and azp, so tests
        // that expect a matching nonce must override it.
        final JWTClaimsSet payload = createBasicClaims(overrideClaims);
        final JWT idToken = createJWT(payload, sigAlg, jweAlg, enc, sigKey, encKey);
        return buildTemplateAccessTokenJSONResponse(idToken.serialize());
    }
    
    /**
     * Creates the plain user info claims as a JSON string.
     *
     * @param overrideClaims the override claims
     * @return the string
     * @throws JsonProcessingException the json processing exception
     */
    @Nonnull public static String createPlainUserInfoResponseString(final Map<String, Object> overrideClaims) throws JsonProcessingException {
        final JWTClaimsSet claims = createBasicUserInfoClaims(overrideClaims);
        // toJSONObject turns Date claims into epoch seconds before Jackson writes the map, so the
        // output matches JWT claim encoding.
        final String valueAsString = new ObjectMapper().writeValueAsString(claims.toJSONObject());
        assert valueAsString != null;
        return valueAsString;
    }
    
    /**
     * Creates the plain JWT user info claims.
     *
     * @param overrideClaims the override claims
     * @return the plain JWT
     * @throws JOSEException the JOSE exception
     */
    @Nonnull public static PlainJWT createPlainJWTUserInfoResponseJSON(final Map<String, Object> overrideClaims) throws JOSEException {
        final JWTClaimsSet payload = createBasicUserInfoClaims(overrideClaims);
        return new PlainJWT(payload);
    }
    
    /**
     * Builds template access token json response.
     *
     * @param serializedJWT the serialized jwt
     * @return the string
     */
    @Nonnull private static String buildTemplateAccessTokenJSONResponse(final String serializedJWT) {
        // The serialized JWT is inserted without JSON escaping. A compact serialization uses only
        // base64url characters and dots, so nothing needs escaping. The access token value and the
        // scope never change.
        return "{\n" + "  \"access_token\": \"W0r3sQRCsPDBeNlm7lqJE351IOtCGGPBWkT0J8sg0taqYBv0fg" + "\",\n"
                + "  \"token_type\": \"" + "Bearer" + "\",\n" + "  \"id_token\": \"" + serializedJWT + "\",\n"
                + "  \"scope\": \"openid\"\n" + "}";
    }

}
