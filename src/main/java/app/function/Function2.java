/*
 * Kotlin Function type whose invoke takes two Objects, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function2 extends Function {
    Object invoke(Object x1, Object x2);
}
