/*
 * Runs the app the way a launcher would, without a device. main runs the one start test through
 * JUnitCore, because only Robolectric's runner gives it the Android environment. start brings up a
 * BackOfficeServer, points the data source at it and launches LoginActivity with a launcher
 * intent. It then prints every visible text, saves a PNG of the screen and stops the server.
 */
package com.example.bbc.ipos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.ipos.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as Android would, under Robolectric (which can only be started through JUnit).
 * Starts the stand-in back office, points the data-source setting at it, launches the launcher activity,
 * prints what is on screen and saves a screenshot to target/screenshots/login.png.
 * Run: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // Runs only the start method; each failure's trace goes to standard error.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 on success and 1 on any failure, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackOfficeServer server = BackOfficeServer.start(0);
        TestSupport.pointDataSourceAt(server);
        Activity activity = launch(LoginActivity.class);
        System.out.println("On screen (" + activity.getClass().getSimpleName() + "):");
        printTexts(activity.getWindow().getDecorView(), "  ");
        File png = screenshot(activity, "login");
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    static Activity launch(Class<? extends Activity> launcherActivity) {
        // Builds the same MAIN/LAUNCHER intent the home screen would send.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcherActivity);
        // setup() takes the activity through create, start and resume, so its views are in place.
        return Robolectric.buildActivity(launcherActivity, intent).setup().get();
    }

    static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field shows its hint instead, so blank inputs still appear in the output.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            // The indent stays the same at every depth, so the output is a flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, so each is raised to at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
