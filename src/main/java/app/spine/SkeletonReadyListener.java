/*
 * Lets the renderer signal once its skeleton and animation state exist.
 */
package app.spine;

interface SkeletonReadyListener {
    void onReady();
}
