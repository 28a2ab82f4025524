package com.ai.ipu.basic.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside framework's marker annotation.
 */
@Target(ElementType.TYPE)
public @interface NonJavaDoc {
}
