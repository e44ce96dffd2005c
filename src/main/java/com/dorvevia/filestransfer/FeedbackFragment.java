/*
 * Shows the static feedback layout; onCreateView inflates it without attaching it to the container
 * and binds no views or listeners.
 */
package com.dorvevia.filestransfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.jupitersoftlab.filestransfer.R;

public class FeedbackFragment extends SherlockFragment {
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
		        Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_feedback, container,false);
		return view;
	}
	
}
