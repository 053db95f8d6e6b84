package elnotix.virtualapp.arcore.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import elnotix.virtualapp.render.GLRenderer;

import com.google.ar.core.Plane;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Collection;

/**
 * Draws detected planes with a grid texture that repeats every metre.
 */
public class PlaneRenderer {
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ModelViewProjection;\n"
                    + "attribute vec2 a_XZ;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = u_ModelViewProjection * vec4(a_XZ.x, 0.0, a_XZ.y, 1.0);\n"
                    + "  v_TexCoord = a_XZ;\n"
                    + "}\n";

    private int textureId = -1;
    private int program;

    /**
     * Loads the image asset into a mipmapped, repeating texture. Must run on the GL thread.
     */
    public void createOnGlThread(Context context, String gridDistanceTextureName) throws IOException {
        Bitmap textureBitmap;
        try (InputStream stream = context.getAssets().open(gridDistanceTextureName)) {
            textureBitmap = BitmapFactory.decodeStream(stream);
        }
        if (textureBitmap == null) {
            throw new IOException("Not an image: " + gridDistanceTextureName);
        }

        textureId = GLRenderer.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_REPEAT, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        textureBitmap.recycle();

        program = GLRenderer.createProgram(VERTEX_SHADER, GLRenderer.FRAGMENT_SHADER);
    }

    /**
     * Draws each tracked plane that no other plane has absorbed, blended over the camera image.
     * Each plane's polygon is convex, so it is drawn as a triangle fan around its first point.
     */
    public void drawPlanes(Collection<Plane> planes, float[] viewmtx, float[] projmtx) {
        float[] modelMatrix = new float[16];
        float[] modelView = new float[16];
        float[] modelViewProjection = new float[16];

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUseProgram(program);
        int xz = GLES20.glGetAttribLocation(program, "a_XZ");
        GLES20.glEnableVertexAttribArray(xz);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        int modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        for (Plane plane : planes) {
            if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                continue;
            }
            // The polygon's x, z pairs are in the frame of the plane's centre pose.
            FloatBuffer polygon = plane.getPolygon();
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            Matrix.multiplyMM(modelView, 0, viewmtx, 0, modelMatrix, 0);
            Matrix.multiplyMM(modelViewProjection, 0, projmtx, 0, modelView, 0);

            GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjection, 0);
            GLES20.glVertexAttribPointer(xz, 2, GLES20.GL_FLOAT, false, 0, polygon);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, polygon.limit() / 2);
        }
        GLES20.glDisableVertexAttribArray(xz);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
