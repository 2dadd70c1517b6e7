package app.function;

import app.function.base.BaseFunction;

/**
 * Callback that takes three untyped arguments, in order, and returns an Object.
 */
public interface Function3 extends BaseFunction {
    Object invoke(Object x1, Object x2, Object x3);
}
