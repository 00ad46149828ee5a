// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.security;

/** Thrown when data cannot be sealed or unsealed. */
public class DataSealerException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * @param message exception message
     */
    public DataSealerException(final String message) {
        super(message);
    }

    /**
     * @param message exception message
     * @param cause underlying cause
     */
    public DataSealerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
