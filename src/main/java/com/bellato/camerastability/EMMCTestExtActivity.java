/*
 * Runs a stress test on external storage: a background thread writes a file of counter patterns
 * and reads it back to check it, for up to 50 rounds. Meanwhile a Handler on the main thread
 * refreshes a progress label every 100 ms. Each round goes writeEmmcFile (blocks built by
 * writeintToByte), a pause, then readEmmcFile (checked by readByteToInt). The thread ends the
 * activity with RESULT_OK or RESULT_CANCELED and puts the collected log in the "ret_logstring"
 * extra. curTimes is written by the worker and read by the label refresher, and log_dd is called
 * from both threads.
 */
package com.bellato.camerastability;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class EMMCTestExtActivity extends Activity {
	private static final String TAG = "EMMCTestExtActivity";
	private TextView mEMMC_Data = null;
	private String emmcFileName;
	/**
	 * Rounds finished so far; initEMMCTest resets it to 0, the worker raises it and timeRunnable
	 * shows it.
	 */
	private int curTimes = 0;
	private File targetFile = null;
	/**
	 * Every log_dd message, each followed by CRLF; returned to the caller when the test ends.
	 */
	private String logString = "";  
	
	/**
	 * Position in the volume-key exit sequence, from 0 to 6.
	 */
	private int exitkey = 0;	
	private int showtimes = 0;
	private Handler timehandler = null;     
	
	Runnable timeRunnable = new Runnable() {
		@Override
        public void run() {
			if(mEMMC_Data != null)
				mEMMC_Data.setText("EMMC Test start..." + showtimes + ":" + curTimes);
			// Reposting itself keeps the label refreshing every 100 ms until onDestroy removes the
			// callback.
			timehandler.postDelayed(this, 100);
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.emmc);
	    
	    mEMMC_Data = findViewById(R.id.emmc_data);
	    // Comes from the caller and defaults to 0 when the extra is absent; it is shown before the
	    // round count.
	    showtimes = getIntent().getIntExtra("emmc current time", 0);
	    mEMMC_Data.setText("EMMC Test start..." + showtimes + ":0");
	    
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

	    // File I/O and the sleeps run off the main thread so the UI and key handling stay
	    // responsive.
	    Thread emmcTestThread = new Thread(emmcTest);
		emmcTestThread.start();   
		
		timehandler = new Handler();
		timehandler.removeCallbacks(timeRunnable);
		timehandler.postDelayed(timeRunnable, 100);
	}
	
	private boolean initEMMCTest()
	{
		boolean result = false;
		curTimes = 0;
		log_dd("initEMMCTest");
        if(checkExternalStorage()){
			String emmcFilePath = Environment.getExternalStorageDirectory().getPath();
    		emmcFileName = emmcFilePath+"/emmc.txt";
			targetFile = new File(emmcFileName);
			result = true;
		}
		return result;
	}
	
	private boolean checkExternalStorage()
	{
		boolean result = false;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
			result = true;
        }
		log_dd("return checkExternalStorage:"+ result);
		return result;
	}
	
    /**
     * Fills len bytes with the ints 0, 1, 2, … in big-endian order, 4 bytes each; for len 512 that
     * is 128 ints, so bytes 4..7 hold 0,0,0,1. Any len%4 tail bytes stay zero.
     */
    private boolean writeintToByte(FileOutputStream fos, int len) 
	{
    	boolean result = true;
    	byte[] bytes = new byte[len];

    	log_dd("writeintToByte() len:"+ len);
    	for (int aa = 0; aa < len / 4; aa++) {
			bytes[aa * 4] = (byte) (aa >> 24);
			bytes[aa * 4 + 1] = (byte) (aa >> 16);
			bytes[aa * 4 + 2] = (byte) (aa >> 8);
			bytes[aa * 4 + 3] = (byte) aa;	 
    	}
		try 
		{
			fos.write(bytes);			
		} 
		catch (Exception e) 
		{
			log_dd("writeintToByte() Exception:"+ e);
			result = false;
		} 
    	
    	return result;
    }
    
	private boolean writeEmmcFile() 
    {
		boolean result = true;
        log_dd("writeEmmcFile start:"+ emmcFileName);
        try
        {
        	if (!targetFile.exists()) 
			{
				result = targetFile.createNewFile();
				Log.d(TAG,"createNewFile() result:"+ result);
			} 
        	else 
			{
				result = targetFile.delete();
				log_dd("delete result:"+ result);
				result = targetFile.createNewFile();
				Log.d(TAG,"delete() and create result:"+ result);
			}
        }
        catch(Exception e)
        {
        	Log.d(TAG,"createNewFile() Exception:"+ e);
        }
         
		try 
		{
	    	FileOutputStream fileW = new FileOutputStream(emmcFileName);
	    	for (int i = 0; i < 12; i++) {
				// Block i is 512<<i bytes: 512, 1024, … up to 1,048,576, so the file totals
				// 512*(2^12-1) = 2,096,640 bytes.
				int len = 512 * (1 << i);
				// writeintToByte is evaluated first, so every block is still written after a
				// failure, and the && keeps any earlier false.
				result = writeintToByte(fileW, len) && result;
			}
	    	fileW.close();
		} 
		catch (Exception e) 
		{
			log_dd("writeEmmcFile() Exception:"+ e);
			result = false;
		}

        log_dd("writeEmmcFile: end");
        return result;
    }

	/**
	 * Walks the same 12 blocks that writeEmmcFile writes, with index as the block's offset; each
	 * block must decode to 0..n-1, and bytes past the last block are ignored.
	 */
	private boolean readByteToInt(byte[] bytes, int length) 
	{
		int index = 0;
		boolean result = true;
		for (int i = 0; i < 12; i++) {
			log_dd("readByteToInt: i = " + i + ", index=" + index);
			// If the data ends before this block does, the check fails rather than reading past
			// the array.
			if (length < (512 * (1 << i)) + index) {
				result = false;
				break;
			}
			for (int aa = 0; aa < 512 * (1 << i) / 4; aa++) {
				// Turns a signed byte into 0..255 before shifting, e.g. -1 becomes 255.
				int temp = (bytes[aa * 4 + index] >= 0 ? bytes[aa * 4 + index]
						: 256 + bytes[aa * 4 + index]) << 24;
				temp += (bytes[aa * 4 + index + 1] >= 0 ? bytes[aa * 4 + index + 1]
						: 256 + bytes[aa * 4 + index + 1]) << 16;
				temp += (bytes[aa * 4 + index + 2] >= 0 ? bytes[aa * 4 + index + 2]
						: 256 + bytes[aa * 4 + index + 2]) << 8;
				temp += (bytes[aa * 4 + index + 3] >= 0 ? bytes[aa * 4 + index + 3]
						: 256 + bytes[aa * 4 + index + 3]);
				if (temp != aa) {
					log_dd("readByteToInt: aa=" + aa + ", temp:"+ temp);
					result = false;
					return result;
				}
			}
			// After block i the offset is 512*(2^(i+1)-1), e.g. 1536 after blocks 0 and 1.
			index += 512 * (1 << i);
		}
		return result;
	}
    
    private boolean readEmmcFile()
    {
    	boolean result = true;
    	log_dd("readEmmcFile start:"+ emmcFileName);
        try
        {
	        if (targetFile.exists()) 
			{
				FileInputStream fileR = new FileInputStream(emmcFileName);
				// available() is taken as the file length and the whole file is read with one read
				// call.
				int length = fileR.available();
				byte[] bytes = new byte[length];
				fileR.read(bytes);
				fileR.close();
				result = readByteToInt(bytes, length);
			}
        }
        catch(Exception e)
        {
        	log_dd("readEmmcFile() Exception:"+ e);
			result = false;
        }
        
        log_dd("readEmmcFile: end");
        return result;
    }
	 
	Runnable emmcTest = new Runnable() {
		@Override
		public void run() {
			boolean result = false;
			
			// If storage is not mounted, result stays false and the activity returns
			// RESULT_CANCELED.
			if(initEMMCTest())
			{
				// Runs up to 50 write/read rounds with 100 ms pauses. The first failed round ends
				// the loop, and the activity then returns RESULT_CANCELED. Once the activity is
				// finishing (the volume key sequence), no further round starts.
				while (curTimes < 50 && !isFinishing()) 
				{
					result = writeEmmcFile();
					if(!result)
					{
						log_dd("EMMCTestExtActivity: Runnable(), curTimes = " + curTimes);
						break;
					}
					try
					{					
				        Thread.sleep(100);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					
					result = readEmmcFile();
					if(!result)
					{
						log_dd("EMMCTestExtActivity: Runnable(), curTimes = " + curTimes);
						break;
					}
					try
					{					
				        Thread.sleep(100);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					
					curTimes++;
				}
			}			
			
			Intent intent = new Intent();
			intent.putExtra("ret_logstring", logString);
			Log.d(TAG,"result is:" + result);
			// result holds the outcome of the last step run, so a full 50 rounds ends with the
			// last read's result.
			if(result)
				setResult(Activity.RESULT_OK, intent);
			else
				setResult(Activity.RESULT_CANCELED, intent);
			EMMCTestExtActivity.this.finish();
		}

	};	

	/**
	 * Synchronized because the worker thread and the main thread both append to logString.
	 */
	private synchronized void log_dd(String str)
	{
		Log.d(TAG,str);
		logString += (str + "\r\n");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		log_dd("onKeyDown:" + keyCode);

		// Volume up, down, up, up, down, down, up cancels the test.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Up, down, up, up, down, down moves exitkey from 0 to 6, and this seventh key
			// finishes. A wrong key resets exitkey to 0, even a volume-up that could start the
			// sequence again.
			if (exitkey == 6) {
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
			else if ((exitkey == 0) || (exitkey == 2) || (exitkey == 3))
				exitkey++;
			else
				exitkey = 0;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if ((exitkey == 1) || (exitkey == 4) || (exitkey == 5))
				exitkey++;
			else
				exitkey = 0;
			break;
		// Returning true marks these keys as handled.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			break;
		default:
			// Other keys go back to default handling.
			result = false;
		}

		return result;
	}
	protected void onDestroy() {
		super.onDestroy();
		if (timehandler != null) {
			// Stops the label refresher; the worker thread stops at its next loop check once
			// isFinishing is true.
			timehandler.removeCallbacks(timeRunnable);
		}

	}

}
