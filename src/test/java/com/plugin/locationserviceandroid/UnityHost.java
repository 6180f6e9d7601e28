/*
 * Sets up the game for each test and drives what the user and the device would do. startGame has
 * to run first, because the other helpers reach the activity through UnityPlayer.currentActivity,
 * which it sets.
 */
package com.plugin.locationserviceandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Does Unity's part, and the device's where it would act, for the tests and the example: each
 * start is a new game process whose activity holds a FrameLayout with the game's SurfaceView.
 */
public final class UnityHost {
    public static Activity startGame() throws ReflectiveOperationException {
        // Clears the plug-in's static instance field by reflection, so a plug-in held from an
        // earlier test and its old activity are not reused.
        Field instance = LocationServicePlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Empties the shared message list, so assertions only see what this game sent.
        UnityPlayer.sentMessages.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the plug-in a player view with a parent. The tests expect the fragment's container
        // to be added into that parent.
        FrameLayout playerView = new FrameLayout(activity);
        playerView.addView(new SurfaceView(activity));
        activity.setContentView(playerView);
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Adds the plug-in as a Unity script does and names where its answers go. */
    public static LocationServicePlugin addPlugin(String gameObject, String method) {
        LocationServicePlugin._initiateFragment();
        LocationServicePlugin._addFragmentToActivity();
        // Runs the pending fragment transaction, so findFragmentById can find the plug-in.
        idle();
        LocationServicePlugin plugin = (LocationServicePlugin)
                UnityPlayer.currentActivity.getFragmentManager().findFragmentById(10101010);
        plugin._setUnityGameObjectNameAndMethodName(gameObject, method);
        return plugin;
    }

    public static void grantLocation() {
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Turns the GPS provider on and gives a fix from it, a second after the last one. */
    public static void giveFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager)
                UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamps the fix with the current elapsed time. The idleFor below delivers it to
        // registered listeners and moves the clock on, so each later fix carries a later time.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
