/*
 * Abstract base for receivers of annotation values: it checks and keeps an API level and an
 * optional delegate visitor, and leaves every visit method to subclasses.
 */
package z5;

public abstract class AnnotationVisitor {

    protected final int api;

    protected AnnotationVisitor delegate;

    /**
     * Same as the two-argument form with a null delegate.
     */
    public AnnotationVisitor(final int api) {
        this(api, null);
    }

    public AnnotationVisitor(final int api, final AnnotationVisitor annotationVisitor) {
        // Only these two API levels are accepted.
        if (api != 262144 && api != 327680) {
            throw new IllegalArgumentException();
        }
        this.api = api;
        this.delegate = annotationVisitor;
    }

    public abstract void visit(String name, Object value);

    public abstract AnnotationVisitor visitAnnotation(
            String name, String descriptor);

    public abstract AnnotationVisitor visitArray(String name);

    public abstract void visitEnd();

    public abstract void visitEnum(String name, String descriptor, String value);
}
