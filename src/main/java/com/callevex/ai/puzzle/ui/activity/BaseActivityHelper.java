/*
 * An empty abstract base type with no members or behavior.
 */
package com.callevex.ai.puzzle.ui.activity;

public abstract class BaseActivityHelper {
}
