/*
 * Listens for GPS fixes on the main thread and passes each location, plus a snapshot of visible
 * satellites, into the shared c_Opcje.gpsOpcje state. startGPS creates the LocationManager and
 * registers the inner listener, using the interval and distance from c_Opcje. The listener then
 * drives gpsStatusTool on every update, and stopGPS unregisters it. isWorking and stopGPS use
 * locationManager, so startGPS must run first.
 */
package dalvenor.kamap.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import dalvenor.kamap_pro.c_Opcje;

public class GpsOnline {

	public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";
	public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
	public Context ctx;
	String prefix = "";
	protected LocationManager locationManager;
	protected MyLocationListener locationListener;
	private Location mLastLocation;


	private OnStatusChangedListener statusChangedListener = null;

	public GpsOnline(Context ct) {
		ctx = ct;
	}

	/**
	 * Returns 1 if the GPS provider is enabled in system settings and 0 otherwise. It says nothing
	 * about whether a fix has been obtained.
	 */
	public int isWorking() {

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return 0;
		return 1;

	}
 
	public interface OnStatusChangedListener {
		void onStatusChanged(byte[] id);
	};

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusChangedListener = listener;

	}

	/**
	 * Returns 1 only if registration succeeded and the provider is enabled. It returns 0 if the
	 * provider is disabled or any Exception was thrown. In that case the registration may still
	 * have happened, for example when only the isWorking check failed.
	 */
	public int startGPS() {
		int flaga = 0;
		try {
			locationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, c_Opcje.gpsOpcje.czasOdczytuGPS,
					c_Opcje.gpsOpcje.odlegloscGPS, locationListener, Looper.getMainLooper());
			if (isWorking() != 0)
				flaga = 1;
		} catch (Exception e) {
		}
		return flaga;
	}

	public void stopGPS() {
		locationManager.removeUpdates(locationListener);
	}

	private class MyLocationListener implements LocationListener {

		private final ArrayList<GpsSatellite> list = new ArrayList<GpsSatellite>();
		long lastFixTime = 0;
		public boolean isGPSFix = false;

		/**
		 * Records the fix time and location, then rebuilds the satellite list. The satellite step
		 * has its own try, so a failing status query is logged without stopping the location from
		 * reaching pobierzLokalizacje.
		 */
		public void gpsStatusTool(Location location) {
			
			if ( location == null ) return;
			
			
			try {
				
				
				lastFixTime = SystemClock.elapsedRealtime();
				mLastLocation = location;

				final long time = System.currentTimeMillis();
				try {
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					list.clear();
					for (GpsSatellite satellite : gpsStatus.getSatellites()) {
						list.add(satellite);
					}

					SnrFrame.marshalSnrChangeFrame(list, mLastLocation, time);
					// The same list instance is handed out each time. Readers of
					// c_Opcje.gpsOpcje.list see it cleared and refilled on the next update.
					c_Opcje.gpsOpcje.list = list;
				} catch (Throwable e) {
					Log.w("GpsOnline", "Satellite status unavailable", e);
				}
				c_Opcje.gpsOpcje.pobierzLokalizacje( mLastLocation );
				
			} catch (Throwable e) {
				Log.w("GpsOnline", "Location update failed", e);
			}
		}

		@Override
		public void onLocationChanged(Location location) {

			gpsStatusTool(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

			// isGPSFix becomes true on the first-fix code. On the satellite-status code it is
			// recomputed from lastFixTime each time that code arrives. Other codes leave it
			// unchanged.
			switch (status) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				isGPSFix = true;
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

				// the fix counts as held while the last location is under 3 s old
				if (mLastLocation != null)
					isGPSFix = (SystemClock.elapsedRealtime() - lastFixTime) < 3000;
				break;
			}
		}

	}

}
