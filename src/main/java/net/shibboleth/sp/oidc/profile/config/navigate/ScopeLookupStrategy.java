/*
 * Decides the set of scope strings for an authentication request. A whitespace-separated scope
 * value in the inbound DDF takes precedence. If that value is blank or missing, or the agent is
 * not allowed to override scope, the scopes from the relying party profile configuration are used.
 * If neither supplies any, the result is an empty set.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;
import org.slf4j.Logger;

/**
 * Strategy function to obtain a set of scope strings for the authentication request.
 */
public class ScopeLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<Set<String>> {
	
    /** Class logger. */
    @Nonnull
    private final Logger log = LoggerFactory.getLogger(ScopeLookupStrategy.class);
        
	/** {@inheritDoc} */
	@Override
	public Set<String> apply(final MessageContext messageContext) {
		final DDF input = getDDF(messageContext, DDFDirection.INPUT);
		Set<String> scopes = CollectionSupport.emptySet();
		
		if (input != null) {
		    final String scopeFromDDF = input.getmember("scope").string();
			if (StringSupport.trimOrNull(scopeFromDDF) != null) {
				// Splitting " openid  email" on runs of whitespace gives a leading empty token,
				// which the filter drops, leaving {openid, email}. Repeated scopes collapse into
				// one entry.
				scopes = Arrays.stream(scopeFromDDF.split("\\s+")).filter(s -> !s.isEmpty())
						.collect(Collectors.toUnmodifiableSet());
			}
		}
		
		// Scopes from the agent are dropped with a warning when isFeatureDisallowed reports true
		// for 16, so the configuration fallback applies.
		if (!scopes.isEmpty() && isFeatureDisallowed(16, messageContext)) {
		    log.warn("Agent disallowed from overriding scope");
		    scopes = CollectionSupport.emptySet();
		}
		
		if (scopes.isEmpty()) {
		    final OIDCAuthenticationRelyingPartyProfileConfiguration rpConfig = getOIDCRelyingPartyProfileConfiguration(messageContext);
	        if (rpConfig != null) {
	        	final Set<String> scopesFromConfig = rpConfig.getScopes(PRC_LOOKUP.apply(messageContext));
	        	// An empty configured set is treated like null and keeps the empty default.
	        	if (scopesFromConfig != null && !scopesFromConfig.isEmpty()) {
	        		scopes = scopesFromConfig;
	        	}
	        }
		}
				
		return scopes;
	}

}
