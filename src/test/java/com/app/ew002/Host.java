package com.app.ew002;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests ask of the Android host: starting activities as the system does, and waiting for
 * work that runs on other threads.
 */
public final class Host {

    /** Starts the activity that the last startActivity call named, with that intent. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The dialog shown last, which must be of the given type and showing. */
    public static <T extends Dialog> T shownDialog(Class<T> type) {
        assertTrue("no " + type.getSimpleName() + " is showing", isShowing(type));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    public static boolean isShowing(Class<? extends Dialog> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing();
    }

    /** Clicks a view of the dialog. */
    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, in real time, until the condition holds; at most 10 s. */
    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no " + what, condition.getAsBoolean());
    }
}
