package net.shibboleth.sp.messaging;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.sp.ddf.DDF;

/**
 * The HTTP request an agent remoted, read from the {@code http} structure of its input: the
 * headers, the cookies in the Cookie header, the client address and the server name. Other
 * request operations are not available and throw {@link UnsupportedOperationException}.
 */
public class RemotedHttpServletRequest extends HttpServletRequestWrapper {

    /** The agent's input, whose {@code http} structure is read on each call. */
    @Nonnull private final DDF input;

    /**
     * Constructor.
     *
     * @param in the agent's input
     */
    public RemotedHttpServletRequest(@Nonnull final DDF in) {
        super(unsupported(HttpServletRequest.class));
        input = in;
    }

    /**
     * Decode raw bytes with a decoder.
     *
     * @param bytes the bytes
     * @param decoder the decoder, which reports or replaces bad input as it is set to
     * @param dflt value to return if the decoder reports bad input
     * @return the decoded string, or the default
     */
    @Nullable public static String decodeUnsafeString(@Nonnull final byte[] bytes,
            @Nonnull final CharsetDecoder decoder, @Nullable final String dflt) {
        try {
            return decoder.reset().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (final CharacterCodingException e) {
            return dflt;
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String getHeader(@Nonnull final String name) {
        final List<String> values = headerValues(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public Enumeration<String> getHeaders(@Nonnull final String name) {
        return Collections.enumeration(headerValues(name));
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public Enumeration<String> getHeaderNames() {
        final List<String> names = new ArrayList<>();
        input.getmember("http").getmember("headers").forEach(h -> names.add(h.name()));
        return Collections.enumeration(names);
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Cookie[] getCookies() {
        final List<Cookie> cookies = new ArrayList<>();
        for (final String header : headerValues("Cookie")) {
            for (final String pair : header.split(";")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
                    } catch (final IllegalArgumentException e) {
                        // A name that is no legal cookie name is skipped.
                    }
                }
            }
        }
        return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String getRemoteAddr() {
        return text(input.getmember("http").getmember("remote_addr"));
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String getServerName() {
        return text(input.getmember("http").getmember("hostname"));
    }

    /**
     * @param name header name, matched without regard to case
     * @return the values of that header
     */
    @Nonnull private List<String> headerValues(@Nonnull final String name) {
        final List<String> values = new ArrayList<>();
        for (final DDF header : input.getmember("http").getmember("headers")) {
            final String value = text(header);
            if (name.equalsIgnoreCase(header.name()) && value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * @param node a string or raw node
     * @return its text, raw bytes read as ISO-8859-1 as HTTP headers are, or null
     */
    @Nullable private static String text(@Nonnull final DDF node) {
        final byte[] bytes = node.isstring() ? null : node.unsafe_string();
        return bytes != null ? new String(bytes, StandardCharsets.ISO_8859_1) : node.string();
    }

    /**
     * Make an object of an interface whose every operation throws.
     *
     * @param <T> interface type
     * @param type the interface
     * @return the object
     */
    @Nonnull static <T> T unsupported(@Nonnull final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            throw new UnsupportedOperationException(m.getName() + " is not available on a remoted message");
        }));
    }
}
