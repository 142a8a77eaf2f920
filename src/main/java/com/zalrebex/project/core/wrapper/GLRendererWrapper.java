/*
 * Static OpenGL ES 2.0 helpers that build a shader program, size the viewport and clear frames;
 * like any GLES call, each must run on a thread holding a current GL context.
 */
package com.zalrebex.project.core.wrapper;

import android.opengl.GLES20;

/**
 * OpenGL calls of the remote video renderer. The renderer id picks nothing yet: there is one
 * renderer.
 */
public class GLRendererWrapper {
    private static final String VERTEX_SHADER = "attribute vec4 aPosition; void main() { gl_Position = aPosition; }";
    /**
     * Paints every covered pixel opaque black; the vertex shader passes positions through
     * unchanged.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float; void main() { gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0); }";

    public static int initOpenGl(int rendererId) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // The returned handle is what onDrawFrame later binds; rendererId plays no part.
        return program;
    }

    public static void onSurfaceChanged(int width, int height, int rendererId) {
        GLES20.glViewport(0, 0, width, height);
    }

    public static void onDrawFrame(int programId, int rendererId, int width, int height) {
        GLES20.glUseProgram(programId);
        // Clears with the last clear colour set, which is opaque black once clearFrame has run.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void clearFrame(int rendererId) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void destroy(int rendererId) {
        GLES20.glUseProgram(0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
