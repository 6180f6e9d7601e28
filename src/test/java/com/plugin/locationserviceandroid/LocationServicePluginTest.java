/*
 * Drives LocationServicePlugin the way a Unity script would, on a Robolectric activity set up by
 * UnityHost. Each test asserts the exact text the plug-in sends through UnityPlayer, and the
 * intents it starts. Permissions and fixes are granted and given mid-test, so the same call can be
 * checked before and after.
 */
package com.plugin.locationserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServicePluginTest {
    /**
     * The map intent's URI is this prefix followed by "latitude,longitude".
     */
    private static final String MAPS = "http://maps.google.com/maps?q=loc:";
    private Activity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void startGame() throws ReflectiveOperationException {
        activity = UnityHost.startGame();
        shadowActivity = shadowOf(activity);
    }

    /**
     * Checks and then clears the list, so each call only covers what was sent since the previous
     * one. With no arguments, it asserts that nothing was sent.
     */
    private void assertSent(String... messages) {
        assertEquals(List.of(messages), UnityPlayer.sentMessages);
        UnityPlayer.sentMessages.clear();
    }

    private void assertStartedMaps(String uri) {
        // Takes the intent off the started-activity queue, so a second call checks the next one.
        Intent started = shadowActivity.getNextStartedActivity();
        assertEquals(Uri.parse(uri), started.getData());
        assertEquals("com.google.android.maps.MapsActivity", started.getComponent().getClassName());
    }

    private void assertAskedForPermission() {
        ShadowActivity.IntentForResult asked = shadowActivity.getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        // The tests pass this same code 10 to onRequestPermissionsResult.
        assertEquals(10, asked.requestCode);
    }

    @Test
    public void addsFragmentIntoParentOfPlayerViewShowingItsLayout() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        View shown = plugin.getView();
        // The fragment's view sits in a container with id 10101010, the id addPlugin looks the
        // fragment up by.
        assertEquals(10101010, ((View) shown.getParent()).getId());
        assertEquals(R.layout.fragment_location, shown.getSourceLayoutResId());
    }

    @Test
    public void sendsToTheNamedReceiverAndNothingWithoutOne() {
        // With an empty object and method name, the plug-in sends nothing at all.
        LocationServicePlugin plugin = UnityHost.addPlugin("", "");
        plugin._checkLocationPermission();
        assertSent();
        plugin._setUnityGameObjectNameAndMethodName("Game", "OnMessage");
        plugin._checkLocationPermission();
        assertSent("Game.OnMessage: PermissionGranted/No");
    }

    @Test
    public void checkLocationPermissionTellsWhatIsGranted() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        // Fine location alone reports No. Coarse plus fine reports NotBackground, and adding
        // background location reports All.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        plugin._checkLocationPermission();
        UnityHost.grantLocation();
        plugin._checkLocationPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        plugin._checkLocationPermission();
        assertSent("Game.OnMessage: PermissionGranted/No", "Game.OnMessage: PermissionGranted/NotBackground",
                "Game.OnMessage: PermissionGranted/All");
    }

    @Test
    public void requestPermissionAsksTheSystemAndAnswersTheGrant() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        plugin._requestRunTimeLocationPermission();
        assertAskedForPermission();
        UnityHost.grantLocation();
        plugin.onRequestPermissionsResult(10, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        // Once permission is held, a second request answers at once and starts no new system
        // request, as the final assertion checks.
        plugin._requestRunTimeLocationPermission();
        assertSent("Game.OnMessage: PermissionGranted/NotBackground", "Game.OnMessage: PermissionGranted/NotBackground");
        assertEquals(null, shadowActivity.getNextStartedActivityForResult());
    }

    @Test
    public void deniedPermissionThatIsNotAskedAgainLeadsToAppSettingsAndIsCheckedOnReturn() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        plugin._requestRunTimeLocationPermission();
        assertAskedForPermission();
        // A denial opens a "Permission Required" dialog. Its positive button leads to the app's
        // details page in settings.
        plugin.onRequestPermissionsResult(10, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted on the main looper, so the settings activity is started before the
        // test looks for it.
        UnityHost.idle();
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.intent.getData());
        assertEquals(null, shadowActivity.getNextStartedActivityForResult());
        // Nothing is reported while the user is still in settings.
        assertSent();
        UnityHost.grantLocation();
        // Even a RESULT_CANCELED return makes the plug-in check the permissions again and send the
        // result.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertSent("Game.OnMessage: PermissionGranted/NotBackground");
    }

    @Test
    public void startLocationMonitoringSendsTheFixOrWhyThereIsNone() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        // The same call gives three answers in turn: an error without permission, an error with
        // permission but no fix, and success with "lat/long".
        plugin._startLocationMonitoring();
        UnityHost.grantLocation();
        plugin._startLocationMonitoring();
        UnityHost.giveFix(51.5, -0.12);
        plugin._startLocationMonitoring();
        assertSent("Game.OnMessage: Location/Error/PermissionNotGranted", "Game.OnMessage: Location/Error/CanNotFindLocation",
                "Game.OnMessage: Location/Success/51.5/-0.12");
    }

    @Test
    public void getLatLongSendsTheLatestUpdateUntilMonitoringStops() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        UnityHost.grantLocation();
        UnityHost.giveFix(51.5, -0.12);
        // The fix given before start is read as the last known location. 48.85/2.35 then arrives
        // through the listener. After stop, 40.7/-74.0 is never received, so getLatLong repeats
        // 48.85/2.35.
        plugin._startLocationMonitoring();
        UnityHost.giveFix(48.85, 2.35);
        plugin._getLatLong();
        plugin._stopLocationMonitoring();
        UnityHost.giveFix(40.7, -74.0);
        plugin._getLatLong();
        assertSent("Game.OnMessage: Location/Success/51.5/-0.12", "Game.OnMessage: Location/Success/48.85/2.35",
                "Game.OnMessage: Location/Success/48.85/2.35");
    }

    @Test
    public void opensMapsAtTheTrackersFixOrTheGivenOne() {
        LocationServicePlugin plugin = UnityHost.addPlugin("Game", "OnMessage");
        UnityHost.grantLocation();
        UnityHost.giveFix(51.5, -0.12);
        plugin._startLocationMonitoring();
        // Uses the tracker's coordinates, which come from the fix read at start.
        plugin._openGoogleMapWithCurrentLocation();
        assertStartedMaps(MAPS + "51.5,-0.12");
        plugin._openGoogleMapWithLocation("40.7", "-74.0");
        assertStartedMaps(MAPS + "40.7,-74.0");
    }

    @Test
    public void opensLocationSourceSettings() {
        UnityHost.addPlugin("Game", "OnMessage")._openSettingsForLocationPermission();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowActivity.getNextStartedActivity().getAction());
    }

    @Test
    public void startAddsTheInstanceWithItsTracker() {
        // start() adds the instance under the tag "LocationServicePlugin", together with a
        // tracker. idle() commits that fragment transaction before the lookup.
        LocationServicePlugin._initiateFragment();
        LocationServicePlugin.start();
        UnityHost.idle();
        UnityHost.grantLocation();
        UnityHost.giveFix(51.5, -0.12);
        LocationServicePlugin plugin = (LocationServicePlugin)
                activity.getFragmentManager().findFragmentByTag("LocationServicePlugin");
        plugin._setUnityGameObjectNameAndMethodName("Game", "OnMessage");
        plugin._startLocationMonitoring();
        assertSent("Game.OnMessage: Location/Success/51.5/-0.12");
    }
}
