// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for components with an identifier and a lifecycle: set up, initialize once, use, destroy.
 * Setters that call {@link #checkSetterPreconditions()} are refused once initialized or destroyed.
 */
public abstract class AbstractIdentifiableInitializableComponent implements InitializableComponent {

    /** Component identifier. */
    @Nullable private String id;

    /** Whether initialized. */
    private boolean initialized;

    /** Whether destroyed. */
    private boolean destroyed;

    /** @return the identifier, or null */
    @Nullable public String getId() {
        return id;
    }

    /**
     * Set the identifier.
     *
     * @param componentId identifier
     */
    public void setId(@Nullable final String componentId) {
        checkSetterPreconditions();
        id = componentId;
    }

    /** {@inheritDoc} */
    public boolean isInitialized() {
        return initialized;
    }

    /** {@inheritDoc} */
    public synchronized void initialize() throws ComponentInitializationException {
        if (destroyed) {
            throw new ComponentInitializationException("Component has been destroyed");
        }
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    /** Destroy the component. */
    public synchronized void destroy() {
        if (!destroyed) {
            doDestroy();
            destroyed = true;
        }
    }

    /**
     * Subclass initialization.
     *
     * @throws ComponentInitializationException if initialization fails
     */
    protected void doInitialize() throws ComponentInitializationException {
    }

    /** Subclass clean-up. */
    protected void doDestroy() {
    }

    /** Refuse a change of configuration once the component is initialized or destroyed. */
    protected void checkSetterPreconditions() {
        if (initialized || destroyed) {
            throw new IllegalStateException("Component '" + id + "' is no longer modifiable");
        }
    }

    /** Refuse use of a component that is not initialized or is destroyed. */
    protected void checkComponentActive() {
        if (!initialized || destroyed) {
            throw new IllegalStateException("Component '" + id + "' is not initialized or is destroyed");
        }
    }

    /**
     * Get the identifier, which must have been set.
     *
     * @return the identifier
     */
    @Nonnull protected String ensureId() {
        if (id == null) {
            throw new IllegalStateException("Component identifier was not set");
        }
        return id;
    }
}
