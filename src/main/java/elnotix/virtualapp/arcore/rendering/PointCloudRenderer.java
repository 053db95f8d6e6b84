package elnotix.virtualapp.arcore.rendering;

import android.content.Context;
import android.opengl.GLES20;

import elnotix.virtualapp.render.GLRenderer;

/**
 * Holds the vertex buffer and the shader program for ARCore's feature points.
 */
public class PointCloudRenderer {
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelViewProjection;\n"
                    + "uniform float u_PointSize;\n"
                    + "attribute vec4 a_Position;\n"
                    + "void main() {\n"
                    + "  gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);\n"
                    + "  gl_PointSize = u_PointSize;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform vec4 u_Color;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = u_Color;\n"
                    + "}\n";
    // x, y, z and confidence of each point, as ARCore gives them.
    private static final int BYTES_PER_POINT = 4 * 4;
    private static final int INITIAL_BUFFER_POINTS = 1000;

    private int vbo;
    private int program;

    /**
     * Must run on the GL thread.
     */
    public void createOnGlThread(Context context) {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vbo = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, INITIAL_BUFFER_POINTS * BYTES_PER_POINT, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, GLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, GLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }
}
