// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.net;

import com.google.common.net.MediaType;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Media type helpers. */
public final class MediaTypeSupport {

    /** Constructor. */
    private MediaTypeSupport() {
    }

    /**
     * Check a content type against the valid media types.
     *
     * @param contentType the content type, or null
     * @param validTypes the valid media types
     * @param noContentTypeIsValid whether a missing content type is valid
     * @param matchParameters whether the parameters must match too, rather than the base type alone
     * @return whether the content type is valid
     */
    public static boolean validateContentType(@Nullable final String contentType,
            @Nonnull final Set<MediaType> validTypes, final boolean noContentTypeIsValid,
            final boolean matchParameters) {
        if (contentType == null) {
            return noContentTypeIsValid;
        }
        final MediaType type;
        try {
            type = MediaType.parse(contentType);
        } catch (final IllegalArgumentException e) {
            return false;
        }
        return validTypes.contains(matchParameters ? type : type.withoutParameters());
    }
}
