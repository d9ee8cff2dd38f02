/*
 * Shows the waypoint names of the shared c_Opcje.gpsOpcje.punkty in a spinner and acts on the
 * waypoint chosen by name. Delete asks for confirmation, then runs Watek_asynchroniczny, which
 * calls points.Usun off the main thread and then either refills the spinner or closes the screen
 * once no waypoints remain. Show stores the waypoint's coordinates in c_Opcje. The two guidance
 * buttons store the waypoint's list index in c_Opcje.numer_punktu_idz_do with wyswietlaj_idz_do
 * set. Every exit returns result code 1 with wyjdz "tak" or "nie".
 */
package dalvenor.kamap.sciezka;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_punkty_przegladaj extends AppCompatActivity {

    c_punkty points;

    /**
     * Null until the spinner reports a selection. Lookups compare names, so the first waypoint
     * with a matching name wins when names repeat.
     */
    String selectedName;

    Spinner pointSpinner;

    public ProgressDialog progressDialog;

    String resultMessage = null;

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // Takes the displayed text rather than the position, so later lookups go by name.
            selectedName = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * onPreExecute locks the orientation and shows the dialog on the main thread. doInBackground
     * deletes the waypoint off the main thread. onPostExecute then releases the lock, shows the
     * toast and refreshes or closes the screen.
     */
    private class Watek_asynchroniczny extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... linki) {

            // A false result and any Throwable both give the save-error text. The returned null is
            // not used, because onPostExecute reads resultMessage instead.
            try {

                if (points.Usun(selectedName)) {
                    resultMessage = getString(R.string.punkt_usunieto);
                } else {
                    resultMessage = getString(R.string.blad_zapisu_pliku);
                }

            } catch (Throwable err) {
                resultMessage = getString(R.string.blad_zapisu_pliku);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        protected void onPostExecute(String wynik) {

            // UNSPECIFIED removes the orientation lock set by stopOrientation in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            progressDialog.dismiss();

            if (resultMessage != null) {
                Toast.makeText(getApplicationContext(), resultMessage, 2000).show();
            }

            try {

                // With no waypoints left there is nothing to browse, so the screen closes;
                // otherwise the spinner is rebuilt. Throwables here are swallowed.
                if (points.punkty.size() == 0) {
                    cancelAndFinish();
                } else {
                    wczytajPunkty();
                }

            } catch (Throwable err) {
            }
        }

        @Override
        protected void onPreExecute() {
            stopOrientation();
            progressDialog = ProgressDialog.show(c_act_punkty_przegladaj.this, "",
                    "Usuwam punkt. Proszę czekać...");
        }
    }

    /**
     * Same orientation mapping as in the open-file screen: portrait at ROTATION_0 or ROTATION_270
     * becomes portrait, landscape at ROTATION_0 or ROTATION_90 becomes landscape, and any other
     * rotation becomes the reverse.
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
     * Rebuilds the spinner from the current waypoints in list order, after a deletion has changed
     * the list.
     */
    private void wczytajPunkty() {
        String[] punkty = new String[points.punkty.size()];

        for (int i = 0; i < points.punkty.size(); i++) {
            punkty[i] = points.punkty.get(i).nazwa;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, punkty);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pointSpinner.setAdapter(adapter);
    }

    /**
     * Differs from cancelAndFinish only in wyjdz being "tak" instead of "nie"; funkcja is "nic" in
     * both.
     */
    void finishAndExit() {
        Intent wynik = new Intent();
        wynik.putExtra("wyjdz", "tak");
        wynik.putExtra("funkcja", "nic");
        setResult(1, wynik);
        finish();
    }

    void cancelAndFinish() {
        Intent wynik = new Intent();
        wynik.putExtra("wyjdz", "nie");
        wynik.putExtra("funkcja", "nic");
        setResult(1, wynik);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punkty_przegladaj);


        ActionBar actionBar = getSupportActionBar(); // add backbutton
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        new c_Opcje(this.getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent ikona = new Intent(getApplicationContext(),
                    c_act_odtwarzanie_widok.class);
            startActivity(ikona);
        }

        points = c_Opcje.gpsOpcje.punkty;

        // Names follow list order, so spinner position i shows waypoint i.
        String[] punkty = new String[points.punkty.size()];

        for (int i = 0; i < points.punkty.size(); i++) {
            punkty[i] = points.punkty.get(i).nazwa;
        }

        pointSpinner = findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, punkty);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pointSpinner.setAdapter(adapter);

        pointSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        Button usun = (Button) findViewById(R.id.usun);
        usun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(c_act_punkty_przegladaj.this);
                builder.setMessage(R.string.punkt_ostrzerzenie).setCancelable(false)
                        .setPositiveButton(R.string.usun,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Guidance is switched off before deleting, because the
                                        // stored numer_punktu_idz_do is a list position that a
                                        // deletion can shift or remove.
                                        c_Opcje.wyswietlaj_idz_do = false;

                                        Watek_asynchroniczny wasynch = new Watek_asynchroniczny();
                                        // The "" argument is not read by doInBackground, which
                                        // uses selectedName.
                                        wasynch.execute("");
                                    }
                                });
                builder.setNegativeButton(R.string.anuluj,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button pokaz = (Button) findViewById(R.id.pokaz);
        pokaz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Linear search by name. If nothing matches, including when selectedName is null,
                // the click does nothing.
                for (c_punkty.waypoint punkt : points.punkty) {
                    if (punkt.nazwa.equals(selectedName)) {
                        c_Opcje.mapaDlugosc = punkt.dlugosc;
                        c_Opcje.mapaSzerokosc = punkt.szerokosc;

                        // Builds the result by hand because funkcja here is "pokaz_punkt" rather
                        // than "nic".
                        Intent wynik = new Intent();
                        wynik.putExtra("wyjdz", "tak");
                        wynik.putExtra("funkcja", "pokaz_punkt");
                        setResult(1, wynik);
                        finish();

                        break;
                    }
                }
            }
        });

        Button prowadz = (Button) findViewById(R.id.prowadz);
        prowadz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // i counts list positions up to the first name match. For names [A, B, C] with C
                // selected, numer_punktu_idz_do becomes 2.
                int i = 0;
                for (c_punkty.waypoint punkt : points.punkty) {
                    if (punkt.nazwa.equals(selectedName)) {
                        c_Opcje.wyswietlaj_idz_do = true;
                        c_Opcje.numer_punktu_idz_do = i;
                        finishAndExit();
                        break;
                    }
                    i++;
                }
            }
        });

        Button idzDo = (Button) findViewById(R.id.idzDo);
        idzDo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int i = 0;
                for (c_punkty.waypoint punkt : points.punkty) {
                    if (punkt.nazwa.equals(selectedName)) {
                        c_Opcje.wyswietlaj_idz_do = true;
                        c_Opcje.numer_punktu_idz_do = i;

                        Intent ikona = new Intent(getApplicationContext(),
                                c_act_punkty_idzdo.class);

                        // Starts c_act_punkty_idzdo and then finishes this screen at once, without
                        // waiting for that screen's result.
                        startActivityForResult(ikona, 1111);
                        finishAndExit();

                        break;
                    }
                    i++;
                }
            }
        });

        Button koniecProwadz = (Button) findViewById(R.id.koniecProwadz);

        // Hidden when guidance is off or the stored index is out of range; for example, with 3
        // waypoints an index of 3 hides it, since 3 <= 3.
        if (c_Opcje.wyswietlaj_idz_do == false || c_Opcje.gpsOpcje.punkty.punkty.size() <= c_Opcje.numer_punktu_idz_do) {
            koniecProwadz.setVisibility(View.GONE);
        }

        koniecProwadz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Turns guidance off and leaves with wyjdz "nie".
                c_Opcje.wyswietlaj_idz_do = false;
                cancelAndFinish();
            }
        });

        Button zamknij = (Button) findViewById(R.id.zamknij);
        zamknij.setOnClickListener(new View.OnClickListener() {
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
        super.onPause();
        // GPS is stopped while the screen is not in the foreground and restarted in onResume.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

}
