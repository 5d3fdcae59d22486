package beldetia.marvin.services.localservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A custom annotation that specifies a description for the method that
 * is represented by this annotation. 
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
	/**
	 * The description for the method represented by this annotation.
	 * @return
	 */
	String value();
}
