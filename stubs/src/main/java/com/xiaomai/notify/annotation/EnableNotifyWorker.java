/*
 * Stand-in for the notify framework (com.xiaomai.notify) that loads the workers, which cannot be
 * had:
 * imports the framework beans the workers need.
 */
package com.xiaomai.notify.annotation;

import com.xiaomai.notify.trace.NotifyTracer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(NotifyTracer.class)
public @interface EnableNotifyWorker {
}
