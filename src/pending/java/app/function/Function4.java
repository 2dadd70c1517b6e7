package app.function;

import app.function.base.BaseFunction;

/**
 * Callback that takes four untyped arguments, in order, and returns an Object.
 */
public interface Function4 extends BaseFunction {
    Object invoke(Object x1, Object x2, Object x3, Object x4);
}
