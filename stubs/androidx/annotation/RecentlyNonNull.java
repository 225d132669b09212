// Stand-in for androidx.annotation.RecentlyNonNull (not in androidx.annotation 1.1.0, the version appcompat 1.1.0
// brings): a marker with no behaviour, kept only for the class retention the original has.
package androidx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface RecentlyNonNull {
}
