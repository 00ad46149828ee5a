// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.servlet;

import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;

/** Servlet response helpers. */
public final class HttpServletSupport {

    /** Constructor. */
    private HttpServletSupport() {
    }

    /**
     * Keep a response out of caches.
     *
     * @param response the response
     */
    public static void addNoCacheHeaders(@Nonnull final HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
    }

    /**
     * Set a response's content type.
     *
     * @param response the response
     * @param contentType the content type
     */
    public static void setContentType(@Nonnull final HttpServletResponse response,
            @Nonnull final String contentType) {
        response.setContentType(contentType);
    }
}
