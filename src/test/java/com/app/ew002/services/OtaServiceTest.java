/*
 * Robolectric tests of LOtaService upgrading the left earbud over classic SPP against a
 * StandInEarbud, which ShadowSppDevice connects when the service opens an insecure RFCOMM socket
 * to its address. Each test sets a fault on the earbud and starts the service with startLeft. It
 * then polls the broadcasts the application has sent (progress, over, failed) through await, and
 * checks what the earbud installed and how many links it saw.
 */
package com.app.ew002.services;

import android.app.Application;
import android.content.Intent;

import app.util.BleUuids;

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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ShadowSppDevice;
import standin.StandInEarbud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSppDevice.class)
public class OtaServiceTest {
    private Application app;
    private StandInEarbud earbud;
    private ServiceController<LOtaService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered by address, so ShadowSppDevice serves the service's socket to the address
        // that startLeft passes with this earbud.
        earbud = new StandInEarbud(true, "12:34:56:78:9A:01");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // Forgets the earbud, so this address is served in the next test only by the earbud that
        // test registers.
        StandInEarbud.clear();
    }

    @Test
    public void deliversTheBundledImage() throws Exception {
        startLeft();
        awaitBroadcast(".left.over");
        assertArrayEquals(bundled("bes/ew002_left.bin"), earbud.installedImage());
        List<Integer> progress = progress();
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void aDroppedLinkResumesAtTheEarbudsOffset() throws Exception {
        // The earbud answers two blocks, then throws on the third and closes its side of the link.
        earbud.dropLinkAfterBlocks(2);
        startLeft();
        await(() -> progress().contains(40), "progress 40");
        // The earbud closes the link on the third block: the phone sees it go at once and links
        // again after the retry delay, well before the 10 s reply timeout.
        for (int i = 0; i < 8 && earbud.linkCount() < 2; i++) {
            // Each pass moves the main looper's clock on one second so the service's retry delay
            // can elapse. The sleep lets the service's and earbud's threads run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertEquals(2, earbud.linkCount());
        awaitBroadcast(".left.over");
        // Checked again after completion: the drop caused one new link and no more.
        assertEquals(2, earbud.linkCount());
        assertArrayEquals(bundled("bes/ew002_left.bin"), earbud.installedImage());
        // A restart from 0 would report a lower value after the drop.
        List<Integer> progress = progress();
        // The check is strict, so a repeated value fails too.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
    }

    @Test
    public void aSecondStartClosesTheLinkOfTheFirst() throws Exception {
        // The third block goes unanswered but the link stays up, so the first run stalls until the
        // second start (start id 2) takes over.
        earbud.ignoreBlockAfter(2);
        startLeft();
        await(() -> progress().contains(40), "progress 40");
        controller.startCommand(0, 2);
        awaitBroadcast(".left.over");
        assertArrayEquals(bundled("bes/ew002_left.bin"), earbud.installedImage());
        await(() -> earbud.openLinks() == 0, "both links closed");
        // The first link's end leaves no retry behind.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(100);
        assertEquals(2, earbud.linkCount());
    }

    @Test
    public void aDamagedBlockIsSentAgain() throws Exception {
        // The earbud flips the first byte of the first block and echoes the CRC of the damaged
        // data. The image matches only if the service notices and resends that block at the same
        // offset, which the earbud overwrites.
        earbud.damageNextBlock();
        startLeft();
        awaitBroadcast(".left.over");
        assertArrayEquals(bundled("bes/ew002_left.bin"), earbud.installedImage());
    }

    @Test
    public void aRejectedImageFailsAsVerificationFailed() throws Exception {
        // Blocks are stored with a bit flipped after their CRC is echoed. Each block check passes,
        // but the final whole-image check fails and the earbud answers status 1.
        earbud.setFlashFault(true);
        startLeft();
        Intent failed = awaitBroadcast(".left.failed");
        assertTrue(failed.getBooleanExtra("verificationFailed", false));
        assertNull(earbud.installedImage());
    }

    private void startLeft() {
        Intent intent = new Intent(app, LOtaService.class);
        intent.putExtra("ota_device_addr", "12:34:56:78:9A:01");
        intent.putExtra("ota_device_name", earbud.otaDevice());
        intent.putExtra("is_ble_ota", false);
        intent.putExtra("MagicCode", BleUuids.emptyBytes);
        // Flags 0 and start id 1. The controller is kept so that tearDown can destroy the service.
        controller = Robolectric.buildService(LOtaService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Values come in sending order, with -1 where a .pro broadcast lacks the extra. The list
     * covers every broadcast sent so far.
     */
    private List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(".pro")) {
                values.add(intent.getIntExtra("progress", -1));
            }
        }
        return values;
    }

    /**
     * find returns the earliest broadcast whose action ends with the suffix.
     */
    private Intent awaitBroadcast(String suffix) throws InterruptedException {
        await(() -> find(suffix) != null, suffix + " broadcast");
        return find(suffix);
    }

    private Intent find(String suffix) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(suffix)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 s of real time, idling the main looper on
     * each pass so posted work runs. Fails with "no " plus what if the condition still does not
     * hold.
     */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no " + what, condition.getAsBoolean());
    }

    private byte[] bundled(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
