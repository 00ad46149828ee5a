// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.security.credential.impl;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.SecretJWK;

import net.shibboleth.oidc.security.credential.JWKCredential;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;

import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialContextSet;
import org.opensaml.security.credential.UsageType;
import org.slf4j.Logger;

/**
 * Resolves credentials made from JSON Web Keys. Subclasses supply the keys through
 * {@link #resolveFromSource}; this base has no source of its own and resolves none.
 */
public class BasicJOSEObjectCredentialResolver {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(BasicJOSEObjectCredentialResolver.class);

    /**
     * Resolve the credentials that meet the criteria.
     *
     * @param criteria the criteria, or null
     * @return the credentials
     * @throws ResolverException if resolution fails
     */
    @Nonnull public Iterable<Credential> resolve(@Nullable final CriteriaSet criteria) throws ResolverException {
        return resolveFromSource(criteria);
    }

    /**
     * Get the credentials from the source.
     *
     * @param criteria the criteria, or null
     * @return the credentials
     * @throws ResolverException if resolution fails
     */
    @Nonnull protected Iterable<Credential> resolveFromSource(@Nullable final CriteriaSet criteria)
            throws ResolverException {
        return List.of();
    }

    /**
     * Add one credential for each key of a set; a key whose material is unusable is skipped.
     *
     * @param keySet the keys
     * @param credentials where to add the credentials
     */
    protected void populateCredentialsFromKeySet(@Nonnull final JWKSet keySet,
            @Nonnull final Collection<Credential> credentials) {
        for (final JWK jwk : keySet.getKeys()) {
            try {
                credentials.add(new BasicJWKCredential(jwk));
            } catch (final JOSEException e) {
                log.warn("Skipping unusable JWK '{}'", jwk.getKeyID(), e);
            }
        }
    }

    /** A credential over one JWK. */
    private static final class BasicJWKCredential implements JWKCredential {

        /** The key. */
        @Nonnull private final JWK jwk;

        /** Public key, if asymmetric. */
        @Nullable private final PublicKey publicKey;

        /** Private key, if asymmetric and present. */
        @Nullable private final PrivateKey privateKey;

        /** Secret key, if symmetric. */
        @Nullable private final SecretKey secretKey;

        /**
         * Constructor.
         *
         * @param key the key
         * @throws JOSEException if the key material cannot be converted
         */
        BasicJWKCredential(@Nonnull final JWK key) throws JOSEException {
            jwk = key;
            publicKey = key instanceof AsymmetricJWK a ? a.toPublicKey() : null;
            privateKey = key instanceof AsymmetricJWK a && key.isPrivate() ? a.toPrivateKey() : null;
            secretKey = key instanceof SecretJWK s ? s.toSecretKey() : null;
        }

        /** {@inheritDoc} */
        @Nullable public String getKid() {
            return jwk.getKeyID();
        }

        /** {@inheritDoc} */
        @Nullable public Algorithm getAlgorithm() {
            return jwk.getAlgorithm();
        }

        /** {@inheritDoc} */
        @Nullable public CredentialContextSet getCredentialContextSet() {
            return null;
        }

        /** {@inheritDoc} */
        @Nonnull public Class<? extends Credential> getCredentialType() {
            return JWKCredential.class;
        }

        /** {@inheritDoc} */
        @Nullable public String getEntityId() {
            return null;
        }

        /** {@inheritDoc} */
        @Nonnull public Collection<String> getKeyNames() {
            final List<String> names = new ArrayList<>();
            if (jwk.getKeyID() != null) {
                names.add(jwk.getKeyID());
            }
            return names;
        }

        /** {@inheritDoc} */
        @Nullable public PrivateKey getPrivateKey() {
            return privateKey;
        }

        /** {@inheritDoc} */
        @Nullable public PublicKey getPublicKey() {
            return publicKey;
        }

        /** {@inheritDoc} */
        @Nullable public SecretKey getSecretKey() {
            return secretKey;
        }

        /** {@inheritDoc} */
        @Nonnull public UsageType getUsageType() {
            return UsageType.UNSPECIFIED;
        }
    }
}
