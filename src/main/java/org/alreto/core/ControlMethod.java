package org.alreto.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
	Mark a method as a remote-callable control method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ControlMethod {
	/** Parameter names. */
	String[] params();
	  
  // Required allowance for calling the method; the empty default matches what Session.NONE allows.
  String auth() default "";
  
  /** Help text describing the method. */
  String help();
}
