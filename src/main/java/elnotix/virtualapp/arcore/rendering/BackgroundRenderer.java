package elnotix.virtualapp.arcore.rendering;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import elnotix.virtualapp.render.GLRenderer;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.FloatBuffer;

/**
 * Owns the external texture that ARCore fills with the camera image, and draws it on a full-screen
 * quad.
 */
public class BackgroundRenderer {
    // The stream's shader, sampling the camera's external texture.
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + GLRenderer.FRAGMENT_SHADER.replace("sampler2D", "samplerExternalOES");
    // x, y of a triangle strip that covers the screen.
    private static final float[] QUAD_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private final FloatBuffer quadCoords = GLRenderer.floatBuffer(QUAD_COORDS.length);
    private final FloatBuffer quadTexCoords = GLRenderer.floatBuffer(QUAD_COORDS.length);
    private int textureId = -1;
    private int program;

    public int getTextureId() {
        return textureId;
    }

    /**
     * Must run on the GL thread, before the session's first update.
     */
    public void createOnGlThread(Context context) {
        textureId = GLRenderer.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_LINEAR);

        quadCoords.put(QUAD_COORDS).position(0);
        program = GLRenderer.createProgram(GLRenderer.VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Draws the frame's camera image. Runs on the GL thread after the session's update.
     */
    public void draw(Frame frame) {
        // The texture coordinates follow the display's rotation and size.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quadCoords,
                    Coordinates2d.TEXTURE_NORMALIZED, quadTexCoords);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLRenderer.drawQuad(program, quadCoords, quadTexCoords, 0);
    }
}
