package com.lorbetix.soundmeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.preference.PreferenceManager;

/**
 * The measuring engine: reads the microphone on a background thread and sends each reading
 * (the level in dB over one time-weighting window, plus the calibration offset) to the handler.
 */
public class SplEngine implements Runnable {

	private static final int RATE = 44100;
	private static final String KEY_CALIB = "calib";

	private final Handler mHandler;
	private final SharedPreferences mPrefs;
	private volatile int mCalib;
	/** Samples in one reading: FAST is 125 ms, SLOW 1 s. */
	private volatile int mWindow = RATE;
	private volatile boolean mRunning;
	private AudioRecord mRecorder;
	private Thread mThread;

	public SplEngine(Handler handler, Context context) {
		mHandler = handler;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mCalib = mPrefs.getInt(KEY_CALIB, 0);
	}

	public void start_engine() {
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(RATE * 2,
						AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
			mRecorder.release();
			mRecorder = null;
			send(MeasureFragment.ERROR_MSG, "opening the microphone");
			return;
		}
		mRecorder.startRecording();
		mRunning = true;
		mThread = new Thread(this);
		mThread.start();
	}

	public void setMode(String mode) {
		mWindow = "FAST".equals(mode) ? RATE / 8 : RATE;
	}

	public void calibUp() {
		mCalib++;
	}

	public void calibDown() {
		mCalib--;
	}

	public void storeCalibvalue() {
		mPrefs.edit().putInt(KEY_CALIB, mCalib).commit();
	}

	/** Ends the reading thread and releases the microphone; harmless when already stopped. */
	public void stop_engine() {
		mRunning = false;
		if (mRecorder == null) return;
		mRecorder.stop();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mRecorder.release();
		mRecorder = null;
	}

	@Override
	public void run() {
		short[] buffer = new short[RATE];
		double max = Double.NEGATIVE_INFINITY;
		while (mRunning) {
			int size = mWindow, n = 0;
			double sum = 0;
			while (mRunning && n < size) {
				int read = mRecorder.read(buffer, 0, size - n);
				if (read < 0) {
					// A read cut short by stop_engine is no error.
					if (mRunning) send(MeasureFragment.ERROR_MSG, "reading the microphone (" + read + ")");
					return;
				}
				for (int k = 0; k < read; k++) sum += (double) buffer[k] * buffer[k];
				n += read;
			}
			if (!mRunning) return;
			double rms = Math.max(1, Math.sqrt(sum / n));
			double db = Math.round((20 * Math.log10(rms) + mCalib) * 10) / 10.0;
			send(MeasureFragment.MY_MSG, db);
			if (db > max) {
				max = db;
				send(MeasureFragment.MAXOVER_MSG, db);
			}
		}
	}

	private void send(int what, Object obj) {
		mHandler.obtainMessage(what, obj).sendToTarget();
	}
}
