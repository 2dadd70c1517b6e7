/*
 * Mutable puzzle settings: grid size, title, subtitle and ratio, each with a getter and setter.
 * The setters do no checks. Title and subtitle start null and ratio starts at 0.
 */
package app.config;

public final class PuzzleSettings {
    /**
     * Defaults to 36 until setGridSize is called.
     */
    private int gridSize = 36;

    private String title;
    private String subtitle;
    private float ratio;

    public final int getGridSize() {
        return this.gridSize;
    }


    public final String getTitle() {
        return this.title;
    }


    public final String getSubtitle() {
        return this.subtitle;
    }


    public final float getRatio() {
        return this.ratio;
    }


    public final void setGridSize(int size) {
        this.gridSize = size;
    }

    public final void setTitle(String t) {
        this.title = t;
    }

    public final void setSubtitle(String t) {
        this.subtitle = t;
    }

    public final void setRatio(float v) {
        this.ratio = v;
    }

}
