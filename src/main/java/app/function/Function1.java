/*
 * Kotlin Function type whose invoke takes one Object, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function1 extends Function {
    Object invoke(Object x1);
}
