package net.shibboleth.sp;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion identifying an agent credential.
 */
public class AgentCredentialCriterion implements Criterion {

    /** ID of the target credential resolver. */
    @Nonnull @NotEmpty final String credentialId;
    
    /**
     * Constructor.
     * 
     * @param id  ID of the target credential resolver
     */
    public AgentCredentialCriterion(@Nonnull @NotEmpty final String id) {
        // The ID is trimmed first, so null, empty or whitespace-only input is rejected here.
        // Surrounding spaces are dropped, so " a " is stored as "a".
        credentialId = Constraint.isNotNull(StringSupport.trimOrNull(id),
                "Agent credential name cannot be null or empty");
    }
    
    /**
     * Get the ID of the target credential resolver.
     * 
     * @return ID of the target credential resolver
     */
    @Nonnull @NotEmpty public String getId() {
        // Returns the trimmed value, never null or empty.
        return credentialId;
    }

}
