package app.function;

import app.function.base.BaseFunction;

/**
 * Callback that takes no arguments and returns one untyped Object result.
 */
public interface Function0 extends BaseFunction {
    Object invoke();
}
