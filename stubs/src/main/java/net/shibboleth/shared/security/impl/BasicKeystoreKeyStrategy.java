// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.security.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.resource.Resource;

/**
 * Supplies secret keys from a JCEKS keystore. Key versions are kept under the alias
 * followed by the version number ("secret1", "secret2", ...); the version resource is a properties
 * file whose {@code CurrentVersion} names the version that seals new data.
 */
public class BasicKeystoreKeyStrategy extends AbstractIdentifiableInitializableComponent {

    /** Base alias of the keys. */
    private String keyAlias;

    /** Password of the keys. */
    private String keyPassword;

    /** Password of the keystore. */
    private String keystorePassword;

    /** Keystore resource. */
    private Resource keystoreResource;

    /** Key version resource. */
    private Resource keyVersionResource;

    /** The loaded keystore. */
    private KeyStore keyStore;

    /** Name of the current key. */
    private String defaultKeyName;

    /** @param alias base alias of the keys */
    public void setKeyAlias(@Nonnull final String alias) {
        checkSetterPreconditions();
        keyAlias = alias;
    }

    /** @param password password of the keys */
    public void setKeyPassword(@Nonnull final String password) {
        checkSetterPreconditions();
        keyPassword = password;
    }

    /** @param password password of the keystore */
    public void setKeystorePassword(@Nonnull final String password) {
        checkSetterPreconditions();
        keystorePassword = password;
    }

    /** @param resource keystore resource */
    public void setKeystoreResource(@Nonnull final Resource resource) {
        checkSetterPreconditions();
        keystoreResource = resource;
    }

    /** @param resource key version resource */
    public void setKeyVersionResource(@Nonnull final Resource resource) {
        checkSetterPreconditions();
        keyVersionResource = resource;
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (keyAlias == null || keyPassword == null || keystorePassword == null || keystoreResource == null
                || keyVersionResource == null) {
            throw new ComponentInitializationException("Key alias, passwords and resources are required");
        }
        try (InputStream store = keystoreResource.getInputStream();
                InputStream version = keyVersionResource.getInputStream()) {
            keyStore = KeyStore.getInstance("JCEKS");
            keyStore.load(store, keystorePassword.toCharArray());
            final Properties props = new Properties();
            props.load(version);
            defaultKeyName = keyAlias + Integer.parseInt(props.getProperty("CurrentVersion", "").trim());
            getKey(defaultKeyName);
        } catch (final IOException | GeneralSecurityException | NumberFormatException e) {
            throw new ComponentInitializationException("Cannot load key from " + keystoreResource.getDescription(), e);
        }
    }

    /** @return name of the key that seals new data */
    @Nonnull public String getDefaultKeyName() {
        checkComponentActive();
        return defaultKeyName;
    }

    /**
     * @param name key name
     * @return the key of that name
     * @throws KeyException if there is no such secret key
     */
    @Nonnull public SecretKey getKey(@Nonnull final String name) throws KeyException {
        try {
            final Key key = name.startsWith(keyAlias) ? keyStore.getKey(name, keyPassword.toCharArray()) : null;
            if (key instanceof SecretKey secret) {
                return secret;
            }
        } catch (final GeneralSecurityException e) {
            throw new KeyException("Cannot read key " + name, e);
        }
        throw new KeyException("No secret key named " + name);
    }
}
