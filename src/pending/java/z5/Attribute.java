/*
 * Holds a named attribute as a raw byte copy and writes chains of attributes linked through next.
 * read copies bytes out of the reader's array, write hands them back unchanged, and computeSize
 * and putAttributes walk the chain calling write for each. Subclasses may override read, write,
 * isCodeAttribute and getLabels.
 */
package z5;

public class Attribute {

    public final String name;

    byte[] content;

    Attribute next;

    protected Attribute(final String type) {
        this.name = type;
    }

    public boolean isCodeAttribute() {
        return false;
    }

    protected p_2[] getLabels() {
        return null;
    }

    protected Attribute read(
            final e_2 classReader,
            final int offset,
            final int length,
            final char[] charBuffer,
            final int codeAttributeOffset,
            final p_2[] labels) {
        // The base version ignores the char buffer, code offset and labels, and copies length
        // bytes starting at offset.
        Attribute attribute = new Attribute(name);
        attribute.content = new byte[length];
        System.arraycopy(classReader.a, offset, attribute.content, 0, length);
        return attribute;
    }

    protected ByteVector write(
            final g_2 constantPool,
            final byte[] code,
            final int codeLength,
            final int maxStack,
            final int maxLocals) {
        // The returned vector shares content rather than copying it; content must already be set,
        // as read does, or content.length fails.
        ByteVector byteVector = new ByteVector();
        byteVector.b = content.length;
        byteVector.a = content;
        return byteVector;
    }


    final int count() {
        int count = 0;
        Attribute attributeCursor = this;
        while (attributeCursor != null) {
            count++;
            attributeCursor = attributeCursor.next;
        }
        return count;
    }

    final int computeSize(
            final g_2 constantPool,
            final byte[] code,
            final int codeLength,
            final int maxStack,
            final int maxLocals) {
        int size = 0;
        Attribute attributeCursor = this;
        while (attributeCursor != null) {
            constantPool.N(attributeCursor.name);
            // Each attribute costs 6 bytes plus its body, so bodies of 4 and 10 bytes give
            // 6+4+6+10 = 26. write runs again in putAttributes, so an override must return the
            // same length both times.
            size += 6 + attributeCursor.write(constantPool, code, codeLength, maxStack, maxLocals).b;
            attributeCursor = attributeCursor.next;
        }
        return size;
    }

    final void putAttributes(
            final g_2 constantPool,
            final byte[] code,
            final int codeLength,
            final int maxStack,
            final int maxLocals,
            final ByteVector output) {
        Attribute attributeCursor = this;
        while (attributeCursor != null) {
            ByteVector stackFrame = attributeCursor.write(constantPool, code, codeLength, maxStack, maxLocals);
            output.i(constantPool.N(attributeCursor.name)).g(stackFrame.b);
            output.f(stackFrame.a, 0, stackFrame.b);
            attributeCursor = attributeCursor.next;
        }
    }
}
