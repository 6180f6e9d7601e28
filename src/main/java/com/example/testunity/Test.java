/*
 * Checks whether device location is switched on and passes a few string values between Java and
 * Unity. isLocServiceEnable asks LocationManager whether the GPS or network provider is enabled,
 * while isLocationEnabled2 reads the system secure settings through the current Unity activity.
 * The setters store a value, log it and then send Unity's "Canvas" object a message with an empty
 * payload. LOG is static and shared by every instance, and name belongs to each instance.
 */
package com.example.testunity;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class Test {
    /**
     * Static, so one value is shared by all Test instances; it is also the tag for every Log.d
     * call here, so SetLOG changes the tag of all later log lines.
     */
    public static String LOG = "LOG";

    public String name;
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }
    /**
     * From API 19 on, any LOCATION_MODE other than off counts as enabled, and a missing setting
     * gives false. Below 19 it returns true when the allowed-providers string is non-empty. Both
     * paths need UnityPlayer.currentActivity to be set.
     */
    public static boolean isLocationEnabled2(){
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            locationProviders = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    public static void SetLOG(String str) {
        LOG = str;
        Log.d(LOG, "SetLOG: " + LOG);
        // The payload is an empty string, so the new value does not travel with the message and
        // can only be read back through GetLOG.
        UnityPlayer.UnitySendMessage("Canvas", "GetLog", "");
    }

    public static String GetLOG() {
        Log.d(LOG, "GetLOG: " + LOG);
        return LOG;
    }


    public void SetName(String str) {
        this.name = str;
        Log.d(LOG, "SetName: " + str);
        UnityPlayer.UnitySendMessage("Canvas", "GetName", "");
    }

    public String GetName() {
        Log.d(LOG, "GetName: " + name);
        return name;
    }

    public void ShowMessage(String message) {
        String tip;
        if (isLocServiceEnable(UnityPlayer.currentActivity))
            tip = "定位已经开启！";
        else
            tip = "定位没有开启！";
        // The tip is appended straight after the caller's message with no separator, so "GPS: "
        // gives "GPS: 定位已经开启！".
        Toast.makeText(UnityPlayer.currentActivity,  message + tip, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the provider-based check on the current Unity activity, while checkGPS2 uses the
     * settings-based isLocationEnabled2.
     */
    public boolean checkGPS() {
        if (isLocServiceEnable(UnityPlayer.currentActivity))
            return true;
        else
            return false;
    }
    public boolean checkGPS2() {
        if (isLocationEnabled2())
            return true;
        else
            return false;
    }
}
