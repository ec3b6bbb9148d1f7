/*
 * Checks the scan screen, opened through the main screen's button, while the earbuds'
 * advertisements wait in the host's LE scanner. scan advances 6 s of looper time, so the pair
 * check and the version check have both run before a test looks at the screen. The tests change
 * one earbud field, the signal, location or permission, and then check which dialog or view the
 * screen shows. One test calls the signal comparator directly.
 */
package com.app.ew002.activity;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.dorronia.ScanRecordParser;
import app.util.RssiComparator;
import app.util.TrackerPrefs;

import com.app.ew002.Host;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.LocationPermissionDialog;
import com.app.ew002.views.OtaModeDialog;
import com.app.ew002.views.ResetDialog;
import com.app.ew002.views.VersionDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import ble.scanner.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandInEarbud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two stand-in earbuds advertise; the host's LE scanner reports them when the scan starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Application app;
    private StandInEarbud left;
    private StandInEarbud right;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permission, the GPS provider and Bluetooth all start on, so the scan begins at once;
        // single tests turn one off to reach its prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        left = new StandInEarbud(true, "12:34:56:78:9A:01");
        right = new StandInEarbud(false, "12:34:56:78:9A:02");
    }

    @After
    public void tearDown() {
        StandInEarbud.clear();
    }

    /** The scan screen as the main screen's button opens it, with these earbuds advertising. */
    private ScanBTDeviceActivity scan(int rssi, StandInEarbud... earbuds) {
        // Results are queued before the screen opens, since the scanner reports them only when the
        // scan starts.
        for (StandInEarbud earbud : earbuds) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                    .addScanResult(earbud.advertisement(rssi));
        }
        // Consent is stored, so the main screen's scan button is enabled, as MainScreenTest shows.
        TrackerPrefs.saveNotificationAgreed(app, true);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.ota_ble_btn).performClick();
        ScanBTDeviceActivity activity = Host.startNext(ScanBTDeviceActivity.class);
        // The pair check runs 5 s into the scan, the version check 1 s later.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void anOldPairLeadsThroughBothDialogsToTheUpgrade() {
        scan(-50, left, right);
        VersionDialog version = Host.shownDialog(VersionDialog.class);
        assertEquals(app.getString(R.string.version_dialog_content, "1.0.2.100"),
                ((TextView) version.findViewById(R.id.text)).getText().toString());
        Host.click(version, R.id.confirm_btn);

        OtaModeDialog mode = Host.shownDialog(OtaModeDialog.class);
        // Confirm stays disabled until the checkbox is ticked.
        assertFalse(mode.findViewById(R.id.confirm_btn).isEnabled());
        ((CheckBox) mode.findViewById(R.id.checkBox)).setChecked(true);
        Host.click(mode, R.id.confirm_btn);

        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(OtaUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        ScanRecordParser leftInfo = (ScanRecordParser) upgrade.getSerializableExtra("device_left_info");
        ScanRecordParser rightInfo = (ScanRecordParser) upgrade.getSerializableExtra("device_right_info");
        // The addresses come back in lower case, although the earbuds were created with upper-case
        // hex.
        assertEquals("12:34:56:78:9a:01", leftInfo.getAddress());
        assertEquals("12:34:56:78:9a:02", rightInfo.getAddress());
    }

    @Test
    public void theLowerVersionOfThePairDecides() {
        left.version = 2140;
        right.version = 2099;
        scan(-50, left, right);
        assertEquals(app.getString(R.string.version_dialog_content, "1.0.2.99"),
                ((TextView) Host.shownDialog(VersionDialog.class).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aCurrentPairShowsTheLatestVersion() {
        left.version = 2135;
        right.version = 2135;
        ScanBTDeviceActivity activity = scan(-50, left, right);
        TextView latest = activity.findViewById(R.id.latest_version);
        assertEquals(View.VISIBLE, latest.getVisibility());
        assertEquals("Already the latest version (1.0.2.135)", latest.getText().toString());
    }

    @Test
    public void aWeakSignalAsksToRescan() {
        // -70 is weaker than the -50 used elsewhere, and it brings the rescan prompt.
        scan(-70, left, right);
        ConfirmDialog dialog = Host.shownDialog(ConfirmDialog.class);
        assertEquals(app.getString(R.string.headset_rssi_low),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aLowProductTypeIsTakenForALowBattery() {
        // The type field is changed, not the battery, and the screen still answers with the
        // battery-low text.
        left.type = 20;
        right.type = 20;
        scan(-50, left, right);
        ConfirmDialog dialog = Host.shownDialog(ConfirmDialog.class);
        assertEquals(app.getString(R.string.headset_battery_low),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_btn).getVisibility());
    }

    @Test
    public void theSignalOrderPutsTheStrongestFirstAndEqualSignalsTogether() {
        RssiComparator order = new RssiComparator();
        // A stronger signal sorts first: -40 before -70. Two results at -70 compare equal,
        // whichever earbud sent them.
        BleDevice strong = new BleDevice(left.advertisement(-40));
        BleDevice weak = new BleDevice(right.advertisement(-70));
        assertTrue(order.compare(strong, weak) < 0);
        assertTrue(order.compare(weak, strong) > 0);
        assertEquals(0, order.compare(weak, new BleDevice(left.advertisement(-70))));
    }

    @Test
    public void earbudsOfUnequalBatteryAreNoPair() {
        // Only the right battery changes, so the two no longer match. 15 s more ends the scan
        // without a pair, and the rescan layout shows.
        right.battery = 79;
        ScanBTDeviceActivity activity = scan(-50, left, right);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan_layout).getVisibility());
    }

    @Test
    public void advertisersWithoutTheMarkerAreNotPaired() {
        for (StandInEarbud earbud : new StandInEarbud[]{left, right}) {
            // One byte of each earbud's record is overwritten, and the altered record is queued as
            // a new result with the same device, strength and timestamp.
            byte[] record = earbud.advertisedRecord();
            record[9] = 0x55;
            ScanResult advertised = earbud.advertisement(-50);
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(
                    advertised.getDevice(), ScanRecord.parseFromBytes(record), -50, advertised.getTimestampNanos()));
        }
        // Called with no earbuds, so only the altered results are queued.
        ScanBTDeviceActivity activity = scan(-50);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan_layout).getVisibility());
    }

    @Test
    public void withLocationOffTheScanWaitsForTheGpsPrompt() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        scan(-50, left, right);
        // With GPS off a prompt comes up in place of the version dialog.
        ConfirmDialog dialog = Host.shownDialog(ConfirmDialog.class);
        assertEquals(app.getString(R.string.open_gps_start_scann),
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());

        // Confirming and 6 s more let the scan run to the version dialog.
        Host.click(dialog, R.id.confirm_btn);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Host.shownDialog(VersionDialog.class);
    }

    @Test
    public void aRefusedLocationPermissionClosesTheScanThroughItsDialog() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanBTDeviceActivity activity = scan(-50, left, right);
        // The request made during setup is answered with a denial, echoing back its own request
        // code and permissions, as the system would after a refusal.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        Host.click(Host.shownDialog(LocationPermissionDialog.class), R.id.confirm_btn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutEarbudsEveryThirdFailedScanShowsTheResetDialog() {
        // No earbuds: after 15 s more the first scan has failed and the rescan controls show.
        ScanBTDeviceActivity activity = scan(-50);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rescan_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_scan_btn).getVisibility());

        // Failures 2 and 3 each come from a tap on scan plus 21 s. The reset dialog is absent
        // before each tap and shows only after the third failure.
        for (int failures = 2; failures <= 3; failures++) {
            assertFalse(Host.isShowing(ResetDialog.class));
            activity.findViewById(R.id.start_scan_btn).performClick();
            ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        }
        assertTrue(Host.isShowing(ResetDialog.class));
    }
}
