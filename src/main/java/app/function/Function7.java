/*
 * Kotlin Function type whose invoke takes seven Objects, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function7 extends Function {
    Object invoke(Object x1, Object x2, Object x3, Object x4, Object x5, Object x6, Object x7);
}
