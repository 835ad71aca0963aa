/*
 * Marks a public controller method that BaseController exposes to JS; isAsyn chooses which
 * invocation path onJsCall takes.
 */
package com.caldevio.kada.jsbridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * action 注解，表示该方法可以被js控制器访问
 * @see BaseController.java
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionAnnotation {

    public boolean isAsyn() default false;
}
