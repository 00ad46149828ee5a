package net.shibboleth.sp;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion used by credential resolvers to know which agent (name) to use.
 */
public class AgentCriterion implements Criterion {
    
    /** The unique identifier of the 'SP' credential to use for this profile request. */
    @Nonnull@NotEmpty final String credentialId;
    
    /**
     * Constructor.
     * 
     * @param id unique identifier of the 'SP' credential to use for this profile request
     */
    public AgentCriterion(@Nonnull@NotEmpty final String id) {
        // Trimming first means a null, empty or whitespace-only name becomes null and is rejected
        // here, so the stored id is always trimmed and non-empty.
        credentialId = Constraint.isNotNull(StringSupport.trimOrNull(id),
                "Agent credential name cannot be null or empty");
    }
    
    /**
     * Get the unique identifier of the 'SP' credential to use for this profile request.
     * 
     * @return unique identifier of the 'SP' credential to use
     */
    @Nonnull@NotEmpty public String getId() {
        // Returns the trimmed form, so " sp1 " reads back as "sp1".
        return credentialId;
    }
    
}
