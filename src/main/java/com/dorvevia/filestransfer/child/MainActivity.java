/*
 * An activity that either hosts a file-sharing group or joins one, depending on the "type" extra
 * of the intent that starts it. To host, it turns Wi-Fi client mode off and switches on an open
 * access point through reflection. To join, it adds an open network configuration, scans for a
 * network mentioning "jupiter" and connects when the user taps the icon that appears. Both paths
 * show a full-screen animated wave dialog while they run, then install a TransferPagerAdapter,
 * start a FileReceiver task and launch a background ARP scan that saves a reachable neighbour's IP
 * as "owner". Leaving through back or destruction turns the access point off and removes the saved
 * network entries.
 */
package com.dorvevia.filestransfer.child;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvevia.filestransfer.ProActivity;
import com.dorvevia.filestransfer.adapter.TransferPagerAdapter;
import com.dorvevia.filestransfer.wifidirect.Help;
import com.dorvevia.filetransferjupiter.FileReceiver;
import com.dorvevia.filetransferjupiter.WifiController;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * Created while the activity is constructed on the main thread, so every delayed Runnable
	 * posted through it runs on the UI thread and may touch views directly.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static, so it holds the view found by the most recently created instance until another
	 * onCreate replaces it.
	 */
	public static ProgressBar progressBar;
	ActionBar actionBar;
	ViewPager viewPager;
	ActionBar.Tab tab;
	FragmentManager fragmentManager;
	/**
	 * Shared by the create and join flows: built by showCreateDialog or showJoinDialog, and
	 * dismissed by a task's onPostExecute or by the join timeout.
	 */
	Dialog waveDialog;	
	/**
	 * Footer label that shows the outcome of creating or joining a group.
	 */
	TextView groupStatus;
	/**
	 * Footer label that opens ProActivity when tapped; it is also handed to each FileReceiver
	 * started after a group is set up.
	 */
	TextView footStatus;
	String connectionType;
	SharedPreferences prefs;
	/**
	 * Written by enableHotspot on the AsyncTask worker thread and read in
	 * CreateGroupTask.onPostExecute on the UI thread, which AsyncTask runs only after
	 * doInBackground returns. It keeps its previous value (false for a new instance) when
	 * setWifiApEnabled is not found or the reflective call throws.
	 */
	boolean groupCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		actionBar = getSupportActionBar();
		// Tab navigation mode is needed for the five tabs added at the end of this method, which
		// drive the ViewPager.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Inflated without a parent, then installed as the action bar's custom view further down;
		// its child views can be looked up before it is attached.
		View footView = LayoutInflater.from(this).inflate(R.layout.footer,
				null);
		groupStatus = (TextView) footView.findViewById(R.id.group_st);
		progressBar=(ProgressBar)findViewById(R.id.progre);
		
		SpannableStringBuilder customHead = new SpannableStringBuilder(
				"File Share");
		
		SpannableStringBuilder customHelp = new SpannableStringBuilder(
				"To Share File click on Connect Button,Now you get two options,"
				+"one is the Create Group and another is Join Group.Use anyone as your need");

		ForegroundColorSpan fileColor = new ForegroundColorSpan(Color.rgb(38, 132, 196));
		ForegroundColorSpan shareColor = new ForegroundColorSpan(Color.rgb(76, 165, 0));
		
		StyleSpan boldSpan=new StyleSpan(Typeface.BOLD);
		StyleSpan boldSpan2=new StyleSpan(Typeface.BOLD);
		StyleSpan boldSpan3=new StyleSpan(Typeface.BOLD);
		
		// Exclusive end indices over "File Share": 0 to 4 covers "File" (characters 0 to 3) in
		// blue, and 5 to 10 covers "Share" (characters 5 to 9) in green, leaving the space at 4
		// uncoloured.
		customHead.setSpan(fileColor, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		customHead.setSpan(shareColor, 5, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
	
		
		customHelp.setSpan(boldSpan, 22, 30, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		customHelp.setSpan(boldSpan2, 72, 85, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		customHelp.setSpan(boldSpan3, 100, 112, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
	
		TextView textHead=(TextView)footView.findViewById(R.id.header);

		textHead.setText(customHead);
		
		
		 // Private preferences file separate from the default preferences that startArpScan writes
		 // "owner" to.
		 prefs = getSharedPreferences("filetransfer", MODE_PRIVATE);
			// Falls back to "both" when no "con_type" value has been stored.
			connectionType=prefs.getString("con_type","both");
			
			
		footStatus = (TextView) footView.findViewById(R.id.foot_st);
		footStatus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent proIntent=new Intent(MainActivity.this,ProActivity.class);
				MainActivity.this.startActivity(proIntent);
					

			}
		});
		ImageButton helpButton=(ImageButton)footView.findViewById(R.id.help);
		
		helpButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View view) {
				// Gives a fade toward 10% opacity as tap feedback before Help opens, sliding in
				// from the right.
				view.startAnimation(new AlphaAnimation(1F, .1F));
				Intent helpIntent = new Intent(MainActivity.this,Help.class);
				MainActivity.this.startActivity(helpIntent);
				MainActivity.this.overridePendingTransition(R.anim.righttoleft, R.anim.stable);
				
				
				
			}
		});
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(footView);

		/* The "type" extra tells whether to create or join a group */

		String type=getIntent().getStringExtra("type");
		
		// The launching intent must carry this extra, because a missing one makes type null and
		// equals throws. "create" hosts a group; any other value takes the join path.
		if (type.equals("create")) {
			new CreateGroupTask().execute();
		 Log.d("create group", type);
		} else {
			Log.d("join", type);
			/* Scan for running wifi network,where group created */
			
			
			
			try {
				// The join path only sets up the scan and the dialog here; the actual connection
				// waits for the user to tap the group icon.
				showJoinDialog();
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}

		actionBar.setDisplayShowTitleEnabled(false);
		viewPager = (ViewPager) findViewById(R.id.pager);
		fragmentManager = getSupportFragmentManager();

		// Keeps the selected action bar tab in step when the user swipes between pages.
		ViewPager.SimpleOnPageChangeListener pageChangeListener = new  ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				actionBar.setSelectedNavigationItem(position);
			}
		};

		viewPager.setOnPageChangeListener(pageChangeListener);
		// The reverse link: selecting a tab moves the pager to that tab's position. Positions are
		// 0 to 4 in the order the tabs are added below.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}

		};
		tab = actionBar.newTab().setText("  "+getResources().getString(R.string.Fragment1))
				.setTabListener(tabListener);
		tab.setIcon(R.drawable.app_icon44);
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText("  "+getResources().getString(R.string.Fragment2))
				.setTabListener(tabListener);
		tab.setIcon(R.drawable.image_icon);
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText("  "+getResources().getString(R.string.music))
				.setTabListener(tabListener);
		tab.setIcon(R.drawable.music_icon);
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText("  "+getResources().getString(R.string.video))
				.setTabListener(tabListener);
		tab.setIcon(R.drawable.video_icon);
		actionBar.addTab(tab);

		tab = actionBar.newTab().setText("  "+getResources().getString(R.string.Fragment4))
				.setTabListener(tabListener);
		tab.setIcon(R.drawable.file_icon);
		actionBar.addTab(tab);

	}

	/* Join dialog is show during scanning for the group (jupiter)................. */
	private void showJoinDialog() throws SocketException {
	
		// Adds the open network configuration first, so connectToJupiterWifi can find it later
		// among the configured networks by its SSID.
		addJupiterNetwork();
		waveDialog = new Dialog(this);
		waveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waveDialog.getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		waveDialog.setContentView(R.layout.wave_view);
		waveDialog.getWindow().setBackgroundDrawable(
		new ColorDrawable(Color.TRANSPARENT));
		waveDialog.show();
	
		Window window = waveDialog.getWindow();

		WindowManager.LayoutParams wlp = window.getAttributes();

				wlp.gravity = Gravity.CENTER;
				// Back finishes the activity and closes the dialog. Returning false still lets the
				// dialog's default key handling run.
				waveDialog.setOnKeyListener(new Dialog.OnKeyListener() {  
			        @Override  
			        public boolean onKey(DialogInterface dialog, int keyCode,  
			                KeyEvent event) {  
			            if (keyCode == KeyEvent.KEYCODE_BACK) {  
			                MainActivity.this.finish();
			                dialog.dismiss();  
			            }  
			            return false;  
			        }  
			    });  
				// The gravity change made above takes effect only once the modified attributes are
				// written back here.
				window.setAttributes(wlp);
				
				
		// One zoom animation per ring. Rings 4 and 2 are then hidden after 300 and 600 ms, giving
		// a staggered wave.
		Animation zoomIn = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.zoom_in); 
		Animation zoomIn2 = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.zoom_in2);
		Animation zoomIn3 = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.zoom_in3);
		Animation zoomIn4 = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.zoom_in4);
			
				RelativeLayout rootView = (RelativeLayout) waveDialog
						.findViewById(R.id.wave_view);
				 ImageView cir1 = (ImageView) waveDialog
						.findViewById(R.id.cir_1);  
				 final ImageView cir2 = (ImageView) waveDialog
							.findViewById(R.id.cir_2);
				 
				 ImageView cir3 = (ImageView) waveDialog
							.findViewById(R.id.cir_3);
				 final ImageView cir4 = (ImageView) waveDialog
							.findViewById(R.id.cir_4);
				
				 cir1.startAnimation(zoomIn);
				 cir2.startAnimation(zoomIn2);
				 cir3 .startAnimation(zoomIn3);
				 cir4 .startAnimation(zoomIn4);
				 handler.postDelayed(new Runnable() {
					public void run() {
				 
									cir4.setVisibility(View.INVISIBLE);
								}
							}, 300); 
							handler.postDelayed(new Runnable() {
								public void run() {
								   
									cir2.setVisibility(View.INVISIBLE);
								}
							}, 600);
				
				
				
				
				
				// Margins are in pixels. The icon starts invisible and is shown only when a scan
				// result mentions "jupiter"; tapping it starts JoinGroupTask.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				lp.setMargins(80, 80, 80,0);

				TextView groupIcon = new TextView(getApplicationContext());
				groupIcon.setBackgroundResource(R.drawable.ic_launcher);
				groupIcon.setVisibility(View.INVISIBLE);
				groupIcon.setLayoutParams(lp);
				rootView.addView(groupIcon);
				
				rootView.invalidate();

				final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				// Turns Wi-Fi on, because scanning and joining both need client mode.
				wifiManager.setWifiEnabled(true);
				wifiManager.getConnectionInfo();
				// a fresh scan, whose results the checks below read again after 5 s
				wifiManager.startScan();

				// Returns the results cached at this moment, not those of the scan just requested.
				// May be null, which is handled by the final else branch.
				List<ScanResult> scanResult = wifiManager.getScanResults();

				if(scanResult!=null){
					StringBuffer sb = new StringBuffer();

					int i = 0;
					// Matches "jupiter" anywhere in the string form of the whole list, not only in
					// SSIDs.
					String scan = scanResult.toString();
					if (scan.contains("jupiter")) {
						Log.d("inside if","what");
						groupIcon.setVisibility(View.VISIBLE);
						//scanning if group is there..................
					} else {
						// Timeout: after 5 s the results are read again. If there is still no
						// match, and the activity is not already finishing, it shows a toast,
						// closes the dialog and finishes.
						handler.postDelayed(new Runnable() {  
						    @Override  
						    public void run() {  
						    	if (String.valueOf(wifiManager.getScanResults()).contains("jupiter")) {
						    		groupIcon.setVisibility(View.VISIBLE);
						    	} else if (!isFinishing()) {
						    	Toast.makeText(getApplicationContext(), "No group found ", Toast.LENGTH_LONG).show();
						        //Finish this activity.  
						    	waveDialog.dismiss();
						    	MainActivity.this.finish();
						    	}
						    }  
						}, 5000); 
					}

					// A per-SSID pass that shows the icon for any matching network. The Runnable
					// posted in the else branch has an empty body and changes nothing.
					for (i = 0; i < scanResult.size(); i++) {
						String ssid = scanResult.get(i).SSID;
						Log.d("scan",ssid);
						if (ssid.contains("jupiter")) {
							sb.append(ssid + "\n");
							groupIcon.setVisibility(View.VISIBLE);
							Log.d("scan if",ssid);
						}else{
							handler.postDelayed(new Runnable() {  
							    @Override  
							    public void run() {  
							    }  
							}, 5000); 
						}
					}
						
						// Repeats the earlier whole-list check, so with no match two 5 s timeouts
						// are queued. The first finishes the activity; in the second,
						// isFinishing() is then true, so only one toast appears.
						if (scanResult.toString().contains("jupiter")) {
							Log.d("inside if","what");
							//scanning if group is there..................
					groupIcon.setVisibility(View.VISIBLE);

				} else {
					handler.postDelayed(new Runnable() {  
					    @Override  
					    public void run() {  
					    	if (String.valueOf(wifiManager.getScanResults()).contains("jupiter")) {
					    		groupIcon.setVisibility(View.VISIBLE);
					    	} else if (!isFinishing()) {
					    	Toast.makeText(getApplicationContext(), "No group found ", Toast.LENGTH_LONG).show();
					        //Finish this activity.  
					    	waveDialog.dismiss();
					    	MainActivity.this.finish();
					    	}
					    }  
					}, 5000); 
				}
				}else{
					// When no scan results are available at all, only this single timeout decides
					// between showing the icon and finishing.
					handler.postDelayed(new Runnable() {  
					    @Override  
					    public void run() {  
					    	if (String.valueOf(wifiManager.getScanResults()).contains("jupiter")) {
					    		groupIcon.setVisibility(View.VISIBLE);
					    	} else if (!isFinishing()) {
					    	Toast.makeText(getApplicationContext(), "No group found", Toast.LENGTH_LONG).show();
					        //Finish this activity.  
					    	waveDialog.dismiss();
					    	MainActivity.this.finish();
					    	}
					    }  
					}, 5000); 
				}
			 
				// Joining starts only on this tap, after the icon has been made visible.
				groupIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new JoinGroupTask().execute();

						Log.d("", "i am click selected");
					}
				});
	

	}

	public void addJupiterNetwork() throws SocketException {
		// An open network (no key management). The id returned by addNetwork is not kept; later
		// code finds the entry again by comparing SSID strings.
		final WifiConfiguration conf = new WifiConfiguration();
		
		// This exact literal is compared in connectToJupiterWifi and removeJupiterNetwork, so all
		// three must stay identical.
		conf.SSID = "\"\"jupiter\"\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		Log.d("status", conf.status+"");
		WifiManager wifiManager=(WifiManager)getApplicationContext()
    			 .getSystemService(Context.WIFI_SERVICE);
		wifiManager.addNetwork(conf);
		

		}
	public void connectToJupiterWifi(){
		  
		// Runs on the AsyncTask worker thread from JoinGroupTask.doInBackground.
		WifiManager wifiManager=(WifiManager)getApplicationContext()
    			 .getSystemService(Context.WIFI_SERVICE);
		
		wifiManager.setWifiEnabled(true);

		// If this returns null, the for loop throws NullPointerException, which the outer catch
		// prints, leaving the method without connecting.
		List<WifiConfiguration> networks=wifiManager.getConfiguredNetworks();
		try{
		
		for(WifiConfiguration network:networks){
			if(network.SSID!= null && network.SSID.equals("\"\"jupiter\"\"")){
				try{
					// enableNetwork with true disables the other configured networks, so the
					// device reconnects to this entry.
					wifiManager.disconnect();
					 wifiManager.enableNetwork(network.networkId, true);
					  System.out.print("i.networkId " + network.networkId+"\n"+wifiManager.getDhcpInfo()+wifiManager.getDhcpInfo().gateway
							                       +"  "+ wifiManager.getDhcpInfo().netmask);
					   wifiManager.reconnect();
					 	wifiManager.getDhcpInfo();
					 	
					 	 WifiInfo wifiinfo = wifiManager.getConnectionInfo();
					int ipAddress = wifiinfo.getIpAddress();

					 	String ipAddressString =String.format("%d.%d.%d.%d",
				             (ipAddress & 0xff),
				             (ipAddress >> 8 & 0xff),
				             (ipAddress >> 16 & 0xff),
				             (ipAddress >> 24 & 0xff));
					  System.out.print("i.networkId " + network.networkId+"\n"+wifiManager.getDhcpInfo().ipAddress+" "
					    		                       +wifiManager.getDhcpInfo().dns2+wifiManager.getConnectionInfo().getIpAddress()+ipAddressString);
					  // Stops after the first matching entry that gets through without an
					  // exception. A failure is printed and the loop tries the next match.
					  return;

				}catch(Exception e){
					e.printStackTrace();
				}
				} 
		}
      } catch(Exception e){
			e.printStackTrace();
		}
	}
/*..........................Show join status in foot view..............*/
	public void showJoinedStatus() {

		
		
		// Sets the label only when an active network reports connected; otherwise the existing
		// text is left unchanged.
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {

			groupStatus.setText("group join");

		}

	}
		
		/* Enabling hotspot during creating group */
		public void enableHotspot() {
			// Runs on the AsyncTask worker thread from CreateGroupTask.doInBackground, so the
			// polling sleep below never blocks the UI.
			WifiManager wifiManager = (WifiManager) MainActivity.this
	        		.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			
			// Client Wi-Fi is switched off before the access point is requested.
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
	
			// The access-point methods are hidden from the public SDK, so they are located by name
			// among WifiManager's declared methods. If none is named setWifiApEnabled, nothing
			// runs and groupCreated is left as it was.
			Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
			for (Method method : wmMethods) {
				if (method.getName().equals("setWifiApEnabled")) {
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = "\"jupiter\"";
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					try {
						// The Boolean result tells whether the enable request was accepted. A
						// false result skips the polling loop and reports failure.
						boolean apstatus = (Boolean) method.invoke(wifiManager, config,true);
						for (Method isWifiApEnabledMethod : wmMethods) {
							if (isWifiApEnabledMethod
									.getName().equals("isWifiApEnabled")) {
								// waits up to 10 s for the access point; one that stays off creates no group
								int waited = 0;
								// For example, if the access point reports enabled after the third
								// sleep, the loop exits with apstatus still true. If it never
								// does, the 100th pass sets apstatus false and the loop ends after
								// one last sleep.
								while (apstatus && !(Boolean) isWifiApEnabledMethod.invoke(wifiManager)) {
									apstatus = ++waited < 100;
									SystemClock.sleep(100);
								}
								for (Method getWifiApStateMethod : wmMethods) {
									if (getWifiApStateMethod.getName().equals("getWifiApState")) {
										getWifiApStateMethod.invoke(wifiManager);
									}
								}
							}
						}
						// Result handed to CreateGroupTask.onPostExecute through the groupCreated
						// field.
						if (apstatus) {
							System.out.println("SUCCESSdddd");
							groupCreated=true;
							Log.d("ip address",wifiManager.getConnectionInfo().getIpAddress()+ " "
												+wifiManager.getConnectionInfo().getMacAddress()+config.SSID);
						} else {
							System.out.println("FAILED");
					groupCreated=false;
			
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
	
				}
			}
		}
	

	/* When click the create button displayed */
	private void showCreateDialog() throws SocketException {
			// Called from CreateGroupTask.onPreExecute on the UI thread. It shows the same wave as
			// the join flow, with the centre image changed to the create icon and no scanning.
			waveDialog = new Dialog(this);
			waveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			waveDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			waveDialog.setContentView(R.layout.wave_view);
			waveDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			waveDialog.show();
			Animation zoomIn = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.zoom_in); 
			Animation zoomIn2 = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.zoom_in2);
			Animation zoomIn3 = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.zoom_in3);
			Animation zoomIn4 = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.zoom_in4);
			waveDialog.findViewById(R.id.wave_view); 
			 ImageView cir1 = (ImageView) waveDialog
					.findViewById(R.id.cir_1); 
			 final ImageView cir2 = (ImageView) waveDialog
						.findViewById(R.id.cir_2);
			
			 ImageView cir3 = (ImageView) waveDialog
						.findViewById(R.id.cir_3);
			 final ImageView cir4 = (ImageView) waveDialog
						.findViewById(R.id.cir_4);
			 ImageView centerIcon = (ImageView) waveDialog
						.findViewById(R.id.join);
			 
			centerIcon.setImageResource(R.drawable.create);
		
			
			
			cir1.startAnimation(zoomIn);
			 cir2.startAnimation(zoomIn2);
			 cir3 .startAnimation(zoomIn3);
			 cir4 .startAnimation(zoomIn4);
		
			 // Hides rings 4 and 2 after 300 and 600 ms, as in the join dialog.
			 handler.postDelayed(new Runnable() {
					public void run() {
				 
									cir4.setVisibility(View.INVISIBLE);
								}
							}, 300); 
			 handler.postDelayed(new Runnable() {
					public void run() {
				 
                                        cir2.setVisibility(View.INVISIBLE);
								}
							}, 600); 
	
	}


	/* Call when press device back button */
	@Override
	public void onBackPressed() {
		// Turns the access point off and removes the saved entries before the default back
		// behaviour. Any exception is swallowed, so back still works even if the Wi-Fi calls fail.
		try {
			MainActivity.stopHotspot(getApplicationContext(),false);
			removeJupiterNetwork();
		} catch (Exception e) {
		}
		super.onBackPressed();
	}

	public void removeJupiterNetwork() {
		// Adds one entry first, then removes every configured entry whose SSID matches, including
		// the one just added, and saves the configuration.
		final WifiConfiguration conf = new WifiConfiguration();

		conf.SSID = "\"\"jupiter\"\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		WifiManager wifiManager=(WifiManager)getApplicationContext()
    			 .getSystemService(Context.WIFI_SERVICE);
		wifiManager.addNetwork(conf);
		List<WifiConfiguration> networks=wifiManager.getConfiguredNetworks();

		for(WifiConfiguration network:networks){
			if(network.SSID!= null && network.SSID.equals("\"\"jupiter\"\"")){
				try{
					wifiManager.disconnect();
					 wifiManager.enableNetwork(network.networkId, true);
					  System.out.print("i.networkId " + network.networkId+"\n");
							       
					   wifiManager.reconnect();
					   wifiManager.removeNetwork(network.networkId);
					   wifiManager.saveConfiguration();
					 
				}catch(Exception e){
					e.printStackTrace();
					// A failure on one matching entry is printed, and the remaining entries are
					// still processed.
					continue;
				}

				}} 
		}
	/**
	 * Writes the controller's current access-point configuration back with the given flag. Every
	 * caller shown here passes false to turn the access point off.
	 */
	public static void stopHotspot(Context context,boolean enabled) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiController wifiController=WifiController.getInstance(wifiManager);
		  Log.d("inside back","off");
		wifiController.setApEnabled(wifiController.getApConfiguration(),enabled);
		
		}
	
	@Override
	protected void onDestroy() {
		// Repeats the cleanup from onBackPressed, so a back press that finishes the activity runs
		// it twice; exceptions are again swallowed.
		try {
			MainActivity.stopHotspot(getApplicationContext(),false);
			removeJupiterNetwork();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/* Reads the ARP table, pings each listed device and stores the ip of a
	 * reachable one as the group owner. */

	public void startArpScan() {
		
		// Runs on a new thread because isReachable can block for up to 500 ms for each entry in
		// the table.
		new Thread(new Runnable() {
			
			public void run() {
				BufferedReader reader = null;
				String line;
				try {
					reader = new BufferedReader(new FileReader("/proc/net/arp"));
					boolean firstline=true;
					while ((line = reader.readLine()) != null) {
						// The first line of /proc/net/arp is the column header, so it is skipped.
						if(firstline){
							firstline=false;
							continue;
						}
						// Splits on runs of spaces. A line such as "<ip> 0x1 0x2 <mac> * wlan0"
						// gives the IP in values[0] and the hardware address in values[3].
						String[] values = line.split(" +");
						if (values != null && values.length >= 4) {
							String ip = values[0];
							String mac = values[3];
							InetAddress address = InetAddress
									.getByName(values[0]);
							boolean reachable = address.isReachable(500);
							if (reachable) {
								Log.d("Device Information", ip + " : " + mac);
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = preferences
										.edit();
								// Each reachable entry overwrites "owner", so the last reachable
								// one in file order is what remains stored.
								editor.putString("owner", ip);
								
								editor.commit();
								 
								}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The reader is closed even when reading or pinging throws part way through.
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
	}
	
	
	/**
	 * Hosting flow. onPreExecute shows the wave dialog on the UI thread, doInBackground enables
	 * the access point, and onPostExecute reports the result and starts file sharing.
	 */
	class CreateGroupTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			try {
				showCreateDialog();
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			enableHotspot();
			return null;
		}

		protected void onPostExecute(Void result) {
			
			// The dialog is always closed, whether or not the access point came up; the pager and
			// receiver are set up in either case.
			waveDialog.dismiss();
			
			if (groupCreated) {
				groupStatus.setText("Group Created");
			} else {
				groupStatus.setText("Group not Created");
			}

			TransferPagerAdapter adapter = new TransferPagerAdapter(
					fragmentManager);
			viewPager.setAdapter(adapter);
			
				
			// From Honeycomb on, AsyncTasks run one at a time by default, so the receiver is
			// placed on the thread pool to avoid blocking other tasks. On older versions execute
			// already runs tasks in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new FileReceiver(getApplicationContext(),footStatus).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
				startArpScan();
				} else {
				startArpScan();
				new FileReceiver(getApplicationContext(),footStatus).execute();
			}

			super.onPostExecute(result);
		}

	}
	/* For connecting to jupiter group.. */
	class JoinGroupTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in onPreExecute on the UI thread, which runs before onPostExecute dismisses it.
		 */
		ProgressDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {

			connectToJupiterWifi();
			return null;
		}

		protected void onPostExecute(Void result) {

			// Both dialogs are closed once the connection attempt returns, whether it connected or
			// not.
			progressDialog.dismiss();
			waveDialog.dismiss();
			TransferPagerAdapter adapter = new TransferPagerAdapter(
					fragmentManager);
			viewPager.setAdapter(adapter);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new FileReceiver(getApplicationContext(),footStatus).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
				startArpScan();
				} else {
					new FileReceiver(getApplicationContext(),footStatus).execute();
					startArpScan();
			}
			getStatus();
			// Checks connectivity immediately after the reconnect request, so "group join" appears
			// only if the network already reports connected when the task ends.
			showJoinedStatus();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setMessage("Connecting....");
			progressDialog.show();
			super.onPreExecute();
		}
	}


}
