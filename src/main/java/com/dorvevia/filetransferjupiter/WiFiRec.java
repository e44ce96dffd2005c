/*
 * A broadcast receiver that, on each broadcast it gets, starts the same ARP-table scan as the home
 * screen. The scan writes a reachable peer's IP under "owner" in the default shared preferences,
 * using the context handed to onReceive.
 */
package com.dorvevia.filetransferjupiter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class WiFiRec extends BroadcastReceiver {

    /**
     * Set by onReceive before the scan thread reads it; a later broadcast replaces it.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // Returns at once after starting the thread; the scan keeps running after onReceive ends.
        scanNetwork();

        Log.d("Broadcast call", "StateChange");


    }

    /** Reads the ARP table and stores the last reachable peer's IP as "owner". */
    public void scanNetwork() {
        Thread background = new Thread(new Runnable() {
            public void run() {
                BufferedReader br = null;
                try {
                    // Fails with an exception if the table cannot be read, which the catch below
                    // logs.
                    br = new BufferedReader(new FileReader("/proc/net/arp"));
                    String line;
                    boolean isFirstLine = true;

                    while ((line = br.readLine()) != null) {
                        // skip the header row
                        if (isFirstLine) {
                            isFirstLine = false;
                            continue;
                        }
                        String[] splitted = line.split(" +");
                        if (splitted != null && splitted.length >= 4) {
                            String ip = splitted[0];
                            String mac = splitted[3];
                            // Up to 500 ms per row, and each reachable row replaces the value
                            // saved by the one before.
                            if(InetAddress.getByName(splitted[0]).isReachable(500))  {
                                Log.d("Device Information", ip + " : " + mac);
                                // Uses the context saved from the broadcast, where the activity's
                                // copy of this scan uses its application context.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor  editor = pref.edit();
                                editor.putString("owner", ip);
                                editor.commit();


                            }


                        }
                    }
                } catch(Exception e) {
                    // Errors end only this scan; earlier commits remain, and the next broadcast
                    // starts a new scan.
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
