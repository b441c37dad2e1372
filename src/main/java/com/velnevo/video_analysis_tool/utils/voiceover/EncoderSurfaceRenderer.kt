/*
 * Renders bitmaps into a video encoder's input Surface through an EGL window surface and a GLES 2
 * textured quad, giving each frame a presentation time. The constructor runs setUp, whose steps
 * must run in order: display, recordable config, context, window surface, making them current,
 * then the shader program and one reusable texture. If any step fails, whatever was built is
 * released and the error is rethrown. Each submit uploads the bitmap into that same texture again,
 * draws the four-vertex strip from the shared interleaved quad buffer and swaps. release resets
 * every handle to its empty value, and submit checks that value to refuse later frames.
 */
package com.velnevo.video_analysis_tool.utils.voiceover

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws bitmaps into an encoder's input [surface] through EGL: each [submit] uploads the bitmap
 * as a texture, stretches it over the surface and swaps with the given presentation time.
 * Built, used and released on one thread.
 */
class EncoderSurfaceRenderer(surface: Surface) {
    /**
     * The EGL handles start as the EGL14 "no" values so release can tell which of them setUp
     * reached before failing.
     */
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * GL names stay 0 until they are created, and release skips deleting them while they are 0.
     */
    private var program = 0
    private var texture = 0
    /**
     * Interleaved x, y, u, v floats, 16 bytes per vertex, in a direct native-order buffer, because
     * glVertexAttribPointer reads memory outside the Java heap; position(0) rewinds after put so
     * reads start at vertex 0.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }

    init {
        try {
            setUp(surface)
        } catch (e: Exception) {
            // Frees only the pieces setUp already created, so a failed constructor leaves no EGL
            // context or surface behind while the exception still propagates.
            release()
            throw e
        }
    }

    private fun setUp(surface: Surface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY) { "No EGL display" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "EGL did not initialise" }
        // Asks for 8-bit RGBA, GLES 2 rendering and the recordable flag that a surface feeding a
        // video encoder needs; EGL_NONE ends the list.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Only one config is requested, and count[0] reports how many matched, so a call that
        // returns true with a count of 0 is still treated as a failure.
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
            "No recordable EGL config"
        }
        val config = configs[0]
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "No EGL context" }
        // The window surface wraps the encoder's Surface, so every swap hands a frame to the
        // encoder.
        eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(eglSurface != EGL14.EGL_NO_SURFACE) { "No EGL window surface" }
        // GL calls go to the context that is current on this thread, so this must succeed before
        // any GLES20 call below.
        check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) { "eglMakeCurrent failed" }

        // compile throws on a compile error, so link is reached only with both shaders attached;
        // the link status is checked separately.
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        check(linked[0] != 0) { "Shader program did not link" }

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        texture = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Linear filtering smooths bitmaps whose size differs from the surface, and clamping stops
        // edge texels from wrapping around to the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Returns the shader id after checking its compile status; on failure, the exception message
     * carries the driver's info log.
     */
    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] != 0) { "Shader did not compile: ${GLES20.glGetShaderInfoLog(shader)}" }
        return shader
    }

    /** Draws [bitmap] over the whole surface as the frame shown at [timestampNanos]. */
    fun submit(bitmap: Bitmap, timestampNanos: Long) {
        // After release the surface handle is EGL_NO_SURFACE, so a late submit fails here instead
        // of calling EGL with empty handles.
        check(eglSurface != EGL14.EGL_NO_SURFACE) { "Renderer released" }
        // Binds this renderer's context and surface again on every call, so the GL calls below
        // reach them even if another context was made current in between.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        val size = IntArray(2)
        // The viewport follows the surface's size, queried each frame. For example, a 1280x720
        // surface gives glViewport(0, 0, 1280, 720), so the -1..1 quad fills it whatever the
        // bitmap's size.
        EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, size, 1)
        GLES20.glViewport(0, 0, size[0], size[1])
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Re-specifies the single texture from setUp with this bitmap's pixels and size; uTexture
        // is pointed at unit 0, where that texture is bound.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)

        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        // The stride of 16 bytes is four floats per vertex. The pointer is taken from the buffer's
        // current position, so position(0) feeds x, y and position(2) feeds u, v; each must come
        // right before its own glVertexAttribPointer.
        quad.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(position)
        quad.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(texCoord)
        // Four vertices as a triangle strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)

        // The timestamp is set before the swap because the swap submits the frame that carries it.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestampNanos)
        EGL14.eglSwapBuffers(display, eglSurface)
    }

    /** Frees the GL objects and the EGL surface and context; safe to call twice. */
    fun release() {
        // Every step checks its own handle, so release works after a setUp that failed partway and
        // on a second call.
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Deleting the texture and program needs the context current, and making it current
            // needs both the context and the surface.
            if (context != EGL14.EGL_NO_CONTEXT && eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
                if (texture != 0) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
                if (program != 0) GLES20.glDeleteProgram(program)
            }
            // Unbinds first so the surface and context are not still current when they are
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        // These resets give a second call nothing to free and make submit reject further frames.
        texture = 0
        program = 0
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    private companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142

        /** x, y, u, v for a strip over the surface; v runs down, as bitmap rows do. */
        val QUAD = floatArrayOf(
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
        )

        /**
         * Passes positions through unchanged as clip coordinates, so the quad's -1..1 corners meet
         * the viewport edges; u, v go on to the fragment shader.
         */
        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = aTexCoord;
            }
        """

        const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
    }
}
