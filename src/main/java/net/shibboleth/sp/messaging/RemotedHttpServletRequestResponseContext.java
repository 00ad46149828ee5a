package net.shibboleth.sp.messaging;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the remoted request and response being processed by the current thread, for components,
 * such as a cookie manager, that are given suppliers of the current request and response.
 */
public final class RemotedHttpServletRequestResponseContext {

    /** Current request. */
    @Nonnull private static final ThreadLocal<RemotedHttpServletRequest> REQUEST = new ThreadLocal<>();

    /** Current response. */
    @Nonnull private static final ThreadLocal<RemotedHttpServletResponse> RESPONSE = new ThreadLocal<>();

    /** Constructor. */
    private RemotedHttpServletRequestResponseContext() {
    }

    /**
     * Make a request and response current for this thread.
     *
     * @param request the request
     * @param response the response
     */
    public static void loadCurrent(@Nullable final RemotedHttpServletRequest request,
            @Nullable final RemotedHttpServletResponse response) {
        REQUEST.set(request);
        RESPONSE.set(response);
    }

    /** Clear this thread's current request and response. */
    public static void clearCurrent() {
        REQUEST.remove();
        RESPONSE.remove();
    }

    /**
     * @return this thread's current request
     * @throws IllegalStateException if there is none
     */
    @Nonnull public static RemotedHttpServletRequest getRequest() {
        final RemotedHttpServletRequest request = REQUEST.get();
        if (request == null) {
            throw new IllegalStateException("No current remoted request");
        }
        return request;
    }

    /**
     * @return this thread's current response
     * @throws IllegalStateException if there is none
     */
    @Nonnull public static RemotedHttpServletResponse getResponse() {
        final RemotedHttpServletResponse response = RESPONSE.get();
        if (response == null) {
            throw new IllegalStateException("No current remoted response");
        }
        return response;
    }
}
