package dalvenor.kamap_pro;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.c_act_legenda;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.miejsca.c_act_miesca_opis_miesca;
import dalvenor.kamap.sciezka.c_act_punkty_zapisz;
import dalvenor.kamap.sciezka.c_act_trasy_zapisz;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.seemap.R;

/**
 * Main map screen. It holds the loaded map, the current map position and zoom level, and the
 * buttons and panels that switch between normal viewing and route editing.
 */
public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {
    c_szyfruj szyfr;
    Button buttonRoute;
    Button buttonMapaWidok;
    Button buttonNazwaMapy;
    Button buttonEdycjaUsun;
    Button buttonEdycjaCofnij;
    Button buttonEdycjaAnuluj;
    Button buttonPans;
    LinearLayout layoutPrzyciskiMapy;
    LinearLayout layoutEdycjaTrasy;
    LinearLayout layoutEdycjaAkcje;
    c_act_kamap activity;
    LinearLayout eraserLayout;
    LinearLayout layoutEdycjaOpcje;
    LinearLayout layoutWiersza10;
    LinearLayout altitudeLayout;
    LinearLayout layoutWiersza12;
    LinearLayout goToLayout;
    LinearLayout layoutWiersza14;
    int bitmapPadding;
    boolean routeEditing = false;
    boolean czyOrientacja = false;

    //--widoki
    WidokMapa mapView;
    Sterowanie controlView;

    //--MAPA
    public static c_mapa_data mapa;
    double mapX = 0;
    double mapY = 0;
    /**
     * Single-element arrays used as output parameters: licz_polozenie_na_rysunku writes the
     * computed position into element 0 of each.
     */
    double[] buforSzerokosci = new double[1];
    double[] buforDlugosci = new double[1];
    int zoomLevel = 0;

    private Handler mHandler = new Handler();
    private Handler mHandler_aktywacja = new Handler();
    private Handler mHandler_przesun_powieksz = new Handler();
    private Handler mHandler_roboczy = new Handler();
    /**
     * Delay in milliseconds before aktywacjaRunnable is retried after a failed activation; 20000
     * is 20 seconds.
     */
    public long czas_aktywacji = 20000;
    public boolean stopAktywacjaRunnable = false;

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the camera button, then forces the map to redraw.
            pokaz_guzik_aparat_wyswietlanie();
            mapView.invalidate();
        }
    }

    private class MapReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //jesli mapa nie zostala wywolana standardowo to istnieje szansa ze jest do otworzenia pomiedzy mapami
                String filePath = intent.getStringExtra("kmd");
                // If the path has no "/", lastIndexOf gives -1 and substring(0) keeps the whole
                // string. A missing "kmd" extra throws here and is swallowed by the catch below.
                int i = filePath.lastIndexOf("/");
                filePath = filePath.substring(i + 1);
                boolean mapFound = false;
                int m = 0;
                // m ends as the index of the first map whose description file name contains
                // filePath. It is used only when a match was found.
                for (c_Opcje.Mapa map : c_Opcje.Mapy) {
                    if (map.plik_opisu.contains(filePath)) {
                        mapFound = true;
                        break;
                    }
                    m++;
                }
                if (mapFound) {
                    c_Opcje.zaladujMape(m);
                    zaladuj_mape();
                }
            } catch (Throwable e) {

            }
        }
    }

    public Runnable przesun_powiekszRunnable = new Runnable() {

        @Override
        public void run() {
            // A zero shift, so this reruns przesun_powieksz without moving the map.
            przesun_powieksz(0d, 0d);
        }
    };

    public void wylacz_edycje_trasy() {

        //jesli jest nagrywanie trasy to ja wylacz
        buttonEdycjaUsun.setVisibility(View.GONE);
        buttonEdycjaCofnij.setVisibility(View.GONE);
        buttonEdycjaAnuluj.setVisibility(View.GONE);
        layoutEdycjaAkcje.setVisibility(View.GONE);
        eraserLayout.setVisibility(View.GONE);
        layoutEdycjaOpcje.setVisibility(View.GONE);
        pokaz_guzik_info();
        pokaz_guzik_legenda();
        pokaz_guzik_3d();
        pokaz_guzik_aparat();
        pokaz_guzik_usypiania();
        layoutEdycjaTrasy.setVisibility(View.GONE);
        layoutPrzyciskiMapy.setVisibility(View.VISIBLE);
        buttonMapaWidok.setVisibility(View.VISIBLE);
        buttonRoute.setVisibility(View.VISIBLE);
        buttonNazwaMapy.setVisibility(View.VISIBLE);
        // The temporary route is written before the save dialog opens, so the route still exists
        // if the user cancels.
        c_Opcje.gpsOpcje.trasa.ZapisTempZPamieci();
        routeEditing = false;
        czyOrientacja = false;


        // The save prompt appears only when the route has at least one point.
        if (c_Opcje.gpsOpcje.trasa != null && c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {
            //wywotaj okienko z zapytaniem o zapis trasy

            Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
            dialog.setContentView(R.layout.dialog_2b);
            dialog.setCancelable(true);
            LinearLayout line;
            line = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
            ((TextView) dialog.findViewById(R.id.TextView_wiadomosc)).setText(R.string.trasa_czy_zapisac);
            ImageView ikona = (ImageView) dialog.findViewById(R.id.ImageView_icon);

            Button bt;
            bt = (Button) dialog.findViewById(R.id.button_left);
            bt.setText(R.string.zapisz);
            bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), c_act_trasy_zapisz.class);
                    // Every screen started from this activity uses request code 1111.
                    startActivityForResult(intent, 1111);
                    dialog.cancel();
                }
            });
            bt = (Button) dialog.findViewById(R.id.button_right);
            bt.setText(R.string.text_anuluj);
            bt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.cancel();
                }
            });
            dialog.show();

            // Hides the icon and the title row after show(), leaving only the message and the two
            // buttons.
            ikona.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }

    }

    public void wyswietl_info_miejsca() {

        //na koniec sortuj miejsca
        c_Opcje.miejsca.sortuj_po_odleglosci();

        Intent intent = new Intent(getApplicationContext(), c_act_miesca_opis_miesca.class);
        startActivityForResult(intent, 1111);
    }

    public void wyswietl_legende() {
        Intent intent = new Intent(getApplicationContext(), c_act_legenda.class);
        startActivityForResult(intent, 1111);
    }

    public void wyswietl_panele() {
        if (!c_Opcje.wyswietlaj_panele_informacyjne) {
            layoutWiersza10.setVisibility(View.GONE);
            altitudeLayout.setVisibility(View.GONE);
            layoutWiersza12.setVisibility(View.GONE);
        } else {
            if (!c_Opcje.wyswietlaj_panel_predkosc) {
                layoutWiersza10.setVisibility(View.GONE);
            } else {
                layoutWiersza10.setVisibility(View.VISIBLE);
            }
            if (!c_Opcje.wyswietlaj_panel_wysokosc) {
                altitudeLayout.setVisibility(View.GONE);
            } else {
                altitudeLayout.setVisibility(View.VISIBLE);
            }
            if (c_Opcje.wyswietlaj_panel_polozenie) {
                layoutWiersza12.setVisibility(View.VISIBLE);
            } else {
                layoutWiersza12.setVisibility(View.GONE);
            }
        }
        if (c_Opcje.wyswietlaj_idz_do) {
            goToLayout.setVisibility(View.VISIBLE);
        } else {
            goToLayout.setVisibility(View.GONE);
        }
        // Row 14 uses the slot of the "go to" panel. It is shown only when that panel is hidden
        // and path recording is on.
        if (goToLayout.getVisibility() == View.GONE && c_Opcje.gpsOpcje.rejestruj_sciezke) {
            layoutWiersza14.setVisibility(View.VISIBLE);

        } else {
            layoutWiersza14.setVisibility(View.GONE);
        }
        aktualizujPanele();
    }

    public void zaladujMmenu() {
        Intent intent = new Intent(getApplicationContext(), c_act_menuGlowne.class);
        startActivity(intent);
    }

    /**
     * Consecutive map load failures. It is reset to 0 after a successful load and limits the
     * fallback below to a single retry.
     */
    int failedLoadCount = 0;

    public void zaladuj_mape() {

        //jesli zostala wybrana nowa mapa to zaladuj ja
        if (c_Opcje.zmianaMapy && c_Opcje.jestWybranaMapa) {
            //zaladuj mape
            try {

                c_Opcje.zaladuj_dane_kalibracji();

                mapa = new c_mapa_data();
                mapa.plik_mapy = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy;
                mapa.wczytaj_mape();
                bitmapPadding = mapa.kwadrat;

                //przelicz polozenie na rysunku
                c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(buforSzerokosci, buforDlugosci, c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
                mapX = buforSzerokosci[0];
                mapY = buforDlugosci[0];

                //wymuszenie rozpoczecia od kwadratu o slabej rozdzielczosci
                mapView.lastScale = 0;
                buttonNazwaMapy.setText(c_Opcje.wybranaMapa.nazwa);
                //sprawdz czy zmienil sie kod mapy
                if (!c_Opcje.wybranaMapa.plik_mapy.equals(c_Opcje.plik_mapy_tmp)) {
                    c_Opcje.plik_mapy_tmp = c_Opcje.wybranaMapa.plik_mapy;
                    if (c_Opcje.gpsOpcje.sciezka != null)
                        c_Opcje.gpsOpcje.sciezka.przelicz_sciezke();
                    if (c_Opcje.gpsOpcje.trasa != null)
                        c_Opcje.gpsOpcje.trasa.przelicz_sciezke();
                    if (c_Opcje.gpsOpcje.punkty != null)
                        c_Opcje.gpsOpcje.punkty.przelicz_punkty();
                    if (c_Opcje.miejsca != null) {
                        c_Opcje.miejsca.przelicz_miejsca();
                        pokaz_guzik_info();
                    }
                    if (c_Opcje.wycieczkiOpcje != null) {
                        c_Opcje.wycieczkiOpcje.przelicz_wycieczki();
                    }
                    if (c_Opcje.galeryOpcje != null) {
                        c_Opcje.galeryOpcje.calculateLocations();
                        pokaz_guzik_aparat_wyswietlanie();
                    }
                    pokaz_guzik_legenda();
                    pokaz_guzik_3d();
                    pokaz_guzik_aparat();

                    c_Opcje.alt = null;
                    c_Opcje.alt_wybranaMapa = c_Opcje.wybranaMapa;

                    //zaaktywuj procedure rejestracji
                    boolean result = szyfr.KR_szyfr.aktywacja();
                    // On failed activation, the check is retried after czas_aktywacji
                    // milliseconds.
                    if (!result) {
                        mHandler_aktywacja.postDelayed(aktywacjaRunnable, czas_aktywacji);
                    }
                }
                failedLoadCount = 0;
                mapView.invalidate();
                controlView.invalidate();
            } catch (Throwable e) {
                Toast.makeText(this.getApplicationContext(), R.string.blad_otwarcia_mapy, Toast.LENGTH_LONG).show();
                // Falls back to the base map. Only the first failure reloads map 0; if that reload
                // also fails, the count reaches 2 and the recursion stops.
                c_Opcje.wybranaMapa = c_Opcje.bazowaMapa;
                failedLoadCount++;
                if (failedLoadCount == 1) {
                    c_Opcje.zaladujMape(0);
                    zaladuj_mape();
                }
            }
        }
    }


    public void zamknij_program() {
        //wstrzymaj nasluch gps
        c_Opcje.gpsOpcje.wylaczGPS();
        c_Opcje.pobierz_Opcje.wylacz_pobieranie();
        //zapisz efekt na sciezke, trase i punkty, oraz wyzeruj pamiec
        c_Opcje.gpsOpcje.sciezka = new c_sciezka("paths/", "sciezka1", getApplicationContext());
        c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());
        c_Opcje.gpsOpcje.punkty = new c_punkty("waypoints/", "punkty", getApplicationContext());

        //usun event z listy odswiezania
        mHandler.removeCallbacks(gpsRunnable);
        mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_roboczy.removeCallbacks(grafikaRunnable);
        stopAktywacjaRunnable = true;

        c_Opcje.zapiszOpcje(true);

        c_Opcje.zamknij = true;
        c_Opcje.zapiszOpcje(true);
        c_Opcje.zamknij = true;
        finish();
    }

    public void zapisz_nowy_punkt() {
        // The check runs 1000 ms later. The dialog appears only if at least one point is stored at
        // that time.
        final Handler innyHandler = new Handler();
        innyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //jesli sa jakies punkty w bazie wywolac dialog informacyjny z zapytaniem czy zapisac
                if (c_Opcje.gpsOpcje.punkty != null && c_Opcje.gpsOpcje.punkty.punkty.size() > 0) {
                    //wywotaj okienko z zapytaniem o zapis punktu

                    Dialog dialog = new Dialog(c_act_kamap.this.activity, R.style.KZAlertDialogTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
                    dialog.setContentView(R.layout.dialog_2b);
                    dialog.setCancelable(true);
                    LinearLayout line;
                    line = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
                    ((TextView) dialog.findViewById(R.id.TextView_wiadomosc)).setText(R.string.punkt_czy_zapisac);
                    ImageView ikona = (ImageView) dialog.findViewById(R.id.ImageView_icon);
                    Button bt;

                    bt = (Button) dialog.findViewById(R.id.button_left);
                    bt.setText(R.string.zapisz);
                    bt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), c_act_punkty_zapisz.class);
                            startActivityForResult(intent, 1111);
                            dialog.cancel();

                        }
                    });
                    bt = (Button) dialog.findViewById(R.id.button_right);
                    bt.setText(R.string.text_anuluj);
                    bt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.cancel();
                        }
                    });
                    dialog.show();

                    ikona.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                }
            }
        }, 1000);

    }

    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------
    public int zwroc_polozenie_w_pikselach_na_rysunku_x(double wartosc_polozenia) {
        // Pixel x = relative value × image width at the current zoom. zoomLevel must be a valid
        // index into powiekszenia, and the result is truncated toward zero.
        return (int) ((double) wartosc_polozenia * mapa.powiekszenia[zoomLevel].szer_obraz);
    }

    public int zwroc_polozenie_w_pikselach_na_rysunku_y(double wartosc_polozenia) {
        // Pixel y = image height − value × image width, so y counts up from the bottom edge.
        // Example: width 1000, height 800, value 0.3 gives 800 − 300 = 500.
        return (int) (((double) wartosc_polozenia * mapa.powiekszenia[zoomLevel].szer_obraz - mapa.powiekszenia[zoomLevel].wys_obraz) * -1);
    }

    public double zwroc_polozenie_w_wartosciach_bezwzglednych_x(int wartosc_polozenia) {
        // Inverse of the x conversion: 250 px at width 1000 gives 0.25.
        return ((double) wartosc_polozenia / mapa.powiekszenia[zoomLevel].szer_obraz);
    }

    public double zwroc_polozenie_w_wartosciach_bezwzglednych_y(int wartosc_polozenia) {
        // Inverse of the y conversion: (500 − 800) / 1000 × −1 = 0.3. This divides by the width,
        // not the height, matching the forward formula.
        return -1 * ((double) (wartosc_polozenia - mapa.powiekszenia[zoomLevel].wys_obraz) / mapa.powiekszenia[zoomLevel].szer_obraz);
    }


    /**
     * Builds the photo list off the UI thread. Errors are printed and ignored, and the camera
     * button and map are refreshed on the UI thread either way.
     */
    private class Watek_wyszukiwanie_zdjec extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            try{c_Opcje.galeryOpcje.getPhotoList();
            }catch(Throwable e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            pokaz_guzik_aparat_wyswietlanie();
            mapView.invalidate();

        }
    }}
