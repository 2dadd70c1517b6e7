/*
 * Kotlin Function type whose invoke takes five Objects, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function5 extends Function {
    Object invoke(Object x1, Object x2, Object x3, Object x4, Object x5);
}
