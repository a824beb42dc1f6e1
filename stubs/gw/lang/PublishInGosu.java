// Stand-in for the web platform's annotation that publishes a Java type to its scripting
// language; the platform is not part of this project.
package gw.lang;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that the platform's scripts may use. Carries no behaviour here.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PublishInGosu {
}
