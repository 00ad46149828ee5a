// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.component;

/** A component that must be initialized before use. */
public interface InitializableComponent {

    /** @return whether the component has been initialized */
    boolean isInitialized();

    /**
     * Initialize the component.
     *
     * @throws ComponentInitializationException if initialization fails
     */
    void initialize() throws ComponentInitializationException;
}
