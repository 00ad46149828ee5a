// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.security;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.annotation.Nonnull;

/** Generates random identifiers, in hex so that they are legal in cookie names, URLs and XML ids. */
public final class IdentifierGenerationStrategy {

    /** Kinds of generator. */
    public enum ProviderType {
        /** Randomness from {@link SecureRandom}. */
        SECURE
    }

    /** Random bytes per identifier. */
    private static final int SIZE = 16;

    /** Source of randomness. */
    @Nonnull private final SecureRandom random = new SecureRandom();

    /** Constructor. */
    private IdentifierGenerationStrategy() {
    }

    /**
     * @param type kind of generator
     * @return a generator of that kind
     */
    @Nonnull public static IdentifierGenerationStrategy getInstance(@Nonnull final ProviderType type) {
        return new IdentifierGenerationStrategy();
    }

    /**
     * @param xmlSafe whether the identifier must be a legal XML id (it then starts with '_')
     * @return a new identifier
     */
    @Nonnull public String generateIdentifier(final boolean xmlSafe) {
        final byte[] bytes = new byte[SIZE];
        random.nextBytes(bytes);
        return (xmlSafe ? "_" : "") + HexFormat.of().formatHex(bytes);
    }
}
