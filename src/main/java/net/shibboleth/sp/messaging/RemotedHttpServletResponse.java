/*
 * Lets servlet-style code build an agent's reply by writing straight into the output's http
 * structure rather than to a connection. The only state kept outside that structure is the pending
 * character encoding and the body stream. Header writes all pass through addHeader: setHeader,
 * addCookie and setContentType reuse it, and the header getters walk the same list.
 * setCharacterEncoding has to be called before setContentType for the charset to be appended to
 * the type. The body reaches the output only when its stream is flushed or closed.
 */
package net.shibboleth.sp.messaging;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.sp.ddf.DDF;

/**
 * The HTTP response to return through an agent, written into the {@code http} structure of its
 * output: {@code headers} is a list of string members named by header (cookies as Set-Cookie
 * headers), {@code response.status} the status and {@code response.data} the body. Other
 * response operations are not available and throw {@link UnsupportedOperationException}.
 */
public class RemotedHttpServletResponse extends HttpServletResponseWrapper {

    /** The output's {@code http} structure. */
    @Nonnull private final DDF http;

    /** Character encoding of the body. */
    @Nullable private String characterEncoding;

    /** Body stream, once asked for. */
    @Nullable private ServletOutputStream outputStream;

    /**
     * Constructor.
     *
     * @param output the agent's output
     */
    public RemotedHttpServletResponse(@Nonnull final DDF output) {
        // The wrapped response is a proxy that throws for every operation, so any method not
        // overridden here fails with UnsupportedOperationException instead of acting on a real
        // response.
        super(RemotedHttpServletRequest.unsupported(HttpServletResponse.class));
        http = output.addmember("http");
        // The headers member is created as a list up front, so the header methods can read it and
        // append to it without checking that it exists.
        http.addmember("headers").list();
    }

    /** {@inheritDoc} */
    @Override
    public void setStatus(final int sc) {
        http.addmember("response.status").integer(sc);
    }

    /** {@inheritDoc} */
    @Override
    public void addHeader(@Nonnull final String name, @Nonnull final String value) {
        // Each call appends a new member named by the header, so repeated names sit side by side
        // as separate entries, such as two Set-Cookie headers.
        http.getmember("headers").add(new DDF(name).string(value));
    }

    /** {@inheritDoc} */
    @Override
    public void setHeader(@Nonnull final String name, @Nullable final String value) {
        final DDF headers = http.getmember("headers");
        // Keeps every entry whose name differs without regard to case, so setting "content-type"
        // also drops an earlier "Content-Type".
        final List<DDF> kept = headers.asList().stream().filter(h -> !name.equalsIgnoreCase(h.name())).toList();
        // The list is emptied and rebuilt from the kept entries in their original order; with a
        // null value, the call only removes the header.
        headers.empty().list();
        kept.forEach(headers::add);
        if (value != null) {
            addHeader(name, value);
        }
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public String getHeader(@Nonnull final String name) {
        final Collection<String> values = getHeaders(name);
        // Returns the first matching value in the order the headers were added.
        return values.isEmpty() ? null : values.iterator().next();
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public Collection<String> getHeaders(@Nonnull final String name) {
        final List<String> values = new ArrayList<>();
        http.getmember("headers").forEach(h -> {
            if (name.equalsIgnoreCase(h.name())) {
                values.add(h.string());
            }
        });
        return values;
    }

    /** {@inheritDoc} */
    @Override
    public void addCookie(@Nonnull final Cookie cookie) {
        // A null cookie value still yields "name=" with an empty value.
        final StringBuilder header = new StringBuilder(cookie.getName()).append('=');
        if (cookie.getValue() != null) {
            header.append(cookie.getValue());
        }
        cookie.getAttributes().forEach((k, v) -> {
            // Secure and HttpOnly are skipped here so that they are written once, from the
            // cookie's flags. For example, cookie sid=abc with Path "/" and Secure set gives
            // "sid=abc; Path=/; Secure".
            if (!"Secure".equalsIgnoreCase(k) && !"HttpOnly".equalsIgnoreCase(k)) {
                header.append("; ").append(k);
                // An attribute with an empty value is written as its bare name.
                if (v != null && !v.isEmpty()) {
                    header.append('=').append(v);
                }
            }
        });
        if (cookie.getSecure()) {
            header.append("; Secure");
        }
        if (cookie.isHttpOnly()) {
            header.append("; HttpOnly");
        }
        addHeader("Set-Cookie", header.toString());
    }

    /** {@inheritDoc} */
    @Override
    public void setContentType(@Nullable final String type) {
        // With encoding UTF-8 set, "text/html" becomes "text/html;charset=UTF-8". A type that
        // already has charset= is kept as it is, and a null type removes the header.
        setHeader("Content-Type", type != null && characterEncoding != null && !type.contains("charset=")
                ? type + ";charset=" + characterEncoding : type);
    }

    /** {@inheritDoc} */
    @Override
    public void setCharacterEncoding(@Nullable final String charset) {
        characterEncoding = charset;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public String getCharacterEncoding() {
        return characterEncoding != null ? characterEncoding : StandardCharsets.ISO_8859_1.name();
    }

    /** {@inheritDoc} Closing the stream stores the body in the output. */
    @Override
    @Nonnull public ServletOutputStream getOutputStream() {
        // The stream is made once and reused, so every write goes into the same in-memory buffer.
        if (outputStream == null) {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            outputStream = new ServletOutputStream() {
                public void write(final int b) {
                    body.write(b);
                }

                public void flush() {
                    // Each flush stores the whole buffer so far as response.data, so bytes written
                    // after the last flush or close never reach the output.
                    http.addmember("response.data").unsafe_string(body.toByteArray());
                }

                public void close() {
                    flush();
                }

                public boolean isReady() {
                    // Writes go to memory, so the stream is always ready.
                    return true;
                }

                public void setWriteListener(final WriteListener listener) {
                    throw new UnsupportedOperationException("setWriteListener");
                }
            };
        }
        return outputStream;
    }
}
