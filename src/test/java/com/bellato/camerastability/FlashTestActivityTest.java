/*
 * Robolectric tests for FlashTestActivity, which fills a chosen storage volume with files in a
 * FlashTest folder on a worker thread. It counts each completed fill and keeps a running total per
 * kind of volume in SharedPreferences. setUp registers three fake volumes and their space with
 * ShadowStatFs, seeds the stored totals and starts the activity. The FillingStatFs shadow makes
 * free space shrink as files grow, and it blocks every worker reading on a shared semaphore.
 * letWorkerRead therefore advances the worker a fixed number of readings and pauses it at a known
 * point before a test checks files, counts and views; endWorker lets it run out.
 */
package com.bellato.camerastability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashTestActivityTest.FillingStatFs.class)
public class FlashTestActivityTest {
    /**
     * Number of ShadowStatFs blocks in one megabyte; space is registered in these units so the
     * activity's megabyte figures come out whole.
     */
    private static final int MB_BLOCKS = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    /**
     * The device's part of a fill: a volume's free space as registered with ShadowStatFs, less
     * what its FlashTest folder holds, as a real volume reports it. Each reading on the worker
     * thread takes a permit, so a test lets the writer on one megabyte at a time.
     */
    @Implements(StatFs.class)
    public static class FillingStatFs extends ShadowStatFs {
        /**
         * Static, so it is shared by every shadow instance and every test; setUp drains it.
         */
        static final Semaphore workerReads = new Semaphore(0);
        private String path;

        @Override
        @Implementation
        protected void __constructor__(String path) {
            super.__constructor__(path);
            // The path is kept so each reading can find the FlashTest folder under this volume.
            this.path = path;
        }

        @Override
        @Implementation
        protected int getAvailableBlocks() {
            // Only worker-thread readings wait for a permit; main-thread readings, such as the
            // space label, never block.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                workerReads.acquireUninterruptibly();
            }
            long used = 0;
            File[] files = new File(path, "FlashTest").listFiles();
            // listFiles gives null when the folder is missing, as after a stop deletes it, and
            // that counts as nothing used.
            for (File file : files == null ? new File[0] : files) {
                used += file.length();
            }
            // Bytes become whole blocks, rounding down, so a partly written block still counts as
            // free; with 6 MB registered free and a 3 MB file, 3 MB remain.
            return super.getAvailableBlocks() - (int) (used / BLOCK_SIZE);
        }
    }

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private File sdCard;
    private ActivityController<FlashTestActivity> controller;
    private FlashTestActivity activity;

    @Before
    public void setUp() throws Exception {
        // endWorker leaves many spare permits behind; without draining them, the next test's
        // worker would run on without pausing.
        FillingStatFs.workerReads.drainPermits();
        sdCard = temp.newFolder("sdcard");
        File internal = temp.newFolder("internal");
        // 6 MB of 8 free on the card, 12 of 16 built in.
        ShadowStatFs.registerStats(sdCard, 8 * MB_BLOCKS, 6 * MB_BLOCKS, 6 * MB_BLOCKS);
        ShadowStatFs.registerStats(internal, 16 * MB_BLOCKS, 12 * MB_BLOCKS, 12 * MB_BLOCKS);
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storage = context.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(volume("sd", sdCard, "SD card", Environment.MEDIA_MOUNTED, true));
        shadowOf(storage).addStorageVolume(volume("int", internal, "Internal storage", Environment.MEDIA_MOUNTED, false));
        // Unmounted, so its radio button stays disabled; with only three volumes, the fourth
        // button is disabled too.
        shadowOf(storage).addStorageVolume(volume("usb", temp.newFolder("usb"), "USB drive", Environment.MEDIA_UNMOUNTED, true));
        // Seeded totals: the removable SD card shows 3 and built-in storage shows 5, and the tests
        // expect counts to add to these.
        prefs().edit().putInt("mTflashTestcount", 3).putInt("mUflashTestcount", 5).commit();

        controller = Robolectric.buildActivity(FlashTestActivity.class).setup();
        activity = controller.get();
    }

    private static android.os.storage.StorageVolume volume(String id, File dir, String description,
            String state, boolean removable) {
        return new StorageVolumeBuilder(id, dir, description, Process.myUserHandle(), state)
                .setIsRemovable(removable).build();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("flash_testCount", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs everything the click posted to the paused main looper before the test reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressBack() {
        // Back goes as a down and up pair through dispatchKeyEvent, the same path a real key
        // takes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Lets the worker take n more free-space readings, then waits until it asks for the next. */
    private static void letWorkerRead(int n) throws InterruptedException {
        FillingStatFs.workerReads.release(n);
        // Both checks are needed: zero permits means the readings were taken, and a queued thread
        // means the worker is blocked at its next reading rather than still writing.
        MainLooper.idleUntil(() -> FillingStatFs.workerReads.availablePermits() == 0
                && FillingStatFs.workerReads.hasQueuedThreads());
    }

    private static void endWorker(Thread worker) throws InterruptedException {
        // Enough permits that the worker never blocks again; join waits at most 10 s and does not
        // fail if the worker is still alive.
        FillingStatFs.workerReads.release(1000);
        worker.join(10_000);
    }

    @Test
    public void volumesAreListedOnTheRadioButtons() {
        assertEquals("SD card", text(R.id.flash_radiobtn_0));
        assertEquals("Internal storage", text(R.id.flash_radiobtn_1));
        assertEquals("USB drive", text(R.id.flash_radiobtn_2));
        assertTrue(enabled(R.id.flash_radiobtn_0));
        assertTrue(enabled(R.id.flash_radiobtn_1));
        assertFalse(enabled(R.id.flash_radiobtn_2));
        assertFalse(enabled(R.id.flash_radiobtn_3));
    }

    @Test
    public void choosingAVolumeShowsItsSpaceAndStoredTotal() {
        click(R.id.flash_radiobtn_1);
        // Free and total megabytes come from the registered stats; the count starts at 0 and the
        // total is the seeded preference.
        assertEquals("Space: 12M/16M", text(R.id.flash_space));
        assertEquals("Count: 0", text(R.id.flash_count));
        assertEquals("Total count: 5", text(R.id.flash_total_count));

        click(R.id.flash_radiobtn_0);
        assertEquals("Space: 6M/8M", text(R.id.flash_space));
        assertEquals("Total count: 3", text(R.id.flash_total_count));
    }

    @Test
    public void startFillsTheVolumeAndCountsEachCycle() throws Exception {
        click(R.id.start_button);
        // No volume is chosen yet, so Start only shows a toast and leaves no worker.
        assertEquals(activity.getString(R.string.flash_sd_unmounted), ShadowToast.getTextOfLatestToast());
        assertNull(activity.mThread);
        assertTrue(enabled(R.id.flash_radiobtn_0));

        click(R.id.flash_radiobtn_0);
        click(R.id.start_button);
        letWorkerRead(2);
        File flashTest = new File(sdCard, "FlashTest");
        assertEquals(3 * 1024 * 1024, new File(flashTest, "FlashT_0").length());
        // While the worker runs, the volume choices are locked.
        assertFalse(enabled(R.id.flash_radiobtn_0));
        assertFalse(enabled(R.id.flash_radiobtn_1));
        // A second Start while running only shows a toast, and Back is consumed so the activity
        // stays open.
        click(R.id.start_button);
        assertEquals("Running", ShadowToast.getTextOfLatestToast());
        pressBack();
        assertFalse(activity.isFinishing());

        // Three more megabytes leave less than 2 MB free: the cycle counts and its files go.
        letWorkerRead(3);
        assertEquals("Count: 1", text(R.id.flash_count));
        assertEquals("Total count: 4", text(R.id.flash_total_count));
        assertFalse(flashTest.exists());

        // The next cycle starts once the free space is back: one reading, then five megabytes.
        letWorkerRead(6);
        assertEquals("Count: 2", text(R.id.flash_count));
        assertEquals("Total count: 5", text(R.id.flash_total_count));

        Thread worker = activity.mThread;
        // Destroying the activity saves the total: the seeded 3 plus the two cycles counted here
        // gives 5.
        controller.pause().stop().destroy();
        assertEquals(5, prefs().getInt("mTflashTestcount", 0));
        endWorker(worker);
        // Once released after destroy, the worker leaves no FlashTest folder behind.
        assertFalse(flashTest.exists());
    }

    @Test
    public void stopDeletesTheFilesAndSavesTheTotalOfTheVolumesKind() throws Exception {
        click(R.id.flash_radiobtn_0);
        click(R.id.start_button);
        // One whole cycle, then two megabytes into the next.
        letWorkerRead(7);
        File flashTest = new File(sdCard, "FlashTest");
        // Two megabytes into the second cycle; stop must discard this partial file.
        assertEquals(2 * 1024 * 1024, new File(flashTest, "FlashT_0").length());

        click(R.id.stop_button);
        assertFalse(flashTest.exists());
        assertTrue(enabled(R.id.flash_radiobtn_0));
        assertTrue(enabled(R.id.flash_radiobtn_1));
        assertFalse(enabled(R.id.flash_radiobtn_2));
        assertEquals("Count: 0", text(R.id.flash_count));
        // Only the completed cycle is added to the SD card's seeded 3, and the built-in total
        // stays at 5.
        assertEquals(4, prefs().getInt("mTflashTestcount", 0));
        assertEquals(5, prefs().getInt("mUflashTestcount", 0));
        // The worker may still wait on a reading after stop, so it is released and joined before
        // the folder is checked again.
        endWorker(activity.mThread);
        assertFalse(flashTest.exists());

        click(R.id.flash_radiobtn_1);
        assertEquals("Total count: 5", text(R.id.flash_total_count));
        click(R.id.flash_radiobtn_0);
        assertEquals("Total count: 4", text(R.id.flash_total_count));

        controller.pause();
        // Pausing an activity whose run has stopped shows the quit toast.
        assertEquals(activity.getString(R.string.flash_test_quit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteStopsTheRunAndShowsTheError() throws Exception {
        click(R.id.flash_radiobtn_0);
        File flashTest = new File(sdCard, "FlashTest");
        flashTest.mkdir();
        // A full volume: every write fails with "No space left on device".
        Files.createSymbolicLink(new File(flashTest, "FlashT_0").toPath(), Paths.get("/dev/full"));
        click(R.id.start_button);
        // The permits keep the worker from blocking before its failing write; idle then runs what
        // it posted.
        endWorker(activity.mThread);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(text(R.id.flash_error_info).startsWith("Error: java.io.IOException"));
        assertFalse(flashTest.exists());
        pressBack();
        // With the run ended by the error, Back is no longer consumed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopGivesUpOnAnEntryItCannotDelete() throws Exception {
        click(R.id.flash_radiobtn_0);
        File folder = new File(sdCard, "FlashTest/folder");
        folder.mkdirs();
        // A folder that still holds a file cannot be deleted as one entry, so the activity's
        // delete keeps failing.
        new File(folder, "file").createNewFile();

        // Each failed delete is retried for about 30 s, then reported once. A stop that never
        // returns would hold this thread, so a watchdog ends the test run instead.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(150_000);
            } catch (InterruptedException e) {
                return;
            }
            System.err.println("Stop did not return within 150 s");
            // halt ends the JVM at once, skipping shutdown hooks, so a stuck main thread cannot
            // keep the test run alive.
            Runtime.getRuntime().halt(1);
        });
        // A daemon thread, so an unfinished watchdog does not keep the JVM running after the
        // tests.
        watchdog.setDaemon(true);
        watchdog.start();
        // Stop runs its deletes on this thread, so the click returns only after the retries give
        // up.
        click(R.id.stop_button);
        // Interrupting makes the watchdog return quietly from its sleep.
        watchdog.interrupt();
        assertEquals("Error: delete file over times", text(R.id.flash_error_info));
        // The entry is left in place, and the controls are enabled again.
        assertTrue(folder.exists());
        assertTrue(enabled(R.id.flash_radiobtn_0));
    }
}
