package app.function;

import app.function.base.BaseFunction;

/**
 * Callback that takes one untyped argument and returns an untyped Object.
 */
public interface Function1 extends BaseFunction {
    Object invoke(Object x1);
}
