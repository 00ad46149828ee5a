// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.annotation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documents a constraint (Live); it has no effect at run time. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Live {
}
