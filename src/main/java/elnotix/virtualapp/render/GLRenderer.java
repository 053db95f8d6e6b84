package elnotix.virtualapp.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the newest streamed frame as a texture on a full-screen quad. setImage runs on the GL
 * thread, through GLSurfaceView.queueEvent.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    // Shared with the AR renderers: the camera background uses both shaders, the planes the second.
    public static final String VERTEX_SHADER =
            "attribute vec4 a_Position;\n"
                    + "attribute vec2 a_TexCoord;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = a_Position;\n"
                    + "  v_TexCoord = a_TexCoord;\n"
                    + "}\n";
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D u_Texture;\n"
                    + "varying vec2 v_TexCoord;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"
                    + "}\n";
    // x, y, u, v of a triangle strip that covers the screen; the image's top row is at v = 0.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final FloatBuffer quad;
    private final FloatBuffer quadTexCoords;
    private int program;
    private int textureId;
    private Bitmap image;
    private boolean imageChanged;

    public GLRenderer(Context context) {
        quad = floatBuffer(QUAD.length);
        quad.put(QUAD).position(0);
        quadTexCoords = quad.duplicate();
        quadTexCoords.position(2);
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        imageChanged = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        textureId = createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_LINEAR);
        // A new context holds no texture yet: upload the newest image again.
        imageChanged = image != null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (image == null) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (imageChanged) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
            imageChanged = false;
        }

        drawQuad(program, quad, quadTexCoords, 16);
    }

    /**
     * Draws a four-vertex triangle strip with the program's a_Position and a_TexCoord read from the
     * given buffers, two floats per vertex and stride bytes apart, and u_Texture on texture unit 0.
     */
    public static void drawQuad(int program, FloatBuffer positions, FloatBuffer texCoords, int stride) {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "a_Position");
        int texCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, stride, positions);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, stride, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Generates a texture, binds it to target and sets its wrap mode and minifying filter; it
     * magnifies linearly.
     */
    public static int createTexture(int target, int wrap, int minFilter) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return textures[0];
    }

    /**
     * A direct buffer in native order, as GL reads vertex data.
     */
    public static FloatBuffer floatBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static int createProgram(String vertexShader, String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
