/*
 * The phone's stand-in for starting the app, not a test: runs the collector stand-in on loopback,
 * trusts its certificate as a phone trusts an installed CA, points the app's server_url at it and
 * launches MainActivity under Robolectric, then prints the screen's texts and writes a PNG of it.
 * Run with `mvn -q test-compile exec:exec`.
 */
package home.netsentry.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import collector.Collector;

public final class PhoneLauncher {
    public static void main(String[] args) throws Exception {
        try (var collector = Collector.start(0, 53)) {
            collector.trustOnThisJvm();
            System.out.println("collector " + collector.url() + " · pin " + collector.pin() + " · setup code " + collector.newSetupCode());
            System.setProperty("launcher.server", collector.url());
            System.setProperty("launcher.screenshot", args.length > 0 ? args[0] : "main-screen.png");
            var run = JUnitCore.runClasses(Phone.class);
            run.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
            System.exit(run.wasSuccessful() ? 0 : 1);
        }
    }

    /** The phone: Robolectric's Android with native graphics, so the screen draws as pixels. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static final class Phone {
        @Test public void launch() throws Exception {
            RuntimeEnvironment.getApplication().getSharedPreferences("vpn_ui", 0).edit().putString("server_url", System.getProperty("launcher.server")).commit();
            var screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The status arrives from the engine's worker thread, as a phone's screen fills in.
            for (int i = 0; i < 20; i++) { Thread.sleep(50); Shadows.shadowOf(Looper.getMainLooper()).idle(); }
            print(screen.getWindow().getDecorView());
            var root = screen.getWindow().getDecorView();
            var bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (var out = new FileOutputStream(System.getProperty("launcher.screenshot"))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("screenshot " + System.getProperty("launcher.screenshot"));
        }

        private static void print(View view) {
            if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
