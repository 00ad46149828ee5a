package net.shibboleth.sp;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion identifying an agent.
 */
public class AgentIDCriterion implements Criterion {

    /** ID of the target agent. */
    @Nonnull @NotEmpty final String agentId;
    
    /**
     * Constructor.
     * 
     * @param id  ID of the target agent.
     */
    public AgentIDCriterion(@Nonnull @NotEmpty final String id) {
        // Trimming before the null check rejects null, empty and blank IDs at construction. A
        // padded ID is stored without its surrounding spaces.
        agentId = Constraint.isNotNull(StringSupport.trimOrNull(id), "Agent ID cannot be null or empty");
    }
    
    /**
     * Get the ID of the target agent.
     * 
     * @return ID of the target agent
     */
    @Nonnull @NotEmpty public String getId() {
        // Returns the trimmed ID, never null or empty.
        return agentId;
    }

}
