/*
 * Robolectric tests for EMMCTestExtActivity's write-and-verify run on external storage. A set-up
 * activity works on a background worker, and each test lets the main looper run until the activity
 * finishes. It then checks the result code, the "ret_logstring" log that comes back and the
 * emmc.txt file left behind. One test drives the private init, write and read methods through
 * reflection on an activity that is built but never set up, so no worker runs beside it. The key
 * test checks which keys are consumed and that a seven-key volume sequence ends the activity.
 */
package com.bellato.camerastability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EMMCTestExtActivityTest {

    /**
     * Builds and fully sets up the activity with the given time in the launching intent; the label
     * shows that time before the colon.
     */
    private static EMMCTestExtActivity start(int currentTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EMMCTestExtActivity.class)
                .putExtra("emmc current time", currentTime);
        return Robolectric.buildActivity(EMMCTestExtActivity.class, intent).setup().get();
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.emmc_data)).getText().toString();
    }

    @Test
    public void writesAndReadsBackFiftyRoundsThenReturnsOk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EMMCTestExtActivity activity = start(7);
        // Before the worker has reported anything, the number after the colon is 0.
        assertEquals("EMMC Test start...7:0", label(activity));

        MainLooper.idleUntil(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String log = shadow.getResultIntent().getStringExtra("ret_logstring");
        // Splitting with a limit of -1 keeps trailing empty strings, so the piece count less one
        // equals the number of markers even when the log ends with one; 50 markers means 50
        // completed reads.
        assertEquals(50, log.split("readEmmcFile: end", -1).length - 1);
        assertFalse(log.contains("Exception"));
        assertTrue(label(activity).matches("EMMC Test start\\.\\.\\.7:[1-9][0-9]*")); // refreshed while running

        File file = new File(Environment.getExternalStorageDirectory(), "emmc.txt");
        assertEquals(2_096_640, file.length());
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] group = new byte[4];
            // The seek puts block 2 at byte 1536, after blocks of 512 and 1024 bytes; the four
            // bytes expected there read as the big-endian int 258, the group's own number.
            raf.seek(512 + 1024 + 258 * 4); // group 258 of block 2
            raf.readFully(group);
            assertArrayEquals(new byte[] {0, 0, 1, 2}, group);
            raf.seek(file.length() - 4); // the last group of block 11
            raf.readFully(group);
            assertArrayEquals(new byte[] {0, 3, (byte) 0xff, (byte) 0xff}, group);
        }
    }

    @Test
    public void unmountedStorageCancelsAtOnce() throws Exception {
        // No mounted state is set here, so the activity must give up before it creates the file.
        EMMCTestExtActivity activity = start(0);

        MainLooper.idleUntil(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getStringExtra("ret_logstring")
                .contains("return checkExternalStorage:false"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "emmc.txt").exists());
    }

    @Test
    public void volumeKeySequenceEndsTheTestAndBackAndHomeAreConsumed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EMMCTestExtActivity activity = start(0);
        int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;

        assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
        assertTrue(press(activity, KeyEvent.KEYCODE_HOME));
        assertFalse(press(activity, KeyEvent.KEYCODE_A));
        // The seventh key is out of order, so the count starts again from 0.
        for (int key : new int[] {up, down, up, up, down, down, down}) {
            press(activity, key);
        }
        for (int key : new int[] {up, down, up, up, down, down, up}) {
            assertFalse(activity.isFinishing());
            // Every key of the correct sequence is consumed, and only the seventh finishes the
            // activity.
            assertTrue(press(activity, key));
        }
        assertTrue(activity.isFinishing());
        // Finishing by key sets no result at once: the code is still 0, which equals
        // RESULT_CANCELED.
        assertEquals(0, shadowOf(activity).getResultCode());

        // Let the write/read worker end before the next test.
        MainLooper.idleUntil(() -> shadowOf(activity).getResultCode() != 0);
    }

    @Test
    public void readBackFindsAChangedByteInEveryBlock() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built but not set up, so no worker starts and only the reflective calls below touch the
        // file.
        EMMCTestExtActivity activity = Robolectric.buildActivity(EMMCTestExtActivity.class).get();
        assertTrue(call(activity, "initEMMCTest"));
        File file = new File(Environment.getExternalStorageDirectory(), "emmc.txt");
        // The last byte of block 0, then the last byte of block 11.
        for (long offset : new long[] {511, 2_096_639}) {
            // Each round rewrites the file first, so the byte changed in the previous round is
            // restored before the next one is altered.
            assertTrue(call(activity, "writeEmmcFile"));
            assertTrue(call(activity, "readEmmcFile"));
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(offset);
                raf.write(0x55);
            }
            // A single changed byte, at either the first block's end or the file's end, must make
            // the read-back fail.
            assertFalse("changed byte at " + offset, call(activity, "readEmmcFile"));
        }
    }

    private static boolean call(EMMCTestExtActivity activity, String method) throws Exception {
        // getDeclaredMethod also finds private methods, but only those declared on the class
        // itself; the method must take no arguments and return a boolean.
        Method m = EMMCTestExtActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return (Boolean) m.invoke(activity);
    }

    private static boolean press(Activity activity, int keyCode) {
        // Calls onKeyDown directly, skipping key dispatch, and returns whether the activity
        // consumed the key.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }
}
