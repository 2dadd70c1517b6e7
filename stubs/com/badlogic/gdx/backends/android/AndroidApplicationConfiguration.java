/*
 * Stand-in for libGDX's Android backend (gdx-backend-android): the settings of the GL surface that
 * AndroidFragmentApplication would make. Only the alpha bits that the project sets are kept; the
 * stand-in makes no GL surface, so nothing reads them.
 */
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
    /** Bits of the surface's alpha channel. */
    public int a = 0;
}
