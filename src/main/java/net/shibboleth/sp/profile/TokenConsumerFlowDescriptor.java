package net.shibboleth.sp.profile;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.opensaml.profile.context.ProfileRequestContext;

/** Metadata about a Token Consumer Profile flow. */
public interface TokenConsumerFlowDescriptor {

    /** @return the condition under which the flow runs */
    @Nonnull Predicate<ProfileRequestContext> getActivationCondition();
}
