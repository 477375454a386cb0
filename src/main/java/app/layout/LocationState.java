package app.layout;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import de.greenrobot.event.EventBus;

import app.events.LocationUpdateEvent;

import uk.org.galrivio.log.LogManager;

/**
 * The device location used by geo-fenced schedules and proof of play. The providers are found and
 * subscribed to by the DisplayManager's location task; the last fix is shared statically.
 */
public final class LocationState implements LocationListener
{
    public static boolean started = false;
    /** A fix is available in lastLocation. */
    public static boolean enabled = false;
    public static Location lastLocation;

    public final Context context;
    public LocationManager locationManager;
    public boolean passiveEnabled = false;
    public boolean networkEnabled = false;
    public boolean gpsEnabled = false;

    public LocationState(Context context)
    {
        this.context = context;
    }

    public void updateLocation(Location location)
    {
        if (location != null)
        {
            lastLocation = location;
            enabled = true;
        }
    }

    /**
     * The freshest last known fix of the gps, network and passive providers, or null (also when
     * location access is not permitted).
     */
    public Location getLastKnownLocation()
    {
        if (this.locationManager == null)
        {
            this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        }
        Location best = null;
        try
        {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER})
            {
                Location location = this.locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                {
                    best = location;
                }
            }
        }
        catch (SecurityException e)
        {
            LogManager.getLogger("XFA:GeoManager").warn("getLastKnownLocation: no permission");
            return null;
        }
        catch (IllegalArgumentException e)
        {
            // A provider this device does not have.
            LogManager.getLogger("XFA:GeoManager").debug("getLastKnownLocation: %s", e.getMessage());
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        updateLocation(location);
        EventBus.getDefault().post(new LocationUpdateEvent());
    }
}
