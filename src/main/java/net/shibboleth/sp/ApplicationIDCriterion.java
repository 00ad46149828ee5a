package net.shibboleth.sp;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Criterion identifying an application.
 */
public class ApplicationIDCriterion implements Criterion {

    /** ID of the target application. */
    @Nonnull @NotEmpty final String applicationId;
    
    /**
     * Constructor.
     * 
     * @param id  ID of the target application
     */
    public ApplicationIDCriterion(@Nonnull @NotEmpty final String id) {
        // Whitespace-only IDs trim to null and fail here like null does. Any other ID is kept
        // trimmed, so " app1" becomes "app1".
        applicationId = Constraint.isNotNull(StringSupport.trimOrNull(id), "Application ID cannot be null or empty");
    }
    
    /**
     * Get the ID of the target application.
     * 
     * @return ID of the target application
     */
    @Nonnull @NotEmpty public String getId() {
        // Returns the trimmed ID, never null or empty.
        return applicationId;
    }

}
