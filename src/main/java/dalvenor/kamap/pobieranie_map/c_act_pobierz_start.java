/*
 * Start screen for fetching map lists: three buttons pick a list address and a listType, then run
 * Watek_asynchroniczny, which saves the list to a file on external storage, opens it through
 * pobierz_Opcje and, for types 0 and 1, filters packages by publisher. The fourth button opens a
 * serial-number dialog whose search button runs the second task; that task queries with the
 * serial, reads a one-digit status prefix through parseIndexStatus into indexStatus and
 * indexContent, and writes the content to the same list file. Both tasks share progressDialog,
 * which onPreExecute creates and onPostExecute dismisses. Both also lock the screen orientation
 * while they run. On success either task finishes this activity and opens c_act_pobierz_lista_map;
 * on failure it shows a toast.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_start extends Activity  {

	/**
	 * Set by each button just before a task starts; downloadIndex appends its query parameters
	 * directly after this value, while downloadMapList uses it unchanged.
	 */
	String listUrl = "";
    /**
     * One field shared by both tasks, so it always holds the most recently shown dialog;
     * onPostExecute dismisses whatever it points to.
     */
    public ProgressDialog progressDialog;
    final Context activityContext = this;
    
    String serialNumber = "";
    boolean serialValid = false;
    
    int indexStatus = 6;				// sprawdzenie indeksu: 2 = index OK, 3 = blad pobierania indeksu, 4 = blad dekodowania, 5 = plik nic nie zawiera, 6 = nie dotyczy
    /**
     * Assigned only inside catch blocks; the list task shows it only when it is non-null, so a
     * plain non-200 response ends with no toast.
     */
    String errorMessage;
    int listType = 0;					// 0 - lista zwykla, 1 - lista KompasMAP, 2 - lista starych map
    /**
     * Filled by parseIndexStatus and written to the list file by downloadIndex; it is empty unless
     * the decoded status is 2.
     */
    String indexContent = "";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pobierz_start);

        // ustawienie opcji
        new c_Opcje(getApplicationContext()); 

        // When the playback check passes, the slideshow activity is started on top, but setup of
        // this screen still continues below.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
    	{
        	// Uruchomienie okna pokazu slajdow
        	Intent intent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
    		startActivity(intent);
    	}

        ((Button)findViewById(R.id.button_pobierz_Galileos)).setOnClickListener(new Button.OnClickListener() {
            	public void onClick(View v) {
            		try
            		{	
	            		// Types 0 and 1 fetch the same list; the only difference is the publisher
	            		// filter that doInBackground applies after parsing.
	            		listUrl = getString(R.string.kamap_lista_map);
	                    listType = 0;
	                    new Watek_asynchroniczny().execute("");
            		}
            		catch (Throwable ex)
                    {
                    	Toast.makeText(getApplicationContext(), R.string.pobierz_blad_pobrania_indeksu, Toast.LENGTH_LONG).show();
                    }
                }
           });

        ((Button)findViewById(R.id.button_pobierz_Compass)).setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		try
        		{	
	        		listUrl = getString(R.string.kamap_lista_map);
	                listType = 1;
	                new Watek_asynchroniczny().execute("");
        		}
        		catch (Throwable ex)
                {
                	Toast.makeText(getApplicationContext(), R.string.pobierz_blad_pobrania_indeksu, Toast.LENGTH_LONG).show();
                }
            }
       });

      ((Button)findViewById(R.id.button_pobierz_liste_stare)).setOnClickListener(new Button.OnClickListener() {
      	public void onClick(View v) {
      		try
      		{	
	      		listUrl = getString(R.string.kamap_lista_map_starych);
	              listType = 2;
	              new Watek_asynchroniczny().execute("");
      		}
      		catch (Throwable ex)
            {
            	Toast.makeText(getApplicationContext(), R.string.pobierz_blad_pobrania_indeksu, Toast.LENGTH_LONG).show();
            }
          }
     });

        ((Button)findViewById(R.id.button_pobierz_liste_numer_seryjny)).setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		try
        		{	
        			// Showing the dialog returns at once; the search itself runs only when the
        			// dialog's button is pressed with a serial of at least three characters.
        			listUrl = "http://rejestracja.example/wyszukaj_mape_numer.php?";
                    
                    showSerialDialog();
                    
                    listType = 2;
        		}
        		catch (Throwable ex)
                {
                	Toast.makeText(getApplicationContext(), R.string.pobierz_blad_pobrania_indeksu, Toast.LENGTH_LONG).show();
                }
            }
       });

        // While a download is already in progress, this screen closes and the progress screen
        // opens instead, so the listeners above are never reached by the user.
        if (c_Opcje.pobierz_Opcje.pobieranie_trwa == true)
        {
        	finish();
        	
        	// otworz okno stanu pobierania
        	Intent intent = new Intent(getApplicationContext(), c_act_pobierz_stan_pobierania.class);
        	startActivity(intent);
        }
    }
    
    // zakoncz aktywnosc, gdy uzytkownik wybierze przycisk BACK
    void cancelAndFinish()
    {
		// zakoncz te aktywnosc
		Intent returnIntent = new Intent();
		// These extras travel back with result code 1 to whichever activity started this one for a
		// result; finish() then closes the screen.
		returnIntent.putExtra("wyjdz", "nie");
		returnIntent.putExtra("funkcja", "nic");
		setResult(1, returnIntent);     
		finish();	
    }
    
    // pobranie indeksu map po numerze seryjnym
    boolean downloadIndex(String numer_seryjny)
    {
    	String sz_url = "";
    	
		HttpResponse response = null;
    	HttpClient client;
	    HttpGet post;
	    InputStream st = null;
	    int code1 = 0;

	    try
	    {   
	    	// Reset first, so a request that never gets a 200 leaves 6 and the search task shows
	    	// its general error message.
	    	indexStatus = 6;
	    	c_szyfruj szyfruj = new c_szyfruj(getApplicationContext());
	        
	    	// The serial is trimmed before it is encoded and hashed, so both parameters use the
	    	// same value; for example " AB12 " becomes "AB12".
	    	numer_seryjny = numer_seryjny.trim();
	    	sz_url = listUrl;
	    	// Builds listUrl + "sr=" + URL-encoded serial + "&md=" + the Md5Str value of "kz"
	    	// followed by the serial.
	    	sz_url += "sr=" + URLEncoder.encode(numer_seryjny, "UTF-8") + "&md=" + szyfruj.KR_szyfr.Md5Str("kz" + numer_seryjny);
	    	
	    	// podaj katalog i plik listy
	    	c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment.getExternalStorageDirectory() + "/Kamap/download";
	    	// Both download methods write to this same path, and the list is later opened from it.
	    	c_Opcje.pobierz_Opcje.plik_listy = c_Opcje.pobierz_Opcje.katalog_pobieranie + "/map_list.xml";
	    	
	    	// utworzenie folderu dla pobieranych plikow
    		File pomoc = new File(c_Opcje.pobierz_Opcje.katalog_pobieranie + "/");
    		// mkdir creates only the last directory level; if it fails, the later file write
    		// throws and the outer catch returns false.
    		if (!pomoc.isDirectory())
    			pomoc.mkdir();
	    	
	    	// Pobranie pliku listy map
	    	
	    	int timeoutConnection = 5000;
	        int timeoutSocket = 5000;

	        BasicHttpParams httpParameters = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client = new DefaultHttpClient(httpParameters);
			post = new HttpGet(sz_url);
			code1 = 0;
			// wykonaj polecenie query 5x, jesli blad polaczenia
			for (int i = 0; i < 5; i++)
			{
				try
				{
					response = client.execute(post);
					st = response.getEntity().getContent();
					code1 = response.getStatusLine().getStatusCode();
					if (code1 == 200)
						break;		// zakoncz procedure
				}
				catch (Throwable e)
				{
					// blad wykonania zapytania
				}
			}
			if (code1 != 200)
    		{
    			return false;
    		}

			// przygotuj czytnik odpowiedzi :					
			BufferedReader reader = new BufferedReader(new InputStreamReader(st));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try
			{
		        
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line + "\n");        
			}
			}
			finally
			{
				reader.close();
			}
			
			// Example: "2<data>\n" decodes to status 2 with indexContent "<data>"; "5\n" gives 5
			// and empty content.
			indexStatus = parseIndexStatus(sb.toString());		// dekoduj stan z indeksu
			if (indexStatus != 2)			// wyniki dekodowania stanu indeksu != 2 ? 
			{
				return false;			// jesli tak, zakoncz pobieranie indeksu
			}
			
			try
	        {
				File dataWriter = new File(c_Opcje.pobierz_Opcje.plik_listy);
				BufferedWriter bw = new BufferedWriter(new FileWriter(dataWriter));
				try
				{
					bw.write(indexContent);
				}
				finally
				{
					bw.close();
				}
	        }
	        catch(Throwable ex)
	        {
	        	errorMessage = getString(R.string.pobierz_blad_pobrania_indeksu);
	        	return false;
	        }
			
			// sprawdz , czy udalo sie pobrac plik
    		File temp = new File (c_Opcje.pobierz_Opcje.plik_listy);
    		// A file shorter than 10 bytes is treated as a failed download.
    		if (temp.length() < 10)
    			return false;
    		else
    			return true;  
	    }
	    catch (Throwable e)
	    {
	    	errorMessage = getString(R.string.pobierz_blad_pobrania_indeksu);
    		return false;
     	}
    }

    // dekodowanie stanu indeksu na postawie iformacji uzyskanej z zapytania
    int parseIndexStatus(String stanWyszukiwania)
    {
    	// This local hides the field; the caller stores the returned value into the field itself.
    	int indexStatus = 6;
    	
    	try
    	{
    		String szInd, szResp;
    		int stan;
    		
    		// The first character must be a digit; an empty string or a non-digit throws and the
    		// catch returns 6.
    		szInd = stanWyszukiwania.substring(0, 1);
    		stan = Integer.parseInt(szInd);
    		// Digits outside 2..6 fold into 6, so "7xyz" and "1" both give 6.
    		if (stan < 2 || stan > 6)
    			stan = 6;
    		
    		indexStatus = stan;
    		
    		// pobierz kod indeksu ktory bedzie zawieral dane
    		szResp = "";
    		if (stan == 2)
    		{
    			// Drops the status digit and the final character, which is the "\n" that
    			// downloadIndex appended; "2\n" gives an empty string.
    			szResp = stanWyszukiwania.substring(1, stanWyszukiwania.length() - 1);
    		}
    		// Set for every decoded status, empty unless it is 2; when an exception occurs, the
    		// previous content stays.
    		indexContent = szResp;
    	}
    	catch (Throwable ex)
    	{
    		indexStatus = 6;
    	}
    	
    	return indexStatus;
    }

    // pobranie listy map
    boolean downloadMapList()
    {
    	HttpResponse response = null;
    	HttpClient client;
	    HttpGet post;
	    InputStream st = null;
	    int code1 = 0;

	    try
	    {   
	    	String adres = listUrl;
	
	    	// podaj katalog i plik listy
	    	c_Opcje.pobierz_Opcje.katalog_pobieranie = Environment.getExternalStorageDirectory() + "/Kamap/download";
	    	c_Opcje.pobierz_Opcje.plik_listy = c_Opcje.pobierz_Opcje.katalog_pobieranie + "/map_list.xml";
	    	
	    	// utworzenie folderu dla pobieranych plikow
    		File pomoc = new File(c_Opcje.pobierz_Opcje.katalog_pobieranie + "/");
    		if (!pomoc.isDirectory())
    			pomoc.mkdir();
	    	
	    	// Pobranie pliku listy map
	    	
	    	int timeoutConnection = 5000;
	        int timeoutSocket = 5000;

	        BasicHttpParams httpParameters = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client = new DefaultHttpClient(httpParameters);
			post = new HttpGet(adres);
			code1 = 0;
			// wykonaj polecenie query 5x, jesli blad polaczenia
			for (int i = 0; i < 5; i++)
			{
				try
				{
					response = client.execute(post);
					st = response.getEntity().getContent();
					code1 = response.getStatusLine().getStatusCode();
					if (code1 == 200)
						break;		// zakoncz procedure
				}
				catch (Throwable e)
				{
					// blad wykonania zapytania
				}
			}
			if (code1 != 200)
    		{
    			return false;
    		}

			
			// tworzenie pliku przy pomocy przeplywu bajtow
			FileOutputStream fos = null;
			try
			{
			fos = new FileOutputStream(new File(c_Opcje.pobierz_Opcje.plik_listy));
			// przeplyw bajtow odczytu utworzony wczesniej
			// odczytywane dane beda zapisywane do tej czesci pamieci
			byte[] buffer = new byte[1024];
			int len1 = 0;
			/* ta konstrukcja wczytuje IS (czesc bajtow) do bufora, 
			 * jesli nie bedzie nic wiecej do przeczytania zwroci -1
			 */
			while ((len1 = st.read(buffer)) > 0)
			{
				fos.write(buffer, 0, len1);
			}
			
			}
			finally
			{
				if (fos != null)
					fos.close();
				// Closed in finally, so the response stream is released even when the output file
				// cannot be opened; that exception then reaches the outer catch.
				st.close();
			}
			
			// sprawdz , czy udalo sie pobrac plik
    		File temp = new File (c_Opcje.pobierz_Opcje.plik_listy);
    		if (temp.length() < 10)
    			return false;
    		else
    			return true;
	    }
	    catch (Throwable e)
	    {
	    	errorMessage = getString(R.string.pobierz_blad_pobrania_indeksu);
    		return false;
     	}
    }
    
    // pobranie listy map w watku asynchronicznym
    private class Watek_asynchroniczny extends AsyncTask<String, Void, String> 
    {
    	/**
    	 * Written in doInBackground and read on the UI thread in onPostExecute.
    	 */
    	boolean complete = false;
    	
    	@Override
        protected String doInBackground(String... params) 
        {    
    		complete = downloadMapList();

    		if (complete == true)
    		{
    			// otworz plik z lista map
    			complete = c_Opcje.pobierz_Opcje.OtworzPlikListyMap();
    		
    			if (listType == 0)		// jesli lista normalna, usun z niej lista KompasMap
    				c_Opcje.pobierz_Opcje.removeCompassPackages();
    			else if (listType == 1)		// jesli lista KompasMAP, usun z niej lista zwykla
    				c_Opcje.pobierz_Opcje.removeNonCompassPackages();
    		}
    		
    		return null;
        }
		  
        @Override
        protected void onProgressUpdate(Void... progress) 
        {
        }
		
        @Override
        protected void onPostExecute(String result) 
        {
        	// Releases the orientation lock that onPreExecute set through stopOrientation.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	
        	progressDialog.dismiss();
    		
    		if (complete == true)
    		{
    			// This activity finishes before the list screen opens, so Back from the list does
    			// not return here.
    			finish();
    			
    			Intent intent = new Intent(getApplicationContext(), c_act_pobierz_lista_map.class);
    			startActivity(intent);
    		}
    		else
    		{
    			// jesli sa bledne dane, wyswietl komunikat blendeu
    			if (errorMessage != null)
    				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    		}
    	}
		  
        @Override
        protected void onPreExecute() 
        {
        	stopOrientation();
        	
    		progressDialog = ProgressDialog.show(c_act_pobierz_start.this, "", "Pobieram listę map z Internetu. Proszę czekać...");
        }
    }

 // wylacz tryb obrotu ekranu
    private void stopOrientation()
    {
    	// rotate is the display rotation 0..3; for example, landscape at rotation 1 locks LANDSCAPE
    	// and at rotation 3 locks REVERSE_LANDSCAPE.
    	int orientation = getResources().getConfiguration().orientation;
    	int rotate = getWindowManager().getDefaultDisplay().getOrientation();
    	
    	if (orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		// In portrait, rotation 0 or 270 locks PORTRAIT and rotation 90 or 180 locks
    		// REVERSE_PORTRAIT; in landscape, 0 or 90 locks LANDSCAPE and the rest lock
    		// REVERSE_LANDSCAPE.
    		if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_270)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		else
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    	}
    	else
    	{
    		if (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_90)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		else
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	}
    }
    
    // obsluga przycisku Back
    @Override
    public boolean onKeyDown(int codice, KeyEvent evento) 
    {
    	// The event still reaches super after the result is set.
    	if (codice == KeyEvent.KEYCODE_BACK)
    	{
    		cancelAndFinish();
    	}
    	
    	return (super.onKeyDown(codice, evento));
    }
    
    @Override
    protected void onPause() {
       // Paired with onResume, so each start call made on resume is matched by a stop call when
       // the screen leaves the foreground.
       super.onPause();
       
       // zatrzymaj GPS w wymuszonym trybie pobierania danych
		c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }
    
    @Override
    protected void onResume() {
       super.onResume();
       
     //ustaw telefon w tryb pobierania danych
		c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
    
    // wyswietl okno do wprowadzania przez uzytkownika numeru seryjnego mapy
    void showSerialDialog()
    {
    	final Dialog dialog = new Dialog(activityContext);
    	dialog.setContentView(R.layout.pobierz_numer_seryjny);
    	dialog.setTitle("Wyszukaj");
    	
    	serialValid = false;
    	
    	((Button)dialog.findViewById(R.id.button_szukaj_mape)).setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText editTextSZ_SN = (EditText)dialog.findViewById(R.id.editText_sn);
					
					serialNumber = editTextSZ_SN.getText().toString();
					// The length is checked before trimming, so "AB" is rejected and the dialog
					// stays open, while "  A" passes here and downloadIndex trims it later.
					if (serialNumber.length() < 3)
					{
						Toast.makeText(getApplicationContext(), "Podaj poprawny numer seryjny", Toast.LENGTH_SHORT).show();
						serialValid = false;
						return;
					}
					else serialValid = true;
					
					// The task reads the serialNumber field in the background; it is started
					// before the dialog is dismissed.
					new Watek_asynchroniczny_wyszukanie_mapy_numer_seryjny().execute("");

					dialog.dismiss();
				}
       });

    	// pokaz okno dialogowe
    	
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    	// The copied window attributes are widened to full width and applied only after show().
    	params.copyFrom(dialog.getWindow().getAttributes());
    	params.width = WindowManager.LayoutParams.FILL_PARENT;
    	
    	dialog.show();

    	dialog.getWindow().setAttributes(params);
    }
    
    // wyszukanie mapy po numerze seryjnym, watek asynchroniczny
    private class Watek_asynchroniczny_wyszukanie_mapy_numer_seryjny extends AsyncTask<String, Void, String> 
    {
    	/**
    	 * This starting value is always replaced by the result of downloadIndex before
    	 * onPostExecute reads it.
    	 */
    	boolean complete = true;
    	
    	@Override
        protected String doInBackground(String... params) 
        {    
    		complete = downloadIndex(serialNumber);

    		if (complete == true)
    		{
    			// otworz plik z lista map
    			complete = c_Opcje.pobierz_Opcje.OtworzPlikListyMap();
    		}
    		
    		return null;
        }
		  
        @Override
        protected void onProgressUpdate(Void... progress) 
        {
        	
        }
		
        @Override
        protected void onPostExecute(String result) 
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	
        	progressDialog.dismiss();
    		
    		// Both checks are needed: if the status is 2 but the file write or parse fails, the
    		// else branch runs and, since 2 matches no case, shows the general message.
    		if (complete == true && indexStatus == 2)
    		{
    			finish();
    			
    			Intent intent = new Intent(getApplicationContext(), c_act_pobierz_lista_map.class);
    			startActivity(intent);
    		}
    		else
    		{
    			Toast toast;
    			if (indexStatus == 3)
    			{
    				// blad pobrania indeksu
    				toast = Toast.makeText(getApplicationContext(), getString(R.string.pobierz_blad_pobrania_szukaj_indeksu),Toast.LENGTH_SHORT);
    			}
    			else if (indexStatus == 4)
    			{
    				// blad dekodowania, nie ma takiego numeru seryjnego
    				toast = Toast.makeText(getApplicationContext(), getString(R.string.pobierz_blad_pobrania_szukaj_nieprawidlowy_numer),Toast.LENGTH_LONG);
    			}
    			else if (indexStatus == 5)
    			{
    				// plik nic nie zawiera, nie ma map dla podanego numeru seryjnego
    				toast = Toast.makeText(getApplicationContext(), getString(R.string.pobierz_blad_pobrania_szukaj_brak_instalatora),Toast.LENGTH_LONG);
    			}
    			else
    			{
    				// inny blad
    				toast = Toast.makeText(getApplicationContext(), getString(R.string.pobierz_blad_pobrania_szukaj_ogolny),Toast.LENGTH_SHORT);
    			}

    			toast.show();
    		}
    	}
		  
        @Override
        protected void onPreExecute() 
        {
        	stopOrientation();
        	
    		// Replaces the shared progressDialog field that onPostExecute of this task dismisses.
    		progressDialog = ProgressDialog.show(c_act_pobierz_start.this, "", "Pobieram informacje o mapie z Internetu. Proszę czekać...");
        }
    }
}
