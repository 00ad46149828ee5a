// Stand-in for an outside library type that is not served here.
package org.opensaml.messaging.context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A node in a tree of contexts: one child per class, each knowing its parent. */
public abstract class BaseContext {

    /** Parent context. */
    @Nullable private BaseContext parent;

    /** Children by class. */
    @Nonnull private final Map<Class<? extends BaseContext>,BaseContext> subcontexts = new LinkedHashMap<>();

    /** @return the parent, or null */
    @Nullable public BaseContext getParent() {
        return parent;
    }

    /**
     * Set the parent without listing this context among its children.
     *
     * @param newParent the parent
     */
    public void setParent(@Nullable final BaseContext newParent) {
        parent = newParent;
    }

    /**
     * @param <T> child type
     * @param clazz child class
     * @return the child of that class, or null
     */
    @Nullable public <T extends BaseContext> T getSubcontext(@Nonnull final Class<T> clazz) {
        return clazz.cast(subcontexts.get(clazz));
    }

    /**
     * Get the child of a class, creating it through its no-argument constructor if absent.
     *
     * @param <T> child type
     * @param clazz child class
     * @return the child
     */
    @Nonnull public <T extends BaseContext> T ensureSubcontext(@Nonnull final Class<T> clazz) {
        final T existing = getSubcontext(clazz);
        if (existing != null) {
            return existing;
        }
        try {
            return addSubcontext(clazz.getConstructor().newInstance());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create context " + clazz.getName(), e);
        }
    }

    /**
     * Add a child, replacing any child of the same class and becoming its parent.
     *
     * @param <T> child type
     * @param child child to add
     * @return the child
     */
    @Nonnull public <T extends BaseContext> T addSubcontext(@Nonnull final T child) {
        final BaseContext node = child;
        final BaseContext old = subcontexts.put(node.getClass(), node);
        if (old != null && old != node) {
            old.parent = null;
        }
        if (node.parent != null && node.parent != this) {
            node.parent.subcontexts.remove(node.getClass(), node);
        }
        node.parent = this;
        return child;
    }

    /**
     * Remove the child of a class.
     *
     * @param clazz child class
     */
    public void removeSubcontext(@Nonnull final Class<? extends BaseContext> clazz) {
        final BaseContext old = subcontexts.remove(clazz);
        if (old != null) {
            old.parent = null;
        }
    }
}
