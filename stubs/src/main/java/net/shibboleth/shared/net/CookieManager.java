// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.net;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.primitive.NonnullSupplier;

/** Reads cookies from the current request and writes them to the current response. */
public class CookieManager extends AbstractIdentifiableInitializableComponent {

    /** Values of the SameSite cookie attribute. */
    public enum SameSiteValue {
        /** Sent on cross-site requests. */
        None("None"),
        /** Sent on top-level cross-site navigation. */
        Lax("Lax"),
        /** Never sent cross-site. */
        Strict("Strict");

        /** Attribute value. */
        @Nonnull private final String value;

        /** @param v attribute value */
        SameSiteValue(@Nonnull final String v) {
            value = v;
        }

        /** @return the attribute value */
        @Nonnull public String getValue() {
            return value;
        }
    }

    /** Cookie path. */
    @Nullable private String cookiePath;

    /** SameSite attribute, or null for none. */
    @Nullable private SameSiteValue sameSite;

    /** Most cookies with one prefix that may stay; 0 or less for no limit. */
    private int cookieLimit;

    /** Supplier of the current request. */
    @Nullable private NonnullSupplier<HttpServletRequest> requestSupplier;

    /** Supplier of the current response. */
    @Nullable private NonnullSupplier<HttpServletResponse> responseSupplier;

    /** @param path cookie path */
    public void setCookiePath(@Nullable final String path) {
        checkSetterPreconditions();
        cookiePath = path;
    }

    /** @param value SameSite attribute */
    public void setSameSite(@Nullable final SameSiteValue value) {
        checkSetterPreconditions();
        sameSite = value;
    }

    /** @param limit most cookies with one prefix that may stay; 0 or less for no limit */
    public void setCookieLimit(final int limit) {
        checkSetterPreconditions();
        cookieLimit = limit;
    }

    /** @param supplier supplier of the current request */
    public void setHttpServletRequestSupplier(@Nonnull final NonnullSupplier<HttpServletRequest> supplier) {
        checkSetterPreconditions();
        requestSupplier = supplier;
    }

    /** @param supplier supplier of the current response */
    public void setHttpServletResponseSupplier(@Nonnull final NonnullSupplier<HttpServletResponse> supplier) {
        checkSetterPreconditions();
        responseSupplier = supplier;
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (requestSupplier == null || responseSupplier == null) {
            throw new ComponentInitializationException("Request and response suppliers are required");
        }
    }

    /**
     * Add a session cookie.
     *
     * @param name cookie name
     * @param value cookie value
     */
    public void addCookie(@Nonnull final String name, @Nonnull final String value) {
        addCookie(name, value, -1);
    }

    /**
     * Add a cookie.
     *
     * @param name cookie name
     * @param value cookie value, or null
     * @param maxAge lifetime in seconds, 0 to delete, negative for a session cookie
     */
    public void addCookie(@Nonnull final String name, @Nullable final String value, final int maxAge) {
        checkComponentActive();
        final Cookie cookie = new Cookie(name, value);
        cookie.setPath(cookiePath != null ? cookiePath : "/");
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        cookie.setMaxAge(maxAge);
        if (sameSite != null) {
            cookie.setAttribute("SameSite", sameSite.getValue());
        }
        responseSupplier.get().addCookie(cookie);
    }

    /**
     * Delete a cookie.
     *
     * @param name cookie name
     */
    public void unsetCookie(@Nonnull final String name) {
        addCookie(name, null, 0);
    }

    /**
     * @param name cookie name
     * @param defValue value if there is no such cookie
     * @return the value of the first request cookie of that name, or the default
     */
    @Nullable public String getCookieValue(@Nonnull final String name, @Nullable final String defValue) {
        return requestCookies().stream().filter(c -> name.equals(c.getName())).map(Cookie::getValue)
                .findFirst().orElse(defValue);
    }

    /**
     * Delete the oldest (lowest-named) request cookies whose names start with a prefix, so that no
     * more than the cookie limit remain.
     *
     * @param prefix cookie name prefix
     */
    public void purgeStaleCookies(@Nonnull final String prefix) {
        final List<Cookie> matching = requestCookies().stream().filter(c -> c.getName().startsWith(prefix))
                .sorted(Comparator.comparing(Cookie::getName)).toList();
        if (cookieLimit > 0) {
            matching.stream().limit(Math.max(0, matching.size() - cookieLimit))
                    .forEach(c -> unsetCookie(c.getName()));
        }
    }

    /** @return the cookies of the current request */
    @Nonnull private List<Cookie> requestCookies() {
        checkComponentActive();
        final Cookie[] cookies = requestSupplier.get().getCookies();
        return cookies != null ? Arrays.asList(cookies) : List.of();
    }
}
