/*
 * Gives the device's position and the street address at that position, using the GPS provider and
 * then the network provider. getLatitude, getLongitude and getFullAddress all go through
 * getLocation, which stores the first position it finds and keeps returning it without asking the
 * providers again. The stored position is replaced only by a fix that reaches onLocationChanged
 * after setSetlocationAgain(true); that path stops updates after one fix and calls back into a
 * MenuActivity that is still alive. getFullAddress remembers which Location object it last
 * geocoded, so it queries the Geocoder again only when getLocation returns a different object.
 */
package br.com.sybefen.bizzapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.MenuActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Device position from the GPS or network provider, and its address by reverse geocoding.
 */
public class GpsUtils implements LocationListener {

    /**
     * The order matters only for ties: in getLocation a later provider must have a strictly newer
     * fix to win, so two fixes with the same time keep the GPS one.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Activity activity;
    private LocationManager locationManager;
    /**
     * Null until getLocation finds a last known position or a fix arrives. Once it is set,
     * getLocation returns it as it is, so the position stays fixed until setSetlocationAgain(true)
     * brings a new one.
     */
    private Location location;
    /**
     * True only between setSetlocationAgain(true) and the next fix. onLocationChanged drops every
     * fix that arrives while it is false.
     */
    private boolean setlocationAgain;

    /**
     * The address found for addressLocation, kept so repeated calls do not geocode again.
     */
    private Location addressLocation;
    /**
     * Can be null while addressLocation is set, when the lookup for that position failed or found
     * nothing. The identity check then returns that null without asking the geocoder again.
     */
    private String fullAddress;

    public GpsUtils(Activity activity) {
        this.activity = activity;
        // getSystemService may return null, which is why isEnabled and stopUpdates check
        // locationManager before using it.
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when at least one of the two providers is switched on. Permission is not checked here,
     * so a true result does not mean getLocation will return a position.
     */
    public boolean canGetLocation() {
        for (String provider : PROVIDERS) {
            if (isEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result is boxed so that "no position" comes back as null and not as 0.0. The value comes
     * from the stored position, so latitude and longitude belong to the same fix unless a new fix
     * arrives between the two calls.
     */
    public Double getLatitude() {
        Location current = getLocation();
        return current != null ? current.getLatitude() : null;
    }

    public Double getLongitude() {
        Location current = getLocation();
        return current != null ? current.getLongitude() : null;
    }

    /**
     * The first address line of the current position, or null when there is no position or the
     * geocoder finds nothing.
     */
    public String getFullAddress() {
        Location current = getLocation();
        if (current == null) {
            return null;
        }
        // The check is by identity: a fix that arrives later replaces location with a new object,
        // and that forces a new lookup even at the same coordinates.
        if (current == addressLocation) {
            return fullAddress;
        }

        String address = null;
        if (Geocoder.isPresent()) {
            try {
                // Only one result is requested, and only the first line of that address is kept.
                List<Address> addresses = new Geocoder(activity, Locale.getDefault())
                        .getFromLocation(current.getLatitude(), current.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                // No network or no geocoder service: the address stays unknown.
            }
        }
        // Stored even when address is null, so a failed lookup is not repeated for the same
        // position.
        addressLocation = current;
        fullAddress = address;
        return address;
    }

    /**
     * When true, listens for the next fix, keeps it and calls
     * MenuActivity.setCoordinatesAndAddressAgain() once. False stops listening.
     */
    public void setSetlocationAgain(boolean setlocationAgain) {
        // The flag is set before the listener is registered, so onLocationChanged accepts a fix
        // that comes in at once.
        this.setlocationAgain = setlocationAgain;
        if (!setlocationAgain) {
            stopUpdates();
            return;
        }
        if (!hasPermission()) {
            return;
        }
        try {
            for (String provider : PROVIDERS) {
                if (isEnabled(provider)) {
                    // A minTime and minDistance of 0 request every update. Both enabled providers
                    // share this listener, so the first fix from either one is kept and the other
                    // is dropped once the flag is cleared.
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            }
        } catch (SecurityException e) {
            // The permission can be withdrawn between hasPermission and this call. Clearing the
            // flag makes onLocationChanged ignore anything a provider registered before the
            // failure still sends.
            this.setlocationAgain = false;
        }
    }

    /**
     * Offers to open the location settings.
     */
    public void showSettingsAlert() {
        // Nothing is shown for a finished activity, because a dialog needs a live window.
        if (ApplicationUtil.isDestroyed(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.gps_ativation_required)
                .setMessage(R.string.activate_gps)
                .setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is opened without waiting for a result, so the
                        // caller has to call canGetLocation again when the user returns.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.not_activate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Also drops the fix that the second provider sends after the first one has already been
        // taken.
        if (!setlocationAgain) {
            return;
        }
        // The new object replaces the stored one, so the next getFullAddress geocodes again.
        location = newLocation;
        setlocationAgain = false;
        stopUpdates();
        // Only a MenuActivity is told about the new fix. Any other activity reads it on its next
        // call to a getter.
        if (activity instanceof MenuActivity && !ApplicationUtil.isDestroyed(activity)) {
            ((MenuActivity) activity).setCoordinatesAndAddressAgain();
        }
    }

    // Still abstract before API 30, so they are implemented here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Enabled and disabled providers need no handling here, because each getter and
     * setSetlocationAgain call asks isEnabled again.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The fix received after setSetlocationAgain(true), else the newest last known location of
     * an enabled provider.
     */
    private Location getLocation() {
        // Returns the stored position when there is one. With no permission it returns null,
        // because location is still null on that path.
        if (location != null || !hasPermission()) {
            return location;
        }
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                if (!isEnabled(provider)) {
                    continue;
                }
                Location last = locationManager.getLastKnownLocation(provider);
                // For example, a GPS fix with time 1000 and a network fix with time 2000 give the
                // network one. Equal times keep the GPS one, since the comparison is strict.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        // When no provider has a fix, best is null and location stays null, so the next call looks
        // again.
        location = best;
        return best;
    }

    private boolean isEnabled(String provider) {
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    private boolean hasPermission() {
        // Either permission is enough, so a coarse network position counts as a position.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }
}
