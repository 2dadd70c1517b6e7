/*
 * Kotlin Function type whose invoke takes no arguments, returning Object.
 */
package app.function;

import kotlin.Function;

public interface Function0 extends Function {
    Object invoke();
}
