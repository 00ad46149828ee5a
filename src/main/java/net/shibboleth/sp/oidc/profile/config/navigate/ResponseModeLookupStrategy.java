/*
 * Maps the response_mode string from the relying party profile configuration onto a Nimbus
 * ResponseMode constant. apply resolves the configuration, passes it the parent profile request
 * context, and hands the resulting string to parseResponseMode, which compares it with the values
 * of the supported constants. Anything it cannot resolve comes back as null.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.oauth2.sdk.ResponseMode;

import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;

/**
 * Strategy function to get the value of the OIDC 'response_mode' parameter.
 */
public class ResponseModeLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<ResponseMode> {
	
	/**
	 * Get the response mode configured for this profile request or {@code null} if none could be found.
	 * 
	 * {@inheritDoc}
	 */
	@Nullable
	@Override
	public ResponseMode apply(@Nullable final MessageContext messageContext) {
		final OIDCAuthenticationRelyingPartyProfileConfiguration rpConfig = getOIDCRelyingPartyProfileConfiguration(messageContext);
		if (rpConfig == null) {
			return null;
		}
		
		// The setting is resolved per profile request, so the same relying party can yield
		// different modes for different requests.
		final String responseModeFromProfile = rpConfig.getResponseMode(PRC_LOOKUP.apply(messageContext));
		return parseResponseMode(responseModeFromProfile);
	}
	
	/**
	 * Compares case-sensitively with equals against the getValue() of seven constants in turn, and
	 * the first match wins. For example, a string equal to ResponseMode.QUERY.getValue() returns
	 * the QUERY constant itself rather than a new instance.
	 */
	@Nullable
	private ResponseMode parseResponseMode(@Nullable final String responseModeFromProfile) {
	    if (responseModeFromProfile == null) {
	        return null;
	    }
	    
	    if (responseModeFromProfile.equals(ResponseMode.FORM_POST.getValue())) {
	        return ResponseMode.FORM_POST;
	    }
	    if (responseModeFromProfile.equals(ResponseMode.FORM_POST_JWT.getValue())) {
	        return ResponseMode.FORM_POST_JWT;
	    }
	    if (responseModeFromProfile.equals(ResponseMode.QUERY.getValue())) {
	        return ResponseMode.QUERY;
	    }
	    if (responseModeFromProfile.equals(ResponseMode.FRAGMENT.getValue())) {
            return ResponseMode.FRAGMENT;
        }
	    if (responseModeFromProfile.equals(ResponseMode.FRAGMENT_JWT.getValue())) {
            return ResponseMode.FRAGMENT_JWT;
        }
	    if (responseModeFromProfile.equals(ResponseMode.JWT.getValue())) {
            return ResponseMode.JWT;
        }
	    if (responseModeFromProfile.equals(ResponseMode.QUERY_JWT.getValue())) {
            return ResponseMode.QUERY_JWT;
        }
	    // Any other string ends here as null, including one that differs only in case or
	    // surrounding spaces, so callers cannot tell it apart from an unset mode.
	    return null;
	}
}
