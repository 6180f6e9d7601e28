/*
 * Lets Unity check and request location permission, read the position from a GPSTracker, and open
 * map or settings screens, with each answer sent back as a slash-separated string through
 * UnitySendMessage. _initiateFragment must run first, because it sets the shared activity and the
 * single static instance with its tracker. After that, start or _addFragmentToActivity attaches
 * the fragment, and _setUnityGameObjectNameAndMethodName names the Unity receiver. The permission
 * flow goes from _requestRunTimeLocationPermission through request code 10 to
 * onRequestPermissionsResult. If the user has blocked the prompt, a dialog opens the app settings
 * with code 1001, and onActivityResult checks again when the user returns.
 */
package com.plugin.locationserviceandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class LocationServicePlugin extends Fragment {
    private static final String LocationServicePluginTAG = "LocationServicePlugin";
    /**
     * Set only by _initiateFragment; every other static and instance method reads it, so
     * _initiateFragment must be called before any of them.
     */
    private static Activity mContext;
    /**
     * Created once; later _initiateFragment calls keep this object and its GPSTracker and only
     * refresh mContext.
     */
    private static LocationServicePlugin instance;
    /**
     * Given to the leaf view's parent container so the fragment can be added to that container by
     * id.
     */
    private static final int CONTENT_VIEW_ID = 10101010;
    /**
     * While this name or msgReceivingMethodName is empty, sendCallbackMessageToUnity drops every
     * reply.
     */
    private String msgReceivingGameObjectName = "";
    private String msgReceivingMethodName = "";
    private LocationManager mLocationManager;
    private float LOCATION_REFRESH_DISTANCE = 1;
    private long LOCATION_REFRESH_TIME = 100;
    private GPSTracker gpsTracker;
    /**
     * Requested together under code 10; onRequestPermissionsResult judges only the first result,
     * which is coarse location in this order.
     */
    private String permissionString[] = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION


    };

    /**
     * Adds the instance that _initiateFragment made, with its gpsTracker.
     */
    public static void start() {

        // Adding by tag with no container means the view built in onCreateView is not placed in
        // any layout. The commit is scheduled rather than run at once.
        mContext.getFragmentManager().beginTransaction().add(instance, LocationServicePluginTAG).commit();

    }

    public static void _initiateFragment() {
        Log.e(LocationServicePluginTAG, "LocationServicePlugin Start Method ()");
        mContext = UnityPlayer.currentActivity;
        if (instance == null) {
            instance = new LocationServicePlugin();
            instance.gpsTracker = new GPSTracker(UnityPlayer.currentActivity, instance);
        }
    }

    public static void _addFragmentToActivity() {
        // Walks depth-first from the content view to the first view that is not a ViewGroup; the
        // fragment is placed in that view's parent.
        View leafView = getLeafView(UnityPlayer.currentActivity.findViewById(android.R.id.content));
        if (leafView != null) {
            ViewGroup leafParent = (ViewGroup) leafView.getParent();
            if (leafParent != null) {
                // Replaces whatever id the parent had. For content holding group A, and A holding
                // view B, A receives 10101010 and becomes the container.
                leafParent.setId(CONTENT_VIEW_ID);
                Log.e(LocationServicePluginTAG, "LocationServicePluginTAG AddFragmentToActivity Method ()");
                mContext.getFragmentManager().beginTransaction().add(leafParent.getId(), instance).commit();

            }
        }

    }

    /**
     * Returns the first non-group view in depth-first order. An empty ViewGroup yields null, so a
     * content tree made only of empty groups leaves _addFragmentToActivity doing nothing.
     */
    private static View getLeafView(View view) {

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = getLeafView(vg.getChildAt(i));
                if (v != null) {
                    return v;
                }
            }
            return null;
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        super.onCreateView(inflater, parent, bundle);
        Log.e(LocationServicePluginTAG, "OnCreate Method===inflator=" + inflater + "===parent==" + parent + "===bundle==" + bundle);
        // Keeps this fragment object when the activity is recreated; the same call is also made in
        // onCreate.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_location, parent, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Clearing the names means a receiver set before the fragment's onCreate runs is lost, so
        // the receiver must be set again after the fragment is attached.
        msgReceivingGameObjectName = "";
        msgReceivingMethodName = "";
    }

    /**
     * Background permission is checked only after fine and coarse are granted, so "NotBackground"
     * still means the foreground permissions are granted.
     */
    public void _checkLocationPermission() {
        Log.e(LocationServicePluginTAG, "_checkLocationPermission===");
        if (checkLocationPermission()) {
            Log.e(LocationServicePluginTAG, "_checkLocationPermission===1");
            if (checkBackgroundLocationPermission()) {
                sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, "PermissionGranted/All");
            } else {
                sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, "PermissionGranted/NotBackground");
            }
        } else {
            Log.e(LocationServicePluginTAG, "_checkLocationPermission===2");
            sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, "PermissionGranted/No");
        }
    }

    private boolean checkLocationPermission() {

        // Below API 23 permissions are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {

            Log.e(LocationServicePluginTAG, "" + mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) + "");
            Log.e(LocationServicePluginTAG, "" + mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) + "");
            Log.e(LocationServicePluginTAG, "" + mContext.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) + "");

            // Both fine and coarse permissions must be granted, and background permission plays no
            // part in this result.
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {
                Log.e(LocationServicePluginTAG, "checkLocationPermission=2");
                return false;
            }
        }
    }

    private boolean checkBackgroundLocationPermission() {

        // As in checkLocationPermission, devices below API 23 count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Log.e(LocationServicePluginTAG, "checkLocationPermission=2");
                return false;
            }
        }
    }

    public void _setUnityGameObjectNameAndMethodName(String gameObjectName, String methodName) {
        Log.e(LocationServicePluginTAG, "_setUnityGameObjectNameAndMethodName===" + gameObjectName + "====" + methodName);
        msgReceivingGameObjectName = gameObjectName;
        msgReceivingMethodName = methodName;
    }

    public void _startLocationMonitoring() {
        // A null tracker and a missing permission give the same "PermissionNotGranted" reply.
        if (gpsTracker != null && checkLocationPermission()) {
            if (gpsTracker.getLocation() == null) {
                sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, "Location/Error/CanNotFindLocation");
            } else {
                // The values are joined in their string form, so 51.5 and -0.12 give
                // "Location/Success/51.5/-0.12".
                String locationTag = "Location/Success/" + gpsTracker.getLatitude() + "/" + gpsTracker.getLongitude();
                sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, locationTag);
            }
        } else {
            sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, "Location/Error/PermissionNotGranted");
        }
    }

    public void _stopLocationMonitoring() {
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
    }

    /**
     * Calls neither getLocation nor the permission check and reports whatever the tracker returns.
     * Nothing is sent when gpsTracker is null.
     */
    public void _getLatLong() {
        if (gpsTracker != null) {
            String locationTag = "Location/Success/" + gpsTracker.getLatitude() + "/" + gpsTracker.getLongitude();
            sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, locationTag);
        }
    }

    public void _openGoogleMapWithCurrentLocation() {
        Log.e(LocationServicePluginTAG, "_openGoogleMapWithCurrentLocation=1");
        if (gpsTracker != null) {
            Log.e(LocationServicePluginTAG, "_openGoogleMapWithCurrentLocation=2");
            // The query puts the latitude and longitude after "loc:", so 51.5 and -0.12 give
            // "...q=loc:51.5,-0.12".
            String uriBegin = "http://maps.google.com/maps?q=loc:";
            String query = gpsTracker.getLatitude() + "," + gpsTracker.getLongitude();
            String uriString = uriBegin + query;
            Uri uri = Uri.parse(uriString);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            // setClassName pins the intent to one named maps activity rather than letting the
            // system choose a handler.
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            mContext.startActivity(mapIntent);
        }
    }

    public void _openGoogleMapWithLocation(String latitude, String longitude) {
        Log.e(LocationServicePluginTAG, "_openGoogleMapWithCurrentLocation=4");
        // The tracker only gates the call. The coordinates are the caller's strings, inserted
        // unchanged.
        if (gpsTracker != null) {
            Log.e(LocationServicePluginTAG, "_openGoogleMapWithCurrentLocation=3");
            String uriBegin = "http://maps.google.com/maps?q=loc:";
            String query = latitude + "," + longitude;
            String uriString = uriBegin + query;
            Uri uri = Uri.parse(uriString);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            mContext.startActivity(mapIntent);
        }
    }

    void sendCallbackMessageToUnity(String gameObjectName, String methodName, String message) {
        // Both names must be non-empty, which means _setUnityGameObjectNameAndMethodName has run
        // since onCreate.
        if (gameObjectName.length() > 0 && methodName.length() > 0) {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
        }
    }

    public void _openSettingsForLocationPermission() {
        // Opens the device-wide location settings, not this app's permission page, and no result
        // comes back.
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mContext.startActivity(viewIntent);
    }

    public void _requestRunTimeLocationPermission() {
        Log.e(LocationServicePluginTAG, "_requestRunTimeLocationPermission=1");
        // When permission is already granted, the status is reported at once without prompting the
        // user.
        if (checkLocationPermission()) {
            Log.e(LocationServicePluginTAG, "_requestRunTimeLocationPermission=2");
            _checkLocationPermission();
        } else {
            Log.e(LocationServicePluginTAG, "_requestRunTimeLocationPermission=3");
            // Fragment.requestPermissions needs this fragment to be attached, so start or
            // _addFragmentToActivity must have run first. Code 10 routes the answer to
            // onRequestPermissionsResult.
            requestPermissions(permissionString, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(LocationServicePluginTAG, "onRequestPermissionsResult=1");
        if (requestCode == 10) {
            //location permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(LocationServicePluginTAG, "onRequestPermissionsResult=2");
                _checkLocationPermission();
            } else {
                Log.e(LocationServicePluginTAG, "onRequestPermissionsResult=3");
                // After a denial, a false rationale indicates the prompt will no longer be shown.
                // When a rationale would be shown instead, nothing further is done or sent to
                // Unity.
                if (!mContext.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Permission Required");
                    // The dialog cannot be cancelled and has only the Settings button, so the user
                    // can leave it only by going to settings.
                    builder.setCancelable(false);
                    builder.setMessage("You have to Allow permission to access user location");
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mContext.getPackageName(), null));
                            // Started from the fragment, so the result comes back to this
                            // fragment's onActivityResult with code 1001.
                            startActivityForResult(intent, 1001);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * The re-check below runs when the user comes back from the settings screen launched with code
     * 1001. If permission is still missing it asks again with request code 10, which
     * onRequestPermissionsResult handles.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Below API 23 a returning 1001 result is ignored.
        if (requestCode == 1001 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkLocationPermission()) {
                _checkLocationPermission();
            } else {
                requestPermissions(permissionString, 10);
            }
        }
    }
}
