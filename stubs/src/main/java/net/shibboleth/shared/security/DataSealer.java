// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.security.impl.BasicKeystoreKeyStrategy;

/**
 * Encrypts and authenticates text together with an expiry, under the key strategy's current key
 * (AES-GCM). The sealed form is the key name, a colon, and the URL-safe Base64 of the IV followed
 * by the ciphertext of the expiry (epoch milliseconds) and the text.
 */
public class DataSealer extends AbstractIdentifiableInitializableComponent {

    /** GCM IV length in bytes. */
    private static final int IV_LENGTH = 12;

    /** GCM tag length in bits. */
    private static final int TAG_LENGTH = 128;

    /** Source of keys. */
    private BasicKeystoreKeyStrategy keyStrategy;

    /** Source of IVs. */
    @Nonnull private final SecureRandom random = new SecureRandom();

    /**
     * @param strategy source of keys
     */
    public void setKeyStrategy(@Nonnull final BasicKeystoreKeyStrategy strategy) {
        checkSetterPreconditions();
        keyStrategy = strategy;
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (keyStrategy == null) {
            throw new ComponentInitializationException("Key strategy cannot be null");
        }
    }

    /**
     * Seal text with an expiry.
     *
     * @param data text to seal
     * @param expires when the sealed text stops being accepted
     * @return the sealed form
     * @throws DataSealerException if sealing fails
     */
    @Nonnull public String wrap(@Nonnull final String data, @Nonnull final Instant expires)
            throws DataSealerException {
        checkComponentActive();
        try {
            final String keyName = keyStrategy.getDefaultKeyName();
            final byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyStrategy.getKey(keyName), new GCMParameterSpec(TAG_LENGTH, iv));
            cipher.updateAAD(keyName.getBytes(StandardCharsets.UTF_8));
            final byte[] text = data.getBytes(StandardCharsets.UTF_8);
            final byte[] sealed = cipher.doFinal(ByteBuffer.allocate(Long.BYTES + text.length)
                    .putLong(expires.toEpochMilli()).put(text).array());
            return keyName + ':' + Base64.getUrlEncoder().withoutPadding().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (final GeneralSecurityException e) {
            throw new DataSealerException("Could not seal data", e);
        }
    }

    /**
     * Verify, check the expiry of and decrypt sealed text.
     *
     * @param wrapped the sealed form
     * @return the original text
     * @throws DataSealerException if the input is malformed, fails verification or has expired
     */
    @Nonnull public String unwrap(@Nonnull final String wrapped) throws DataSealerException {
        checkComponentActive();
        final int colon = wrapped.indexOf(':');
        if (colon <= 0) {
            throw new DataSealerException("Sealed data is malformed");
        }
        final String keyName = wrapped.substring(0, colon);
        final byte[] plain;
        try {
            final byte[] raw = Base64.getUrlDecoder().decode(wrapped.substring(colon + 1));
            if (raw.length < IV_LENGTH) {
                throw new DataSealerException("Sealed data is malformed");
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyStrategy.getKey(keyName),
                    new GCMParameterSpec(TAG_LENGTH, raw, 0, IV_LENGTH));
            cipher.updateAAD(keyName.getBytes(StandardCharsets.UTF_8));
            plain = cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            throw new DataSealerException("Sealed data could not be verified", e);
        }
        final ByteBuffer buffer = ByteBuffer.wrap(plain);
        if (Instant.ofEpochMilli(buffer.getLong()).isBefore(Instant.now())) {
            throw new DataSealerException("Sealed data has expired");
        }
        return new String(plain, Long.BYTES, plain.length - Long.BYTES, StandardCharsets.UTF_8);
    }
}
