// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.component;

/** Thrown when a component fails to initialize. */
public class ComponentInitializationException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message exception message
     */
    public ComponentInitializationException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message exception message
     * @param cause underlying cause
     */
    public ComponentInitializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
