/*
 * Kotlin Function type whose invoke takes four Objects, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function4 extends Function {
    Object invoke(Object x1, Object x2, Object x3, Object x4);
}
