// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.resolver;

import java.util.LinkedHashSet;

/** A set of criteria given to a resolver. */
public class CriteriaSet extends LinkedHashSet<Criterion> {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;
}
