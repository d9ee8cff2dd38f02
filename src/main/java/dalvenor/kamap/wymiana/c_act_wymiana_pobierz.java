/*
 * Fetches a shared GPS file by a four-character code and saves it under the Kamap folder on
 * external storage. One button does both steps: first it validates the code, builds a query with a
 * checksum and runs Watek_asynchroniczny, whose background step downloads the response and has
 * analizuj_wyniki parse it into the fields typ, nazwa, plikGPX and dane_bip. After a successful
 * parse, pokaz_pobrany_typ sets pobrany and swaps the layouts, so the next press calls
 * zapisz_do_pliku, which writes dane_bip into a per-type folder. Cancel, back, home and a
 * successful save all leave through cofnij_bez_wyniku.
 */
package dalvenor.kamap.wymiana;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wymiana_pobierz extends AppCompatActivity {

    /**
     * Replaced by a new instance at the start of each download, so every request starts from a
     * fresh object.
     */
    c_Httpwyslij httpClient = new c_Httpwyslij();
    String url_prefiks=null;
    /**
     * Full request address, built in the button handler just before the task starts and read by
     * doInBackground.
     */
    String url = "";
    EditText editKod;
    EditText editNazwa;
    TextView textTyp;
    LinearLayout l_gora;
    LinearLayout l_dol;
    c_punkty punkty;
    c_sciezka trasa;
    Button przycisk_pobierz;
    public ProgressDialog progressDialog;
    c_act_wymiana_pobierz activity;
    /**
     * dane_bip holds the payload after the '|' of a successful response; kod is the validated
     * code; nazwa is first the name parsed from the response and later the name typed by the user.
     */
    String dane_bip="",kod="",nazwa="";
    /**
     * pobrany switches the main button from download to save; plikGPX picks the .gpx or .kml
     * extension for both the duplicate check and the saved file.
     */
    boolean pobrany=false,plikGPX=true;
    /**
     * Set to 0, 1 or 2 by analizuj_wyniki from the p_, r_ or w_ prefix; it selects the target
     * folder and the file list checked for duplicates.
     */
    int typ;


    /**
     * Builds the query from kod, so sprawdz_kod must have accepted a code first: for code 1234 it
     * yields ?Kod=1234&Suma= followed by the MD5 text that KR_szyfr computes over a fixed prefix
     * joined to the code.
     */
    private String przygotuj_argumenty()
    {
        c_szyfruj szyfr = new c_szyfruj(this.getApplicationContext());

        String argumenty = "?Kod="+kod+"&Suma="+szyfr.KR_szyfr.Md5Str("SALT_PLACEHOLDER"+kod);

        return argumenty;
    }

    /**
     * Strips spaces and accepts exactly four remaining characters: "12 34" becomes "1234" and is
     * stored in kod, while "123" shows a toast and leaves kod unchanged.
     */
    private boolean sprawdz_kod()
    {
        String kod = editKod.getText().toString();

        kod = kod.replace(" ",""); //usuwa spacje

        boolean wynik = true;

        if (kod.length()!=4)
        {
            wynik = false;
            String napis =  this.getString(R.string.odbieranie_popraw_kod);
            Toast.makeText(this.getApplicationContext(),napis,Toast.LENGTH_LONG).show();
        }
        else
        {
            this.kod = kod;
        }

        return wynik;
    }


    /**
     * Runs the download off the UI thread; the fields below carry the outcome from doInBackground
     * to onPostExecute.
     */
    private class Watek_asynchroniczny extends AsyncTask<String, Void, String>
    {
        boolean wynik_pobierania = false;
        String komunikat = "";
        /**
         * Starts at 1 so a failed request, which never reaches analizuj_wyniki, shows the general
         * error message.
         */
        int blad_nr = 1;

        @Override
        protected String doInBackground(String... params)
        {
            String sciagniete_dane = "";

            httpClient = new c_Httpwyslij();

            // After this call, powodzenie tells whether a response arrived and odpowiedz holds its
            // text.
            httpClient.wyslij(url);

            wynik_pobierania = httpClient.powodzenie;
            if (wynik_pobierania)
            {
                sciagniete_dane = httpClient.odpowiedz;
                // analizuj_wyniki fills typ, nazwa, plikGPX and dane_bip on this background
                // thread; the UI thread reads them only after onPostExecute. Any nonzero code
                // turns the download into a failure.
                blad_nr = analizuj_wyniki(sciagniete_dane);
                if (blad_nr!=0)
                {
                    wynik_pobierania = false;
                }
            }

            // The outcome is carried by wynik_pobierania and blad_nr, not by the return value.
            return null;
        }

        protected void onPreExecute()
        {
            // Locks the current orientation so the screen does not rotate while the progress
            // dialog is up; onPostExecute releases it.
            stopOrientation();
            progressDialog = ProgressDialog.show(c_act_wymiana_pobierz.this, "", "Pobieram dane z serwera. Proszę czekać...");
        }

        protected void onPostExecute(String result)
        {
            // Releases the orientation lock taken in the button handler and in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            progressDialog.dismiss();

            if (wynik_pobierania)
            {
                pokaz_pobrany_typ();
            }
            else
            {
                pokaz_komunikat_bledu(blad_nr);
            }
        }

        protected void onProgressUpdate(Void[] params){}
    }


    /**
     * Code 2, the server's answer for a rejected code, gets its own message; every other code,
     * including 1, gets the general download error.
     */
    void pokaz_komunikat_bledu(int nr)
    {
        String komunikat;

        if (nr==2)
        {
            komunikat = this.getString(R.string.odbieranie_blad_pobierania_kod);
        }
        else
        {
            komunikat = this.getString(R.string.odbieranie_blad_pobierania_ogolny);
        }

        Toast.makeText(this.getApplicationContext(),komunikat,Toast.LENGTH_LONG).show();
    }

    // odpowiedź: "status;przedrostek+nazwa pliku|dane"; zwraca 0 gdy poprawna, 2 dla błędnego kodu, 1 w pozostałych przypadkach
    public int analizuj_wyniki(String dane)
    {
        // Example: "200;p_Trip.gpx|" followed by at least 20 data characters gives typ 0, plikGPX
        // true and nazwa "Trip" and returns 0, while "402;x|..." returns 2.
        int wynik = 1;

        try {
            int i = dane.indexOf("|");

            // The separator must come after at least one character and within the first 40, so a
            // missing '|' or an overlong header leaves the result at 1.
            if ((i > 0) && (i < 40))
            {
                wynik = 1;

                String []tablica;

                String nag = dane.substring(0,i);

                tablica = nag.split(";");

                if (tablica.length>0)
                {
                    if (tablica[0].equals("200"))
                    {
                        wynik = 0;
                    }
                    else if (tablica[0].equals("402"))
                    {
                        wynik = 2;
                    }

                    if (wynik==0)
                    {
                        if (tablica.length!=1)
                        {
                            // The first two characters of the second field select the type; the
                            // rest, extension included, is the file name.
                            String przedrostek = tablica[1].substring(0, 2);
                            nazwa = tablica[1].substring(2, tablica[1].length());

                            if (przedrostek.equals("p_"))
                            {
                                typ = 0;
                            }
                            else if (przedrostek.equals("r_"))
                            {
                                typ = 1;
                            }
                            else if (przedrostek.equals("w_"))
                            {
                                typ = 2;
                            }
                            else
                            {
                                wynik= 1;
                            }

                            if (wynik==0)
                            {
                                // Takes the text from the last dot, so "Trip.v2.gpx" yields
                                // ".gpx"; with no dot, lastIndexOf gives -1, substring throws and
                                // the catch returns 1.
                                przedrostek  = nazwa.substring(nazwa.lastIndexOf("."));

                                if (przedrostek.equals(".gpx"))
                                {
                                    plikGPX = true;
                                }
                                else if (przedrostek.equals(".kml"))
                                {
                                    plikGPX = false;
                                }
                                else {
                                    wynik= 1;
                                }
                            }

                            if (wynik==0) {
                                // nazwa keeps only the part before the last dot, which
                                // pokaz_pobrany_typ puts into the name field.
                                nazwa = nazwa.substring(0, nazwa.lastIndexOf("."));

                                dane_bip = dane.substring(i + 1, dane.length());
                                // Payloads shorter than 20 characters are rejected as malformed.
                                if (dane_bip.length() < 20) {
                                    //coś nie halo z formatem danych
                                    wynik = 1;
                                }
                            }
                        }
                    }
                }
                else
                {
                    wynik = 1;
                }
            }
        } catch (Throwable e) {
            // Any exception, such as a null argument or an out-of-range substring, is reported as
            // the general error 1.
            wynik = 1;
        }
        return wynik;
    }

    /**
     * Returns result code 1 with extras wyjdz=nie and funkcja=nic and closes the activity.
     */
    void cofnij_bez_wyniku()
    {
        Intent dane = new Intent();
        dane.putExtra("wyjdz", "nie");
        dane.putExtra("funkcja", "nic");
        setResult(1, dane);
        finish();
    }

    /**
     * Builds the label from typ and plikGPX, e.g. typ 1 with plikGPX false gives " trasy typu
     * kml". It then turns the button into save and swaps the code panel for the name panel
     * prefilled with nazwa.
     */
    void pokaz_pobrany_typ()
    {
        String typ_tekst = "";

        if (typ==0)
        {
            typ_tekst = " śladu typu ";
        }
        else if (typ==1)
        {
            typ_tekst = " trasy typu ";
        }
        else if (typ==2)
        {
            typ_tekst = " punktów typu ";
        }

        if (plikGPX)
        {
            typ_tekst += "gpx";
        }
        else
        {
            typ_tekst += "kml";
        }
        // From here on, the main button calls zapisz_do_pliku instead of downloading again.
        pobrany = true;
        textTyp.setText(this.getString(R.string.odbieranie_pobrany_typ)+typ_tekst);
        przycisk_pobierz.setText(this.getString(R.string.odbieranie_guzik_zapisz));
        editNazwa.setText(nazwa);
        l_gora.setVisibility(View.GONE);
        l_dol.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the configuration orientation and the display rotation to a fixed requested
     * orientation. Portrait with rotation 0 or 270 keeps portrait, other portrait rotations get
     * reverse portrait, landscape with rotation 0 or 90 gets landscape, and anything else gets
     * reverse landscape.
     */
    private void stopOrientation()
    {
        int orientation = this.getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();
        int targetOrientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if((rotation == Surface.ROTATION_0)||(rotation == Surface.ROTATION_270))
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
            else
            {
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ;
            }
        }
        else
        {
            if((rotation == Surface.ROTATION_90)||(rotation == Surface.ROTATION_0))
            {
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ;
            }
            else
            {
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE  ;
            }
        }

        setRequestedOrientation(targetOrientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wymiana_pobierz);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        activity = this;
        // The instance is discarded; the constructor is called for its effect, and the code below
        // uses only c_Opcje's static members.
        new c_Opcje(getApplicationContext());
        // When replay is due, c_act_odtwarzanie_widok is started on top of this screen, which
        // still finishes its own setup.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
        {
            Intent intent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(intent);
        }

        editKod = (EditText)findViewById(R.id.edit_kod);
        editNazwa = (EditText)findViewById(R.id.edit_nazwa_pliku);
        textTyp = (TextView)findViewById(R.id.textView_typ);
        l_gora = (LinearLayout)findViewById(R.id.linearLayout_gora);
        l_dol = (LinearLayout)findViewById(R.id.linearLayout_dol);
        przycisk_pobierz = (Button)findViewById(R.id.button_pobierz);

        // Starts in download mode, with code entry visible and name entry hidden.
        l_gora.setVisibility(View.VISIBLE);
        l_dol.setVisibility(View.GONE);

        przycisk_pobierz.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Before a successful download the press fetches; afterwards it saves.
                if (!pobrany)
                {
                    try
                    {
                        boolean prawidlowy_format = sprawdz_kod();
                        if (prawidlowy_format)
                        {
                            // Locks orientation before the task starts; onPreExecute locks it
                            // again and onPostExecute releases it.
                            stopOrientation();
                            // The query needs kod, which sprawdz_kod stored just above.
                            url = "http://exchange.example/odbierz.php" + przygotuj_argumenty();
                            Watek_asynchroniczny watek = new Watek_asynchroniczny();
                            watek.execute("");
                        }
                    }
                    catch (Throwable t)
                    {
                        // Any failure while preparing or starting the task shows the general
                        // error, and the screen stays in download mode.
                        pokaz_komunikat_bledu(1);
                    }
                }
                else
                {
                    zapisz_do_pliku();
                }
            }
        });

        Button bw = (Button)findViewById(R.id.anuluj);
        bw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cofnij_bez_wyniku();
            }
        });
    }

    /**
     * Saves dane_bip as the Kamap folder plus the type folder plus the name, ending in .gpx or
     * .kml. A taken or invalid name shows a toast and keeps the screen open; success shows a toast
     * and leaves through cofnij_bez_wyniku; any exception shows the save-error toast.
     */
    void zapisz_do_pliku()
    {
        try
        {
            String folder = Environment.getExternalStorageDirectory() + "/Kamap/";
            // Replaces the parsed name with the user's edited one before sprawdz_istnienie_nazwy
            // runs, since that check compares against nazwa.
            nazwa = editNazwa.getText().toString();
            nazwa = nazwa.replace(" ",""); //usuwa spacje

            if (typ == 1)
            {
                // The per-type folder name comes from c_Opcje.gpsOpcje and is appended right after
                // "/Kamap/".
                folder += c_Opcje.gpsOpcje.trasa.folder;
            }
            else if (typ == 0)
            {
                folder += c_Opcje.gpsOpcje.sciezka.folder;
            }
            else if (typ == 2)
            {
                folder += c_Opcje.gpsOpcje.punkty.folder;
            }

            // Checked before the extension is added, because the lookup compares bare names.
            boolean wynik = sprawdz_istnienie_nazwy();
            if (wynik)
            {
                String str = this.getString(R.string.odbieranie_blad_nazwa_istnieje);
                Toast.makeText(this.getApplicationContext(),str,Toast.LENGTH_LONG).show();
                return;
            }

            String plik = folder+nazwa;

            if (plikGPX)
            {
                plik+=".gpx";
            }
            else
            {
                plik+=".kml";
            }

            // Rejects a path whose canonical form cannot be resolved, and a name with a separator
            // that could point outside the target folder.
            if (!isFilenameValid(plik) || !jestSamaNazwa(nazwa))
            {
                String str = this.getString(R.string.odbieranie_blad_nazwa_nieprawidlowa);
                Toast.makeText(this.getApplicationContext(),str,Toast.LENGTH_LONG).show();
            }
            else
            {
                // Opened in append mode; the finally block closes the stream even if writing
                // fails, and a write failure still reaches the catch below.
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(plik, true));
                try
                {
                    out.write(dane_bip);
                }
                finally
                {
                    out.close();
                }
                String str = this.getString(R.string.odbieranie_powodzenie_zapisu);
                Toast.makeText(this.getApplicationContext(), str, Toast.LENGTH_LONG).show();
                cofnij_bez_wyniku();
            }
        }
        catch (Throwable t)
        {
            String str = this.getString(R.string.odbieranie_blad_blad_zapisu);
            Toast.makeText(this.getApplicationContext(),str,Toast.LENGTH_LONG).show();
        }

    }

    private boolean jestSamaNazwa(String nazwa_pliku)
    {
        // True only when the name contains neither '/' nor the platform's separator.
        return nazwa_pliku.indexOf('/') < 0 && nazwa_pliku.indexOf(File.separatorChar) < 0;
    }

    /**
     * Returns false only when getCanonicalPath throws for the path; a path that resolves passes
     * whether or not the file exists.
     */
    public boolean isFilenameValid(String nazwa_pliku)
    {
        boolean wynik = true;

        File plik = new File(nazwa_pliku);
        try
        {
            plik.getCanonicalPath();
        }
        catch (Throwable t)
        {
            wynik = false;
        }

        return wynik;
    }

    /**
     * Reports true when a file of the same type and extension already has this name, ignoring
     * case; e.g. an entry ending in "/Trip.gpx" matches a nazwa of "trip".
     */
    boolean sprawdz_istnienie_nazwy()
    {
        boolean wynik = true;
        String[] listaPlikow = new String[]{};

        try
        {
            if (typ == 1)
            {
                trasa = c_Opcje.gpsOpcje.trasa;
                if (!plikGPX)
                {
                    listaPlikow = trasa.wyszukaj_sciezki("kml");
                }
                else
                {
                    listaPlikow = trasa.wyszukaj_sciezki("gpx");
                }
            }
            else if (typ == 0)
            {
                trasa = c_Opcje.gpsOpcje.sciezka;
                if (!plikGPX)
                {
                    listaPlikow = trasa.wyszukaj_sciezki("kml");
                }
                else
                {
                    listaPlikow = trasa.wyszukaj_sciezki("gpx");
                }
            }
            else if (typ == 2)
            {
                punkty = c_Opcje.gpsOpcje.punkty;

                if (plikGPX)
                {
                    listaPlikow = punkty.wyszukaj_punkty("gpx");
                }
                else
                {
                    listaPlikow = punkty.wyszukaj_punkty("kml");
                }
            }

            boolean czyIstnieje = false;
            String plik="";

            for (int i=0; i<listaPlikow.length;i++)
            {
                // Strips the directory and the last extension, so "a/b/Trip.gpx" becomes "Trip";
                // an entry with no dot makes substring throw.
                plik = listaPlikow[i].substring(listaPlikow[i].lastIndexOf("/")+1,listaPlikow[i].lastIndexOf("."));
                if (plik.equalsIgnoreCase(nazwa))
                {
                    czyIstnieje = true;
                    break;
                }
            }

            if (czyIstnieje)
            {
                wynik = true;
            }
            else
            {
                wynik = false;
            }
        }
        catch (Throwable t)
        {
            // Any failure while listing or parsing counts as the name being taken, so
            // zapisz_do_pliku refuses to save.
            wynik = true;
        }

        return wynik;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_c_act_wymiana, menu);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back sends the same empty result as cancel before the default handling runs.
            cofnij_bez_wyniku();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar up arrow, enabled in onCreate, leaves like cancel and consumes the
            // event.
            case android.R.id.home:

                cofnij_bez_wyniku();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // GPS is paused while this screen is in the background and restarted in onResume.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
