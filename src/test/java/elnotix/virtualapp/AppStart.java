/*
 * Walks the app's activities breadth-first. A queue starts with the launch intent. Each intent
 * taken from it builds its activity, which is optionally driven, then captured and described. Any
 * in-package activity it started is added to the queue. The main looper is idled by hand, so work
 * the app posts to it runs only inside run() or an explicit idle().
 */
package elnotix.virtualapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import elnotix.virtualapp.activity.MainActivity;

/**
 * The start: runs the app under Robolectric as a phone would. It launches the manifest's launcher
 * activity, then each activity of the app that it starts in turn, saves a screenshot of each under
 * target/screens/ and prints the texts that each shows. With -Dconnect=host:port it also types them
 * on the connect screen and taps Connect, and taps the middle of the stream screen. Not a test: run
 * it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String connect = System.getProperty("connect");
        File screens = new File("target/screens");
        screens.mkdirs();
        Deque<Intent> intents = new ArrayDeque<>();
        // ArrayDeque rejects null, so an app without a launcher activity fails here.
        intents.add(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        while (!intents.isEmpty()) {
            Intent intent = intents.poll();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so its views
            // are laid out before they are read or drawn.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            Activity activity = controller.get();
            if (connect != null && activity instanceof MainActivity) {
                ((EditText) activity.findViewById(R.id.edIPaddress)).setText(connect.substring(0, connect.lastIndexOf(':')));
                ((EditText) activity.findViewById(R.id.edPort)).setText(connect.substring(connect.lastIndexOf(':') + 1));
                activity.findViewById(R.id.button_conn).performClick();
                // Gives the connect work three seconds of real time, with the main looper drained
                // throughout, so results posted back can reach the UI.
                run(3000);
            }
            View stream = activity.findViewById(R.id.surface_stream_view);
            if (connect != null && stream != null && stream.getVisibility() == View.VISIBLE) {
                run(2000);
                tap(stream);
            }
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which the landscape 800 by 400 dp
            // qualifier sets. Native graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(screens, screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + screen.getSimpleName() + " (" + png + ")");
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            if (activity.isFinishing()) System.out.println("  (finishing)");

            // Each recorded start is consumed once. A start whose component is in the app's
            // package is queued. One with no component, or with another package, is only printed.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().startsWith(context.getPackageName() + ".")) {
                    intents.add(next);
                } else {
                    System.out.println("-> opens " + next);
                }
            }
            // Only connected runs tear each screen down. Otherwise every visited activity stays
            // resumed until the run ends.
            if (connect != null) controller.pause().stop().destroy();
        }
    }

    /** Lets the app run for a while, as the main thread of a phone would. */
    private static void run(long millis) throws InterruptedException {
        // Lets real time pass so background threads can work, and idles the main looper every 20
        // ms to run what they post to it.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void tap(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A down and an up at the view's centre, 200 ms apart in event time with the looper run
        // between them and after, read as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        run(200);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
        run(200);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so blank inputs still show what they ask
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
