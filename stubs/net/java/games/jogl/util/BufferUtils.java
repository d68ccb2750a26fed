/*
 * Stand-in for the old JOGL net.java.games.jogl.util.BufferUtils, which no registry serves.
 * It hands on to JOGL 2.6.0's com.jogamp.common.nio.Buffers and holds only the members the
 * viewer calls.
 */
package net.java.games.jogl.util;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import com.jogamp.common.nio.Buffers;

/**
 * Direct buffers in native byte order, as OpenGL's pointer and select-buffer calls need them.
 */
public class BufferUtils
{
    public static ByteBuffer newByteBuffer(int elements)
    {
        return Buffers.newDirectByteBuffer(elements);
    }


    public static FloatBuffer newFloatBuffer(int elements)
    {
        return Buffers.newDirectFloatBuffer(elements);
    }


    public static IntBuffer newIntBuffer(int elements)
    {
        return Buffers.newDirectIntBuffer(elements);
    }
}
