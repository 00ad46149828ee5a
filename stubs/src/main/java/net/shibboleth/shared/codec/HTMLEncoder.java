// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.codec;

import com.google.common.html.HtmlEscapers;

import javax.annotation.Nullable;

/** HTML escaping. */
public final class HTMLEncoder {

    /** Constructor. */
    private HTMLEncoder() {
    }

    /**
     * Escape text for a quoted HTML attribute value.
     *
     * @param value the text
     * @return the escaped text, or null for null
     */
    @Nullable public static String encodeForHTMLAttribute(@Nullable final String value) {
        return value != null ? HtmlEscapers.htmlEscaper().escape(value) : null;
    }
}
