package app.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {
    public int[] colors;
    public final Rect padding = new Rect();
    public int[] xDivs;
    public int[] yDivs;

    /**
     * Div counts must be even and nonzero, since each stretch region is a start and end pair.
     */
    private static void checkDivision(int division) {
        if (division == 0 || (division & 1) != 0) {
            throw new RuntimeException("invalid nine-patch: " + division);
        }
    }

    /**
     * Reads in native byte order. A zero first byte returns null.
     */
    public static NinePatchChunk parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        if (buffer.get() == 0) {
            return null;
        }
        NinePatchChunk chunk = new NinePatchChunk();
        // The next three bytes are the counts for xDivs, yDivs and colors, in that order.
        chunk.xDivs = new int[buffer.get()];
        chunk.yDivs = new int[buffer.get()];
        chunk.colors = new int[buffer.get()];
        checkDivision(chunk.xDivs.length);
        checkDivision(chunk.yDivs.length);
        // Two ints are skipped before the padding and one after it; the padding order is left,
        // right, top, bottom.
        buffer.getInt();
        buffer.getInt();
        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();
        buffer.getInt();
        readInts(chunk.xDivs, buffer);
        readInts(chunk.yDivs, buffer);
        readInts(chunk.colors, buffer);
        return chunk;
    }

    private static void readInts(int[] output, ByteBuffer buffer) {
        int length = output.length;
        for (int i = 0; i < length; i++) {
            output[i] = buffer.getInt();
        }
    }
}
