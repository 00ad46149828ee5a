// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.security.credential;

import javax.annotation.Nullable;

import com.nimbusds.jose.Algorithm;

import org.opensaml.security.credential.Credential;

/** A credential made from a JSON Web Key. */
public interface JWKCredential extends Credential {

    /** @return the key identifier, or null */
    @Nullable String getKid();

    /** @return the key's algorithm, or null */
    @Nullable Algorithm getAlgorithm();
}
