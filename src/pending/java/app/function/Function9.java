package app.function;

import app.function.base.BaseFunction;

/**
 * Declares no method of its own; only the BaseFunction contract applies here.
 */
public interface Function9 extends BaseFunction {
}
