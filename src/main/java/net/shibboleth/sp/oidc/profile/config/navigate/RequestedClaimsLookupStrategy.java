package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minidev.json.JSONObject;
import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;
import org.slf4j.Logger;

/**
 * Strategy function to get a set of requested claims for the authentication request
 * based on the configuration of the relying party. Note that if the configuration specifies
 * a signed request object, the requested claims cannot be accurately determined, since after
 * parsing the signed JWT claims request object this strategy will never be invoked.
 */
public class RequestedClaimsLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<OIDCClaimsRequest> {
	
    /** Class logger. */
    @Nonnull
    private final Logger log = LoggerFactory.getLogger(RequestedClaimsLookupStrategy.class);
    
	/** {@inheritDoc} */
	@Override
	public OIDCClaimsRequest apply(@Nullable final MessageContext messageContext) {
	    // Without an OIDC relying party configuration there is nothing to request, so null is
	    // returned.
	    final OIDCAuthenticationRelyingPartyProfileConfiguration rpConfig = getOIDCRelyingPartyProfileConfiguration(messageContext);
	    if (rpConfig == null) {
	    	return null;
	    }
	    
	    final Map<String, Object> claims = rpConfig.getRequestedClaims(PRC_LOOKUP.apply(messageContext));
	    // An empty claims map yields null rather than an empty claims request, which matches the
	    // result of having no configuration.
	    if (!claims.isEmpty()) {
	    	try {
	    		// The map is wrapped as a JSON object and parsed by the library. A structure it
	    		// rejects is logged at warn and treated as no requested claims, not as a failure.
	    		return OIDCClaimsRequest.parse(new JSONObject(claims));
	    	} catch (final ParseException e) {
	    		log.warn("Unable to parse requested claims into a JSON Object", e);
	    		return null;
	    	}
	    }
	    
	    return null;
	}

}
