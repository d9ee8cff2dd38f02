/*
 * Runs a trip download as a started service on its own worker thread and reports through the
 * shared fields of c_Opcje.wycieczkiOpcje, which a status screen can poll. The worker resets those
 * fields and fetches the file over HTTP into miejsce_zapisu_wycieczki. It then unpacks the file
 * with wypakujKopiuj, cleans up, marks the run finished and calls wylacz_pobieranie_wycieczki.
 * Each stage runs only while przerwij_pobieranie is false, and downloadFile sets that flag on
 * failure, so a failed fetch skips the unpack. A partial wake lock and an ongoing notification
 * last until onDestroy.
 */
package dalvenor.kamap.wycieczki.wysli_odbierz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import dalvenor.kamap.wymiana.c_Httpwyslij;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_wycieczki_pobierz_serwis extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy so other code can tell whether the service is
	 * alive.
	 */
	public static boolean isRunning=false;
	private static final int NTF_ID = 764874;
	public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";
	public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
	public static final String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
	private NotificationManager mNotificationManager;
	
	private String TAG = "ooo";
	c_Httpwyslij httpSender;
	private boolean isSetUp;
	
	@Override
	public IBinder onBind(Intent intent) { return null; }

	private void czysc() {}
	
	/**
	 * Exceptions escaping downloadTrip are swallowed here. A Thread instance can be started only
	 * once, which onStart guards with isSetUp.
	 */
	Thread workerThread = new Thread() {
		public void run() {
			try {
				downloadTrip();
			}
			catch (Throwable e) {
			}
		}
	};

	void downloadTrip() {
		// wyczysc
		// uruchom
		try {
			// Reset before each run. start_czasu_pobierania records the start in epoch
			// milliseconds.
			c_Opcje.wycieczkiOpcje.przerwij_pobieranie = false;
			c_Opcje.wycieczkiOpcje.pobieranie_zakonczone = false;
			c_Opcje.wycieczkiOpcje.pobieranie_trwa = true;
			c_Opcje.wycieczkiOpcje.wielkosc_pobrana = 0;
			c_Opcje.wycieczkiOpcje.start_czasu_pobierania = System.currentTimeMillis();
			
			c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = "";
			c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 0;
			
			if ( !c_Opcje.wycieczkiOpcje.przerwij_pobieranie) {
				boolean wynik;
				// wielkosc_do_pobrania must already hold the expected byte count, because
				// downloadFile fails on any other total.
				wynik = downloadFile( c_Opcje.wycieczkiOpcje.adres_pobieranej_wycieczki, c_Opcje.wycieczkiOpcje.miejsce_zapisu_wycieczki, c_Opcje.wycieczkiOpcje.wielkosc_do_pobrania );
				if ( wynik!=true)  {
					// blad
					c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
					c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
					c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = "Pobieranie danych przerwane. Wystąpił błąd połączenia z serwerem. Spróbuj ponownie.";
					c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
				}
			}
			else {
				// Reached only if another thread raised the abort flag between the reset above and
				// this check.
				c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
				c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
			}
			
			
			// rozpakuj i skopiuj na miejsce bazy
			if ( !c_Opcje.wycieczkiOpcje.przerwij_pobieranie) {
				boolean wynik;
				wynik = c_Opcje.wycieczkiOpcje.wypakujKopiuj( c_Opcje.wycieczkiOpcje.miejsce_zapisu_wycieczki );
				if ( wynik!=true)  {
					// blad
					c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
					c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
					c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = "Błąd przygotowania danych na urządzeniu.";
					c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
				}
			}
			else {
				c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
				c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
			}
			
			// Cleanup and the finished flag are set on success and failure alike. Success is told
			// apart by liczba_bledow_pobierania being 0.
			c_Opcje.wycieczkiOpcje.czyscPobraniu();
			c_Opcje.wycieczkiOpcje.pobieranie_zakonczone = true;
			c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
			
			// zakoncz pobieranie
			c_Opcje.wycieczkiOpcje.wylacz_pobieranie_wycieczki();
		}
		catch ( Throwable r) {
			c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
			c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
			c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
			c_Opcje.wycieczkiOpcje.czyscPobraniu();
			c_Opcje.wycieczkiOpcje.pobieranie_zakonczone = true;
			
			// przerwano pobieranie
			c_Opcje.wycieczkiOpcje.wylacz_pobieranie_wycieczki();
		}
		
		// Cleared last so the next run starts without a stale abort.
		c_Opcje.wycieczkiOpcje.przerwij_pobieranie = false;
	}

	
	boolean downloadFile( String url, String miejsce_zapisu, Long wielkosc_pliku ) {
		HttpClient httpClient = null;
		FileOutputStream fos = null;
		try {
			String SDCard_Dir = Environment.getExternalStorageDirectory()+ "/Kamap/download/trips/";
			File dir = new File(SDCard_Dir);
			// mkdir creates only the last level of the path.
			if (!dir.isDirectory() || !dir.exists() || !dir.canWrite())  dir.mkdir();
			
			InputStream is = null;
			boolean connected = false;
			
			BasicHttpParams httpParameters = new BasicHttpParams();
			// 5 s connect timeout and 5 s read timeout for each attempt.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket);
			
			httpClient = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(url);
			 
			// Up to 5 attempts. A thrown attempt or a non-200 status moves on to the next, and
			// only a 200 sets connected. is holds the body stream of the last response received.
			for ( int licznik=0; licznik<5; licznik++) {
				try {
					// strzal
					HttpResponse response = httpClient.execute(get);
					
					is = response.getEntity().getContent();
					
					if (response.getStatusLine().getStatusCode() == 200) {
						connected = true;
						break;
					}
				}
				catch (Throwable r) {}
			}
			
			if (!connected) return false;				
			fos = new FileOutputStream(new File( miejsce_zapisu ));
			
			byte[] buffer = new byte[1024];
			int len = 0;
			long pobrano = 0;
			
			// An abort raised during the connect attempts is honoured before any bytes are
			// written.
			if ( c_Opcje.wycieczkiOpcje.przerwij_pobieranie ) {
				fos.close();
				return false;
			}
			
			// zapisz plik i oblicz postep
			while ( (len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				pobrano += len;
				c_Opcje.wycieczkiOpcje.wielkosc_pobrana += len;
				
				Intent intent = new Intent(ACTION_NEW_DATA);
				sendBroadcast(intent);
				
				if ( c_Opcje.wycieczkiOpcje.przerwij_pobieranie) break;
			}
			fos.close();
			
			if ( c_Opcje.wycieczkiOpcje.przerwij_pobieranie ) return false;
			// The byte total must match exactly: with 2048 expected and 2047 received, the run is
			// aborted and false is returned. A null wielkosc_pliku throws on unboxing and ends in
			// the catch below.
			if ( pobrano != wielkosc_pliku ) {
				c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
				return false;
			}
			return true;
		}
		catch (Throwable r) {
			c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
			return false;
		}
		finally {
			// Runs on every exit path. Closing an already closed FileOutputStream has no effect,
			// and shutting down the connection manager releases the HTTP connection.
			if (fos != null) {
				try { fos.close(); } catch (Throwable t) {}
			}
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.v(TAG, "onCreate()");
       	new c_Opcje(this.getApplicationContext());
       	
       	// stopSelf only requests a stop, and the rest of onCreate still runs.
       	if (c_Opcje.odtwarzanie_odtwarzaj) {
       		stopSelf();
       	}

		httpSender = new c_Httpwyslij();
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running with the screen off during the download. It
		// is released in onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();	
		
		Intent intent = new Intent(this, c_act_wycieczki_stan_pobierania.class); 		        
		intent.addFlags ( Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK );

		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(this)
    	.setContentIntent( PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) )
		.setSmallIcon( R.drawable.ikona_download )
		.setTicker("Pobieram wycieczkę")
		.setWhen(0)
		.setAutoCancel(false)
		.setContentTitle("Kamap")
		.setContentText("Pobieram wycieczkę").build();
		 
        // The ongoing and no-clear flags keep the notification from being swiped away until
        // onDestroy cancels NTF_ID.
        notification.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NTF_ID,notification);
        
        isRunning = true;
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
        
		czysc();

		// Clears the shared flag that marks the service as running.
		c_Opcje.wycieczkiOpcje.serwis_dziala = false;
		czysc();
        
		isSetUp = false;
        isRunning = false;
        mNotificationManager.cancel(NTF_ID);
		mWakeLock.release();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// onStart can be called for each start request, and isSetUp keeps the single worker thread
		// from being started twice, which would throw.
		if (!isSetUp) {
			workerThread.start();
			isSetUp=true;
		}
	}

	private PowerManager.WakeLock mWakeLock;
}
