/*
 * Robolectric tests that run MainActivity against a fake microphone and check what MeasureFragment
 * shows. Before each test, Tone becomes the ShadowAudioRecord source, the activity is built, and
 * the fragment is found in android.R.id.content, where MainActivity adds it; after each test the
 * meter is stopped. The engine's reading thread pulls samples from Tone, and reading() waits, then
 * idles the main looper so the handler's messages reach the views before the text is read. Tests
 * steer the input through Tone's amplitude and error code, or drive the fragment with menu clicks,
 * buttons, lifecycle calls and messages posted straight to its handler.
 */
package com.lorbetix.soundmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeasureFragmentTest {

	/** The microphone: a 441 Hz sine of the given amplitude, or the given error code. */
	static class Tone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Volatile because the test thread changes these while the engine's reading thread reads
		 * them.
		 */
		volatile double amplitude = 1000;
		volatile int error, lastSize;

		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			try {
				// Pausing 5 ms per read keeps the reading thread from spinning; Tone always
				// returns the full request, so a whole window takes about 5 ms rather than its
				// real length, and reading()'s 150 ms wait covers many readings.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Zero means no samples, so the engine just asks again instead of reporting an
				// error.
				return 0;
			}
			lastSize = size;
			for (int k = 0; k < size; k++)
				buffer[offset + k] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * k / 100));
			// The buffer is still filled, but a negative code makes the engine send ERROR_MSG and
			// end its thread.
			return error != 0 ? error : size;
		}
	}

	Tone tone = new Tone();
	ActivityController<MainActivity> controller;
	MainActivity activity;
	MeasureFragment fragment;

	@Before
	public void start() {
		ShadowAudioRecord.setSource(tone);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		fragment = (MeasureFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void stop() {
		fragment.stop_meter();
	}

	/** Lets the engine take new readings and delivers its messages; returns the reading shown. */
	String reading() throws InterruptedException {
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment.valueTextView.getText().toString();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void liveReadingShowsLevelAndBand() throws Exception {
		assertEquals("57.0", reading());
		assertEquals(activity.getString(R.string.resp_50), text(R.id.result_textview));
	}

	@Test
	public void maximumStaysAboveLowerReadings() throws Exception {
		reading();
		tone.amplitude = 100;
		// Amplitude 100 gives 36.99, shown as 37.0; the engine sends MAXOVER_MSG only for a
		// reading above its earlier maximum, so Max stays at 57.0.
		assertEquals("37.0", reading());
		assertEquals("Max 57.0", text(R.id.max_text));
	}

	@Test
	public void menuItemTogglesCalibrationPanel() {
		shadowOf(activity).clickMenuItem(R.id.mnuCalib);
		assertEquals(View.VISIBLE, fragment.calib_view.getVisibility());
		assertEquals(View.VISIBLE, fragment.divider1.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.mnuCalib);
		assertEquals(View.INVISIBLE, fragment.calib_view.getVisibility());
		assertEquals(0, fragment.calib_view.getLayoutParams().height);
		shadowOf(activity).clickMenuItem(R.id.mnuCalib);
		controller.pause().resume();
		// The panel was opened before the pause, so the test expects that state to survive pause
		// and resume and this click to close it.
		shadowOf(activity).clickMenuItem(R.id.mnuCalib);
		assertEquals(View.INVISIBLE, fragment.calib_view.getVisibility());
	}

	@Test
	public void calibrateShiftsReadings() throws Exception {
		fragment.calib_up.performClick();
		fragment.calib_up.performClick();
		// Two +1 steps of calibration: 57 + 2 = 59.0.
		assertEquals("59.0", reading());
		assertEquals(activity.getString(R.string.pointer_up), text(R.id.calib_pointer));
		fragment.calib_down.performClick();
		assertNotNull(fragment.calib_pointer.getAnimation());
		assertEquals("58.0", reading());
		assertEquals(activity.getString(R.string.pointer_down), text(R.id.calib_pointer));
	}

	@Test
	public void savedCalibrationSurvivesResume() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.mnuCalib);
		fragment.calib_up.performClick();
		fragment.save_btn.performClick();
		assertEquals(View.INVISIBLE, fragment.calib_view.getVisibility());
		assertEquals(activity.getString(R.string.calib_saved), ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		// The saved +1 must still apply once the meter restarts: 57 + 1 = 58.0.
		assertEquals("58.0", reading());
	}

	@Test
	public void errorToastsAndStopsMeter() throws Exception {
		tone.error = AudioRecord.ERROR_INVALID_OPERATION;
		String shown = reading();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error "));
		tone.error = 0;
		tone.amplitude = 10000;
		// The engine's thread ended on the error, so the louder tone changes nothing until resume
		// restarts the meter; amplitude 10000 then gives 76.99, shown as 77.0.
		assertEquals(shown, reading());
		controller.pause().resume();
		assertEquals("77.0", reading());
	}

	@Test
	public void pauseStopsAndResumeRestarts() throws Exception {
		reading();
		controller.pause();
		tone.amplitude = 10000;
		// A paused meter must not take the louder tone, so the last reading stays.
		assertEquals("57.0", reading());
		controller.resume();
		assertEquals("77.0", reading());
	}

	@Test
	public void meterModeSetsWindow() throws Exception {
		fragment.setMeterMode("FAST");
		reading();
		// Each window is a single read, so lastSize is the window: FAST is 44100 / 8 = 5512
		// samples by integer division.
		assertEquals(5512, tone.lastSize);
		fragment.setMeterMode("SLOW");
		reading();
		assertEquals(44100, tone.lastSize);
	}

	@Test
	public void bandEdges() throws Exception {
		// Paused so that no engine reading overwrites the levels posted below.
		controller.pause();
		// Each level sits at or just below a band edge, and -5 lies below the lowest band.
		double[] levels = {29.9, 30, 139.9, 140, -5};
		int[] bands = {R.string.resp_20, R.string.resp_30, R.string.resp_110, R.string.resp_default, R.string.resp_20};
		for (int k = 0; k < levels.length; k++) {
			fragment.mhandle.obtainMessage(MeasureFragment.MY_MSG, levels[k]).sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity.getString(bands[k]), text(R.id.result_textview));
		}
	}
}
