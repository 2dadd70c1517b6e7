package app.function;

import app.function.base.BaseFunction;

/**
 * Callback that takes two untyped arguments, in order, and returns an Object.
 */
public interface Function2 extends BaseFunction {
    Object invoke(Object x1, Object x2);
}
