/*
 * Reads a one-off device location when constructed. getLocation checks which providers are enabled
 * and whether fine-location permission is granted to the activity held in GlobalDataStore. It then
 * takes the network provider's last known location and asks the GPS provider only if none was
 * found. Update requests are registered and then removed before returning, so the stored location
 * changes only when getLocation is called again. getLatitude and getLongitude read from that
 * stored location, and canGetLocation reports whether permission was granted.
 */
package app.util2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class GpsTracker extends Service implements LocationListener {

    protected LocationManager locationManager;
    Location lastLocation;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Stays false when no provider is enabled, because the permission branch is never reached.
     */
    boolean canGetLocation = false;
    /**
     * These are 0.0 until a last known location is found, and they keep earlier values if a later
     * lookup finds none.
     */
    double latitude, longitude;

    private final Context context;

    public GpsTracker(Context ctx) {
        super();
        Logger.log("CyGPSTracker onCreate ");
        this.context = ctx;
        // The lookup runs during construction, so lastLocation may be null right after it.
        lastLocation = getLocation();
    }

    public Location getLocation() {
        Logger.log("CyGPSTracker getLocation ");
        try {
            // The system service comes from the context passed in, not from this Service instance.
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            // getting location status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // -- nothing to do when no provider is enabled
            if (gpsEnabled || networkEnabled) {
                // Permission is checked against GlobalDataStore.currentActivity2, not the context
                // passed in.
                if (ContextCompat.checkSelfPermission(com.zalvevel.common.GlobalDataStore.currentActivity2, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                        this.canGetLocation = true;
                        if (networkEnabled) {
                            // First get location from Network Provider
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 5, 10, this); // -- use time 5 minutes
                                Log.d("Network", "Network");
                                if (locationManager != null) {
                                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    if (lastLocation != null) {
                                        latitude = lastLocation.getLatitude();
                                        longitude = lastLocation.getLongitude();
                                    }
                                }

                        }
                        // if GPS Enabled get lat/long using GPS Services
                        if (gpsEnabled) {
                            // -- don't overwrite network first good location result
                            if (lastLocation == null) {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 5, 10, this); // -- use time 5 minutes
                                Log.d("GPS Enabled", "GPS Enabled");
                                if (locationManager != null) {
                                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    if (lastLocation != null) {
                                        latitude = lastLocation.getLatitude();
                                        longitude = lastLocation.getLongitude();
                                    }
                                }
                            }
                        }
                        // The listener callbacks are empty, so the registrations are dropped once the
                        // last known location has been read.
                        locationManager.removeUpdates(this);

                }else{
                    this.canGetLocation = false; // permission denied! can't get!
                }
            }

        } catch (Exception e) {
            // Any failure, such as a SecurityException, is printed, and whatever lastLocation held
            // is returned.
            e.printStackTrace();
        }

        return lastLocation;
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        Logger.log("CyGPSTracker getLatitude ");
        if(lastLocation != null){
            // Refreshes the field from the stored location; with none stored, the previous value
            // or 0.0 is returned.
            latitude = lastLocation.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        Logger.log("CyGPSTracker getLongitude ");
        if(lastLocation != null){
            longitude = lastLocation.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check whether a location can be obtained
     * @return boolean
     * */
    public boolean canGetLocation() {
        Logger.log("CyGPSTracker canGetLocation ");
        return this.canGetLocation;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service offers no binding.
        return null;
    }
}
