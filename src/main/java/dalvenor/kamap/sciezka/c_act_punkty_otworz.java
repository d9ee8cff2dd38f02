/*
 * Lists the saved point files of one format, opens the chosen file into the shared points object
 * on a background thread, and then closes the screen. The GPX radio button is checked at start,
 * and both radio buttons rebuild the spinner from points.wyszukaj_punkty for the checked format.
 * The spinner shows bare names while files keeps the full strings at the same positions. The open
 * and temp buttons lock the orientation, show a progress dialog and start openThread, which picks
 * the GPX or KML loader from gpxButton and posts a toast through handler. Every exit path goes
 * through cancelAndFinish.
 */
package dalvenor.kamap.sciezka;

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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_punkty_otworz extends AppCompatActivity {

    /**
     * Full strings as returned for the current format; spinner position pos indexes this array, so
     * it must stay in the same order as the adapter's list.
     */
    String[] files;

    RadioButton kmlButton;

    RadioButton gpxButton;

    Spinner fileSpinner;

    /**
     * Stays null until the spinner reports a selection, and the open button ignores clicks while
     * it is null; the temp button sets it directly.
     */
    String selectedFile;

    public ProgressDialog progressDialog;

    /**
     * Shared instance c_Opcje.gpsOpcje.punkty, assigned in onCreate; the loaders write into it.
     */
    c_punkty points;

    /**
     * Created during activity construction on the main thread, so runnables posted to it run on
     * the main thread.
     */
    final Handler handler = new Handler();

    /**
     * Written by openThread on its worker thread and read by showResultToast on the main thread.
     */
    String resultMessage = null;

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // Works because the adapter was built from a clone of files in the same order.
            selectedFile = files[pos];
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * One Thread object held in a field; it reads gpxButton when it runs, not when it is created.
     */
    Thread openThread = new Thread() {
        public void run() {

            // A false return and any Throwable both give the error text, so a message is set on
            // every path that reaches finally.
            try {
                if (gpxButton.isChecked()) {
                    resultMessage = points.OtworzIstniejacyPlikGPX(selectedFile)
                            ? getString(R.string.plik_wczytany_prawidlowo)
                            : getString(R.string.blad_otwarcia_pliku);
                } else {
                    resultMessage = points.OtworzIstniejacyPlikKML(selectedFile)
                            ? getString(R.string.plik_wczytany_prawidlowo)
                            : getString(R.string.blad_otwarcia_pliku);
                }
            } catch (Throwable e) {
                resultMessage = getString(R.string.blad_otwarcia_pliku);
            } finally {
                // Runs on the worker thread whether the load succeeded or failed; the toast is
                // posted so it is created on the main thread.
                stopOrientation();
                progressDialog.dismiss();
                handler.post(showResultToast);
                cancelAndFinish();
            }
        }
    };

    /**
     * Skips the toast when no message was set.
     */
    final Runnable showResultToast = new Runnable() {
        public void run() {
            if (resultMessage != null) {
                Toast.makeText(getApplicationContext(), resultMessage, 2000).show();
            }
        }
    };

    /**
     * Fixes the requested orientation to the current rotation, so the screen does not rotate while
     * the dialog and load are running. For example, a portrait configuration at ROTATION_180
     * becomes reverse portrait, and a landscape one at ROTATION_270 becomes reverse landscape.
     */
    private void stopOrientation() {

        int orientacja = getResources().getConfiguration().orientation;
        int orientacja_odczytana = this.getWindowManager().getDefaultDisplay().getOrientation();

        if (orientacja == Configuration.ORIENTATION_PORTRAIT) { // Pion
            if (orientacja_odczytana == Surface.ROTATION_0 || orientacja_odczytana == Surface.ROTATION_270)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            if (orientacja_odczytana == Surface.ROTATION_90 || orientacja_odczytana == Surface.ROTATION_0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

    }

    /**
     * Shared by both radio buttons, so it reloads whichever format is checked after the click.
     */
    View.OnClickListener formatClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (gpxButton.isChecked()) {
                files = points.wyszukaj_punkty("gpx");
            } else {
                files = points.wyszukaj_punkty("kml");
            }

            // The clone leaves files intact. Each entry is cut to the text between its last "/"
            // and last ".", so "/maps/trasa.gpx" becomes "trasa"; every entry must contain a "."
            // after its last "/".
            String[] rawFiles = files.clone();
            int i = 0;
            for (String rawFile : rawFiles) {
                rawFiles[i] = rawFile.substring(rawFile.lastIndexOf("/") + 1, rawFile.lastIndexOf("."));
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, rawFiles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Clears the old selection so that a path of the other format cannot be opened.
            selectedFile = null;
            fileSpinner.setAdapter(adapter);

            fileSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        }
    };

    /**
     * Result code 1 with wyjdz "nie" and funkcja "nic"; openThread uses the same exit after
     * loading.
     */
    void cancelAndFinish() {
        Intent wynik = new Intent();
        wynik.putExtra("wyjdz", "nie");
        wynik.putExtra("funkcja", "nic");
        setResult(1, wynik);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punkty_otworz);

        ActionBar actionBar = getSupportActionBar(); // add backbutton
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Created before the static c_Opcje calls below; the instance itself is not kept.
        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent ikona = new Intent(getApplicationContext(),
                    c_act_odtwarzanie_widok.class);
            startActivity(ikona);
        }

        kmlButton = findViewById(R.id.kml);
        gpxButton = findViewById(R.id.gpx);
        // Matches the "gpx" list that is loaded below.
        gpxButton.setChecked(true);

        kmlButton.setOnClickListener(formatClickListener);
        gpxButton.setOnClickListener(formatClickListener);

        points = c_Opcje.gpsOpcje.punkty;
        files = points.wyszukaj_punkty("gpx");

        // Same name stripping as in formatClickListener.
        String[] rawFiles = files.clone();
        int i = 0;
        for (String rawFile : rawFiles) {
            rawFiles[i] = rawFile.substring(rawFile.lastIndexOf("/") + 1, rawFile.lastIndexOf("."));
            i++;
        }

        fileSpinner = findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, rawFiles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileSpinner.setAdapter(adapter);

        fileSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        Button tmp = (Button) findViewById(R.id.button_otworz_tmp);

        // The temp button is shown only when zobaczCzyJestPlikTemp reports a temp file.
        if (c_Opcje.gpsOpcje.punkty.zobaczCzyJestPlikTemp() == false) {
            tmp.setVisibility(View.GONE);
        }

        tmp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                stopOrientation();
                progressDialog = ProgressDialog.show(c_act_punkty_otworz.this, "",
                        "Otwieram punkty. Proszę czekać...");

                // Unchecking GPX makes openThread take the KML branch for the temp file.
                gpxButton.setChecked(false);

                selectedFile = c_Opcje.gpsOpcje.punkty.zwrocNazweTMP();

                openThread.start();
            }
        });

        Button otworz = (Button) findViewById(R.id.otworz);
        otworz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedFile == null) return;

                // Any Throwable from showing the dialog or starting the thread is swallowed.
                try {
                    stopOrientation();
                    progressDialog = ProgressDialog.show(c_act_punkty_otworz.this, "",
                            "Otwieram punkty. Proszę czekać...");
                    openThread.start();
                } catch (Throwable err) {
                }
            }
        });

        Button anuluj = (Button) findViewById(R.id.anuluj);
        anuluj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_c_act_punkty, menu);
        return true;
    }

    /**
     * Back runs cancelAndFinish and then still passes the key to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) cancelAndFinish();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                cancelAndFinish();
                return (true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // GPS is stopped while the screen is not in the foreground and restarted in onResume.
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

}
