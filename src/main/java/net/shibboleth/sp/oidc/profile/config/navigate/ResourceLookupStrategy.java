/*
 * Builds the list of resource indicator URIs for an authentication request. The values come first
 * from the resource list in the inbound DDF. If that list is empty, or the agent is not allowed to
 * override it, the relying party profile configuration supplies the values instead. Each candidate
 * is then parsed as a URI and kept only if it is absolute and has no fragment, which gives an
 * unmodifiable list that may be empty.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;
import org.slf4j.Logger;

/**
 * Strategy function to get a list of protected resource URL's for the authentication request.
 */
public class ResourceLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<List<URI>> {
	
	/** Class logger. */
	@Nonnull
	private final Logger log = LoggerFactory.getLogger(ResourceLookupStrategy.class);

	/** {@inheritDoc} */
	@Override
	public List<URI> apply(@Nonnull final MessageContext messageContext) {
		final DDF input = getDDF(messageContext, DDFDirection.INPUT);
		if (input == null) {
			// Without an input DDF the configuration fallback below is skipped as well, so the
			// result is empty.
			return CollectionSupport.emptyList();
		}
		
		final OIDCAuthenticationRelyingPartyProfileConfiguration rpConfig = getOIDCRelyingPartyProfileConfiguration(messageContext);
		
		// First check if they are in the resource list passed in the raw DDF
		List<String> resources = input.getmember("resource").asList().stream().map(DDF::string)
				.collect(CollectionSupport.nonnullCollector(Collectors.toUnmodifiableList())).get();
		
		// A non-empty list from the agent is discarded with a warning when isFeatureDisallowed
		// reports true for 8, so the configuration takes over below.
		if (!resources.isEmpty() && isFeatureDisallowed(8, messageContext)) {
			log.warn("Agent disallowed from overriding resource indicators");
			resources = CollectionSupport.emptyList();
		}
		
		// If no override or override not allowed, then fall back to the configuration as a last resort
		if (rpConfig != null && resources.isEmpty()) {
			final List<String> profileResources = rpConfig.getResourceIndicators(PRC_LOOKUP.apply(messageContext));
			// A null list from the configuration leaves resources empty, and so does the result.
			if (profileResources != null) {
				resources = profileResources;
			}
		}
		
		return resources.stream().map(resourceString -> {
			try {
				return new URI(resourceString);
			} catch (final URISyntaxException e) {
				log.debug("Invalid URI '{}'", resourceString);
				return null;
			}
		}).filter(Objects::nonNull).filter(uri -> {
			// For example, "/api" is dropped as not absolute and "urn:x#y" is dropped for its
			// fragment, while "urn:x" is kept. Unparsable strings were already mapped to null and
			// filtered out.
			if (!uri.isAbsolute()) {
				log.debug("Resource URI '{}' is not absolute, excluded", uri);
				return false;
			}
			if (uri.getFragment() != null) {
				log.debug("Resource URI '{}' has a fragment component, excluded", uri);
				return false;
			}
			return true;
		}).collect(CollectionSupport.nonnullCollector(Collectors.toUnmodifiableList())).get();				
	}

}
