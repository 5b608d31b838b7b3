/*
 * Runtime annotation that gives a field's JSON key to JsonParser's naming strategy; a non-empty
 * name takes precedence over value.
 */
package com.norvania.dianjinweb.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段在JSON中的名称, name与value任选其一
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String name() default "";

    String value() default "";
}
