package net.shibboleth.sp.ddf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the data tree exchanged with an agent: empty, a string, raw bytes, an integer,
 * a structure of named members or a list.
 * 
 * <p>Member paths are dotted ({@code http.headers.Cookie}); a name holding other characters is
 * put in brackets ({@code headers.[Content-Type]}).</p>
 */
public class DDF implements Iterable<DDF> {

    /** Kinds of node. */
    private enum Type { EMPTY, STRING, UNSAFE_STRING, INTEGER, STRUCT, LIST }

    /** Node name. */
    @Nullable private String name;

    /** Node kind. */
    @Nonnull private Type type;

    /** String, bytes or integer value. */
    @Nullable private Object value;

    /** Members of a structure or entries of a list. */
    @Nonnull private final List<DDF> children;

    /**
     * Constructor.
     *
     * @param n node name, or null
     */
    public DDF(@Nullable final String n) {
        name = n;
        type = Type.EMPTY;
        children = new ArrayList<>();
    }

    /** @return the node name, or null */
    @Nullable public String name() {
        return name;
    }

    /**
     * Make this node an empty node.
     *
     * @return this node
     */
    @Nonnull public DDF empty() {
        return set(Type.EMPTY, null);
    }

    /**
     * Make this node a structure, keeping its members if it already is one.
     *
     * @return this node
     */
    @Nonnull public DDF structure() {
        return type == Type.STRUCT ? this : set(Type.STRUCT, null);
    }

    /**
     * Make this node a list, keeping its entries if it already is one.
     *
     * @return this node
     */
    @Nonnull public DDF list() {
        return type == Type.LIST ? this : set(Type.LIST, null);
    }

    /**
     * Make this node a string.
     *
     * @param s the string, or null for an empty node
     * @return this node
     */
    @Nonnull public DDF string(@Nullable final String s) {
        return set(s != null ? Type.STRING : Type.EMPTY, s);
    }

    /**
     * Make this node raw bytes.
     *
     * @param bytes the bytes, or null for an empty node
     * @return this node
     */
    @Nonnull public DDF unsafe_string(@Nullable final byte[] bytes) {
        return set(bytes != null ? Type.UNSAFE_STRING : Type.EMPTY, bytes != null ? bytes.clone() : null);
    }

    /**
     * Make this node an integer.
     *
     * @param i the integer
     * @return this node
     */
    @Nonnull public DDF integer(final long i) {
        return set(Type.INTEGER, i);
    }

    /** @return the string of a string node, else null */
    @Nullable public String string() {
        return type == Type.STRING ? (String) value : null;
    }

    /** @return the bytes of a raw or (as UTF-8) a string node, else null */
    @Nullable public byte[] unsafe_string() {
        if (type == Type.UNSAFE_STRING) {
            return ((byte[]) value).clone();
        }
        return type == Type.STRING ? ((String) value).getBytes(StandardCharsets.UTF_8) : null;
    }

    /** @return the value of an integer node, else null */
    @Nullable public Long integer() {
        return type == Type.INTEGER ? (Long) value : null;
    }

    /** @return whether this is a string node */
    public boolean isstring() {
        return type == Type.STRING;
    }

    /** @return whether this is a structure */
    public boolean isstruct() {
        return type == Type.STRUCT;
    }

    /** @return whether this is a list */
    public boolean islist() {
        return type == Type.LIST;
    }

    /**
     * Get a member by path.
     *
     * @param path dotted member path
     * @return the member, or a detached empty node if there is none
     */
    @Nonnull public DDF getmember(@Nonnull final String path) {
        DDF node = this;
        for (final String part : split(path)) {
            node = node.child(part);
            if (node == null) {
                return new DDF(null);
            }
        }
        return node;
    }

    /**
     * Get or create a member by path, making each node on the way a structure.
     *
     * @param path dotted member path
     * @return the member, attached to this tree
     */
    @Nonnull public DDF addmember(@Nonnull final String path) {
        DDF node = this;
        for (final String part : split(path)) {
            final DDF parent = node.type == Type.LIST ? node : node.structure();
            node = parent.child(part);
            if (node == null) {
                node = new DDF(part);
                parent.children.add(node);
            }
        }
        return node;
    }

    /**
     * Append an entry to this node, which becomes a list if it is not a structure or list.
     *
     * @param entry the entry
     * @return the entry
     */
    @Nonnull public DDF add(@Nonnull final DDF entry) {
        if (type != Type.STRUCT) {
            list();
        }
        children.add(entry);
        return entry;
    }

    /** @return the entries of a list, else an empty list */
    @Nonnull public List<DDF> asList() {
        return type == Type.LIST ? List.copyOf(children) : List.of();
    }

    /** {@inheritDoc} Iterates over the members of a structure or the entries of a list. */
    @Nonnull public Iterator<DDF> iterator() {
        return List.copyOf(children).iterator();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final String prefix = name != null ? name + '=' : "";
        return switch (type) {
            case EMPTY -> prefix + "(empty)";
            case STRING -> prefix + value;
            case UNSAFE_STRING -> prefix + new String((byte[]) value, StandardCharsets.UTF_8);
            case INTEGER -> prefix + value;
            case STRUCT -> prefix + '{' + String.join(", ", children.stream().map(DDF::toString).toList()) + '}';
            case LIST -> prefix + '[' + String.join(", ", children.stream().map(DDF::toString).toList()) + ']';
        };
    }

    /**
     * Change the kind and value of this node, dropping its members.
     *
     * @param t new kind
     * @param v new value
     * @return this node
     */
    @Nonnull private DDF set(@Nonnull final Type t, @Nullable final Object v) {
        children.clear();
        type = t;
        value = v;
        return this;
    }

    /**
     * @param n member name
     * @return the first member of a structure or list with that name, or null
     */
    @Nullable private DDF child(@Nonnull final String n) {
        if (type == Type.STRUCT || type == Type.LIST) {
            for (final DDF c : children) {
                if (n.equals(c.name)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Split a dotted path whose parts may be bracketed.
     *
     * @param path member path
     * @return its parts
     */
    @Nonnull private static List<String> split(@Nonnull final String path) {
        final List<String> parts = new ArrayList<>();
        int i = 0;
        while (i < path.length()) {
            final int end;
            if (path.charAt(i) == '[' && path.indexOf(']', i) > 0) {
                end = path.indexOf(']', i);
                parts.add(path.substring(i + 1, end));
                i = end + 2;
            } else {
                end = path.indexOf('.', i) < 0 ? path.length() : path.indexOf('.', i);
                parts.add(path.substring(i, end));
                i = end + 1;
            }
        }
        return parts;
    }
}
