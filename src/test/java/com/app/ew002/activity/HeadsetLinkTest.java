/*
 * Checks how the app links to a headset that the adapter reports as connected. setUp makes the
 * adapter answer A2DP as connected, with a profile proxy that names the one device, and stores
 * consent as given. Each test opens a screen or a manager, then waits in real time for the
 * earbud's link count to change. tearDown clears the earbuds after every test.
 */
package com.app.ew002.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import app.util.BluetoothDeviceManager;
import app.util.TrackerPrefs;

import com.app.ew002.Host;
import com.app.ew002.application.Ew002Application;
import com.app.ew002.views.ConfirmDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import standin.ShadowSppDevice;
import standin.StandInEarbud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The headset "FlyPods Lite" connected as a phone reports it: A2DP up, and the profile proxy
 * listing it. The stand-in earbud at its address is the SPP peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSppDevice.class)
public class HeadsetLinkTest {
    private Application app;
    private StandInEarbud headset;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        headset = new StandInEarbud(true, "12:34:56:78:9A:10");
        final BluetoothDevice device = headset.classicDevice("FlyPods Lite");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        // The proxy returns the one-device list for every method except equals, which compares
        // identity. Any list query therefore names only this headset, and the adapter can still
        // match the proxy it holds.
        adapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // The proxy answers the one question the app asks of it: which devices are connected.
        adapter.setProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile) Proxy.newProxyInstance(
                BluetoothProfile.class.getClassLoader(), new Class<?>[]{BluetoothProfile.class},
                (proxy, method, args) -> method.getName().equals("equals")
                        ? proxy == args[0] : Collections.singletonList(device)));
        // Stored as given, so the main screen starts without the consent dialog and with its
        // buttons enabled, as MainScreenTest shows.
        TrackerPrefs.saveNotificationAgreed(app, true);
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next test's earbuds start from a cleared
        // state.
        StandInEarbud.clear();
    }

    @Test
    public void theMainScreenLinksToTheHeadsetAndOffersSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The link is made off the main thread. await sleeps and idles the main looper until the
        // count is 1, so isRunning is checked only after the link is seen.
        Host.await(() -> headset.linkCount() == 1, "link to the headset");
        assertTrue(Ew002Application.getInstance().isRunning());

        // With the headset linked, the menu's settings entry is visible; MainScreenTest finds it
        // GONE without one.
        main.findViewById(R.id.more_btn).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.btn_setting).getVisibility());
    }

    @Test
    public void aRefusedLinkIsTriedAgainFourSecondsLater() throws Exception {
        // Only the first link attempt is refused; later ones succeed.
        headset.refuseLinks(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        // A task scheduled at a future time on the main looper is taken as the queued retry.
        Host.await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0,
                "a queued retry");
        // 3 s of looper time is too short, and the count stays 0. One more second reaches 4 s, the
        // retry runs, and the count reaches 1.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, headset.linkCount());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.await(() -> headset.linkCount() == 1, "second link");
    }

    @Test
    public void aSecondConnectBeforeTheLinkIsUpOpensNoSecondLink() throws Exception {
        // A manager made outside any activity, so the two connect calls run back to back, before
        // the first link can come up.
        BluetoothDeviceManager manager = new BluetoothDeviceManager();
        BluetoothDevice device = headset.classicDevice("FlyPods Lite");
        manager.connect(device);
        manager.connect(device);
        Host.await(() -> headset.linkCount() > 0, "link to the headset");
        // Once the first link is seen, 100 ms more gives a second link time to appear; the count
        // must still be 1.
        Thread.sleep(100);
        assertEquals(1, headset.linkCount());
    }

    @Test
    public void settingsLinkAndCloseThroughTheDialogWhenTheHeadsetGoes() throws Exception {
        Ew002Application.getInstance().setEnabled(false);
        // The extra sets the starting state of the left voice assistant toggle, which is checked
        // just below.
        Intent intent = new Intent(app, SettingActivity.class).putExtra("LeftVoiceAssistant", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertFalse(((ToggleButton) settings.findViewById(R.id.left_voice_assistant_toggle)).isChecked());
        Host.await(() -> headset.linkCount() == 1, "link to the headset");

        // A disconnect for the same headset, sent as the system would send it; idling the looper
        // delivers it before the dialog is looked up.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset.classicDevice("FlyPods Lite")));
        ShadowLooper.idleMainLooper();
        ConfirmDialog dialog = Host.shownDialog(ConfirmDialog.class);
        assertFalse(Ew002Application.getInstance().isRunning());

        // Host.click also idles the looper, so the finish is already requested when it is
        // asserted.
        Host.click(dialog, R.id.confirm_btn);
        assertTrue(settings.isFinishing());
    }
}
