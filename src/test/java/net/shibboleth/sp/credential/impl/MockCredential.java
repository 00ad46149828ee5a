/*
 * A test credential whose only state is an entity ID. Every key getter returns null, the key-name
 * list is empty and usage is always UNSPECIFIED. Equality, hashing and toString all come from that
 * ID alone. Tests can therefore compare resolver output against newly built instances, for example
 * new MockCredential("Any_Any"), without holding references to the resolved objects.
 */
package net.shibboleth.sp.credential.impl;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.Constraint;

import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialContextSet;
import org.opensaml.security.credential.UsageType;

/** Credential mock for testing. */
public class MockCredential implements Credential {

    /** ID for credential. */
    @Nonnull private final String entityID;

    /**
     * Constructor.
     *
     * @param id ID for credential
     */
    public MockCredential(@Nonnull final String id) {
        // A null ID is rejected here, so equals, hashCode and toString can dereference entityID
        // without a null check.
        entityID = Constraint.isNotNull(id, "MockCredential ID cannot be null");
    }

    /** {@inheritDoc} */
    @Nullable public CredentialContextSet getCredentialContextSet() {
        return null;
    }

    /** {@inheritDoc} */
    @Nonnull public Class<? extends Credential> getCredentialType() {
        // Uses the runtime class, so a subclass reports its own type rather than MockCredential.
        return getClass();
    }

    /** {@inheritDoc} */
    @Nullable public String getEntityId() {
        return entityID;
    }

    /** {@inheritDoc} */
    @Nonnull public Collection<String> getKeyNames() {
        return CollectionSupport.emptyList();
    }

    /** {@inheritDoc} */
    @Nullable public PrivateKey getPrivateKey() {
        return null;
    }

    /** {@inheritDoc} */
    @Nullable public PublicKey getPublicKey() {
        return null;
    }

    /** {@inheritDoc} */
    @Nullable public SecretKey getSecretKey() {
        return null;
    }

    /** {@inheritDoc} */
    @Nonnull public UsageType getUsageType() {
        return UsageType.UNSPECIFIED;
    }

    @Nonnull
    @Override
    public String toString() {
        return entityID;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return entityID.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // An instanceof check, so a subclass instance with the same ID also counts as equal.
        if (obj instanceof MockCredential) {
            return entityID.equals(((MockCredential) obj).entityID);
        }

        return false;
    }

}
