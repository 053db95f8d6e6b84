package elnotix.virtualapp.arcore.rendering;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import elnotix.virtualapp.render.GLRenderer;

import com.google.ar.core.PointCloud;

import java.nio.FloatBuffer;

/**
 * Draws ARCore's feature points from a vertex buffer.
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

    private int vbo;
    private int program;
    private int numPoints;

    /**
     * Must run on the GL thread.
     */
    public void createOnGlThread(Context context) {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vbo = buffers[0];
        program = GLRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Copies the cloud's points into the vertex buffer, sized to them. Must run on the GL thread.
     */
    public void update(PointCloud cloud) {
        FloatBuffer points = cloud.getPoints();
        numPoints = points.remaining() * 4 / BYTES_PER_POINT;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numPoints * BYTES_PER_POINT, points, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Draws the points of the last update, seen through the given view and projection matrices.
     */
    public void draw(float[] viewmtx, float[] projmtx) {
        float[] modelViewProjection = new float[16];
        Matrix.multiplyMM(modelViewProjection, 0, projmtx, 0, viewmtx, 0);

        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glVertexAttribPointer(position, 4, GLES20.GL_FLOAT, false, BYTES_PER_POINT, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, modelViewProjection, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_Color"), 0.12f, 0.74f, 0.82f, 1f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_PointSize"), 5f);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, numPoints);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
