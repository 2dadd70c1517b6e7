/*
 * Kotlin Function type whose invoke takes three Objects, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function3 extends Function {
    Object invoke(Object x1, Object x2, Object x3);
}
