/*
 * Counts logFrame calls and reports the count on the first call made at least one second after the
 * window started, then opens a new window. For example, 61 calls over 1.01 s report 61. Without a
 * listener, the count still resets.
 */
package elnotix.virtualapp.util;

public class FPSCounter {
    long startTime = System.nanoTime();
    int frames = 0;
    private OnChangedFPSListener listener;
    public FPSCounter(){

    }
    public FPSCounter(OnChangedFPSListener listener){
        this.listener = listener;
    }
    public void logFrame() {
        frames++;

        if(System.nanoTime() - startTime >= 1000000000 /*nanoseconds in a second*/) {
            if(listener != null)
                listener.onChange(frames);
            frames = 0;
            startTime = System.nanoTime();
        }
    }

    public void setListener(OnChangedFPSListener listener) {
        this.listener = listener;
    }

    public interface OnChangedFPSListener{
        void onChange(int fps);
    }
}
