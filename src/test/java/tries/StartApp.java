/*
 * Fails when no MAIN/LAUNCHER activity resolves. Otherwise it runs the first match through setup
 * with native graphics, so the pictures come from real drawing of the laid-out views.
 */
package tries;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as the launcher does: resolves the manifest's MAIN/LAUNCHER activity, starts it
 * under Robolectric and writes pictures of its screen, and of a dialog it shows, to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest declares no launcher activity");
        }
        // If several activities match, the first one resolved is started.
        String name = found.get(0).activityInfo.name;
        // An explicit intent with the launcher's new-task flag, so the activity receives what a
        // launcher start would give it.
        launcher.setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs work posted during startup before the pictures are taken.
        ShadowLooper.idleMainLooper();
        System.out.println("started " + name);
        write(activity.getWindow().getDecorView(), "start-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is drawn only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), "start-dialog.png");
        }
    }

    private static void write(View view, String fileName) throws Exception {
        // Uses the laid-out size: a view of zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The white background makes transparent parts come out opaque white.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File file = new File("target", fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
