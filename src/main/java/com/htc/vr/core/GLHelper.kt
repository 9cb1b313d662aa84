/*
 * Builds the GL objects a renderer needs: vertex data copied into buffers GL can read directly,
 * and a shader program compiled and linked from source. Any GL failure becomes a RuntimeException
 * carrying the driver's log or error code. loadProgram calls loadShader twice and then links. The
 * checkError after each create call also catches errors left over from earlier GL calls.
 */
package com.htc.vr.core

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * GL helpers for TextureRenderer. Every call needs a current GL context.
 */
object GLHelper {
    /** A direct, native-order buffer holding [data], positioned at 0. */
    fun createDirectBuffer(data: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(data.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(data)
            // put leaves the position at the end, and GL reads from the current position, so
            // without the rewind it would read past the data. Example: 6 floats give a 24-byte
            // buffer.
            position(0)
        }

    /** Compiles both shaders and links them; throws with the GL log when either step fails. */
    fun loadProgram(vertexSrc: String, fragmentSrc: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSrc)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
        val program = GLES20.glCreateProgram()
        checkError()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // The program keeps the shaders it links; they are freed with it.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // On a failed link the program is deleted before throwing, so the caller never gets a
        // half-made handle.
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("link program failed: $log")
        }
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        checkError()
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("compile shader failed: $log")
        }
        return shader
    }

    /** Throws when GL has recorded an error since the last check. */
    fun checkError() {
        // glGetError returns one recorded error per call, so any further ones wait for the next
        // check.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("GL error 0x${Integer.toHexString(error)}")
        }
    }
}
