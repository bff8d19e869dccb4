package com.example.bbc.ipos;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.modules.Settings;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the launcher share: pointing the app at the stand-in back office, and waiting for its answers. */
public class TestSupport {

    public static void pointDataSourceAt(BackOfficeServer server) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("dataSource_preference", server.address()).commit();
        Settings.Instance.loadSettings(context);
    }

    /** Runs the main looper until the condition holds (answers come from a background thread), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
