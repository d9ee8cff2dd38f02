/*
 * A settings screen built on Android's PreferenceActivity that mirrors static option fields in
 * c_Opcje. onCreate loads the preference XML, constructs c_Opcje with the application context, may
 * open the playback activity, and looks up every widget by key. onStart copies the c_Opcje values
 * into those widgets, and onResume refreshes list summaries, calls startGPSTymczasowo and
 * registers the change listener. onSharedPreferenceChanged routes each changed key to a small
 * handler that writes back into c_Opcje. onPause calls stopGPSTymczasowo, saves through
 * zapiszOpcje(false) and unregisters the screen's listener, so widget updates in onStart happen
 * while no listener is attached.
 */
package dalvenor.kamap.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_MenuOpcje extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default SharedPreferences, also registered as a change source in onResume alongside the
     * preference screen's own SharedPreferences.
     */
    SharedPreferences defaultPrefs;
    CheckBoxPreference infoPanels;
    CheckBoxPreference showWaypoints;
    CheckBoxPreference showScale;
    CheckBoxPreference showSpeedPanel;
    CheckBoxPreference showAltitudePanel;
    CheckBoxPreference showPositionPanel;
    CheckBoxPreference allowSleep;
    CheckBoxPreference drawTrack;
    CheckBoxPreference navigate;
    CheckBoxPreference searchMaps;
    CheckBoxPreference fastReading;
    CheckBoxPreference autoStartGps;
    /**
     * List preferences, each bound in onCreate to the key passed to findPreference there; the
     * handlers parse their stored string values as integers.
     */
    private ListPreference mListPreference11;
    private ListPreference mListPreference12;
    private ListPreference mListPreference13;
    private ListPreference mListPreference14;
    private ListPreference mListPreference31;
    private ListPreference mListPreference32;
    private ListPreference mListPreference41;
    private ListPreference mListPreference42;
    private ListPreference mListPreference43;
    CheckBoxPreference autoStartTrack;
    PreferenceScreen infoPanelsScreen;
    PreferenceScreen mainScreen;
    /**
     * Scratch value that the checkbox branches of onSharedPreferenceChanged overwrite before
     * passing it to their handler; it holds only the most recently handled checkbox's state.
     */
    boolean checkedState;

    private void initPreferences() {
    }

    /**
     * Pushes the current c_Opcje values into the widgets. Most lists use setValueIndex, so the
     * stored int is a position in the entry-values array, but lists 13 and 14 use setValue with
     * the int as text, so kolor_sciezki 3 selects the entry whose value is "3". allowSleep,
     * autoStartGps and autoStartTrack are not set here and keep the state the preference framework
     * restored.
     */
    private void ustaw_wartosci() {
        mListPreference11.setValueIndex(c_Opcje.kolor_wskaznika);
        mListPreference12.setValueIndex(c_Opcje.wielkosc_wskaznika);
        mListPreference13.setValue(Integer.toString(c_Opcje.kolor_sciezki));
        mListPreference14.setValue(Integer.toString(c_Opcje.kolor_trasy));
        mListPreference31.setValueIndex(c_Opcje.gpsOpcje.odleglosc_do_sciezki_indeks);
        mListPreference32.setValueIndex(c_Opcje.gpsOpcje.dzwiek);
        mListPreference41.setValueIndex(c_Opcje.format_polozenia);
        mListPreference42.setValueIndex(c_Opcje.gpsOpcje.czestosc_odczytu_gps);
        // Inverse of sposob_obslugi_gps: gpsService true selects index 1 and false selects index 0
        // of the "sposobobslugigps" list.
        if (c_Opcje.gpsOpcje.gpsService) {
            mListPreference43.setValueIndex(1);
        } else {
            mListPreference43.setValueIndex(0);
        }

        showWaypoints.setChecked(c_Opcje.rysuj_punkty);
        showScale.setChecked(c_Opcje.rysuj_skale);
        drawTrack.setChecked(c_Opcje.rysuj_sciezke);
        showSpeedPanel.setChecked(c_Opcje.wyswietlaj_panel_predkosc);
        showPositionPanel.setChecked(c_Opcje.wyswietlaj_panel_polozenie);
        showAltitudePanel.setChecked(c_Opcje.wyswietlaj_panel_wysokosc);
        infoPanels.setChecked(c_Opcje.wyswietlaj_panele_informacyjne);
        navigate.setChecked(c_Opcje.gpsOpcje.nawiguj);
        searchMaps.setChecked(c_Opcje.wyberaj_najdokladniejsze_mapy);
        fastReading.setChecked(c_Opcje.kompasMagnetyczny);
    }

    /**
     * Reads the list's stored value rather than the argument and turns it into czasOdczytuGPS.
     * Value 1 gives 5000 and 2 gives 10000, while 0 and 3 give 0. Any other number also resets the
     * index to 0, so a stored "7" ends as index 0 with czasOdczytuGPS 0. odlegloscGPS is 0 on
     * every path. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public void czestosc_odczytu_gps(String odpowiedz) {
        c_Opcje.gpsOpcje.czestosc_odczytu_gps = Integer.parseInt(mListPreference42.getValue());

        switch (c_Opcje.gpsOpcje.czestosc_odczytu_gps) {
            case 1:
                c_Opcje.gpsOpcje.czasOdczytuGPS = 5000;
                c_Opcje.gpsOpcje.odlegloscGPS = 0;
                break;
            case 2:
                c_Opcje.gpsOpcje.czasOdczytuGPS = 10000;
                c_Opcje.gpsOpcje.odlegloscGPS = 0;
                break;
            case 3:
                c_Opcje.gpsOpcje.czasOdczytuGPS = 0;
                c_Opcje.gpsOpcje.odlegloscGPS = 0;
                break;

            case 0:
                c_Opcje.gpsOpcje.czasOdczytuGPS = 0;
                c_Opcje.gpsOpcje.odlegloscGPS = 0;
                break;
            default:
                c_Opcje.gpsOpcje.czasOdczytuGPS = 0;
                c_Opcje.gpsOpcje.odlegloscGPS = 0;
                c_Opcje.gpsOpcje.czestosc_odczytu_gps = 0;
                break;
        }

        // restart GPS so the new reading interval takes effect
        if (c_Opcje.gpsOpcje.gpsWlacz) {
            c_Opcje.gpsOpcje.wylaczGPS();
            c_Opcje.gpsOpcje.wlaczGPS();
        }

    }


    /**
     * Maps the stored index to a distance that starts at 100. Index 0 gives 25, 1 gives 50, 3
     * gives 200, 4 gives 400 and 5 gives 600. Index 2 and any unlisted index fall through to
     * default and keep 100, so "2" stores 100.
     */
    public void dopuszczalna_odleglosc(String odpowiedz) {
        c_Opcje.gpsOpcje.odleglosc_do_sciezki_indeks = Integer.parseInt(mListPreference31.getValue());

        int wartosc = 100;
        switch (c_Opcje.gpsOpcje.odleglosc_do_sciezki_indeks) {
            case 0:
                wartosc = 25;
                break;
            case 1:
                wartosc = 50;
                break;
            case 3:
                wartosc = 200;
                break;
            case 4:
                wartosc = 400;
                break;
            case 5:
                wartosc = 600;
                break;
            default:
                break;
        }
        c_Opcje.gpsOpcje.odleglosc_do_sciezki = wartosc;

    }


    /**
     * Stores the parsed list value. The constant return value 1 is ignored by the only shown
     * caller.
     */
    public int dzwieki(String odpowiedz) {
        c_Opcje.gpsOpcje.dzwiek = Integer.parseInt(mListPreference32.getValue());
        return 1;
    }

    /**
     * Parses the list's own value; the label passed in is not read.
     */
    public void format_wspolrzednych(String odpowiedz) {
        c_Opcje.format_polozenia = Integer.parseInt(mListPreference41.getValue());
    }

    /**
     * Receives the "gpsautomat" checkbox state.
     */
    public void gps_uruchamiaj(boolean wartosc) {
        c_Opcje.gps_automatycznie_uruchamiaj = wartosc;
    }

    /**
     * Like the other list handlers, this reads mListPreference13's value rather than the entry
     * label passed by onSharedPreferenceChanged.
     */
    public void kolor_sciezki(String odpowiedz) {
        c_Opcje.kolor_sciezki = Integer.parseInt(mListPreference13.getValue());
    }

    public void kolor_trasy(String odpowiedz) {
        c_Opcje.kolor_trasy = Integer.parseInt(mListPreference14.getValue());
    }

    /**
     * Uses the list value as the colour field, while ustaw_wartosci feeds the same field back
     * through setValueIndex, so the list's values are expected to match their positions.
     */
    public void kolor_wskaznika(String odpowiedz) {

        c_Opcje.kolor_wskaznika = Integer.parseInt(mListPreference11.getValue());
    }

    public void nawiguj(boolean wartosc) {
        c_Opcje.gpsOpcje.nawiguj = wartosc;
    }

    /**
     * Called only for the "obracaj" key, whose value is read straight from SharedPreferences
     * because no widget field exists for it.
     */
    public void obracaj(boolean wartosc) {
        c_Opcje.ObracajMape = wartosc;
    }

    /**
     * addPreferencesFromResource must run before the findPreference lookups, which return null for
     * any key missing from R.xml.preferencje. A null there would then fail in onStart or onResume,
     * where every field is dereferenced.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferencje);

        // Runs before c_Opcje is queried below, so the playback check and ustaw_wartosci use what
        // this construction set up.
        new c_Opcje(getApplicationContext());

        // When c_Opcje reports that playback should run, the playback view is started on top; this
        // screen still finishes binding its fields.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent ii = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(ii);
        }

        mListPreference11 = (ListPreference) getPreferenceScreen().findPreference("kolorwskaznika");
        mListPreference12 = (ListPreference) getPreferenceScreen().findPreference("rodzajwskaznika");
        mListPreference13 = (ListPreference) getPreferenceScreen().findPreference("kolorsciezki");
        mListPreference14 = (ListPreference) getPreferenceScreen().findPreference("kolortrasy");
        mListPreference31 = (ListPreference) getPreferenceScreen().findPreference("odleglosctrasy");
        mListPreference32 = (ListPreference) getPreferenceScreen().findPreference("dzwieki");
        mListPreference41 = (ListPreference) getPreferenceScreen().findPreference("formatwspolrzednych");
        mListPreference42 = (ListPreference) getPreferenceScreen().findPreference("czestoscgps");
        mListPreference43 = (ListPreference) getPreferenceScreen().findPreference("sposobobslugigps");


        infoPanels = (CheckBoxPreference) getPreferenceScreen().findPreference("paneleinf");
        infoPanelsScreen = (PreferenceScreen) getPreferenceScreen().findPreference("ustawienia_paneli_inf");
        mainScreen = (PreferenceScreen) getPreferenceScreen().findPreference("pref_glowne");

        showWaypoints = (CheckBoxPreference) getPreferenceScreen().findPreference("waypointy");
        showScale = (CheckBoxPreference) getPreferenceScreen().findPreference("skala");
        showSpeedPanel = (CheckBoxPreference) getPreferenceScreen().findPreference("predkosc");
        showAltitudePanel = (CheckBoxPreference) getPreferenceScreen().findPreference("wysokosc");
        showPositionPanel = (CheckBoxPreference) getPreferenceScreen().findPreference("plozenie");
        drawTrack = (CheckBoxPreference) getPreferenceScreen().findPreference("sciezki");
        navigate = (CheckBoxPreference) getPreferenceScreen().findPreference("nawiguj");
        searchMaps = (CheckBoxPreference) getPreferenceScreen().findPreference("wyszukuj");
        fastReading = (CheckBoxPreference) getPreferenceScreen().findPreference("szybkiodczyt");
        allowSleep = (CheckBoxPreference) getPreferenceScreen().findPreference("usypianie");
        autoStartGps = (CheckBoxPreference) getPreferenceScreen().findPreference("gpsautomat");
        autoStartTrack = (CheckBoxPreference) getPreferenceScreen().findPreference("sladautomat");
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Called last, after every field and defaultPrefs are assigned; its body is empty.
        initPreferences();
    }

    /**
     * Settings are saved when the screen loses focus, so a change made in the handlers reaches
     * zapiszOpcje only here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
        c_Opcje.zapiszOpcje(false);
        this.getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Runs after onStart, so the summaries shown below reflect the values ustaw_wartosci just
     * applied.
     */
    @Override
    protected void onResume() {
        super.onResume();

        c_Opcje.gpsOpcje.startGPSTymczasowo();

        // Each summary shows the human-readable entry for the current value; getEntry returns null
        // when the value matches no entry value, which clears the summary.
        mListPreference11.setSummary(mListPreference11.getEntry());
        mListPreference12.setSummary(mListPreference12.getEntry());
        mListPreference13.setSummary(mListPreference13.getEntry());
        mListPreference14.setSummary(mListPreference14.getEntry());
        mListPreference31.setSummary(mListPreference31.getEntry());
        mListPreference32.setSummary(mListPreference32.getEntry());
        mListPreference41.setSummary(mListPreference41.getEntry());
        mListPreference42.setSummary(mListPreference42.getEntry());
        mListPreference43.setSummary(mListPreference43.getEntry());

        // Each checkbox is set to its own current state, which changes nothing that is persisted.
        showWaypoints.setChecked(showWaypoints.isChecked());
        showScale.setChecked(showScale.isChecked());
        showSpeedPanel.setChecked(showSpeedPanel.isChecked());
        showAltitudePanel.setChecked(showAltitudePanel.isChecked());
        showPositionPanel.setChecked(showPositionPanel.isChecked());
        drawTrack.setChecked(drawTrack.isChecked());
        navigate.setChecked(navigate.isChecked());
        searchMaps.setChecked(searchMaps.isChecked());
        fastReading.setChecked(fastReading.isChecked());
        allowSleep.setChecked(allowSleep.isChecked());
        autoStartGps.setChecked(autoStartGps.isChecked());
        autoStartTrack.setChecked(autoStartTrack.isChecked());

        // Registration comes after the refresh, so none of the widget updates above reach
        // onSharedPreferenceChanged.
        this.getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    /**
     * Dispatches on the key through a chain of separate if statements. Because each branch
     * compares against a different literal, one call runs at most one branch. Keys with no branch
     * are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        key.equals("sposobobrotu");
        if (key.equals("obracaj"))
            obracaj(sharedPreferences.getBoolean(key, false));

        // List branches set the summary to the entry label and then call a handler with that
        // label. The handler reads the list value itself. getEntry() is null when the value has no
        // matching entry, and toString() would then throw.
        if (key.equals("kolorwskaznika")) {
            mListPreference11.setSummary(mListPreference11.getEntry().toString());
            kolor_wskaznika(mListPreference11.getEntry().toString());
        }
        if (key.equals("rodzajwskaznika")) {
            mListPreference12.setSummary(mListPreference12.getEntry().toString());
            rodzaj_wskaznika(mListPreference12.getEntry().toString());
        }
        if (key.equals("kolorsciezki")) {
            mListPreference13.setSummary(mListPreference13.getEntry().toString());
            kolor_sciezki(mListPreference13.getEntry().toString());
        }
        if (key.equals("kolortrasy")) {
            mListPreference14.setSummary(mListPreference14.getEntry().toString());
            kolor_trasy(mListPreference14.getEntry().toString());
        }

        // Checkbox branches call setDisableDependentsState(true) when the box is checked and false
        // when it is unchecked, before storing the state. With true, dependent preferences are
        // disabled while the box is checked, so the dependency follows the box's new state.
        if (key.equals("waypointy")) {
            if (showWaypoints.isChecked()) {
                showWaypoints.setDisableDependentsState(true);
                checkedState = true;
            } else {
                showWaypoints.setDisableDependentsState(false);
                checkedState = false;
            }
            waypointy(checkedState);
        }
        if (key.equals("skala")) {
            if (showScale.isChecked()) {
                showScale.setDisableDependentsState(true);
                checkedState = true;
            } else {
                showScale.setDisableDependentsState(false);
                checkedState = false;
            }
            skala(checkedState);
        }
        if (key.equals("predkosc")) {
            if (showSpeedPanel.isChecked()) {
                showSpeedPanel.setDisableDependentsState(true);
                checkedState = true;
            } else {
                showSpeedPanel.setDisableDependentsState(false);
                checkedState = false;
            }
            predkosc(checkedState);
        }
        if (key.equals("wysokosc")) {
            if (showAltitudePanel.isChecked()) {
                showAltitudePanel.setDisableDependentsState(true);
                checkedState = true;
            } else {
                showAltitudePanel.setDisableDependentsState(false);
                checkedState = false;
            }
            wysokosc(checkedState);
        }
        if (key.equals("plozenie")) {
            if (showPositionPanel.isChecked()) {
                showPositionPanel.setDisableDependentsState(true);
                checkedState = true;
            } else {
                showPositionPanel.setDisableDependentsState(false);
                checkedState = false;
            }
            plozenie(checkedState);
        }
        // This branch copies the state without touching setDisableDependentsState, so its
        // dependents follow the CheckBoxPreference default of being disabled while unchecked.
        if (key.equals("paneleinf")) {
            c_Opcje.wyswietlaj_panele_informacyjne = infoPanels.isChecked();
        }
        if (key.equals("sciezki")) {
            if (drawTrack.isChecked()) {
                drawTrack.setDisableDependentsState(true);
                checkedState = true;
            } else {
                drawTrack.setDisableDependentsState(false);
                checkedState = false;
            }
            sciezki(checkedState);
        }

        if (key.equals("usypianie")) {
            if (allowSleep.isChecked()) {
                allowSleep.setDisableDependentsState(true);
                checkedState = true;
            } else {
                allowSleep.setDisableDependentsState(false);
                checkedState = false;
            }
            usypiaj(checkedState);
        }
        if (key.equals("sladautomat")) {
            if (autoStartTrack.isChecked()) {
                autoStartTrack.setDisableDependentsState(true);
                checkedState = true;
            } else {
                autoStartTrack.setDisableDependentsState(false);
                checkedState = false;
            }
            slad_uruchamiaj(checkedState);
        }
        if (key.equals("gpsautomat")) {
            if (autoStartGps.isChecked()) {
                autoStartGps.setDisableDependentsState(true);
                checkedState = true;
            } else {
                autoStartGps.setDisableDependentsState(false);
                checkedState = false;
            }
            gps_uruchamiaj(checkedState);
        }

        if (key.equals("nawiguj")) {
            if (navigate.isChecked()) {
                navigate.setDisableDependentsState(true);
                checkedState = true;
            } else {
                navigate.setDisableDependentsState(false);
                checkedState = false;
            }
            nawiguj(checkedState);
        }
        if (key.equals("odleglosctrasy")) {
            mListPreference31.setSummary(mListPreference31.getEntry().toString());
            dopuszczalna_odleglosc(mListPreference31.getEntry().toString());
        }
        // Unlike the other list branches, the entry is passed to setSummary without toString(), so
        // an unmatched value just clears the summary. The string argument is not read by dzwieki.
        if (key.equals("dzwieki")) {
            mListPreference32.setSummary(mListPreference32.getEntry());
            dzwieki("aaa");
        }

        if (key.equals("formatwspolrzednych")) {
            mListPreference41.setSummary(mListPreference41.getEntry().toString());
            format_wspolrzednych(mListPreference41.getEntry().toString());
        }

        if (key.equals("wyszukuj")) {
            if (searchMaps.isChecked()) {
                searchMaps.setDisableDependentsState(true);
                checkedState = true;
            } else {
                searchMaps.setDisableDependentsState(false);
                checkedState = false;
            }
            wyszukuj_mapy(checkedState);

        }
        if (key.equals("szybkiodczyt")) {
            if (fastReading.isChecked()) {
                fastReading.setDisableDependentsState(true);
                checkedState = true;
            } else {
                fastReading.setDisableDependentsState(false);
                checkedState = false;
            }
            szybki_odczyt(checkedState);

        }

        // Can stop and restart GPS through czestosc_odczytu_gps when GPS is on.
        if (key.equals("czestoscgps")) {
            mListPreference42.setSummary(mListPreference42.getEntry().toString());
            czestosc_odczytu_gps(mListPreference42.getEntry().toString());
        }
        // Switching mode can restart GPS; see sposob_obslugi_gps.
        if (key.equals("sposobobslugigps")) {
            mListPreference43.setSummary(mListPreference43.getEntry().toString());
            sposob_obslugi_gps(mListPreference43.getEntry().toString());
        }

    }

    /**
     * ustaw_wartosci runs before super.onStart on every start, overwriting widget state with the
     * c_Opcje values each time the screen becomes visible.
     */
    @Override
    protected void onStart() {

        ustaw_wartosci();

        super.onStart();
    }

    public void plozenie(boolean wartosc) {
        c_Opcje.wyswietlaj_panel_polozenie = wartosc;
    }

    public void predkosc(boolean wartosc) {
        c_Opcje.wyswietlaj_panel_predkosc = wartosc;
    }

    /**
     * The list value feeds wielkosc_wskaznika, which ustaw_wartosci applies back through
     * setValueIndex.
     */
    public void rodzaj_wskaznika(String odpowiedz) {
        c_Opcje.wielkosc_wskaznika = Integer.parseInt(mListPreference12.getValue());
    }

    public void sciezki(boolean wartosc) {
        c_Opcje.rysuj_sciezke = wartosc;
    }

    public void skala(boolean wartosc) {
        c_Opcje.rysuj_skale = wartosc;
    }

    public void slad_uruchamiaj(boolean wartosc) {
        c_Opcje.slad_automatycznie_uruchamiaj = wartosc;
    }

    public void sposob_obrotu(String odpowiedz) {

    }

    /**
     * A stored value of 0 turns gpsService off and any other number turns it on, so "1" gives
     * true. When gpsWlacz is set, GPS is stopped before the flag changes and started again
     * afterwards, so the new mode applies immediately. Otherwise only the flag changes and takes
     * effect at the next start.
     */
    public void sposob_obslugi_gps(String odpowiedz) {
        int wartosc = Integer.parseInt(mListPreference43.getValue());

        if (c_Opcje.gpsOpcje.gpsWlacz) {
            c_Opcje.gpsOpcje.wylaczGPS();
            if (wartosc == 0) {
                c_Opcje.gpsOpcje.gpsService = false;
            } else {
                c_Opcje.gpsOpcje.gpsService = true;
            }
            c_Opcje.gpsOpcje.wlaczGPS();
        } else {
            if (wartosc == 0) {
                c_Opcje.gpsOpcje.gpsService = false;
            } else {
                c_Opcje.gpsOpcje.gpsService = true;
            }

        }


    }

    /**
     * Receives the "szybkiodczyt" checkbox state but writes it to kompasMagnetyczny, the same
     * field ustaw_wartosci reads for fastReading.
     */
    public void szybki_odczyt(boolean wartosc) {
        c_Opcje.kompasMagnetyczny = wartosc;
    }

    public void usypiaj(boolean wartosc) {
        c_Opcje.usypiaj = wartosc;
    }

    public void waypointy(boolean wartosc) {
        c_Opcje.rysuj_punkty = wartosc;
    }

    public void wysokosc(boolean wartosc) {
        c_Opcje.wyswietlaj_panel_wysokosc = wartosc;
    }

    /**
     * Receives the "wyszukuj" checkbox state.
     */
    public void wyszukuj_mapy(boolean wartosc) {
        c_Opcje.wyberaj_najdokladniejsze_mapy = wartosc;
    }

}
