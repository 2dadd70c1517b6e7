/*
 * Mutable holder for a scale, a tag object and a label, with a getter only for the tag.
 */
package app.config;

public final class PuzzleExtra {

    private float scale;
    private Object tag;
    private String label;

    public final Object getTag() {
        return tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setLabel(String label) {
        this.label = label;
    }
}
