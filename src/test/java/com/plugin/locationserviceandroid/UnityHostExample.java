/*
 * Walks through the plug-in's calls in the order a game would make them. It adds the fragment,
 * asks for and grants permissions, monitors location, opens the map and settings, and then stops.
 * It finishes by exercising the example Test class, printing each result instead of checking it.
 */
package com.plugin.locationserviceandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.example.testunity.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Unity's part, and the device's, and calls both classes the way a Unity script
 * does, printing what the plug-in sends, returns, shows and starts. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity activity;

    @org.junit.Test
    public void run() throws ReflectiveOperationException {
        activity = UnityHost.startGame();
        LocationServicePlugin._initiateFragment();
        LocationServicePlugin._addFragmentToActivity();
        UnityHost.idle();
        // Looks the plug-in up by the same container id that UnityHost.addPlugin uses.
        LocationServicePlugin plugin = (LocationServicePlugin) activity.getFragmentManager().findFragmentById(10101010);
        plugin._setUnityGameObjectNameAndMethodName("LocationManager", "OnLocationMessage");

        // The permission request shows up as a started activity and is printed below.
        plugin._requestRunTimeLocationPermission();
        printStarted();
        // Background location is granted as well, so the check that follows reports All.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        plugin.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        plugin._checkLocationPermission();

        // Turns the network provider on in addition to the GPS provider that giveFix enables, so
        // monitoring registers with both. The last known fix is still taken from GPS.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        UnityHost.giveFix(51.5, -0.12);
        plugin._startLocationMonitoring();
        // Arrives through the listener registered at start, so getLatLong reports 51.51/-0.13.
        UnityHost.giveFix(51.51, -0.13);
        plugin._getLatLong();
        plugin._openGoogleMapWithCurrentLocation();
        printStarted();
        plugin._openSettingsForLocationPermission();
        printStarted();
        plugin._stopLocationMonitoring();

        Test test = new Test();
        test.SetName("Player");
        System.out.println("GetName() = " + test.GetName());
        Test.SetLOG("LocationPlugin");
        System.out.println("GetLOG() = " + Test.GetLOG());
        System.out.println("checkGPS() = " + test.checkGPS());
        System.out.println("checkGPS2() = " + test.checkGPS2());
        test.ShowMessage("Location: ");
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void printStarted() {
        // Drains the queue of started intents, printing each one as a URI.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + started.toUri(0));
        }
    }
}
