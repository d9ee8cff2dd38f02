/*
 * Uploads the trip being created, as a started service on a worker thread, through the same shared
 * fields of c_Opcje.wycieczkiOpcje that c_act_wycieczki_stan_wysylania polls. The worker prepares
 * the files and uploads the zip through c_Httpwyslij. It parses the reply into resultUrl or
 * errorMessage, deletes the prepared files and calls wylacz_wysylanie, and each step runs only
 * while the abort flag is clear. onDestroy broadcasts the outcome with the URL or the error text.
 */
package dalvenor.kamap.wycieczki.wysli_odbierz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dalvenor.kamap.wymiana.c_Httpwyslij;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_wycieczki_wyslij_serwis extends Service {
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
	 * Both are filled by the worker thread and read by onDestroy for the final broadcast.
	 */
	String errorMessage="";
	String resultUrl="";

	Thread workerThread = new Thread() {
		public void run() {
			try {
				uploadTrip();
			}
			catch (Throwable e) {
			}
		}
	};

	void uploadTrip() {
		// wyczysc
		// uruchom
		try {
			c_Opcje.wycieczkiOpcje.przerwij_pobieranie = false;
			c_Opcje.wycieczkiOpcje.pobieranie_zakonczone = false;
			c_Opcje.wycieczkiOpcje.pobieranie_trwa = true;
			c_Opcje.wycieczkiOpcje.wielkosc_pobrana = 0;
			c_Opcje.wycieczkiOpcje.start_czasu_pobierania = System.currentTimeMillis();
			// While wielkosc_pobrana is 0, the status screen's poll takes its 0–20 preparation
			// cycle. A size of 1 keeps the divisor of its ratio branch nonzero.
			c_Opcje.wycieczkiOpcje.wielkosc_do_pobrania = 1;
			
			c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = "";
			c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 0;
			
			// przygotuj pliki do wyslania
			if ( !c_Opcje.wycieczkiOpcje.przerwij_pobieranie) {
				// Preparation must succeed before uploading. On failure, the abort flag makes the
				// upload step below skip.
				if ( c_Opcje.wycieczkiOpcje.wycieczkaTworzona.przygotujDoWyslania() ) {
					c_Opcje.wycieczkiOpcje.wielkosc_pobrana = 0;
				}
				else {
					// blad
					c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
					c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
					c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = "Wysyłanie danych przerwane. Błąd przygotowania danych do wysłania.";
					this.errorMessage = c_Opcje.wycieczkiOpcje.opis_bledow_pobierania;
					c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
				}
			}
			else {
				c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
				c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
			}
			
			// wyslij pliki i zapisz zmienne
			if ( !c_Opcje.wycieczkiOpcje.przerwij_pobieranie) {
				// The upload's outcome is read afterwards from httpSender.success and
				// httpSender.response.
				httpSender.uploadFile( c_Opcje.wycieczkiOpcje.wycieczkaTworzona.plikZip, getString( R.string.kamap_wycieczki_wyslij_wycieczke) );
	    		
	    		// A failed transfer gets the connection message, while a completed transfer can
	    		// still fail on its reply.
	    		if ( httpSender.success  ) {
	    			if ( parseUploadResponse( httpSender.response )!=true) {
	    				c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
	    				c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
	    				// Takes whatever parseUploadResponse left in errorMessage. For a non-200
	    				// code below 500, that is its earlier value.
	    				c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = this.errorMessage;
	    				c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
	    			}
	    		}
	    		else {
	    			c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
	    			c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
	    			c_Opcje.wycieczkiOpcje.opis_bledow_pobierania = "Wysyłanie danych przerwane. Wystąpił błąd połączenia z serwerem. Spróbuj ponownie.";
	    			this.errorMessage = c_Opcje.wycieczkiOpcje.opis_bledow_pobierania;
	    			c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
	    		}
			}
			else {
				c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
				c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
			}
			
			// skasuj pliki
			c_Opcje.wycieczkiOpcje.wycieczkaTworzona.czyscPoWyslaniu();
			
			c_Opcje.wycieczkiOpcje.pobieranie_zakonczone = true;
			
			// zakoncz wysylanie
			c_Opcje.wycieczkiOpcje.wylacz_wysylanie();
		}
		catch ( Throwable r) {
			c_Opcje.wycieczkiOpcje.przerwij_pobieranie = true;
			c_Opcje.wycieczkiOpcje.pobieranie_trwa = false;
			c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania = 1;
			// This path cleans up and stops sending but leaves pobieranie_zakonczone unchanged.
			c_Opcje.wycieczkiOpcje.wycieczkaTworzona.czyscPoWyslaniu();
			
			// przerwano wysylanie
			c_Opcje.wycieczkiOpcje.wylacz_wysylanie();
		}
		
		// Cleared even after a failure. onDestroy still sees the failure through
		// liczba_bledow_pobierania, which stays 1.
		c_Opcje.wycieczkiOpcje.przerwij_pobieranie = false;
	}
	
	
	/**
	 * Expects exactly two ';'-separated parts: a numeric code and a URL. For example, "200;abc/t1"
	 * stores abc/t1 and returns true, while "200;ab" stores ab but returns false for being under 3
	 * characters. "503;x" sets the connection error and returns false, and a null or non-numeric
	 * reply throws and also sets it.
	 */
	boolean parseUploadResponse( String _odpowiedz ) {
		// parse
		try {
            String[] bits = _odpowiedz.split(";");
            // A reply of just ";" splits to zero parts, because split drops trailing empty
            // strings.
            if ( bits.length<=0 ) return false;
            
            if ( bits.length==2 ) {
            	int kodWysylania = Integer.parseInt( bits[0] );
            	
            	if ( kodWysylania == 200 ) {
            		resultUrl = bits[1];
    				// Stored in the shared field before the length check, so a too-short URL is
    				// still recorded.
    				c_Opcje.wycieczkiOpcje.adresWyslanejWycieczki = resultUrl;
            		// ok
            		if ( resultUrl.length()<3) return false;
            		return true;
            	}
            	else {
            		if ( kodWysylania>=500) this.errorMessage = "Wysyłanie danych przerwane. Wystąpił błąd połączenia z serwerem. Spróbuj ponownie.";
            		return false;
            	}
            	
            }
            return false;
		}
		catch (Throwable r) {
			this.errorMessage = "Wysyłanie danych przerwane. Wystąpił błąd połączenia z serwerem. Spróbuj ponownie.";
			return false;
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
		// The partial wake lock keeps the CPU running with the screen off during the upload. It is
		// released at the end of onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();	
		
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tapping the notification opens the status screen, reusing it if it is already on top.
		Intent intent = new Intent(this, c_act_wycieczki_stan_wysylania.class); 		        
		intent.addFlags ( Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK );

		Notification notification = new NotificationCompat.Builder(this)
    	.setContentIntent( PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) )
		.setSmallIcon( R.drawable.ikona_download )
		.setTicker("Wysyłam wycieczkę")
		.setWhen(0)
		.setAutoCancel(false)
		.setContentTitle("Kamap")
		.setContentText("Wysyłam wycieczkę").build();
		 
        // The notification cannot be swiped away until onDestroy cancels NTF_ID.
        notification.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NTF_ID,notification);
        
        isRunning = true;
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
        
		czysc();

		c_Opcje.wycieczkiOpcje.serwis_dziala = false;
		czysc();
        
		isSetUp = false;
        isRunning = false;
        mNotificationManager.cancel(NTF_ID);

    	Intent intent = new Intent();
    	intent.setAction("com.toxy.SEND_END");
    	String idx="";
		// Failure when the abort flag is set or any error was counted.
		if ( c_Opcje.wycieczkiOpcje.przerwij_pobieranie==true || c_Opcje.wycieczkiOpcje.liczba_bledow_pobierania>0 ) {
			idx = "url";
			intent.putExtra("wynik_wysylania", "blad");
			intent.putExtra("blad", this.errorMessage);
		}
		else {
			idx = "blad";
			intent.putExtra("url", this.resultUrl);
			intent.putExtra("wynik_wysylania", "wyslane");
		}
		// idx names the extra that the chosen branch did not fill, so both url and blad are always
		// present and one is empty. For example, on failure url is "" and blad holds errorMessage.
		intent.putExtra(idx, "");
		c_Opcje.context.sendBroadcast( intent ); 

		mWakeLock.release();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// isSetUp keeps repeated start requests from starting the worker thread a second time.
		if (!isSetUp) {
			workerThread.start();
			isSetUp=true;
		}
	}

	private PowerManager.WakeLock mWakeLock;
}
