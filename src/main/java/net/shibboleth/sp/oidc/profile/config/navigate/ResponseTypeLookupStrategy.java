/*
 * Maps the response_type string from the relying party profile configuration onto a Nimbus
 * ResponseType constant. apply resolves the configuration and passes it the parent profile request
 * context, taken from this class's own static ParentProfileRequestContextLookup. parseResponseType
 * then matches the string against the text of six known constants and returns null for anything
 * else.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.oauth2.sdk.ResponseType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.navigate.ParentProfileRequestContextLookup;

/**
 * Strategy function to get the value of the OIDC 'response_type' parameter.
 */
public class ResponseTypeLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<ResponseType> {
	
	/** Lookup function for parent profile request contexts. */
    @Nonnull
    private static final ParentProfileRequestContextLookup<MessageContext> PRC_LOOKUP =
            new ParentProfileRequestContextLookup<>();
	
	/**
	 * Get the response type configured for the profile request context, or from the parent profile
	 * request context of a relying party specific profile request context.
	 */
	@Nullable
	@Override
	public ResponseType apply(@Nullable final MessageContext messageContext) {
		final OIDCAuthenticationRelyingPartyProfileConfiguration rpConfig = getOIDCRelyingPartyProfileConfiguration(messageContext);
		if (rpConfig == null) {
			// With no OIDC relying party configuration there is no response type to report.
			return null;
		}
		
		final String responseTypeFromProfile = rpConfig.getResponseType(PRC_LOOKUP.apply(messageContext));
		return parseResponseType(responseTypeFromProfile);
	}
	
	/**
	 * Each candidate constant is compared by its toString() text with case-sensitive equals, and
	 * the first match returns that shared constant.
	 */
	@Nullable
    private ResponseType parseResponseType(@Nullable final String responseTypeFromProfile) {
        if (responseTypeFromProfile == null) {
            return null;
        }
        if (responseTypeFromProfile.equals(ResponseType.CODE.toString())) {
            return ResponseType.CODE;
        }
        // A multi-valued type matches only when the configured string is exactly the constant's
        // toString() text. The same values in another order or with different spacing fall through
        // to null.
        if (responseTypeFromProfile.equals(ResponseType.CODE_IDTOKEN.toString())) {
            return ResponseType.CODE_IDTOKEN;
        }
        if (responseTypeFromProfile.equals(ResponseType.CODE_IDTOKEN_TOKEN.toString())) {
            return ResponseType.CODE_IDTOKEN_TOKEN;
        }
        if (responseTypeFromProfile.equals(ResponseType.CODE_TOKEN.toString())) {
            return ResponseType.CODE_TOKEN;
        }
        if (responseTypeFromProfile.equals(ResponseType.IDTOKEN.toString())) {
            return ResponseType.IDTOKEN;
        }
        if (responseTypeFromProfile.equals(ResponseType.IDTOKEN_TOKEN.toString())) {
            return ResponseType.IDTOKEN_TOKEN;
        }
        // Unknown or null strings return null rather than a newly built ResponseType, so only
        // these six combinations are ever produced.
        return null;
    }

}
