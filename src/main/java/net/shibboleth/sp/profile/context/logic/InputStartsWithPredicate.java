package net.shibboleth.sp.profile.context.logic;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.ParameterName;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Predicate for checking whether a named value in the {@link AgentRequestContext} input
 * structure starts with the given string.
 * 
 */
public class InputStartsWithPredicate implements Predicate<ProfileRequestContext> {

    /** Name of the value to check. */
    @Nonnull final String parameterName;
    
    /** Prefix to check for. */
    @Nonnull final String valuePrefix;
    
    /**
     * Constructor.
     *
     * @param name name of the value to check
     * @param prefix prefix string to check for
     */
    InputStartsWithPredicate(@Nonnull @ParameterName(name="name") final String name,
            @Nonnull @ParameterName(name="prefix") final String prefix) {
        // Trimming first means a blank or whitespace-only name is rejected just like an empty one,
        // and the stored name never has surrounding spaces.
        parameterName = Constraint.isNotNull(StringSupport.trimOrNull(name),
                "Parameter name cannot be null or empty");
        
        // The prefix is not trimmed, so any leading or trailing spaces in it must also appear in
        // the value for a match.
        valuePrefix = Constraint.isNotEmpty(prefix, "Prefix cannot be null or empty");
    }

    /** {@inheritDoc} */
    public boolean test(@Nullable final ProfileRequestContext input) {
        if (input != null) {
            final AgentRequestContext arc = input.getSubcontext(AgentRequestContext.class);
            if (arc != null) {
                final DDF msg = arc.getInput();
                if (msg != null) {
                    final String value = msg.getmember(parameterName).string();
                    // A member with no string value gives false rather than an exception.
                    return (value != null) ? value.startsWith(valuePrefix) : false;
                }
            }
        }
        // A null input, a missing AgentRequestContext or a context with no input structure all
        // give false.
        return false;
    }
    
}
