/*
 * Checks a token consumer flow descriptor. Its exposed activation condition also depends on the
 * configured policy condition, and its equality and hash code follow the id rather than the
 * conditions.
 */
package net.shibboleth.sp.profile;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of {@link BasicTokenConsumerFlowDescriptor}. */
public class BasicTokenConsumerFlowDescriptorTest {

    @Test public void testActivation() throws Exception {
        final ProfileRequestContext prc = new ProfileRequestContext();
        final BasicTokenConsumerFlowDescriptor descriptor = newDescriptor("flow");
        // Activation always allows, so the outcome below depends on the policy, which passes only
        // while no event is set.
        descriptor.setActivationCondition(p -> true);
        descriptor.setPolicyCondition(p -> p.getEvent() == null);
        descriptor.initialize();

        Assert.assertTrue(descriptor.getActivationCondition().test(prc));
        // Setting an event fails the policy, and the exposed activation condition turns false with
        // it.
        prc.setEvent("denied");
        Assert.assertFalse(descriptor.getActivationCondition().test(prc));
        // A descriptor with no conditions set, never initialized, is inactive by default.
        Assert.assertFalse(newDescriptor("other").getActivationCondition().test(new ProfileRequestContext()));
    }

    @Test public void testEquality() {
        final BasicTokenConsumerFlowDescriptor descriptor = newDescriptor("flow");
        final BasicTokenConsumerFlowDescriptor same = newDescriptor("flow");
        // A different activation condition does not break equality; changing the id does, as the
        // last check shows.
        same.setActivationCondition(p -> true);
        Assert.assertEquals(descriptor, same);
        Assert.assertEquals(descriptor.hashCode(), same.hashCode());
        Assert.assertNotEquals(descriptor, newDescriptor("other"));
    }

    private BasicTokenConsumerFlowDescriptor newDescriptor(final String id) {
        final BasicTokenConsumerFlowDescriptor descriptor = new BasicTokenConsumerFlowDescriptor();
        descriptor.setId(id);
        return descriptor;
    }
}
