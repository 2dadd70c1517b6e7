/*
 * DEFAULT_FLAG is assigned FALSE_FLAG, so both fields name the same Boolean.FALSE object.
 */
package com.callevex.ai.puzzle;

public abstract class BooleanFlags {
    public static final Boolean FALSE_FLAG = Boolean.FALSE;
    public static final Boolean DEFAULT_FLAG = FALSE_FLAG;
}
