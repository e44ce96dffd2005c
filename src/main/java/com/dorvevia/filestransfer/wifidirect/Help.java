/*
 * Screen that only shows the help layout; it holds no state and answers nothing.
 */
package com.dorvevia.filestransfer.wifidirect;

import android.app.Activity;
import android.os.Bundle;

import com.jupitersoftlab.filestransfer.R;

/** Shows how to share a file. */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
