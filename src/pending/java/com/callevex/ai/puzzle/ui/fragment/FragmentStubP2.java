package com.callevex.ai.puzzle.ui.fragment;

import k2.b_2;
import k2.c_2;

/**
 * Declares no members of its own; all behaviour comes from the superclass and interface.
 */
public final class FragmentStubP2 extends c_2 implements b_2 {
}
