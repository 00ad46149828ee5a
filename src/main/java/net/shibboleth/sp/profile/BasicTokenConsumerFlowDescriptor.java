/*
 * Describes a token consumer flow by an identifier and two predicates over the profile request
 * context: an activation condition, false by default, and a policy condition, true by default.
 * Setters replace either one, and doInitialize folds the policy condition into the activation
 * condition, so getActivationCondition returns the combined test only after initialization.
 * Equality, hashing and the string form use the identifier alone.
 */
package net.shibboleth.sp.profile;

import com.google.common.base.MoreObjects;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.PredicateSupport;

import org.opensaml.profile.context.ProfileRequestContext;

/** Basic metadata about a Token Consumer Profile flow. */
public class BasicTokenConsumerFlowDescriptor extends AbstractIdentifiableInitializableComponent
        implements TokenConsumerFlowDescriptor {

    /** Activation predicate. */
    @Nonnull private Predicate<ProfileRequestContext> activationCondition;

    /** Custom policy predicate. */
    @Nonnull private Predicate<ProfileRequestContext> policyCondition;

    /** Constructor. */
    public BasicTokenConsumerFlowDescriptor() {
        // These defaults keep the flow inactive until an activation condition is set, while the
        // policy adds no restriction.
        activationCondition = PredicateSupport.alwaysFalse();
        policyCondition = PredicateSupport.alwaysTrue();
    }

    /** {@inheritDoc} */
    @Nonnull public Predicate<ProfileRequestContext> getActivationCondition() {
        return activationCondition;
    }

    /**
     * Set the flow activation condition.
     * 
     * @param condition activation condition
     */
    public void setActivationCondition(@Nonnull final Predicate<ProfileRequestContext> condition) {
        // A null is rejected here instead of failing later when the predicate is evaluated.
        activationCondition = Constraint.isNotNull(condition, "Activation condition cannot be null");
    }

    /**
     * Set the policy predicate to be used to enforce flow-specific additional security policy.
     * 
     * @param condition policy predicate
     */
    public void setPolicyCondition(@Nonnull final Predicate<ProfileRequestContext> condition) {
        policyCondition = Constraint.isNotNull(condition, "Policy condition cannot be null");
    }

    /** {@inheritDoc} */
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();

        // After this, activation needs both predicates. For example, an always-true activation
        // combined with a failing policy yields false. Before initialization, the getter returns
        // the uncombined predicate.
        activationCondition = PredicateSupport.and(activationCondition, policyCondition);
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // Hashes on the identifier only, matching equals.
        return ensureId().hashCode();
    }

    /** {@inheritDoc} */
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof BasicTokenConsumerFlowDescriptor) {
            // Any instance of this class or a subclass with the same identifier is equal, whatever
            // its predicates.
            return ensureId().equals(((BasicTokenConsumerFlowDescriptor) obj).getId());
        } else {
            return false;
        }
    }

    /** {@inheritDoc} */
    public String toString() {
        // Only the identifier is shown; the predicates are left out.
        return MoreObjects.toStringHelper(this).add("flowId", getId()).toString();
    }

}
