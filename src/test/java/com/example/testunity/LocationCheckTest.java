/*
 * Runs the com.example.testunity Test class under Robolectric. The tests check provider and
 * location-mode detection, the storing of the log and name strings, and the toast that reports
 * whether location is on. Before each test, UnityHost.startGame builds a fresh activity and clears
 * UnityPlayer.sentMessages. As a result, each test only sees the messages it sent itself.
 */
package com.example.testunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.plugin.locationserviceandroid.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationCheckTest {
    private Activity activity;
    /**
     * A shadow, so that tests can switch the GPS and network providers on and off directly.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void startGame() throws ReflectiveOperationException {
        activity = UnityHost.startGame();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private void setProviders(boolean gps, boolean network) {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    @org.junit.Test
    public void checkGPSIsTrueWhenEitherProviderIsOn() {
        setProviders(false, false);
        // Each check uses a new Test instance. The last case uses the static isLocServiceEnable
        // and expects the same rule: true when either provider is on.
        assertFalse(new Test().checkGPS());
        setProviders(false, true);
        assertTrue(new Test().checkGPS());
        setProviders(true, false);
        assertTrue(Test.isLocServiceEnable(activity));
    }

    @org.junit.Test
    public void checkGPS2IsFalseWhenLocationModeIsOffOrMissing() {
        ContentResolver resolver = activity.getContentResolver();
        // checkGPS2 and isLocationEnabled2 read Settings.Secure.LOCATION_MODE rather than the
        // providers.
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(new Test().checkGPS2());
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(Test.isLocationEnabled2());
        // Storing null leaves the setting without an integer value, and that absent value must
        // also read as off.
        Settings.Secure.putString(resolver, Settings.Secure.LOCATION_MODE, null);
        assertFalse(Test.isLocationEnabled2());
    }

    @org.junit.Test
    public void setLOGAndSetNameStoreTheValueAndTellCanvas() {
        Test.SetLOG("Tracker");
        assertEquals("Tracker", Test.GetLOG());
        Test test = new Test();
        test.SetName("Player");
        assertEquals("Player", test.GetName());
        // The stub records messages as "object.method: message", so both entries show that an
        // empty message was sent to Canvas, first by SetLOG and then by SetName.
        assertEquals(List.of("Canvas.GetLog: ", "Canvas.GetName: "), UnityPlayer.sentMessages);
    }

    @org.junit.Test
    public void showMessageToastsTheLocationTip() {
        setProviders(true, false);
        new Test().ShowMessage("GPS: ");
        // ShowMessage puts the given prefix before one of two fixed tips, chosen by whether a
        // provider is on.
        assertEquals("GPS: 定位已经开启！", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        setProviders(false, false);
        new Test().ShowMessage("GPS: ");
        assertEquals("GPS: 定位没有开启！", ShadowToast.getTextOfLatestToast());
    }
}
