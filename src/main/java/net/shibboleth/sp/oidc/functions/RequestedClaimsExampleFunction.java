/*
 * Returns a fixed claims-request map, whatever its input, that asks for the email claim in the ID
 * token and marks it essential.
 */
package net.shibboleth.sp.oidc.functions;

import java.util.Map;
import java.util.function.Function;

import org.opensaml.profile.context.ProfileRequestContext;

public class RequestedClaimsExampleFunction implements Function<ProfileRequestContext, Map<String, Object>> {

    @Override
    public Map<String, Object> apply(final ProfileRequestContext input) {
        
        return Map.of("id_token", Map.of("email", Map.of("essential", true)));
    }

    
}
