/*
 * Downloads a package of files described in the shared download options into a package folder
 * under Kamap/download on external storage, checks their sizes, then moves them into Kamap/maps
 * and reloads the map list. onCreate loads options, takes a partial wake lock and shows an ongoing
 * notification (as a foreground service on Android O and later); onStart launches the single
 * worker thread, which runs downloadPackage. downloadPackage calls downloadFile for each listed
 * file and moveFiles at the end. Progress, the abort request and the finished state all live in
 * static fields of c_Opcje.pobierz_Opcje_wysokosci, which the copy loop checks after every chunk.
 * onDestroy deletes the package's download folder and releases the wake lock.
 */
package dalvenor.kamap.d3.pobierz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_pobierz_serwis extends Service
{

	/**
	 * Broadcast with no extras after every chunk written in downloadFile, so listeners should read
	 * progress from the shared option fields.
	 */
	public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";
	public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
	public static final String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
	/**
	 * Static so it can be checked without binding, since onBind returns null; set at the end of
	 * onCreate and cleared in onDestroy.
	 */
	public static boolean isRunning = false;

	private static final int NTF_ID = 764874;

	/**
	 * Guards onStart so downloadThread is started only once, because starting a Thread a second
	 * time throws IllegalThreadStateException.
	 */
	private boolean isSetUp;
	private android.os.PowerManager.WakeLock mWakeLock;
	private NotificationManager mNotificationManager;
	private String TAG = "ooo";

	/**
	 * Any Throwable escaping downloadPackage is swallowed here, so failures show up only through
	 * the shared flags.
	 */
	Thread downloadThread = new Thread()
	{
		public void run()
		{
			try
			{
				downloadPackage();
			}
			catch (Throwable th)
			{
			}
		}
	};

	/**
	 * Removes the current package's folder under Kamap/download, with any partial files; errors
	 * are ignored so onDestroy always continues.
	 */
	private void czysc()
	{
		try
		{
			String katalog_pobrany = Environment.getExternalStorageDirectory() + "/Kamap/download" + (c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania.PackagePath);
			deleteRecursive(new File(katalog_pobrany));
		}
		catch (Throwable th)
		{
		}
	}

	/**
	 * Resets the abort and finished flags before work starts, then marks the download as running.
	 */
	void downloadPackage()
	{
		try
		{
			c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = false;
			c_Opcje.pobierz_Opcje_wysokosci.pobieranie_zakonczone = false;
			c_Opcje.pobierz_Opcje_wysokosci.pobieranie_trwa = true;

			c_pobierz_Opcje.c_pakiet pakiet = c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania;
			String katalog_pobrany = Environment.getExternalStorageDirectory() + "/Kamap/download";
			// PackagePath is concatenated directly, so it needs its own separators; with "/abc/"
			// and file "x" the target is .../Kamap/download/abc/x.
			String katalog_pakiet = katalog_pobrany + pakiet.PackagePath;

			File dirpak = new File(katalog_pakiet);
			// mkdir creates only the last path level, so the Kamap/download parent must already
			// exist.
			if (!dirpak.isDirectory()) dirpak.mkdir();

			c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana = 0;
			c_Opcje.pobierz_Opcje_wysokosci.start_czasu_pobierania = System.currentTimeMillis();

			int max;
			int wynik = 0;
			max = pakiet.pliki.size();
			// wynik counts files that downloaded fully; the first failure sets the abort flag and
			// ends the loop, so later files are not tried.
			if (!c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie)
				for (c_pobierz_Opcje.c_file plik : pakiet.pliki)
				{
					if (!downloadFile(c_Opcje.pobierz_Opcje_wysokosci.adres_serwisu_z_mapami + pakiet.PackagePath + plik.FileName,
						katalog_pakiet + plik.FileName, plik.Size))
					{
						c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
						break;
					}

					wynik++;
				}

			// Second pass compares each file's length on disk with its expected Size before
			// anything is moved.
			if (!c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie)
			{
				for (c_pobierz_Opcje.c_file plik : pakiet.pliki)
				{	
					File pp = new File(katalog_pakiet + plik.FileName);
					if (pp.length() != plik.Size)
					{
						c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
						break;
					}
				}
			}	

			// Files are moved only if nothing aborted and every file counted; with 3 listed files
			// and 2 done, wynik is 2 and max is 3, so nothing moves.
			if (!c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie && (wynik == max))
			{
				Log.d("Pobieranie", "Wszedlem w kopiowanie!!!!");
				File file = new File(Environment.getExternalStorageDirectory() + "/Kamap/maps");
				
				if (file.isDirectory() == false || file.exists() == false || file.canWrite() == false)
					file.mkdir();

				if (c_Opcje.pobierz_Opcje_wysokosci.pobieraj_trasa)
				{
					if (!moveFiles(Environment.getExternalStorageDirectory() + "/Kamap/download", pakiet.PackagePath,
						Environment.getExternalStorageDirectory() + "/Kamap/maps"))
						c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
				}
				else
				{

					if (!moveFiles(Environment.getExternalStorageDirectory() + "/Kamap/download", pakiet.PackagePath,
						Environment.getExternalStorageDirectory() + "/Kamap/maps"))
						c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
				}
			}
			else
				c_Opcje.pobierz_Opcje_wysokosci.pobieranie_trwa = false;

			// Marked finished on both success and failure, then the map list is reloaded and
			// wylacz_pobieranie is called.
			c_Opcje.pobierz_Opcje_wysokosci.pobieranie_zakonczone = true;
			new c_Opcje().ReadMaps();
			c_Opcje.pobierz_Opcje_wysokosci.wylacz_pobieranie();
		}
		catch (Throwable th)
		{
			// Any exception, including one from moveFiles or ReadMaps, ends as an aborted, stopped
			// download.
			c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
			c_Opcje.pobierz_Opcje_wysokosci.pobieranie_trwa = false;
			c_Opcje.pobierz_Opcje_wysokosci.wylacz_pobieranie();
		}
	}

	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory.
	 */
	void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles())
			deleteRecursive(child);

		fileOrDirectory.delete();
	}

	/** Proba pobrania pliku. Plik mapy jest pobierany z podanej lokalizacji. Jesli zapytanie
	 * sie nie powiedzie, metoda ponawia je do 5 razy. Jesli nadal sie nie powiedzie, wychodzi kodem false.
	 * Zrodlo jest pobierane za pomoca {@link HttpClient}
	 * 
	 * @param url
	 *            Adres pliku
	 * @param pathToSave
	 *            sciezka, gdzie plik ma byc zapisany.
	 * @param rozmiar_pliku
	 *            oczekiwany rozmiar pliku w bajtach.
	 * @return true, jesli udalo sie go zapisac, false, jesli nie powiodlo sie. */
	boolean downloadFile(String url, String pathToSave, Long rozmiar_pliku)
	{
		try
		{
			// Recomputed for every file; it equals the package folder built in downloadPackage.
			c_Opcje.pobierz_Opcje_wysokosci.katalog_pobieranie = Environment.getExternalStorageDirectory() + "/Kamap/download"
				+ c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania.PackagePath;
			File dirpak = new File(c_Opcje.pobierz_Opcje_wysokosci.katalog_pobieranie + "/");
			if (dirpak.isDirectory() == false || dirpak.exists() == false || dirpak.canWrite() == false) dirpak.mkdir();

			// A fresh client with 5-second connect and read timeouts is made per file and shut
			// down in the finally block.
			BasicHttpParams ohpp = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(ohpp, 5000);
			HttpConnectionParams.setSoTimeout(ohpp, 5000);
			HttpClient client = new DefaultHttpClient(ohpp);

			HttpGet get = new HttpGet(url);
			HttpResponse resp;
			InputStream stream = null;
			boolean success = false;
			// An attempt counts only on status 200; other statuses close the stream and retry, and
			// an exception simply moves on to the next attempt.
			for (int i = 0; i < 5; i++)
			{

				try
				{
					resp = client.execute(get);
					stream = resp.getEntity().getContent();
					if (resp.getStatusLine().getStatusCode() == 200)
					{
						success = true;
						break;
					}
					stream.close();
				}
				catch (Throwable th)
				{
				}
			}

			if (!success) return false;

			File f = new File(pathToSave);
			FileOutputStream fos = null;
			try
			{
			fos = new FileOutputStream(f);

			byte[] buffer = new byte[1024];
			int size;

			// An abort requested before copying leaves an empty file and returns false.
			if (c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie)
			{
				fos.close();
				return false;
			}
			int pobrana = 0;
			while ((size = stream.read(buffer)) > 0)
			{
				fos.write(buffer, 0, size);
				pobrana += size;
				// pobrana counts bytes of this file only, while wielkosc_pobrana accumulates
				// across the whole package for progress display.
				c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana = c_Opcje.pobierz_Opcje_wysokosci.wielkosc_pobrana + size;

				sendBroadcast(new Intent(ACTION_NEW_DATA));
				if (c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie)
				{
					fos.close();
					return false;
				}

			}

			fos.close();
			// The int is widened to compare with the unboxed Long; expecting 2048 bytes but
			// reading 1024 returns false and sets the abort flag.
			if (pobrana != rozmiar_pliku)
			{
				c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
				return false;
			}
			else return true;
			}
			finally
			{
				client.getConnectionManager().shutdown();
				// Closing the stream again after the earlier close has no further effect.
				if (fos != null) fos.close();
			}
		}
		catch (final Throwable th)
		{
			// Failures such as being unable to create the output file also abort the whole
			// package.
			c_Opcje.pobierz_Opcje_wysokosci.przerwij_pobieranie = true;
			return false;
		}
	}

	/** Przenosi wszystkie pliki z folderu {@code slashyPathFrom + slashyPathTo} do folderu {@code slashyPathOut},
	 * a nastepnie usuwa folder zrodlowy.
	 * 
	 * @param slashyPathFrom
	 * @param slashyPathTo
	 * @param slashyPathOut
	 * @return */
	boolean moveFiles(String slashyPathFrom, String slashyPathTo, String slashyPathOut)
	{

		// renameTo moves each file into the flat output folder, which works only within one
		// filesystem.
		File f = new File(slashyPathOut);
		if (f.isDirectory() == false || f.exists() == false || f.canWrite() == false) f.mkdir();

		File dir = new File(slashyPathFrom + slashyPathTo);

		for (File file : dir.listFiles())
		{
			String fname = file.getName();
			// If a file cannot be moved, this method returns false and the source directory is kept.
			if (!file.renameTo(new File(f + "/" + fname))) return false;

		}
		// The source folder is deleted only after every rename succeeded.
		deleteRecursive(dir);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent)
	{
		// The service cannot be bound; it works only when started.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.v(TAG, "onCreate()");
		// Options are built from the application context before odtwarzanie_odtwarzaj is read.
		new c_Opcje(getApplicationContext());
		// stopSelf only requests a stop, so the rest of onCreate still runs and onDestroy later
		// releases the wake lock.
		if (c_Opcje.odtwarzanie_odtwarzaj) this.stopSelf();
		android.os.PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off. It is released in
		// onDestroy.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Set up notifications

		Intent nint = new Intent(this, c_act_pobierz_stan_pobierania.class);
		
		Notification not = new NotificationCompat.Builder(this)
        .setContentIntent(PendingIntent.getActivity(this, 0, nint, PendingIntent.FLAG_UPDATE_CURRENT))
        .setSmallIcon(R.drawable.ikona_download)
        .setTicker("Pobieram dane wysokości")
        .setWhen(0)
        .setAutoCancel(false)
        .setContentTitle("SeeMap")
        .setContentText("Pobieram dane wysokości").build();
		// These flags replace those set by the builder, making the notification ongoing and not
		// removable by the user.
		not.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		nint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		
		 // From Android O a notification channel is required, and the service is promoted to
		 // foreground with id 111, separate from NTF_ID.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
	        {
	            String CHANNEL_ID = "my_channel_04";
	            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "SeeMap", NotificationManager.IMPORTANCE_HIGH);

	            notificationChannel.setSound(null, null);
	            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            notificationManager.createNotificationChannel(notificationChannel);
	  
	            Intent ntIntent = new Intent(c_pobierz_serwis.this, c_act_pobierz_stan_pobierania.class);
	            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, ntIntent,
	                    0);

	            Notification notification = new Notification.Builder(this, CHANNEL_ID)
	                    .setContentTitle("SeeMap")
	                    .setContentText("Pobieram dane wysokości")
	                    .setSmallIcon(R.drawable.icon_36)
	                    .setContentIntent(pendingIntent)
	                    .setTicker("Pobieram dane wysokości")
	                    .build();
	            notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	            startForeground(111, notification);
	        }
	        else
	        { mNotificationManager.notify(NTF_ID, not); } 
	        
			// Send notification.
			mNotificationManager.notify(NTF_ID, not);
		
		isRunning = true;
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy()");
		// After a successful move the package folder is already gone, so this only removes
		// leftovers from a failed or aborted run.
		czysc();
		c_Opcje.pobierz_Opcje_wysokosci.serwis_dziala = false;
		czysc();
		isSetUp = false;
		isRunning = false;
		mNotificationManager.cancel(NTF_ID);
		// Releases the wake lock acquired in onCreate; it must run once for each acquire.
		mWakeLock.release();

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void onStart(Intent intent, int startId)
	{
		// The default onStartCommand still calls this callback, so each start request reaches the
		// isSetUp check.
		super.onStart(intent, startId);

		// The download runs on a separate thread, started only once
		if (!isSetUp)
		{
			downloadThread.start();
			isSetUp = true;
		}
	}
}
