/*
 * Runs a storage endurance test on one storage volume the user picks. A worker thread fills a
 * FlashTest folder on that volume with 1 MB writes until less than 2 MB is free. It then deletes
 * the folder, counts one pass and starts again, until the user stops or an error occurs. The
 * worker and the UI thread share the space, count and error fields. The worker asks the Handler to
 * refresh the screen, and the pass totals are kept in SharedPreferences, one total for removable
 * volumes and one for the rest.
 */
package com.bellato.camerastability;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activity is both the click listener for the two buttons and the Runnable that startRun hands
 * to the worker thread.
 */
public class FlashTestActivity extends Activity implements View.OnClickListener, Runnable
{
    private final String TAG = "TFlashTest";
    /**
     * Current output file inside FlashTest; it is set back to null whenever the folder is deleted,
     * so the next write starts a new FlashT_0.
     */
    private File targetFile = null;
    /**
     * Suffix of the next output file name; it goes up by one for each full 1 GB file and goes back
     * to 0 when the folder is deleted.
     */
    private int filenum = 0;

    private TextView mFlashSpace = null;
    private TextView mErrorInfo = null;
    private TextView mCount = null;
    private TextView mTotalCountText = null;
    private RadioGroup mRadioGroup = null;
    private RadioButton Radiobtn0 = null;
    private RadioButton Radiobtn1 = null;
    private RadioButton Radiobtn2 = null;
    private RadioButton Radiobtn3 = null;
    private Button start_btn = null;
    private Button stop_btn = null;
    /**
     * Written by the UI thread in startRun and stopRun and polled by the worker in every loop;
     * volatile makes a stop visible to the worker without locking.
     */
    private volatile boolean isRunning = false;

    private String mErrInfo = "";
    private int mCopyCount = 0;
    /**
     * Static, so the running total outlives this activity instance; saveTestTotalCount copies it
     * into the slot that matches the selected volume's kind.
     */
    private static int mTotalcount = 0;
    /**
     * Persisted totals for removable (T) and non-removable (U) volumes; mTotalcount mirrors one of
     * them depending on mMountPoint.mIsExternal.
     */
    private int mTTotalcount = 0;
    private int mUTotalcount = 0;
    /**
     * Free and total space of the selected volume in whole megabytes, truncated. The worker
     * compares mSpaceRemain with 2 to decide when a pass is full.
     */
    private int mSpaceRemain = 0;
    private int mSpaceTotal = 0;

    /**
     * Selected volume; it begins as an empty MountPoint with no path and not mounted, so Start
     * shows the unmounted toast until a radio button is chosen.
     */
    private MountPoint mMountPoint = new MountPoint();

    /**
     * One storage volume as read in InitStoragepath: its label, its mount path, whether its state
     * is mounted and whether it is removable.
     */
    private static class MountPoint
    {
        String mDescription;
        String mPath;
        boolean mIsMounted;
        boolean mIsExternal;
    }
    Thread mThread = null;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity, the UI
     * thread. The worker only sends codes here and never touches views itself.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Code 0 redraws all four text views; code 2 redraws only the space line and code
                // 3 only the error line.
                case 0:
                    mFlashSpace.setText(getString(R.string.flash_current_file_size)
                            + mSpaceRemain + "M/"
                            + mSpaceTotal
                            + "M");
                    mErrorInfo.setText(getString(R.string.flash_test_errorinfo)
                            + mErrInfo);
                    mCount.setText(getString(R.string.flash_test_count)
                            + mCopyCount);
                    mTotalCountText.setText(getString(R.string.flash_test_total_count)
                            + mTotalcount);
                    break;
                // Code 1 starts the worker from the UI thread after onClick has set up counts and
                // disabled the radio buttons.
                case 1:
                    startRun();
                    break;
                case 2:
                    mFlashSpace.setText(getString(R.string.flash_current_file_size)
                            + mSpaceRemain + "M/"
                            + mSpaceTotal
                            + "M");
                    break;
                case 3:
                    mErrorInfo.setText(getString(R.string.flash_test_errorinfo)
                            + mErrInfo);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Volumes in the order StorageManager lists them. Radio button n is tied to list entry n, both
     * in initUi and in getMountPoint.
     */
    private final CopyOnWriteArrayList<MountPoint> mMountPathList = new CopyOnWriteArrayList<MountPoint>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flash_test_layout);
        Log.d(TAG, "Enter onCreate");

        mFlashSpace = findViewById(R.id.flash_space);
        mErrorInfo = findViewById(R.id.flash_error_info);
        mCount = findViewById(R.id.flash_count);
        mTotalCountText = findViewById(R.id.flash_total_count);
        mRadioGroup = findViewById(R.id.flash_address);
        Radiobtn0 = findViewById(R.id.flash_radiobtn_0);
        Radiobtn1 = findViewById(R.id.flash_radiobtn_1);
        Radiobtn2 = findViewById(R.id.flash_radiobtn_2);
        Radiobtn3 = findViewById(R.id.flash_radiobtn_3);
        start_btn = findViewById(R.id.start_button);
        stop_btn = findViewById(R.id.stop_button);

        start_btn.setOnClickListener(this);
        stop_btn.setOnClickListener(this);
        // The volume list must be filled before initUi, which labels the radio buttons from it.
        InitStoragepath();
        initUi();
        mRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(RadioGroup group,
                            int checkedId)
                    {
                        Log.d(TAG, "Enter mRadioGroup onCheckedChanged");
                        // The selection can only change while idle, because the radio buttons stay
                        // enabled until Start is pressed.
                        if (isRunning == false)
                        {
                            // getMountPoint returns null for an index past the end of the list,
                            // and mMountPoint takes that value as it is.
                            if (checkedId == Radiobtn0.getId())
                                mMountPoint = getMountPoint(0);
                            else if (checkedId == Radiobtn1.getId())
                                mMountPoint = getMountPoint(1);
                            else if (checkedId == Radiobtn2.getId())
                                mMountPoint = getMountPoint(2);
                            else if (checkedId == Radiobtn3.getId())
                                mMountPoint = getMountPoint(3);

                            // A new volume starts a fresh pass count and loads the stored total
                            // for its kind, then reads its space, which the next code 0 redraws.
                            mCopyCount = 0;
                            getTestTotalCount();
                            mSpaceRemain = getRemainSpaceInfo();
                            mSpaceTotal = getTotalSpaceInfo();
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                });
    }

    public void onClick(View v)
    {
        if (v.equals(start_btn))
        {
            Log.d(TAG, "click start button");
            // Only a volume whose state was mounted when the list was built can be tested; a
            // second Start while running only shows a toast.
            if (mMountPoint.mIsMounted)
            {
                if (!isRunning)
                {
                    // The total is reloaded and the error cleared here, but mSpaceRemain is not;
                    // run re-reads it whenever it is below 2.
                    getTestTotalCount();
                    mSpaceTotal = getTotalSpaceInfo();
                    mErrInfo = "";
                    Radiobtn0.setEnabled(false);
                    Radiobtn1.setEnabled(false);
                    Radiobtn2.setEnabled(false);
                    Radiobtn3.setEnabled(false);
                    // The worker is started through the Handler rather than directly, so it begins
                    // after this click has finished.
                    mHandler.sendEmptyMessage(1);
                }
                else
                    Toast.makeText(this, "Running", 500).show();
            }
            else
                Toast.makeText(
                        this,
                        getResources().getString(R.string.flash_sd_unmounted),
                        1500).show();
        }
        else if (v.equals(stop_btn))
        {
            // stopRun also deletes the test folder. initUi then enables the radio buttons again
            // according to each volume's mounted state.
            stopRun();
            initUi();
            mSpaceRemain = getRemainSpaceInfo();
            mCopyCount = 0;
            saveTestTotalCount();
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Toast.makeText(this, getResources().getString(R.string.flash_test_quit),
                1000).show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The flag is cleared first so the worker loop ends, then the folder is deleted and the
        // total saved.
        isRunning = false;
        stopRun();
        saveTestTotalCount();
        mThread = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag = false;
        // While a test runs, super is not called, so the default key handling, such as Back
        // closing the activity, does not happen.
        if (isRunning)
        {
            Toast.makeText(this, "test Running!", 500).show();
            flag = false;
        }
        else
        {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Only the first four volumes get a button, as labels for index 0 to 3; further entries are
     * counted by i but not shown.
     */
    private void initUi()
    {
        int i = 0;
        for (MountPoint mp : mMountPathList)
        {
            if (i == 0)
            {
                Radiobtn0.setText(mp.mDescription);
                Radiobtn0.setEnabled(true);
                if (mp.mIsMounted == false)
                    Radiobtn0.setEnabled(false);
            }
            else if (i == 1)
            {
                Radiobtn1.setText(mp.mDescription);
                Radiobtn1.setEnabled(true);
                if (mp.mIsMounted == false)
                    Radiobtn1.setEnabled(false);
            }
            else if (i == 2)
            {
                Radiobtn2.setText(mp.mDescription);
                Radiobtn2.setEnabled(true);
                if (mp.mIsMounted == false)
                    Radiobtn2.setEnabled(false);
            }
            else if (i == 3)
            {
                Radiobtn3.setText(mp.mDescription);
                Radiobtn3.setEnabled(true);
                if (mp.mIsMounted == false)
                    Radiobtn3.setEnabled(false);
            }
            i++;
        }
        // Refreshes the text views as well, since the list may be empty and no button would change
        // then.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Free space is available blocks times block size, in whole MB. For example, 262144 free
     * blocks of 4096 bytes is 1073741824 bytes, which gives 1024.
     */
    private int getRemainSpaceInfo()
    {
        String filePath = mMountPoint.mPath;
        StatFs sf = new StatFs(filePath);
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return (int) ((availCount * blockSize) / 1024 / 1024);
    }

    /**
     * Same sum over all blocks; long math avoids overflow before the result is cut to int
     * megabytes.
     */
    private int getTotalSpaceInfo()
    {
        String filePath = mMountPoint.mPath;
        StatFs sf = new StatFs(filePath);
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        return (int) ((blockSize * blockCount) / (1024 * 1024));
    }

    /**
     * The flag is set before the thread starts, because run returns at once if it sees false.
     */
    private void startRun()
    {
        isRunning = true;
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Each pass writes until the volume is nearly full, deletes the folder and counts one pass.
     * The loop ends when isRunning goes false, by Stop, onDestroy or setErrorInfo.
     */
    public void run()
    {
        Log.d(TAG, "Enter run() isRunning=" + isRunning);
        if (!isRunning)
            return;
        int retries = 0;
        try {
            while (isRunning)
            {
                Log.d(TAG, "isRunning=" + isRunning);
                // While under 2 MB is free, the loop only re-reads space every 500 ms. On the
                // 102nd read in a row, about 51 s, it reports an error, which stops the test.
                if (mSpaceRemain < 2)
                {
                    Thread.sleep(500);
                    mSpaceRemain = getRemainSpaceInfo();
                    Log.d(TAG, "mSpaceRemain=" + mSpaceRemain);
                    retries++;
                    if (retries > 101) {
                        retries = 0;
                        setErrorInfo("get Flash Remained space failed");
                    }
                    continue ;
                }
                retries = 0;
                // writeInFlashDevice returns either when the space drops to 1 MB or less or when
                // the test is stopped.
                writeInFlashDevice();
                Log.e(TAG, "mCopyCount=" + mCopyCount + ",mTotalcount="
                            + mTotalcount + ",mSpaceRemain=" + mSpaceRemain
                            + ",mSpaceTotal=" + mSpaceTotal);
                // Space of 2 MB or more here means the write loop ended for a stop, not a full
                // volume, so no pass is counted and the while condition ends the loop.
                if (mSpaceRemain >= 2)
                    continue ;
                mCopyCount++;
                mTotalcount++;
                // The folder is deleted before the next pass so the volume has room again.
                // Resetting targetFile and filenum makes the next pass start again at FlashT_0.
                File Dir = new File(mMountPoint.mPath + "/FlashTest");
                if ((Dir != null) && (Dir.exists()))
                {
                    DeleteFlashTestFile(Dir);
                    // mThread is the thread running this code, so this join only returns after its
                    // 500 ms timeout, which acts as a pause after deleting.
                    mThread.join(500);
                    targetFile = null;
                    filenum = 0;
                }
                mHandler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write or reading ends the worker, so the run is stopped and the error shown.
            if (isRunning)
                setErrorInfo(e.toString());
        }
    }

    // Fills the storage with 1 MB blocks, starting a new file every 1 GB.
    private void writeInFlashDevice() throws Exception
    {
        Log.d(TAG, "go to write");
        createNewDir();
        createNewTargetFile();
        byte bytes[] = new byte[1024 * 1024];
        FileOutputStream fos = null;
        Log.d(TAG, "isRunning=" + isRunning);
        // Space is re-read after every 1 MB block, so the loop stops within one block of the 1 MB
        // limit.
        while (isRunning && mSpaceRemain > 1)
        {
            // When the current file reaches 1073741824 bytes, that is after 1024 blocks, its
            // stream is closed and the next write goes to FlashT_(filenum+1).
            if (1024 * 1024 * 1024 <= targetFile.length())
            {
                filenum++;
                fos.close();
                fos = null;
                targetFile = null;
                createNewTargetFile();

            }
            if (fos == null)
            {
                // The stream is opened lazily, on the first pass and again after each roll-over,
                // on whatever file targetFile names.
                fos = new FileOutputStream(targetFile);
            }
            if (isRunning)
            {
                fos.write(bytes);
            }
            else
            {
                fos.close();
            }
            // Each write adds exactly 1 MB, so this holds after every write; the remaining space
            // is re-read and code 2 shows it.
            if (targetFile.length() % (1024 * 1024) == 0)
            {
                Log.d(TAG, "isshow " + mSpaceRemain);
                mSpaceRemain = getRemainSpaceInfo();
                mHandler.sendEmptyMessage(2);
            }
        }
        Log.d(TAG, "fos.close()");
        if (fos != null)
            fos.close();
    }

    /**
     * Can be called from the UI thread (Stop, onDestroy) or from the worker (setErrorInfo). It
     * clears the flag even when there is no folder to delete.
     */
    private void stopRun()
    {
        isRunning = false;
        Log.d(TAG, "stopRun()  start");
        File Dir = new File(mMountPoint.mPath + "/FlashTest");
        if ((Dir == null) || (!Dir.exists()))
            return;
        Log.d(TAG, "targetFile size=" + Dir.length());
        try
        {
            // Pass count and file index are reset only after the deletion; an exception skips
            // those resets and the refresh.
            DeleteFlashTestFile(Dir);
            targetFile = null;
            mCopyCount = 0;
            filenum = 0;
            mHandler.sendEmptyMessage(0);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * mkdirs also creates any missing parent folders of the FlashTest path.
     */
    private void createNewDir()
    {
        String filePath = mMountPoint.mPath + "/FlashTest";
        File dir = new File(filePath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * A null targetFile is named from filenum, for example FlashT_0 for the first file; a non-null
     * one keeps its name, so writing goes on with the same file.
     */
    private void createNewTargetFile()
    {
        String filePath = mMountPoint.mPath + "/FlashTest";
        if (targetFile == null)
        {
            targetFile = new File(filePath + "/FlashT_" + filenum);
        }
        if (targetFile.exists())
        {

            try
            {
                targetFile.createNewFile();
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Passing null keeps the previous error text but still stops the test. The remaining space and
     * the saved total are refreshed and code 0 redraws everything.
     */
    private void setErrorInfo(String errInfo)
    {
        if (errInfo != null)
        {
            mErrInfo = errInfo;
        }
        stopRun();
        mSpaceRemain = getRemainSpaceInfo();
        mCopyCount = 0;
        saveTestTotalCount();
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Each volume from StorageManager becomes one MountPoint. It counts as mounted only if its
     * state equals MEDIA_MOUNTED at this moment; the list is not rebuilt later.
     */
    private void InitStoragepath()
    {
        StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] storageVolumeList = mStorageManager.getVolumeList();
        if (null != storageVolumeList)
        {
            for (StorageVolume volume : storageVolumeList)
            {
                MountPoint mountPoint = new MountPoint();
                mountPoint.mDescription = volume.getDescription(this);
                mountPoint.mPath = volume.getPath();
                String state = mStorageManager.getVolumeState(mountPoint.mPath);
                Log.d(TAG, "state = " + state);
                mountPoint.mIsMounted = Environment.MEDIA_MOUNTED
                        .equals(state);
                mountPoint.mIsExternal = volume.isRemovable();
                Log.d(TAG,
                        "init,description :" + mountPoint.mDescription
                                + ",path : " + mountPoint.mPath
                                + ",isMounted : " + mountPoint.mIsMounted
                                + ",isExternal : " + mountPoint.mIsExternal);
                mMountPathList.add(mountPoint);
            }
        }
    }

    /**
     * Walks the list to the id-th entry; with two volumes, id 3 runs off the end and returns null.
     */
    private MountPoint getMountPoint(int id)
    {
        int i = 0;
        MountPoint mp = null;
        Log.d(TAG, "changeid=" + id);
        Iterator<MountPoint> iterator = mMountPathList.iterator();
        while (iterator.hasNext())
        {
            mp = iterator.next();
            if (i == id)
            {
                Log.d(TAG, "getMountPoint mp.mPath=" + mp.mPath
                        + ",mp.mIsExternal=" + mp.mIsExternal
                        + ",mp.mIsMounted= " + mp.mIsMounted);
                return mp;
            }
            i++;
        }
        return null;
    }

    /**
     * The current total goes into the T or U slot for the selected volume's kind. Both keys are
     * written, so the other slot keeps the value last loaded or saved.
     */
    private void saveTestTotalCount()
    {
        if (mMountPoint.mIsExternal)
            mTTotalcount = mTotalcount;
        else
            mUTotalcount = mTotalcount;
        SharedPreferences mPrefs = getSharedPreferences("flash_testCount",
                MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt("mTflashTestcount", mTTotalcount);
        ed.putInt("mUflashTestcount", mUTotalcount);
        // commit writes synchronously, so the total is stored before onDestroy or a stop returns.
        ed.commit();
    }

    /**
     * A missing key reads as 0, so the first run on each kind of volume starts counting from zero.
     */
    private void getTestTotalCount()
    {
        SharedPreferences mPrefs = getSharedPreferences("flash_testCount",
                MODE_PRIVATE);
        mTTotalcount = mPrefs.getInt("mTflashTestcount", 0);
        mUTotalcount = mPrefs.getInt("mUflashTestcount", 0);
        if (mMountPoint.mIsExternal)
            mTotalcount = mTTotalcount;
        else
            mTotalcount = mUTotalcount;
    }

    /**
     * Deletes the direct children one by one and then the folder itself; it does not go down into
     * child folders.
     */
    private void DeleteFlashTestFile(File fp)
    {
        Log.d(TAG, "DeleteFlashTestFile fp= " + fp);
        if (fp != null)
        {
            if (fp.isDirectory())
            {
                // listFiles gives null when the path cannot be listed; in that case only the
                // folder itself is deleted.
                File[] childFiles = fp.listFiles();
                if ((childFiles == null) || (childFiles.length == 0))
                {
                    delete(fp);
                    return;
                }
                for (int i = 0; i < childFiles.length; i++)
                {
                    delete(childFiles[i]);
                }
                delete(fp);
            }
            else
            {
                delete(fp);
                return;
            }
        }
        else
            Log.d(TAG, "DeleteFlashTestFile targetFile = null");
    }

    /**
     * A file counts as gone when delete succeeds or it no longer exists; otherwise the loop below
     * keeps retrying.
     */
    private void delete(File fp)
    {
        int times = 0;
        if (fp != null)
        {
            while (!fp.delete() && fp.exists())
            {
                try
                {
                    Log.d(TAG, "file.delete delete file ok");
                    Thread.sleep(500);
                    times++;
                    // A failed delete is retried every 500 ms. After 61 retries (about 30.5 s) the
                    // error is reported and the file is left. Only a running test is stopped through
                    // setErrorInfo, as its stopRun would otherwise come back here.
                    if (times >= 61)
                    {
                        String errInfo = "delete file over times";
                        if (isRunning)
                            setErrorInfo(errInfo);
                        else
                            mErrInfo = errInfo;
                        return;
                    }
                }
                catch (Exception e)
                {
                    Log.d(TAG, "file.delete delete file error");
                    // An interrupted sleep is reported as an error, which stops the test and
                    // deletes the folder again through stopRun.
                    setErrorInfo("Thread join error");
                }

            }
        }
    }
}
