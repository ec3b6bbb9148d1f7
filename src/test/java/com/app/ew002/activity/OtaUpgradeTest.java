/*
 * Checks the upgrade screen, opened with both earbuds' parsed advertisements, as the scan screen
 * passes them. The image check fails on open, so most tests dismiss its dialog and start a try by
 * hand. Discovery broadcasts then report the earbuds, and the services the screen starts are built
 * and run by the test. Their broadcasts are counted to tell when each earbud is over or has
 * failed. tearDown destroys every service that was built and clears the earbuds.
 */
package com.app.ew002.activity;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import app.dorronia.ScanRecordParser;

import ble.scanner.BleDevice;

import com.app.ew002.Host;
import com.app.ew002.services.LOtaService;
import com.app.ew002.services.ROtaService;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.UpgradeErrorDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.ShadowSppDevice;
import standin.StandInEarbud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrade screen as the scan screen opens it. The host's part: discovery broadcasts, and
 * running the services that the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSppDevice.class)
public class OtaUpgradeTest {
    private Application app;
    private StandInEarbud left;
    private StandInEarbud right;
    /**
     * Filled by runServices, so that tearDown can destroy each service after the test.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        left = new StandInEarbud(true, "12:34:56:78:9A:01");
        right = new StandInEarbud(false, "12:34:56:78:9A:02");
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        StandInEarbud.clear();
    }

    private OtaUpgradeActivity open() {
        // The extras use the same keys that ScanTest reads from the scan screen's intent to this
        // screen.
        Intent intent = new Intent(app, OtaUpgradeActivity.class)
                .putExtra("device_left_info", parsed(left))
                .putExtra("device_right_info", parsed(right));
        return Robolectric.buildActivity(OtaUpgradeActivity.class, intent).setup().get();
    }

    private static ScanRecordParser parsed(StandInEarbud earbud) {
        ScanRecordParser parser = new ScanRecordParser();
        // Parses an advertisement at -50, the strength at which ScanTest's pair goes on; at -70 it
        // is asked to rescan.
        parser.parse(new BleDevice(earbud.advertisement(-50)));
        return parser;
    }

    /**
     * The image check stays in force and fails here, as the key is hidden: a try begins behind it,
     * without the dialog of the failed check, where onCreate would go on after a passed check.
     */
    private OtaUpgradeActivity openBehindTheCheck() {
        OtaUpgradeActivity activity = open();
        // Dismisses the failed check's dialog and sets both flags to false before the message is
        // sent.
        Host.shownDialog(UpgradeErrorDialog.class).dismiss();
        ReflectionHelpers.setField(activity, "dialogShowing", false);
        ReflectionHelpers.setField(activity, "overDialogShown", false);
        activity.handler.sendEmptyMessage(5);
        // Idling delivers message 5 before the activity is returned, so a test continues with the
        // try already under way.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void discover(BluetoothDevice... devices) {
        // One start broadcast, then one found broadcast per device at -50. With no devices it is
        // only a start, which the rescan test uses.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : devices) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        // Delivers the queued broadcasts to the screen's receivers.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the two services that the screen starts 2 s after both earbuds were found. */
    private void runServices() {
        // 3 s covers the 2 s delay before the screen starts the services.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The host only records the started intents. Each service is built and started here with
        // its own intent, told apart by class.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(LOtaService.class.getName())) {
                services.add(Robolectric.buildService(LOtaService.class, intent).create().startCommand(0, 1));
            } else if (name.equals(ROtaService.class.getName())) {
                services.add(Robolectric.buildService(ROtaService.class, intent).create().startCommand(0, 1));
            }
        }
        // Exactly two must run: one left and one right.
        assertEquals(2, services.size());
    }

    /** How many broadcasts the services sent with an action ending so. */
    private int count(String suffix) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matching by suffix lets one suffix cover both earbuds' actions, as ".over" does when
            // 2 are awaited.
            count += intent.getAction().endsWith(suffix) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theDamagedFileDialogShowsWhileTheImagesFailTheirCheck() {
        open();
        UpgradeErrorDialog dialog = Host.shownDialog(UpgradeErrorDialog.class);
        assertEquals(app.getString(R.string.bin_file_damaged),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void bothEarbudsFoundByDiscoveryAreUpgradedAndTheSuccessScreenOpens() throws Exception {
        OtaUpgradeActivity activity = openBehindTheCheck();
        discover(left.otaDevice(), right.otaDevice());
        runServices();
        Host.await(() -> count(".over") == 2, "both earbuds over");
        assertEquals("80%", ((TextView) activity.findViewById(R.id.totle_progress_text)).getText().toString());

        // 30 s after both finished, the success screen opens. The screen measures that window,
        // and the upgrade's time, by the wall clock, which the host does not run fast.
        for (String field : new String[]{"upgradeStartTime", "finishedTime"}) {
            long time = ReflectionHelpers.getField(activity, field);
            ReflectionHelpers.setField(activity, field, time - 30 * 1000);
        }
        // With both times moved 30 000 ms back, 1.5 s of looper time lets the screen's scheduled
        // work see that the window has passed.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        UpgradeSuccessActivity success = Host.startNext(UpgradeSuccessActivity.class);
        // The upgrade took about 30 s, so the text starts "00:3". Only the first 16 characters,
        // "Update took " plus "00:3", are compared, since the last digit depends on real elapsed
        // time.
        assertEquals("Update took 00:3", ((TextView) success.findViewById(R.id.time_text)).getText().toString()
                .substring(0, 16));
    }

    @Test
    public void anEarbudThatRejectsItsImageLeadsToTheDamagedFileDialog() throws Exception {
        // The left earbud rejects its image while flashing, while the right earbud upgrades
        // normally.
        left.setFlashFault(true);
        openBehindTheCheck();
        discover(left.otaDevice(), right.otaDevice());
        runServices();
        Host.await(() -> count(".left.failed") == 1, "the left failure");
        // 10 s of looper time lets the screen act on the failure broadcast and show its dialog.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        UpgradeErrorDialog dialog = Host.shownDialog(UpgradeErrorDialog.class);
        assertEquals(app.getString(R.string.bin_file_damaged),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void withoutTheEarbudsThreeRescansEndInTheRetryLaterDialog() {
        OtaUpgradeActivity activity = openBehindTheCheck();
        // Four scans that find nothing, each a start, a finish and a looper idle: the first scan
        // and three rescans.
        for (int scan = 0; scan < 4; scan++) {
            discover();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            ShadowLooper.idleMainLooper();
        }
        // 5 s more lets the dialog that follows the last rescan appear.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        UpgradeErrorDialog dialog = Host.shownDialog(UpgradeErrorDialog.class);
        assertEquals(app.getString(R.string.headset_upgrade_error_pls_retry_later),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void backDuringTheUpgradeAsksFirst() {
        OtaUpgradeActivity activity = openBehindTheCheck();
        // Back while a try is under way shows a confirmation instead of leaving the screen.
        activity.onBackPressed();
        ConfirmDialog dialog = Host.shownDialog(ConfirmDialog.class);
        assertEquals(app.getString(R.string.ota_exit_tips),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }
}
