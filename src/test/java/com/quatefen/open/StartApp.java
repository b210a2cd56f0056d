package com.quatefen.open;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.open.prefs.GeneralSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import replacementserver.TestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement server, points the app at it, launches the
 * launcher (or the activity given by -Dstart.activity, with -Dstart.extras=key=value,...) in
 * Robolectric at the screen size -Dstart.size=WIDTHxHEIGHT (dp), saves the screen to
 * target/screen.png and its texts to target/screen.txt. -Dstart.returning=true starts it as for a
 * user who has already agreed to the terms on an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String[] size = System.getProperty("start.size", "411x891").split("x");
        RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp");
        TestServer.start();
        if (Boolean.getBoolean("start.returning")) {
            GeneralSettings.getInstance().putBoolean("consent_of_user", true);
            PrefsUtil.putInt(RuntimeEnvironment.getApplication(), "com.quatefen.open.agreement_version", MainActivity.AGREEMENT_VERSION);
        }

        Class<? extends Activity> type = Class.forName(System.getProperty("start.activity", MainActivity.class.getName()))
                .asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (type == MainActivity.class) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            // Robolectric draws no frames: draw the window as a frame would, so views that render
            // their pages on their own threads (the month calendar) start them and show them later
            View frame = activity.getWindow().getDecorView();
            frame.draw(new Canvas(Bitmap.createBitmap(Math.max(1, frame.getWidth()), Math.max(1, frame.getHeight()), Bitmap.Config.ARGB_8888)));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.println(activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + " px), server "
                    + System.getProperty(AppBuildConfig.SERVER_PROPERTY));
            printTexts(root, out);
        }
    }

    private static void printTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), out);
            }
        }
    }
}
