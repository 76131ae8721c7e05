package com.lorbetix.soundmeter;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** The launcher activity: shows the measuring screen under the action bar. */
public class MainActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, MeasureFragment.newInstance("")).commit();
		}
	}
}
