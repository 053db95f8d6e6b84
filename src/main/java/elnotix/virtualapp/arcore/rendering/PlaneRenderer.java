package elnotix.virtualapp.arcore.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import elnotix.virtualapp.render.GLRenderer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the grid texture that detected planes are drawn with.
 */
public class PlaneRenderer {
    private int textureId = -1;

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
    }
}
