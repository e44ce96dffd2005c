/*
 * The home screen. Tapping connect reveals the create and join buttons, then their captions, each
 * on a delay. Join, create and more each open the child MainActivity with a "type" extra naming
 * the mode. Share opens Start. More also starts a background scan of the ARP table, which saves a
 * reachable peer's IP under "owner" in the default shared preferences.
 */
package com.dorvevia.filetransferjupiter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvevia.filestransfer.Start;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class MainActivity extends Activity implements View.OnClickListener{

    ImageView shareButton, moreButton, joinButton, connectButton, createButton;
    TextView captionText, subtitleText;
    Animation zoomInAnim, fadeInAnim;

    /**
     * Created on the UI thread while the activity is built, so it posts to the main looper, and
     * the delayed runnables may touch views.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_k);

        shareButton = (ImageView) findViewById(R.id.share);
        moreButton = (ImageView) findViewById(R.id.more);
        joinButton = (ImageView) findViewById(R.id.join);
        createButton = (ImageView) findViewById(R.id.create);
        connectButton = (ImageView) findViewById(R.id.connect);

        subtitleText = (TextView) findViewById(R.id.gt);
        captionText = (TextView) findViewById(R.id.ct);

        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
        createButton.setOnClickListener(this);


        // Each Animation is loaded once here and reused by both views that start it and on every
        // later click.
        zoomInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.drawable.zoom_in);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.drawable.fina_tran);



    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


            case R.id.connect:
                Log.d("I am", "connect");
                // Both delays count from the click: the buttons zoom in at 300 ms and the captions
                // fade in at 900 ms, 600 ms after the buttons.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // reveal the create/join buttons
                        createButton.setVisibility(View.VISIBLE);
                        joinButton.setVisibility(View.VISIBLE);
                        createButton.startAnimation(zoomInAnim);
                        joinButton.startAnimation(zoomInAnim);

                    }
                }, 300);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        // then fade in their captions
                        captionText.setVisibility(View.VISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                        captionText.startAnimation(fadeInAnim);
                        subtitleText.startAnimation(fadeInAnim);

                    }
                }, 900);

                break;
            case R.id.join:
                // Join mode; this screen stays on the back stack.
                Intent nextIntentjoin = new Intent(this, com.dorvevia.filestransfer.child.MainActivity.class);
                nextIntentjoin.putExtra("type", "join");

                startActivity(nextIntentjoin);



                Log.d("I am","join");
                break;

            case R.id.create:
                Log.d("I am", "more");
                Intent nextIntentcreate = new Intent(this, com.dorvevia.filestransfer.child.MainActivity.class);

                nextIntentcreate.putExtra("type", "create");

                startActivity(nextIntentcreate);
                // Unlike join and more, create finishes this screen, so going back from the child
                // screen does not return here.
                finish();
                break;
            case R.id.share:
                Log.d("I am","Share");
                Intent nextIntent = new Intent(this, Start.class);
                startActivity(nextIntent);
                break;
            case R.id.more:
                // The scan runs on its own thread, so the child screen opens at once and "owner"
                // may not be written yet.
                scanNetwork();
                Intent nextIntentmore = new Intent(this, com.dorvevia.filestransfer.child.MainActivity.class);

                // Same mode as create, but this screen is not finished.
                nextIntentmore.putExtra("type", "create");
                startActivity(nextIntentmore);
                Log.d("I am", "more");

                break;


        }
    }


    /** Reads the ARP table and stores the last reachable peer's IP as "owner". */
    public void scanNetwork() {
        // Runs off the UI thread, because each row's reachability check can block for up to 500
        // ms.
        Thread background = new Thread(new Runnable() {
            public void run() {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader("/proc/net/arp"));
                    String line;
                    boolean isFirstLine = true;

                    while ((line = br.readLine()) != null) {
                        // skip the header row
                        if (isFirstLine) {
                            isFirstLine = false;
                            continue;
                        }
                        // Fields are split on runs of spaces: the first is the IP and the fourth
                        // the hardware address. Rows with fewer than four fields are skipped.
                        String[] splitted = line.split(" +");
                        if (splitted != null && splitted.length >= 4) {
                            String ip = splitted[0];
                            String mac = splitted[3];
                            // Each reachable row overwrites "owner": with three reachable rows,
                            // the value left is the third row's IP.
                            if(InetAddress.getByName(splitted[0]).isReachable(500))  {
                                Log.d("Device Information", ip + " : " + mac);
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor  editor = pref.edit();
                                editor.putString("owner", ip);
                                // commit writes synchronously, which blocks only this background
                                // thread.
                                editor.commit();


                            }


                        }
                    }
                } catch(Exception e) {
                    // Any error, such as an unreadable table or an unresolvable address, ends the
                    // scan; values already committed stay.
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        background.start();


    }

}
