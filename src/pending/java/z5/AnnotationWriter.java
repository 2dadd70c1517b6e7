/*
 * Records annotation values into byte vectors against a shared pool and later emits lists of them.
 * Each visit call bumps valueCount and appends to data. A nested annotation or array value gets a
 * child writer on the same data, and the child's visitEnd patches its count back into two earlier
 * bytes. Writers are chained through next; put and putAnnotations walk those chains, end each
 * writer and copy the bytes in reverse chain order.
 */
package z5;

final class AnnotationWriter extends AnnotationVisitor {

    private final g_2 constantPool;

    private final boolean useNames;

    private final ByteVector data;

    private int valueCount;

    /**
     * Where visitEnd stores the final valueCount; with a null countBuffer visitEnd writes nothing.
     */
    private final ByteVector countBuffer;

    private final int countOffset;

    /**
     * previous is rebuilt by put and putAnnotations each time they run and means nothing before
     * that.
     */
    AnnotationWriter next;

    AnnotationWriter previous;

    AnnotationWriter(
            final g_2 constantPool,
            final boolean useNames,
            final ByteVector annotation,
            final ByteVector buffer,
            final int offset) {
        super(327680);
        this.constantPool = constantPool;
        this.useNames = useNames;
        this.data = annotation;
        this.countBuffer = buffer;
        this.countOffset = offset;
    }

    // Writes a type annotation target (its type byte and info) followed by its path.
    static void putTarget(int targetTypeAndInfo, final u_2 typePath, final ByteVector out) {
        // The type is the top 8 bits, so 0x13000000 gives 19. Types 0, 1 and 22 pass the top 16
        // bits, 19 to 21 pass the type alone, 71 to 75 pass the whole value, and any other type
        // passes the type plus bits 8 to 23. For example 0x42123400 gives type 66 and 0x1234.
        int type = targetTypeAndInfo >>> 24;
        if (type == 0 || type == 1) {
            out.i(targetTypeAndInfo >>> 16);
        } else {
            switch (type) {
                case 19:
                case 20:
                case 21:
                    out.e(type);
                    break;
                case 22:
                    out.i(targetTypeAndInfo >>> 16);
                    break;
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    out.g(targetTypeAndInfo);
                    break;
                default:
                    out.c(
                            type, (targetTypeAndInfo & 0xffff00) >> 8);
                    break;
            }
        }
        // Without a path a single 0 is passed; otherwise the length passed is one plus twice the
        // value at typePath.b, so 3 there gives 7.
        if (typePath == null) {
            out.e(0);
        } else {
            out.f(typePath.a, typePath.b, 1 + 2 * typePath.a[typePath.b]);
        }
    }

    static void putAnnotations(
            final AnnotationWriter[] annotationWriters,
            int fieldLimit,
            final ByteVector out) {
        // Size starts at 1 plus 2 per slot from fieldLimit up, then adds each slot's chain size.
        // With 3 writers, fieldLimit 1 and chains of 10 and 0 bytes it is 1 + 4 + 10 = 15; a null
        // slot adds nothing.
        int size = 1 + 2 * (annotationWriters.length - fieldLimit);
        int length = fieldLimit;
        int fieldSize = annotationWriters.length;
        for (; length < fieldSize; ) {
            size += annotationWriters[length] == null ? 0 : annotationWriters[length].size();
            length++;
        }
        out.g(size).e(annotationWriters.length - fieldLimit);
        for (length = fieldLimit; length < annotationWriters.length; length++) {
            AnnotationWriter fieldVisitor = annotationWriters[length];
            int currentSize = 0;
            AnnotationWriter tmpField = null;
            // The first pass counts the chain, ends each writer so its counts are patched, and
            // links previous backwards. The second pass starts at the tail, so the writer reached
            // last through next is copied first, and an empty slot gives a count of 0 with no
            // data.
            for (; fieldVisitor != null; ) {
                currentSize++;
                fieldVisitor.visitEnd();
                fieldVisitor.previous = tmpField;
                tmpField = fieldVisitor;
                AnnotationWriter next = fieldVisitor.next;
                fieldVisitor = next;
            }
            out.i(currentSize);
            fieldVisitor = tmpField;
            for (; fieldVisitor != null; ) {
                final ByteVector data = fieldVisitor.data;
                out.f(data.a, 0, data.b);
                fieldVisitor = fieldVisitor.previous;
            }
        }
    }

    @Override
    public void visit(final String name, final Object value) {
        // Every visit kind bumps valueCount once, so a whole array counts as one value of its
        // parent.
        valueCount++;
        if (useNames) {
            data.i(constantPool.N(name));
        }
        // A single wrapper value is paired with a one-character tag and the pool entry for the
        // value; a Boolean is turned into 1 or 0 first.
        if (value instanceof String) {
            data.c(
                    's', constantPool.N((String) value));
        } else if (value instanceof Byte) {
            data.c(
                    'B', constantPool.p(((Byte) value).byteValue()).a);
        } else if (value instanceof Boolean) {
            int bool = ((Boolean) value).booleanValue() ? 1 : 0;
            data.c('Z', constantPool.p(bool).a);
        } else if (value instanceof Character) {
            data.c(
                    'C', constantPool.p(((Character) value).charValue()).a);
        } else if (value instanceof Short) {
            data.c(
                    'S', constantPool.p(((Short) value).shortValue()).a);
        } else if (value instanceof t_2) {
            data.c(
                    'c', constantPool.N(((t_2) value).h()));
        } else if (value instanceof byte[]) {
            // A primitive array passes '[' with the element count, then one tagged entry per
            // element; an empty array gives only '[' and 0.
            final byte[] bytes = (byte[]) value;
            data.c('[', bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                data.c('B', constantPool.p(bytes[i]).a);
            }
        } else if (value instanceof boolean[]) {
            boolean[] bool = (boolean[]) value;
            data.c('[', bool.length);
            for (int i = 0; i < bool.length; i++) {
                data.c('Z', constantPool.p(bool[i] ? 1 : 0).a);
            }
        } else if (value instanceof short[]) {
            short[] shorts = (short[]) value;
            data.c('[', shorts.length);
            for (int i = 0; i < shorts.length; i++) {
                data.c('S', constantPool.p(shorts[i]).a);
            }
        } else if (value instanceof char[]) {
            char[] chars = (char[]) value;
            data.c('[', chars.length);
            for (int i = 0; i < chars.length; i++) {
                data.c('C', constantPool.p(chars[i]).a);
            }
        } else if (value instanceof int[]) {
            final int[] ints = (int[]) value;
            data.c('[', ints.length);
            for (int i = 0; i < ints.length; i++) {
                data.c('I', constantPool.p(ints[i]).a);
            }
        } else if (value instanceof long[]) {
            final long[] longs = (long[]) value;
            data.c('[', longs.length);
            for (int i = 0; i < longs.length; i++) {
                data.c('J', constantPool.r(longs[i]).a);
            }
        } else if (value instanceof float[]) {
            final float[] floats = (float[]) value;
            data.c('[', floats.length);
            for (int i = 0; i < floats.length; i++) {
                data.c('F', constantPool.o(floats[i]).a);
            }
        } else if (value instanceof double[]) {
            final double[] doubles = (double[]) value;
            data.c('[', doubles.length);
            for (int i = 0; i < doubles.length; i++) {
                data.c('D', constantPool.n(doubles[i]).a);
            }
        } else {
            // Any other value goes through constantPool.s, and item.b picks the tag from the
            // lookup string by position, so it must lie within that string's nine characters.
            final o_2 item = constantPool.s(value);
            data.c(".s.IFJDCS".charAt(item.b), item.a);
        }
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String name, final String descriptor) {
        valueCount++;
        if (useNames) {
            data.i(constantPool.N(name));
        }
        // The child writes names for its members and gets data.b - 2 as its count offset. Its
        // visitEnd therefore overwrites the two bytes of data.a just below the mark left by this
        // call with the nested value count.
        data.c('@', constantPool.N(descriptor)).i(0);
        return new AnnotationWriter(
                constantPool, true, data, data, data.b - 2);
    }

    @Override
    public AnnotationVisitor visitArray(final String name) {
        valueCount++;
        if (useNames) {
            data.i(constantPool.N(name));
        }
        // Same patching as visitAnnotation, but the child writes no names, so array elements are
        // bare values.
        data.c('[', 0);
        return new AnnotationWriter(
                constantPool, false, data, data, data.b - 2);
    }

    @Override
    public void visitEnd() {
        if (countBuffer != null) {
            // Stored high byte first; counts above 65535 keep only their low 16 bits.
            countBuffer.a[countOffset] = (byte) (valueCount >>> 8);
            countBuffer.a[countOffset + 1] = (byte) valueCount;
        }
    }

    @Override
    public void visitEnum(
            final String name, final String descriptor, final String value) {
        valueCount++;
        if (useNames) {
            data.i(constantPool.N(name));
        }
        data.c('e', constantPool.N(descriptor)).i(constantPool.N(value));
    }

    /**
     * Sums the data lengths along the next chain from this writer, without the 2 extra bytes that
     * put adds.
     */
    int size() {
        int size = 0;
        AnnotationWriter annotation = this;
        while (annotation != null) {
            size += annotation.data.b;
            annotation = annotation.next;
        }
        return size;
    }

    /**
     * Like one slot of putAnnotations, but the size starts at 2. Every writer's visitEnd runs
     * before any bytes are copied, so patched counts are in place; output runs from the chain's
     * tail back to this writer.
     */
    void put(final ByteVector output) {
        int annotationsCount = 0;
        int size = 2;
        AnnotationWriter annotation = this;
        AnnotationWriter lastAnnotation = null;
        while (annotation != null) {
            annotationsCount++;
            size += annotation.data.b;
            annotation.visitEnd();
            annotation.previous = lastAnnotation;
            lastAnnotation = annotation;
            annotation = annotation.next;
        }
        output.g(size);
        output.i(annotationsCount);
        annotation = lastAnnotation;
        while (annotation != null) {
            final ByteVector data = annotation.data;
            output.f(data.a, 0, data.b);
            annotation = annotation.previous;
        }
    }
}
