package com.dorvevia.filestransfer;

import android.app.Activity;
import android.os.Bundle;

import com.jupitersoftlab.filestransfer.R;

/** The screen that the transfer screen's status text opens. */
public class ProActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate must come before setContentView; the saved bundle is never read, so the
		// layout alone makes the screen.
		setContentView(R.layout.activity_pro);
	}
}
