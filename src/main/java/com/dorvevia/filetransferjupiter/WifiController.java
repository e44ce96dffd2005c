/*
 * Wraps one WifiManager and calls its hidden access-point methods by name through reflection.
 * getApConfiguration reads the hotspot configuration and setApEnabled switches the hotspot, both
 * through invoke.
 */
package com.dorvevia.filetransferjupiter;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Reaches WifiManager's hidden access-point methods through reflection; on a platform that
 * lacks them nothing changes.
 */
public class WifiController {

    private final WifiManager wifiManager;

    private WifiController(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public static WifiController getInstance(WifiManager wifiManager) {
        return new WifiController(wifiManager);
    }

    public WifiConfiguration getApConfiguration() {
        return (WifiConfiguration) invoke("getWifiApConfiguration");
    }

    public boolean setApEnabled(WifiConfiguration config, boolean enabled) {
        return Boolean.TRUE.equals(invoke("setWifiApEnabled", config, enabled));
    }

    /**
     * Tries each declared method with that name and argument count until one returns. If none
     * matches or every call throws, null comes back, which setApEnabled turns into false.
     */
    private Object invoke(String name, Object... args) {
        for (Method method : wifiManager.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(wifiManager, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
