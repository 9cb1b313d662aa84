/*
 * Draws a texture onto a quad with a minimal GLES 2.0 program. When the target is
 * GL_TEXTURE_EXTERNAL_OES it compiles an external-sampler variant, otherwise a sampler2D one.
 * Calls must run as initialize, any number of render calls, then terminate, on a thread with a
 * current GL context, and check() enforces that order. render binds the texture to unit 0, points
 * two attributes at client-side float buffers, and draws six vertices as two triangles. It then
 * unbinds and disables what it set. Every GL call is followed by GLHelper.checkError.
 */
package com.htc.vr.core

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer

class TextureRenderer(private val mTarget: Int = GLES20.GL_TEXTURE_2D) {
    companion object {
        /**
         * Two triangles spanning -1..1 in clip space, so with the default coordinates the quad
         * fills the viewport. The vertex order matches DEFAULT_TEXCOORDINATES, so the corner at
         * (-1, 1) samples texture coordinate (0, 1). The read-only view is shared by all
         * instances.
         */
        val DEFAULT_POSITIONS = GLHelper.createDirectBuffer(
            floatArrayOf(
                -1f, 1f,   // up left
                -1f, -1f,  // down left
                1f, 1f,    // up right
                -1f, -1f,  // down left
                1f, -1f,   // down right
                1f, 1f    // up right
            )
        ).asReadOnlyBuffer()

        /**
         * Texture coordinates in 0..1, one pair per vertex above, so the whole texture is mapped
         * once onto the quad.
         */
        val DEFAULT_TEXCOORDINATES = GLHelper.createDirectBuffer(
            floatArrayOf(
                0f, 1f,  // up left
                0f, 0f,  // down left
                1f, 1f,  // up right
                0f, 0f,  // down left
                1f, 0f,  // down right
                1f, 1f   // up right
            )
        ).asReadOnlyBuffer()
    }

    /**
     * Guards the call order; terminate resets it, so the renderer can be initialized again later.
     */
    var initialized = false
        private set
    private var mProgram = 0
    private var aPosition = 0
    private var aTexCoordinate = 0
    private var uTexture = 0

    /**
     * A replacement buffer must hold at least 12 floats, two for each of the six vertices render
     * draws.
     */
    var positionBuffer = DEFAULT_POSITIONS
    var texCoordinatesBuffer = DEFAULT_TEXCOORDINATES

    fun initialize() {
        check(!initialized)
        initialized = true
        // External textures need the extension directive and samplerExternalOES in the fragment
        // shader; the vertex shaders of both branches are identical.
        mProgram = if (mTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            val vertexShaderCode = """
            attribute vec2 aPosition;              
            attribute vec2 aTexCoordinate;         
            varying vec2 vTexCoordinate;           
            void main() {                          
              vTexCoordinate = aTexCoordinate;     
              gl_Position = vec4(aPosition, 0, 1); 
            }""".trimIndent()
            val fragmentShaderCode = """
            #extension GL_OES_EGL_image_external : require        
            precision mediump float;                              
            uniform samplerExternalOES uTexture;                  
            varying vec2 vTexCoordinate;                          
            void main() {                                         
              gl_FragColor = texture2D(uTexture, vTexCoordinate); 
            }""".trimIndent()
            GLHelper.loadProgram(vertexShaderCode, fragmentShaderCode)
        } else {
            val vertexShaderCode = """
            attribute vec2 aPosition;              
            attribute vec2 aTexCoordinate;         
            varying vec2 vTexCoordinate;           
            void main() {                          
              vTexCoordinate = aTexCoordinate;     
              gl_Position = vec4(aPosition, 0, 1); 
            }""".trimIndent()
            val fragmentShaderCode = """
            precision mediump float;                              
            uniform sampler2D uTexture;                           
            varying vec2 vTexCoordinate;                          
            void main() {                                         
              gl_FragColor = texture2D(uTexture, vTexCoordinate); 
            }""".trimIndent()
            GLHelper.loadProgram(vertexShaderCode, fragmentShaderCode)
        }
        // Locations are looked up once here and reused by every render call.
        aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition").apply { GLHelper.checkError() };
        aTexCoordinate = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate").apply { GLHelper.checkError() };
        uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture").apply { GLHelper.checkError() };
    }

    fun terminate() {
        check(initialized)
        initialized = false
        // Deleting needs the same GL context that created the program; the location fields keep
        // stale values until the next initialize.
        GLES20.glDeleteProgram(mProgram)
        GLHelper.checkError()
        mProgram = 0
    }

    /**
     * The defaults read positionBuffer and texCoordinatesBuffer at call time, so reassigning them
     * affects later calls.
     */
    fun render(
        textureID: Int,
        position: FloatBuffer = positionBuffer,
        texCoords: FloatBuffer = texCoordinatesBuffer
    ) {
        check(initialized)
        GLES20.glUseProgram(mProgram)
        GLHelper.checkError()
        // Enable vertex position handles.
        GLES20.glEnableVertexAttribArray(aPosition)
        GLHelper.checkError()
        GLES20.glEnableVertexAttribArray(aTexCoordinate)
        GLHelper.checkError()
        // Set the positions for viewport quad geometry.
        GLES20.glVertexAttribPointer(
            aPosition,  // Location
            2,  // Size
            GLES20.GL_FLOAT,  // Type
            false,  // Normalized
            0,  // Stride
            position // Positions
        )
        GLHelper.checkError()
        // Set the positions for viewport quad geometry texture coordinates.
        GLES20.glVertexAttribPointer(
            aTexCoordinate,  // Location
            2,  // Size
            GLES20.GL_FLOAT,  // Type
            false,  // Normalized
            0,  // Stride
            texCoords // Texture coordinates
        )
        GLHelper.checkError()
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLHelper.checkError()
        // Bind the texture to this unit.
        GLES20.glBindTexture(mTarget, textureID)
        GLHelper.checkError()
        // Set sampler to use this texture unit.
        GLES20.glUniform1i(uTexture, 0)
        GLHelper.checkError()
        // Draw the viewport quad as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        GLHelper.checkError()

        // Unbinding, disabling the arrays and clearing the program keep later draws in this
        // context from using this renderer's state.
        GLES20.glBindTexture(mTarget, 0)
        GLHelper.checkError()
        // Disable vertex positions.
        GLES20.glDisableVertexAttribArray(aTexCoordinate)
        GLHelper.checkError()
        GLES20.glDisableVertexAttribArray(aPosition)
        GLHelper.checkError()
        GLES20.glUseProgram(0)
        GLHelper.checkError()
    }
}
