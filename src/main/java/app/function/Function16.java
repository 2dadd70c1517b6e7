/*
 * Extends Kotlin's Function but declares no invoke method of its own.
 */
package app.function;

import kotlin.Function;

public interface Function16 extends Function {
}
