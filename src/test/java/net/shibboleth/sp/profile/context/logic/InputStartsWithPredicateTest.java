/*
 * Checks a predicate that tests whether a named member of the agent request input begins with a
 * given prefix.
 */
package net.shibboleth.sp.profile.context.logic;

import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of {@link InputStartsWithPredicate}. */
public class InputStartsWithPredicateTest {

    @Test public void testInput() {
        final ProfileRequestContext prc = new ProfileRequestContext();
        // The name is given with surrounding spaces yet matches the member target below, so it is
        // trimmed before use.
        final InputStartsWithPredicate predicate = new InputStartsWithPredicate(" target ", "https://");
        // With no agent request context, and then with an input lacking the member, the result is
        // false rather than an error.
        Assert.assertFalse(predicate.test(prc));

        final DDF input = new DDF(null).structure();
        prc.ensureSubcontext(AgentRequestContext.class).setInput(input);
        Assert.assertFalse(predicate.test(prc));

        input.addmember("target").string("http://sp.example.org/");
        Assert.assertFalse(predicate.test(prc));

        input.addmember("target").string("https://sp.example.org/");
        Assert.assertTrue(predicate.test(prc));
    }
}
