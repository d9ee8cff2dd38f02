/*
 * Downloads a map package as an Android service and installs it into the maps folder. On start it
 * spawns one background thread that downloads each file listed in
 * c_Opcje.pobierz_Opcje.pakiet_do_pobrania into a staging folder under /Kamap/download. It then
 * checks each file's length against its listed size, moves the folder under /Kamap/maps, and
 * unpacks info.zip if present. Progress and outcome are shared through static fields of
 * c_Opcje.pobierz_Opcje: the abort flag, bytes downloaded, and the running and finished flags. An
 * ACTION_NEW_DATA broadcast follows each chunk written, and a wake lock plus an ongoing
 * notification are held until onDestroy.
 */
package dalvenor.kamap.pobieranie_map;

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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_pobierz_serwis extends Service{
	private String TAG = "ooo";
	
	public static final String ACTION_NEW_DATA = "org.me.mapa.action_new_data";
	public static final String KEY_BYTE_ARRAY_DATA = "org.me.mapa.key_marshalled_data";
	public static final String KEY_STRING_DESCRIPTION = "org.me.mapa.string_desc";
	
	/**
	 * Static so it is visible without an instance; set at the end of onCreate and cleared in
	 * onDestroy.
	 */
	public static boolean isRunning = false;
	private boolean isSetUp;	
	private static final int NTF_ID = 764874;
    private NotificationManager mNotificationManager;
    private PowerManager.WakeLock  mWakeLock;
	    
	/**
	 * Keeps the network and file work off the main thread; anything thrown out of downloadPackages
	 * is swallowed, so the thread just ends.
	 */
	Thread downloadThread = new Thread(){
	    @Override
		public void run(){
	        try {	
	        	downloadPackages();
	        }  catch (Throwable t) {

	        }  					        
	    }
	};	
	
	@Override
	public void onCreate() {
	    super.onCreate();    
	    
	    Log.v(TAG, "onCreate()");	
	    new c_Opcje(getApplicationContext());
	    // stopSelf only schedules the stop, so the rest of onCreate still runs and onDestroy later
	    // releases what is acquired here.
	    if(c_Opcje.odtwarzanie_odtwarzaj) this.stopSelf();
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // A partial wake lock keeps the CPU running with the screen off for the whole download; it
	    // is released in onDestroy.
	    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG );
	    mWakeLock.acquire();

	    Intent notificationIntent = new Intent(this, c_act_pobierz_stan_pobierania.class);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification mNotification = new NotificationCompat.Builder(this)
	            .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
	            .setSmallIcon(R.drawable.ikona_download)
	            .setTicker("Pobieram mapę")
	            .setWhen(0)
	            .setAutoCancel(false)
	            .setContentTitle("SeeMap")
	            .setContentText("Pobieram mapy")
	            .build();
		// Ongoing and no-clear flags stop the user from swiping the notification away while the
		// download runs.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		// From Android O a notification needs a channel and a started service must call
		// startForeground, so this branch builds a channel-bound notification and promotes the
		// service; older versions only post the notification under NTF_ID.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
				String NOTIFICATION_CHANNEL_ID = "my_channel_03";
			    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SeeMap", NotificationManager.IMPORTANCE_HIGH);
			    // The channel has high importance, so its sound is cleared to keep the
			    // notification silent.
			    channel.setSound(null, null);
			    
			    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    manager.createNotificationChannel(channel);
				
			    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, c_act_pobierz_stan_pobierania.class), 0);
			    mNotification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
			    		.setContentTitle("SeeMap")
			    		.setContentText("Pobieram mapę")
			    		.setSmallIcon(R.drawable.icon_36)
			    		.setContentIntent(contentIntent)
			    		.setTicker("Pobieram mapę")
			    		.build();
				mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
				// Uses id 111 rather than NTF_ID, so the cancel(NTF_ID) in onDestroy targets only
				// the notification posted on older versions.
				startForeground(111, mNotification);
				
		}else
		{        
			mNotificationManager.notify(NTF_ID, mNotification);
		}

		isRunning = true;
	}
	
	@Override
	public void onDestroy() {
	    Log.v(TAG, "onDestroy()");
	    // After a successful install the staging folder has already been deleted by
	    // installPackage, so this only clears what an aborted download left behind.
	    czysc();
	    c_Opcje.pobierz_Opcje.serwis_dziala = false;
	    czysc();
        isSetUp = false;
        isRunning = false;
        mNotificationManager.cancel(NTF_ID);
        mWakeLock.release();
	    super.onDestroy();
	}
	
    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
        // onStart runs for every startService call, and a Thread can be started only once, so the
        // flag limits each service instance to one download.
        if (!isSetUp){
        	downloadThread.start();
            isSetUp = true;	        	
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }
	
	/////////////////////////////////////

	private void czysc()
	{
		try
		{  
			// Deletes only when PackagePath resolves inside /Kamap/download; for example,
			// "/../maps" canonicalises outside the base and nothing is deleted. Any error,
			// including missing options, is swallowed.
			String SD_baza = Environment.getExternalStorageDirectory()+"/Kamap/download";
			String SD_katalog = SD_baza + c_Opcje.pobierz_Opcje.pakiet_do_pobrania.PackagePath;
			if (!lezyWKatalogu(SD_baza, SD_katalog))
				return;
			File katalog = new File(SD_katalog);
			deleteRecursively(katalog);
		} catch (Throwable e) 
		{
			return;	
		}
	}

	private static boolean lezyWKatalogu(String katalog_baza, String sciezka) throws IOException
	{
		String baza = new File(katalog_baza).getCanonicalPath();
		String kanoniczna = new File(sciezka).getCanonicalPath();
		// Canonical paths resolve ".." and links; the added separator keeps a sibling such as
		// /Kamap/download2 from passing as inside /Kamap/download, while the base itself counts as
		// inside.
		return kanoniczna.equals(baza) || kanoniczna.startsWith(baza + File.separator);
	}
	
	private boolean unpackZip(String katalog_baza, String sciezka)
	{       
	     InputStream is = null;
	     ZipInputStream zis = null;
	     try 
	     {
	         String filename;
	         // The trailing separator makes the prefix test below match whole path components
	         // only.
	         String katalog_baza_kanoniczny = new File(katalog_baza).getCanonicalPath() + File.separator;
	         is = new FileInputStream(katalog_baza + sciezka);
	         zis = new ZipInputStream(new BufferedInputStream(is));          
	         ZipEntry ze;
	         byte[] buffer = new byte[1024];
	         int count;

	         while ((ze = zis.getNextEntry()) != null) 
	         {
	             filename = ze.getName();
	             // entries that would land outside the target directory are skipped
	             if (!new File(katalog_baza + filename).getCanonicalPath().startsWith(katalog_baza_kanoniczny))
	             {
	                zis.closeEntry();
	                continue;
	             }
	             // folder
	             if (ze.isDirectory()) 
	             {
	                File fmd = new File(katalog_baza + filename);
	                fmd.mkdirs();
	                continue;
	             }
	             // A file entry whose folder was not created by an earlier directory entry makes
	             // this throw, which ends unpacking with false.
	             FileOutputStream fout = new FileOutputStream(katalog_baza  + filename);
	             try
	             {
	             // wypakowywanie			
	             while ((count = zis.read(buffer)) != -1) 
	             {
	                fout.write(buffer, 0, count);             
	             }
	             } finally
	             {
	                fout.close();
	             }
	             zis.closeEntry();
	         }
	         zis.close();
	         // True only when every entry was read; any throwable prints its trace and gives
	         // false, and the finally block closes zis, or the raw stream if zis was never built.
	         return true;
	     } catch(Throwable e){e.printStackTrace(); return false;}
	     finally
	     {
	         try
	         {
	             if (zis != null) zis.close();
	             else if (is != null) is.close();
	         } catch (IOException e) {}
	     }
	}
	
	/**
	 * Resets the shared flags, then runs three phases, each gated on przerwij_pobieranie: download
	 * every file, check every on-disk length, and install. Once a phase sets the flag, the later
	 * phases are skipped.
	 */
	void downloadPackages()
	{
		int iloscudanych, iloscplikow;

		long wielkosc_pliku;
		try
		{
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = false;
			c_Opcje.pobierz_Opcje.pobieranie_zakonczone = false;
			c_Opcje.pobierz_Opcje.pobieranie_trwa = true;
			c_pobierz_Opcje.c_pakiet pakiet_do_pobrania = c_Opcje.pobierz_Opcje.pakiet_do_pobrania;
			String katalog_baza, katalog, nazwa_pliku, sciezka;
			
			katalog_baza = Environment.getExternalStorageDirectory()+ "/Kamap/download";
									
			katalog = katalog_baza + pakiet_do_pobrania.PackagePath;
			// Throwing here lands in the outer catch, which marks the download aborted and calls
			// wylacz_pobieranie.
			if (!lezyWKatalogu(katalog_baza, katalog))
				throw new IOException("PackagePath poza katalogiem pobierania");
		
			File katalog_download = new File(katalog);		
		    // mkdir creates only the last level of the path.
		    if(!katalog_download.isDirectory())
		    	katalog_download.mkdir();	
		    
			// Reset so the byte total and the elapsed time count from zero for this package.
			c_Opcje.pobierz_Opcje.wielkosc_pobrana = 0;
			c_Opcje.pobierz_Opcje.start_czasu_pobierania = System.currentTimeMillis();
			
			iloscplikow = pakiet_do_pobrania.pliki.size();
			iloscudanych = 0;
			// pobieranie
			if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false)
				for(c_pobierz_Opcje.c_file dane : pakiet_do_pobrania.pliki)
				{
					nazwa_pliku = dane.FileName;
					wielkosc_pliku = dane.Size;
					File plik_lokalny = new File(katalog + nazwa_pliku);
					// Rejects a FileName that escapes the package folder or resolves to the folder
					// itself (for example "/."), aborting the whole package.
					if (!lezyWKatalogu(katalog, katalog + nazwa_pliku)
							|| plik_lokalny.getCanonicalPath().equals(new File(katalog).getCanonicalPath()))
					{
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}
						
					// The remote URL mirrors the local layout: service address, then PackagePath,
					// then FileName.
					sciezka = c_Opcje.pobierz_Opcje.adres_serwisu_z_mapami + pakiet_do_pobrania.PackagePath + nazwa_pliku;
					boolean res = downloadFile(sciezka, katalog+nazwa_pliku, wielkosc_pliku);
					if(res == false) 
					{
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}
					// Counted so that installing requires every listed file to have downloaded,
					// not merely no abort.
					iloscudanych++;
				}

			//sprawdzam czy naprawde pobrane
			if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == false)
				for(c_pobierz_Opcje.c_file dane : pakiet_do_pobrania.pliki)
				{
					nazwa_pliku = dane.FileName;
					wielkosc_pliku = dane.Size;
					File katalog_plik = new File (katalog+nazwa_pliku);
					// File.length is 0 for a missing file, so a missing file fails this check for
					// any non-zero Size.
					if(katalog_plik.length() != wielkosc_pliku)
					{
						c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
						break;
					}					
				}
			
			//jesli pobrano wszystko ok
			if (c_Opcje.pobierz_Opcje.przerwij_pobieranie == false && iloscudanych == iloscplikow)
			{
				//kopiowanie plikow do katalogu docelowego
				Log.d("Pobieranie", "Wszedlem w kopiowanie!!!!");
				File katalog_docelowy_maps = new File(Environment.getExternalStorageDirectory()+ "/Kamap/maps");
				
				if(!katalog_docelowy_maps.isDirectory() || !katalog_docelowy_maps.exists() || !katalog_docelowy_maps.canWrite())
					katalog_docelowy_maps.mkdir();
				
				// Moves download/PackagePath to maps/PackagePath; a false result marks the package
				// aborted.
				boolean zainstalowano = installPackage(Environment.getExternalStorageDirectory()+ "/Kamap/download", pakiet_do_pobrania.PackagePath, Environment.getExternalStorageDirectory()+ "/Kamap/maps");
				
				if (zainstalowano == false) c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;									
			}else
			{
				// The running flag is cleared only on this path; the install path leaves it set.
				c_Opcje.pobierz_Opcje.pobieranie_trwa = false;		
			}
		
			// The maps are reread whether the download succeeded or was aborted, before the status
			// screen sees the end and sends com.toxy.Reload_MAP for the new map.
			new c_Opcje().ReadMaps();
			c_Opcje.pobierz_Opcje.pobieranie_zakonczone = true;
		
			c_Opcje.pobierz_Opcje.wylacz_pobieranie();
		} catch (Throwable t)
		{
			// Any failure in the phases above ends as an abort.
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
			c_Opcje.pobierz_Opcje.pobieranie_trwa = false;
			c_Opcje.pobierz_Opcje.wylacz_pobieranie();
		}
	}

	/**
	 * Children are deleted before their folder because File.delete does not remove a non-empty
	 * directory.
	 */
	void deleteRecursively(File srcDir) {
        if (srcDir.isDirectory()) {
            File[] files = srcDir.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }

        srcDir.delete();
	}
	
	/**
	 * Fetches with up to five GET attempts and 5 s timeouts. Returns true only when a 200 response
	 * body is fully written and its byte count equals spodziewana_wielkosc. When no attempt gets a
	 * 200, it returns false without setting przerwij_pobieranie and leaves that to the caller.
	 */
	boolean downloadFile(String serverPath, String localPath, Long spodziewana_wielkosc) 
	{			
	    int statusCode = 0;
		InputStream is;
		HttpClient client = null;
		FileOutputStream fos = null;
		boolean download = false;
		try
		{	
			// Publishes the staging folder of the current package in the shared options.
			c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment.getExternalStorageDirectory()+"/Kamap/download" + c_Opcje.pobierz_Opcje.pakiet_do_pobrania.PackagePath;
			
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			 
			client = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(serverPath);
			is = null;
			//ponawianie polaczenia 5 razy
			for (int i = 0; i < 5; i++)
			{			
				try 
				{
					HttpResponse r = client.execute(get);
					is = r.getEntity().getContent();
				        
					statusCode = r.getStatusLine().getStatusCode();
					if(statusCode == HttpStatus.SC_OK)
					{
						download = true;
						break;
					}
				} catch (Throwable t)
				{
				}
			}
			if(download == false)
			{
				return false;
			}				
    	    
			fos = new FileOutputStream(new File(localPath));
	
			byte[] buffer = new byte[1024];
	    	int len;
	    	long size = 0;
	    	// The abort flag is checked before writing and after every chunk, so an abort set from
	    	// elsewhere stops within one 1024-byte read, leaving a partial file for czysc.
	    	if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == true) 
	    	{
	    		fos.close();
				return false;
	    	}
	    	// One intent is reused for every progress broadcast; it carries no extras.
	    	Intent i = new Intent(ACTION_NEW_DATA);
	    	while ((len = is.read(buffer)) > 0)
	    	{	    		
			    	fos.write(buffer, 0, len);			    	
			    	size+=len;
			    	// A running total across all files of the package, while size counts only this
			    	// file.
			    	c_Opcje.pobierz_Opcje.wielkosc_pobrana+=len;	
			    	sendBroadcast(i); //wysylam informacje o uaktualnieniu 
			    
			    	if(c_Opcje.pobierz_Opcje.przerwij_pobieranie == true) 
			    	{
			    		fos.close();
			    		return false;
		    		}
	    	}		
	    	fos.close();
	    	// For example, if 2048 bytes are expected but 1500 arrive, the file is rejected and
	    	// the package aborted; a null expected size throws on unboxing and ends in the catch.
	    	if(size != spodziewana_wielkosc) 
	    	{
	    		c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
	    		return false;
	    	}
		}catch (Throwable e) {
			c_Opcje.pobierz_Opcje.przerwij_pobieranie = true;
			return false;
	    } finally {
			if (fos != null)
				try { fos.close(); } catch (IOException e) {}
			if (client != null)
				client.getConnectionManager().shutdown();
	    }
    	return true;
	}
			
	/**
	 * Checks both paths stay inside their bases, moves each file by rename, deletes the emptied
	 * source folder, then unpacks info.zip in the target.
	 */
	boolean installPackage(String katalog_bazaOd, String PackagePath, String katalog_bazaDo)
	{	
		try
		{
		    if (!lezyWKatalogu(katalog_bazaDo, katalog_bazaDo + PackagePath)
		    		|| !lezyWKatalogu(katalog_bazaOd, katalog_bazaOd + PackagePath))
		    	return false;
		    File katalog_docelowy = new File (katalog_bazaDo + PackagePath);
		    if(!katalog_docelowy.isDirectory() || !katalog_docelowy.exists() || !katalog_docelowy.canWrite())
		    	katalog_docelowy.mkdir();
		
		    File katalog_zrodlowy = new File (katalog_bazaOd + PackagePath);
	
		    for (File fromFile : katalog_zrodlowy.listFiles()) 
		    {
		    	String filename = fromFile.getName();
		    	File toFile = new File (katalog_docelowy + "/" + filename);
		    	// A failed rename returns false at once; files moved before it stay in the target.
		    	if (!fromFile.renameTo(toFile))
		    		return false;
		    }
		    deleteRecursively(katalog_zrodlowy);
	
			String plik_info = katalog_bazaDo + PackagePath + "/info.zip";
			if(new File(plik_info).exists())
				unpackZip(katalog_bazaDo + PackagePath+"/", "info.zip");
			return true;
		} catch (Throwable t)
		{
			return false;
		}
	}
}
