package app.function;

import app.function.base.BaseFunction;

/**
 * Callback that takes six untyped arguments, in order, and returns an Object.
 */
public interface Function6 extends BaseFunction {
    Object invoke(Object x1, Object x2, Object x3, Object x4, Object x5, Object x6);
}
