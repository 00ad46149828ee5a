// Stand-in for an outside library type that is not served here.
package org.opensaml.security.credential;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

/** Keys and what they belong to. */
public interface Credential {

    /** @return further context of the credential, or null */
    @Nullable CredentialContextSet getCredentialContextSet();

    /** @return the type of credential */
    @Nonnull Class<? extends Credential> getCredentialType();

    /** @return the owner's identifier, or null */
    @Nullable String getEntityId();

    /** @return the names of the key */
    @Nonnull Collection<String> getKeyNames();

    /** @return the private key, or null */
    @Nullable PrivateKey getPrivateKey();

    /** @return the public key, or null */
    @Nullable PublicKey getPublicKey();

    /** @return the secret key, or null */
    @Nullable SecretKey getSecretKey();

    /** @return what the key is for */
    @Nonnull UsageType getUsageType();
}
