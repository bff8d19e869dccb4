package com.example.bbc.ipos;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.example.bbc.backoffice.BackOfficeServer;
import com.example.bbc.modules.Settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.ListView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.example.bbc.ipos.activities.LoginActivity;
import com.example.bbc.ipos.activities.MainActivity;
import com.example.bbc.modules.State;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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

    /**
     * Signs in through the login screen as the seed user anna@example.com and opens the main screen it starts,
     * answering the open-day amount question with its default, once the store is loaded.
     */
    public static MainActivity signIn(BackOfficeServer server) {
        pointDataSourceAt(server);
        Activity login = Launcher.launch(LoginActivity.class);
        login.<EditText>findViewById(R.id.etEmail).setText("anna@example.com");
        login.<EditText>findViewById(R.id.etPassword).setText("secret1");
        login.findViewById(R.id.btSignIn).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitFor(() -> State.Instance.store != null && latestDialog() instanceof AlertDialog);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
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

    /** How often the list's data changes while its end stays in sight for a second, frame after frame. */
    public static int changesWhileTheEndIsInSight(ListView list) {
        int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return System.currentTimeMillis() > end;
        });
        return changes[0];
    }
}
