/*
 * Runs GPS tracking as a started service that outlives the map activity. onCreate holds a partial
 * wake lock and posts an ongoing notification, which on Android O and later also moves the service
 * to the foreground. The first onStart initialises c_Opcje, optionally triggers pending playback
 * and registers the location listener. Each fix then updates the shared c_Opcje.gpsOpcje location
 * and satellite list. onDestroy undoes the registration, the notification and the wake lock.
 */
package dalvenor.kamap.gps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.kamap_pro.c_act_kamap;
import dalvenor.seemap.R;

@SuppressLint("NewApi")
public class GpsTrackerService extends Service {

	private static final String TAG = GpsTrackerService.class.getSimpleName();
	public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";
	public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
	public static final String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
	private static final int NTF_ID = 764874;
    /**
     * Static, so it is shared across instances and set in onCreate, which Android always runs
     * before onStart.
     */
    public static LocationManager mLocationManager = null;
	private final IBinder mBinder = new LocalBinder();
	private NotificationManager mNotificationManager;
	private PowerManager.WakeLock mWakeLock;
	public static boolean isRunning = false;
	private boolean isSetUp;
	private Location mLastLocation;

	private final LocationListener mLocationListener = new LocationListener() {
		private final ArrayList<GpsSatellite> list = new ArrayList<GpsSatellite>();

		@Override
		public void onLocationChanged(final Location location) {
			mLastLocation = location;
			final long time = System.currentTimeMillis();
			GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
			list.clear();
			for (GpsSatellite satellite : gpsStatus.getSatellites()) {
				list.add(satellite);
			}

			byte[] data = SnrFrame.marshalSnrChangeFrame(list, mLastLocation,
					time);
			Intent intent = new Intent(ACTION_NEW_DATA);
			intent.putExtra(KEY_BYTE_ARRAY_DATA, data);
			
			// The list is the listener's single instance, so c_Opcje holds a reference that is
			// cleared and refilled on the next fix.
			c_Opcje.gpsOpcje.list = list;
			c_Opcje.gpsOpcje.pobierzLokalizacje( mLastLocation );
		}

		@Override
		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
			// Losing the provider clears the cached location. The next frame is then built only
			// after a new fix sets it again.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				mLastLocation = null;
				break;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			Log.v(TAG, "onCreate()");
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Use a partial wake lock to acquire the CPU
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Keeps the CPU awake with the screen off until onDestroy releases the lock.
			mWakeLock.acquire();

			// Create a status bar notification
			Intent intent = new Intent(this, c_act_kamap.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			
			Notification ntf = new NotificationCompat.Builder(this)
					.setContentIntent( PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT))
					.setSmallIcon(R.drawable.icon_36)
					.setTicker("Śledzenie sygnału GPS jest aktywne")
					.setWhen(0)
					.setAutoCancel(false)
					.setContentTitle("SeeMap")
					.setContentText("Śledzenie sygnału GPS jest aktywne")
					.build();
			
			// NO_CLEAR and ONGOING_EVENT stop the user from swiping the notification away while
			// tracking runs.
			ntf.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

			// From Android O on, a channel must exist before posting, and the service is made
			// foreground with a separate notification built on that channel. Older versions just
			// post ntf.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String CHANNEL_ID = "my_channel_01";
				CharSequence name = "Kamap";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel imapChannel = new NotificationChannel(CHANNEL_ID, name, importance);
				imapChannel.setSound(null, null);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(imapChannel);


				Intent notificationIntent = new Intent(this, c_act_kamap.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);

				Notification notification = new Notification.Builder(this, CHANNEL_ID)
						.setContentTitle("SeeMap")
						.setContentText("Śledzenie sygnału GPS jest aktywne")
						.setSmallIcon(R.drawable.icon_36)
						.setContentIntent(pendingIntent)
						.setTicker("Śledzenie sygnału GPS jest aktywne")
						.build();
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;

				// This notification id differs from NTF_ID, and it is removed by stopForeground in
				// onDestroy rather than by cancel.
				startForeground(111, notification);
				
				
			} else {
				mNotificationManager.notify(NTF_ID, ntf);
			}

			isRunning = true;
		} catch (Throwable e) {
		}
	}

	@Override
	public void onDestroy() {
		try {
			Log.v(TAG, "onDestroy()");
			isSetUp = false;
			// Clearing isSetUp and removing the listener stops location callbacks before the
			// notification and wake lock are released.
			mLocationManager.removeUpdates(mLocationListener);
			
			isRunning = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				stopForeground(true);
				stopSelf();
			}else{
				mNotificationManager.cancel(NTF_ID);
			}
			mWakeLock.release();
			super.onDestroy();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onStart(final Intent intent, final int startId) {

		// onStart runs on every startService call, so isSetUp limits c_Opcje set-up and listener
		// registration to the first successful start.
		if (!isSetUp) {
			super.onStart(intent, startId);

			try {
				Log.d("c_Opcje", "GPS_service_start!!!!!");
				new c_Opcje( getApplicationContext() );
				c_Opcje.gpsOpcje.gpsWlacz = true;

				// Playback runs only when requested and at least one of the track, route or point
				// counts is positive. The flag is cleared first, so a later start does not repeat
				// it.
				if (c_Opcje.odtwarzanie_odtwarzaj) {
					if (c_Opcje.odtwarzanie_liczba_sciezki > 0
							|| c_Opcje.odtwarzanie_liczba_trasy > 0
							|| c_Opcje.odtwarzanie_liczba_punktow > 0) {
						c_Opcje.odtwarzanie_odtwarzaj = false;
						c_Opcje.wykonaj_odtwazanie();
					}
				}
				
				// Uses the same interval and distance settings from c_Opcje as GpsOnline.
				// Callbacks arrive on the main thread, because onStart itself runs there.
				mLocationManager.requestLocationUpdates("gps", c_Opcje.gpsOpcje.czasOdczytuGPS, c_Opcje.gpsOpcje.odlegloscGPS, mLocationListener);
				isSetUp = true;
			} catch (Throwable e) {
				// On failure the service stops itself. A later start would retry, since isSetUp is
				// false.
				isSetUp = false;
				Log.e(TAG, "Location updates could not be registered", e);
				stopSelf();
			}
		}
	}
	public class LocalBinder extends Binder {
	}
}
