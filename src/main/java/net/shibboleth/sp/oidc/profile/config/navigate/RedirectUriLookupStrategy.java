/*
 * Reads the response_url member of the inbound DDF attached to the message context and parses it
 * as the redirect URI. Returns null when there is no input DDF, or when the string is not valid
 * URI syntax, in which case it logs an error.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;
import org.slf4j.Logger;

/**
 * Strategy function to look up the redirect URI from the {@link DDF} input context.
 */
public class RedirectUriLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<URI> {
	
	/** Class logger. */
    @Nonnull
    private final Logger log = LoggerFactory.getLogger(RedirectUriLookupStrategy.class);
    
	/** {@inheritDoc} */
	@Nullable public URI apply(final MessageContext messageCtx) {
		final DDF input = getDDF(messageCtx, DDFDirection.INPUT);
		if (input == null) {
			return null;
		}
		
		final String responseUrlFromDDF = input.getmember("response_url").string();
		try {
			// The URI is built without checking that it is absolute, so a relative value is
			// returned as is, while a string containing a space, such as "a b", throws
			// URISyntaxException and yields null.
			return new URI(responseUrlFromDDF);
		} catch (final URISyntaxException e) {
			log.error("Unable to create a redirect URI from the response_url in the input DDF", e);
			return null;
		}
	}

}
