package net.shibboleth.sp.oidc.profile;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.annotation.concurrent.NotThreadSafe;

import net.shibboleth.sp.state.StateData;

/** Subclass of {@link StateData} for an outgoing logout request. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@NotThreadSafe
public class LogoutRequestStateData extends StateData {
    
}
