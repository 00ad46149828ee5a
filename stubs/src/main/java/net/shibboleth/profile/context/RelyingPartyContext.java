// Stand-in for an outside library type that is not served here.
package net.shibboleth.profile.context;

import javax.annotation.Nullable;

import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.messaging.context.BaseContext;

/** Context naming the relying party of a request and the profile configuration in force for it. */
public class RelyingPartyContext extends BaseContext {

    /** Relying party identifier. */
    @Nullable private String relyingPartyId;

    /** Profile configuration. */
    @Nullable private ProfileConfiguration profileConfig;

    /** @return the relying party identifier */
    @Nullable public String getRelyingPartyId() {
        return relyingPartyId;
    }

    /** @param id the relying party identifier */
    public void setRelyingPartyId(@Nullable final String id) {
        relyingPartyId = id;
    }

    /** @return the profile configuration */
    @Nullable public ProfileConfiguration getProfileConfig() {
        return profileConfig;
    }

    /** @param config the profile configuration */
    public void setProfileConfig(@Nullable final ProfileConfiguration config) {
        profileConfig = config;
    }
}
