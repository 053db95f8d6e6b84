package elnotix.virtualapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import elnotix.virtualapp.render.GLRenderer;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.nio.ByteBuffer;

public class GLSurfaceStreamView extends GLSurfaceView {

    private GLRenderer mRenderer;
    private BitmapFactory.Options opts;

    public GLSurfaceStreamView(Context context) {
        super(context);
        init();
    }

    public GLSurfaceStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inMutable = true;
        opts.inPreferQualityOverSpeed = false;

        setEGLContextClientVersion(2);
        mRenderer = new GLRenderer(getContext());
        setRenderer(mRenderer);
        setPreserveEGLContextOnPause(true);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void reset() {
        // The next decode allocates a new bitmap instead of reusing the previous frame's memory.
        opts.inBitmap = null;
    }

    public void setCompressedImage(final ByteBuffer buffer) {
        Trace renderingTrace =
                FirebasePerformance.startTrace("gl_compressed_image_trace");

        // Needs a heap-backed buffer; decodes the bytes from position up to limit and returns null
        // when they can't be decoded.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(
                buffer.array(),
                buffer.position(),
                buffer.remaining(),
                opts
        );

        if (bitmap == null) {
            // Stop the trace on this path too, so it isn't left open.
            renderingTrace.stop();
            return;
        }

        bitmap.setHasAlpha(false);
        // Reuse the decoded bitmap's memory for the next frame
        opts.inBitmap = bitmap;

        if (opts.inBitmap != null) {
            // setImage runs on the GL thread, not on the caller's thread. It gets a copy of its
            // own, as the next decode writes into this bitmap while the GL thread may still read it.
            final Bitmap frame = bitmap.copy(bitmap.getConfig(), false);
            queueEvent(() -> mRenderer.setImage(frame));
        }

        renderingTrace.stop();
    }
}
