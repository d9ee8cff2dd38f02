/*
 * Lets the user pick a stored GPX or KML file holding a route, a track or a set of points, and
 * attach it to the trip being created. Format and kind radio buttons drive refreshFileList, which
 * asks the shared c_Opcje.gpsOpcje objects for matching file paths and shows their bare names in
 * the spinner; picking an item stores the full path. fillWycieczka encodes the choice as a path
 * plus a kind code into a trip record, and restoreWycieczka reverses it. onStart restores once
 * from wycieczkaTworzona, while state saving and restoring go through wycieczkaTMP. Next, Cancel,
 * Back and Home all finish through cancelAndExit, and GPS runs temporarily only between onResume
 * and onPause.
 */
package dalvenor.kamap.wycieczki;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wycieczki_utworz_dodaj_sciezke extends AppCompatActivity {
    public ProgressDialog progressDialog;
    RadioButton kmlRadio, gpxRadio, routeRadio, trackRadio, pointsRadio;
    Spinner spinner;
    /**
     * Full paths from the last search, in the same order as the spinner items, which show the
     * names without directory or extension; a spinner position is used directly as an index here.
     */
    String[] fileNames;
    String selectedFilePath;
    ArrayAdapter<String> adapter;
    c_sciezka razem;
    c_punkty punkty;
    c_act_wycieczki_utworz_dodaj_sciezke activityRef;
    Handler handler = new Handler();
    String name = null;
    String wczesniej = "";
    /**
     * Makes onStart restore from wycieczkaTworzona only on the first start, not every time the
     * activity comes back to the foreground.
     */
    boolean odtworzono = false;
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wycieczki_utworz_dodaj_sciezke);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        activityRef = this;

        // The instance is not kept; the code below reads only static members of c_Opcje.
        new c_Opcje(getApplicationContext());
        
        // When this check passes, c_act_odtwarzanie_widok is started on top, and this activity
        // still finishes its setup underneath.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent mapIntent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(mapIntent);
        }

        kmlRadio = (RadioButton) findViewById(R.id.kml);
        gpxRadio = (RadioButton) findViewById(R.id.gpx);
        routeRadio = (RadioButton) findViewById(R.id.rbtrasy);
        trackRadio = (RadioButton) findViewById(R.id.rbsciezki);
        pointsRadio = (RadioButton) findViewById(R.id.rbpunkty);

        // GPX and track are the defaults; the restore in onStart may replace them with the stored
        // kind code.
        gpxRadio.setChecked(true);
        kmlRadio.setOnClickListener(radio_listener);
        gpxRadio.setOnClickListener(radio_listener);
        trackRadio.setChecked(true);
        routeRadio.setOnClickListener(radio_listener);
        trackRadio.setOnClickListener(radio_listener);
        pointsRadio.setOnClickListener(radio_listener);

        // The spinner starts with an empty adapter; the real list is installed by refreshFileList,
        // which restoreWycieczka calls from onStart.
        String[] s1 = new String[0];
        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, s1);
        emptyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(emptyAdapter);

        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        // dalej
        Button dalej = (Button) findViewById(R.id.Button_dalej);
        // Next writes the selection into wycieczkaTworzona and then leaves exactly like Cancel, so
        // the choice reaches others only through that shared record, not through the result
        // Intent.
        dalej.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fillWycieczka(c_Opcje.wycieczkiOpcje.wycieczkaTworzona);
                cancelAndExit();
            }
        });
        // anuluj
        Button anuluj = (Button) findViewById(R.id.anuluj);
        anuluj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelAndExit();
            }
        });
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_c_act_wycieczki, menu);
        return true;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // cancelAndExit finishes the activity, and the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAndExit();
        }
        return super.onKeyDown(keyCode, event);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelAndExit();
                b = true;
                break;
        }
        // Home is consumed here; every other item goes to the superclass.
        return (b) ? b : super.onOptionsItemSelected(item);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    View.OnClickListener radio_listener = new View.OnClickListener() {
        public void onClick(View v) {
            refreshFileList();
        }
    };
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // pos indexes fileNames directly, because the displayed array was built from it entry
            // by entry in the same order.
            selectedFilePath = fileNames[pos];
        }
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The selection is kept in the shared wycieczkaTMP record rather than in the Bundle, and
        // onRestoreInstanceState reads it back from there.
        fillWycieczka(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreWycieczka(c_Opcje.wycieczkiOpcje.wycieczkaTMP);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart() {
        super.onStart();
        // After recreation this field is false again, so onStart first restores wycieczkaTworzona,
        // then onRestoreInstanceState, which Android calls after onStart, applies wycieczkaTMP on
        // top.
        if (!odtworzono) {
            odtworzono = true;
            restoreWycieczka(c_Opcje.wycieczkiOpcje.wycieczkaTworzona);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    void fillWycieczka(c_wycieczkiOpcje.c_wycieczka wycieczka) {
        // With no file chosen (empty list) the trip gets no track: "" and 0.
        wycieczka.plikSciezki = (selectedFilePath != null) ? selectedFilePath : "";
        // 1 = GPX + track, 2 = GPX + route, 3 = KML + track, 4 = KML + route, 5 = GPX + points,
        // 6 = KML + points.
        wycieczka.rodzajSciezki = (selectedFilePath == null) ? 0 : (gpxRadio.isChecked()) ? ((trackRadio.isChecked()) ? 1 : (pointsRadio.isChecked()) ? 5 : 2)
            : ((trackRadio.isChecked()) ? 3 : (pointsRadio.isChecked()) ? 6 : 4);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    void restoreWycieczka(c_wycieczkiOpcje.c_wycieczka wycieczka) {
        try {
            // Code 0 means no file was chosen, and only the list is refreshed; codes 1 to 6 follow
            // the table in fillWycieczka, e.g. 4 checks route and KML.
            if (wycieczka.rodzajSciezki > 0) {
                if (wycieczka.rodzajSciezki == 1) {
                    trackRadio.setChecked(true);
                    gpxRadio.setChecked(true);
                } else if (wycieczka.rodzajSciezki == 2) {
                    routeRadio.setChecked(true);
                    gpxRadio.setChecked(true);
                } else if (wycieczka.rodzajSciezki == 3) {
                    trackRadio.setChecked(true);
                    kmlRadio.setChecked(true);
                } else if (wycieczka.rodzajSciezki == 4) {
                    routeRadio.setChecked(true);
                    kmlRadio.setChecked(true);
                } else if (wycieczka.rodzajSciezki == 5) {
                    pointsRadio.setChecked(true);
                    gpxRadio.setChecked(true);
                } else if (wycieczka.rodzajSciezki == 6) {
                    pointsRadio.setChecked(true);
                    kmlRadio.setChecked(true);
                }
                // This must run after the radios are set, because refreshFileList reads them to
                // choose the source and extension.
                refreshFileList();
                final String path = wycieczka.plikSciezki;
                // The selection is posted to the main thread 50 ms later, after the new adapter is
                // in place. The stored path is reduced to the displayed name, e.g. "/dir/trip.gpx"
                // becomes "trip", and its position is looked up in that adapter.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                        spinner.setSelection(adapter.getPosition(name));
                    }
                }, 50);
            } else {
                refreshFileList();
            }
        } catch (Throwable exc) {}
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    void refreshFileList() {
        // Route reads gpsOpcje.trasa and track reads gpsOpcje.sciezka, both searched with
        // wyszukaj_sciezki; points read gpsOpcje.punkty through wyszukaj_punkty. The extension is
        // "gpx" or "kml" by the format radio, and if no kind is checked, fileNames keeps its
        // previous value.
        if (routeRadio.isChecked()) {
            razem = c_Opcje.gpsOpcje.trasa;
            fileNames = (gpxRadio.isChecked()) ? razem.wyszukaj_sciezki("gpx") : razem.wyszukaj_sciezki("kml");
        } else if (trackRadio.isChecked()) {
            razem = c_Opcje.gpsOpcje.sciezka;
            fileNames = (gpxRadio.isChecked()) ? razem.wyszukaj_sciezki("gpx") : razem.wyszukaj_sciezki("kml");
        } else if (pointsRadio.isChecked()) {
            punkty = c_Opcje.gpsOpcje.punkty;
            fileNames = (gpxRadio.isChecked()) ? punkty.wyszukaj_punkty("gpx") : punkty.wyszukaj_punkty("kml");
        }
        // The clone only supplies an array of equal length; each entry is then overwritten with
        // its bare name, e.g. "/a/b/my trip.gpx" becomes "my trip".
        String[] fileNames_ = fileNames.clone();
        int n = 0;
        for (String name: fileNames) {
            fileNames_[n] = name.substring(name.lastIndexOf("/") + 1, name.lastIndexOf("."));
            n++;
        }
        // An empty list leaves no file chosen; the spinner reports no selection change for it.
        if (fileNames.length == 0) selectedFilePath = null;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileNames_);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter changes the spinner's contents; selectedFilePath follows through
        // MyOnItemSelectedListener once the spinner reports a selection.
        spinner.setAdapter(adapter);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    void cancelAndExit() {
        Intent data = new Intent();
        data.putExtra("wyjdz", "nie");
        data.putExtra("funkcja", "nic");
        // Result code 1 with wyjdz="nie" and funkcja="nic" is sent the same way for Next, Cancel,
        // Back and Home.
        setResult(1, data);
        finish();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopGPSTymczasowo in onPause, so GPS runs only while this screen is in the
        // foreground.
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }
    
    private void stopOrientation() { // Zatrzymanie orientacji
        // The requested orientation is locked to the current physical one by combining the
        // configuration orientation with the display rotation; e.g. landscape at ROTATION_270
        // gives reverse landscape, and portrait at ROTATION_180 gives reverse portrait.
        int orientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getOrientation();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                return;
            }
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                return;
            }
        }
    }

    /**
     * Builds "?Typ=<t>&Sum=<digest>", where t is "r" for a route, "p" for a track and "w" for
     * points. Any failure, e.g. when no file is selected, returns "".
     */
    private String przygotuj_argumenty() {
    	String typ="", name, name2, rezultat="";
    	try {
	        if (routeRadio.isChecked()) {
	        	typ = "r";
	        } else if (trackRadio.isChecked()) {
	        	typ = "p";
	        } else if (pointsRadio.isChecked()) {
	        	typ = "w";
	        }
	        name = new File(selectedFilePath).getName();
	        int pos = name.lastIndexOf(".");
	        name = name.substring(0,pos);
	        // The base name is cut to 20 characters before the original extension is added back,
	        // then lowercased with spaces removed, e.g. "My Long Trip Name Here.GPX" becomes
	        // "mylongtripnamehe.gpx".
	        if (name.length()>20)
	        	name = name.substring(0,20);
	        name = name + new File(selectedFilePath).getName().substring(new File(selectedFilePath).getName().lastIndexOf("."));
	        name = name.toLowerCase().replace(" ", "");
	
	        c_szyfruj szyfruj = new c_szyfruj(getApplicationContext());
	        // The digest covers a fixed prefix, the type letter and the normalised name, so Sum
	        // depends on both the kind and the file name.
	        name2 = szyfruj.KR_szyfr.Md5Str("SALT_PLACEHOLDER"+typ+name);
	        rezultat = "?Typ="+typ+"&Sum="+name2;
    	} catch (Throwable exc) { }
        return rezultat;
	}
}
