package elnotix.virtualapp.arcore.rendering;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import elnotix.virtualapp.render.GLRenderer;

/**
 * Owns the external texture that ARCore fills with the camera image.
 */
public class BackgroundRenderer {
    private int textureId = -1;

    public int getTextureId() {
        return textureId;
    }

    /**
     * Must run on the GL thread, before the session's first update.
     */
    public void createOnGlThread(Context context) {
        textureId = GLRenderer.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_LINEAR);
    }
}
