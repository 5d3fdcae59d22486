package beldetia.marvin.services.localservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A custom annotation that specifies a preferred name possibly for
 * the method that is represented by this annotation, and also for
 * the parameters of the service function.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {
	/**
	 * Specifies a preferred name for the service.
	 * @return
	 */
	String name();
	/**
	 * Specifies preferred names for parameters.
	 * @return
	 */
	String[] params() default {};
}
