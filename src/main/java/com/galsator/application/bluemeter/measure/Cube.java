/*
 * Holds a cube's geometry for fixed-function OpenGL ES. The constructor copies the static corner,
 * colour and index tables into direct buffers once. draw points the GL client arrays at those
 * buffers, renders 12 triangles from 36 indices, and then switches both client states off again.
 */
package com.galsator.application.bluemeter.measure;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube of edge 2 centred on the origin, each corner in its own colour, drawn from vertex,
 * colour and index arrays.
 */
public class Cube {

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mColorBuffer;
    private final ByteBuffer mIndexBuffer;

    /**
     * Eight corners, three floats each; the index table refers to corner k, whose coordinates
     * start at element 3k.
     */
    private static final float[] VERTICES = {
            -1f, -1f, -1f,   1f, -1f, -1f,   1f,  1f, -1f,  -1f,  1f, -1f,
            -1f, -1f,  1f,   1f, -1f,  1f,   1f,  1f,  1f,  -1f,  1f,  1f
    };

    /**
     * RGBA per corner in VERTICES order, so corner 0 at (-1,-1,-1) is black and corner 6 at
     * (1,1,1) is white.
     */
    private static final float[] COLORS = {
            0f, 0f, 0f, 1f,   1f, 0f, 0f, 1f,   1f, 1f, 0f, 1f,   0f, 1f, 0f, 1f,
            0f, 0f, 1f, 1f,   1f, 0f, 1f, 1f,   1f, 1f, 1f, 1f,   0f, 1f, 1f, 1f
    };

    // Two triangles per face, counter-clockwise seen from outside.
    private static final byte[] INDICES = {
            0, 3, 2,  0, 2, 1,   // back
            4, 5, 6,  4, 6, 7,   // front
            0, 1, 5,  0, 5, 4,   // bottom
            3, 7, 6,  3, 6, 2,   // top
            0, 4, 7,  0, 7, 3,   // left
            1, 2, 6,  1, 6, 5    // right
    };

    public Cube() {
        mVertexBuffer = floatBuffer(VERTICES);
        mColorBuffer = floatBuffer(COLORS);
        mIndexBuffer = ByteBuffer.allocateDirect(INDICES.length);
        mIndexBuffer.put(INDICES);
        mIndexBuffer.position(0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads these bytes directly, so the buffer is direct and in native order, four bytes
        // per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        // put leaves the position at the end; rewinding to 0 lets GL read from the first value.
        buffer.position(0);
        return buffer;
    }

    public void draw(GL10 gl) {
        // Counter-clockwise matches the winding of the index table, so faces seen from outside
        // count as front faces.
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
