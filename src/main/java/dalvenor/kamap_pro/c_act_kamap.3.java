package dalvenor.kamap_pro;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.Matrix4;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculator;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculatorImpl;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.rejestracja.c_rejestracjaMap;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.spolecznosciowe.CameraModule;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.seemap.R;

public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {

    /**
     * This is static and shared across instances. Zoom-out reads its l_przyblizen.
     */
    public static c_mapa_data mapa = null;


    c_Opcje opcje;
        c_szyfruj szyfr ;


    double przesuniecieX;
    double przesuniecieY;

    Button buttonMapaWidok, buttonBottom, buttonEdycjaAnuluj, buttonEdycjaZapisz, buttonEdycjaCofnij,
            buttonEdycjaUsun, backButton, buttonMenuUproszczone,buttonMenu ,buttonWyswietlZdjecia;

    LinearLayout layoutDialogu1, layoutDialogu2, layoutDialogu3;


    double kompasOffset;

    c_act_kamap activity;
    LinearLayout eraserLayout, layoutEdycjaAkcje, infoLayout, layoutMenuPodreczneInfo,layoutLegenda,layoutUsypianie ,layout3d,cameraLayout, layoutAparatPodglad ;


    private CameraModule camera;


    WidokMapa mapView;
    Sterowanie controlView;


    double mapX = 0, mapY = 0;
    int zoomLevel = 0;
    double skala = 1.0;


    int iconSizeLevel = 100;

    boolean flagY = false;


    private Handler mHandler = new Handler();
    private Handler mHandler_aktywacja = new Handler();
    private Handler mHandler_przesun_powieksz = new Handler();
    private Handler mHandler_roboczy = new Handler();
    private Handler mHandler_odtwarzanie = new Handler();


    /**
     * This is in milliseconds, 20 000 ms = 20 s.
     */
    public long czas_aktywacji = 20 * 1000;
    public boolean stopAktywacjaRunnable = false;


    public Runnable przesun_powiekszRunnable =

            new Runnable() {

                @Override
                public void run() {
                    przesun_powieksz(0, 0);
                }
            };


    public Runnable odtwarzanieRunnable =

            new Runnable() {

                @Override
                public void run() {
                }
            };


    /**
     * This flag changes how the back and menu keys behave.
     */
    boolean routeEditing = false; // czy w trakcie edycji trasy

    // Orientation sensors
    boolean czyOrientacja = false;
    int krokPrzesuniecia = 0;


    private Handler mHandler_kompas = new Handler();
    boolean czyPierwszaOrientacja = true;

    /**
     * This is reset on every resume.
     */
    long czasOstatniejAktualizacji = System.currentTimeMillis();

    boolean czyZamykanie = false;

    private Matrix4 mRotationMatrix = new Matrix4();
    private OrientationCalculator mOrientationCalculator = new OrientationCalculatorImpl();

    float[] katyOrientacji = {0, 0, 0};
    private int mDisplayRotation = 0;


    @Override
    public void onDestroy(){
        try {
            // Each view's cleanup is wrapped so that a failure here cannot stop super.onDestroy
            // from running.
            controlView.czysc();
            mapView.czysc();
        } catch (Throwable t) {

        }


        try {
            super.onDestroy();
        } catch (Throwable t) {

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While a route is being edited, back only ends editing. Returning false skips the default
        // back handling, so the activity stays open.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            if (routeEditing) {
                // wylaczamy edycje trasy
                wylacz_edycje_trasy();

                return false;
            }

            zapytaj_finish_rejestruj();

        }


        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The main menu is blocked during route editing, just like back handling.
            if (!routeEditing) {
                Intent cIntent = new Intent(this.getApplicationContext(), c_act_menuGlowne.class);
                startActivityForResult(cIntent, 1111);
            }
        }

        return super.onKeyDown(keyCode, event);
    }




    @Override
    protected void onPause() {
        super.onPause();

        // Pending runnables are removed so that none of them fire while the activity is paused.
        mHandler.removeCallbacks(gpsRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_roboczy.removeCallbacks(grafikaRunnable);

        mHandler_odtwarzanie.removeCallbacks(odtwarzanieRunnable);
        stopAktywacjaRunnable = true;

        c_Opcje.gpsOpcje.stopGPSTymczasowo();
        // The compass is stopped only if it is enabled, which matches how it is started.
        if (c_Opcje.kompasWlacz) {
            stopSensors();
            mHandler_kompas.removeCallbacks(czytajKompasRunnable);
        }

        // The position is narrowed to float when stored in the options.
        c_Opcje.pozycja_m_x = (float) mapX;
        c_Opcje.pozycja_m_y = (float) mapY;


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {

            // Only the first requested permission is checked. An empty array throws, and the outer
            // catch swallows it before stopAktywacjaRunnable is reset.
            if (permissions[0].equals("android.permission.READ_EXTERNAL_STORAGE") || permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {

                c_ustawianiaSystemu uSystemu = new c_ustawianiaSystemu(activity);

                try {
                    c_Opcje.tworz_katalogi();
                } catch (Throwable t) {

                }

                try {
                    opcje.ReadMaps();
                } catch (Throwable t) {
                    // nie wczytaliśmy map więc trzeba szukac
                }

                if (uSystemu.sprawdzUprawnieniaKarty() == true) {
                    zapytaj_pobierz_mape();
                }

            }


            if (permissions[0].equals("android.permission.ACCESS_FINE_LOCATION") || permissions[0].equals("android.permission.ACCESS_COARSE_LOCATION")) {
                // jest zatwierdzenna lokalizacja
                c_ustawianiaSystemu uSystemu = new c_ustawianiaSystemu(activity);
                boolean zgoda = c_ustawianiaSystemu.czySaUprawnieniaGPS();

                if (zgoda) {
                    stop_start_GPS();
                }
            }

            // This is reset after the storage and location branches but before the account branch,
            // whatever permission was answered.
            stopAktywacjaRunnable = false;


            if (permissions[0].equals("android.permission.GET_ACCOUNTS")) {
                // pozwolenie na wybór konta jest

                if (szyfr.KR_szyfr.aktywacja() == false) {

                    // The registration screen is not opened while the activity is closing after a
                    // back press.
                    if (czyZamykanie == false) {// rejestrujemy po szybkim wyjściu z mapy

                        Intent intent = new Intent(getApplicationContext(), c_rejestracjaMap.class);
                        startActivityForResult(intent, 133);

                    }


                }


            }


        } catch (Throwable t) {

        }
    }


    @Override
    protected void onResume() {
        super.onStart();


        c_Opcje.gpsOpcje.startGPSTymczasowo();


        sprawdz_GPS();

        czyZamykanie = false;




        // The GPS runnable starts 2 s after resume, and only if GPS is switched on.
        if (c_Opcje.gpsOpcje.gpsWlacz) {
            mHandler.postDelayed(gpsRunnable, 1000 * 2);
                    }


        wlacz_wylacz_kompas();

        czasOstatniejAktualizacji = System.currentTimeMillis();

        // State 3 of trwa_odtwarzanie is turned back into 1 on resume.
        if (c_Opcje.trwa_odtwarzanie == 3) {
            c_Opcje.trwa_odtwarzanie = 1;
        }

        mHandler_odtwarzanie.postDelayed(odtwarzanieRunnable, 1000);

        pokaz_guzik_usypiania();
        pokaz_guzik_aparat_wyswietlanie();
        pokaz_guzik_menu();
        pokaz_guzik_info();

    }



    @Override
    public void onRotationUpdate(float[] mRM) {

            mRotationMatrix.set(mRM);

            mOrientationCalculator.getOrientation(mRotationMatrix, mDisplayRotation, katyOrientacji);

            // wygładzanie: przesuwamy wartość o połowę w stronę nowego odczytu
            kompasOffset = kompasOffset + 0.5 * (katyOrientacji[0] - kompasOffset);

            dodaj_wartosc_konta();
        }






    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        double[] szerokosc = new double[1];
        double[] dlugosc = new double[1];

        // The map position is stored in degrees, so it can be restored whatever zoom level is in
        // use.
        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(mapX, mapY, szerokosc, dlugosc);

        c_Opcje.mapaDlugosc = dlugosc[0];
        c_Opcje.mapaSzerokosc = szerokosc[0];

        // The options are not written while trwa_odtwarzanie is 2.
        if(c_Opcje.trwa_odtwarzanie!=2){
            c_Opcje.zapiszOpcje(false);
        }

        mHandler.removeCallbacks(gpsRunnable);
        mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_roboczy.removeCallbacks(grafikaRunnable);

        stopAktywacjaRunnable = true;


        // Only sizes of the point, path and route lists go into the bundle, not the lists
        // themselves.
        if (savedInstanceState != null) {

            try {
                savedInstanceState.putInt("nr_zoom", zoomLevel);
                savedInstanceState.putInt("powiekszenie", iconSizeLevel);
                savedInstanceState.putDouble("mnoznik", skala);
                savedInstanceState.putBoolean("wlaczona_edycja_trasy", routeEditing);

                savedInstanceState.putInt("liczba_punktow", c_Opcje.gpsOpcje.punkty.punkty.size());
                savedInstanceState.putInt("liczba_sciezki", c_Opcje.gpsOpcje.sciezka.sciezka.size());
                savedInstanceState.putInt("liczba_trasy", c_Opcje.gpsOpcje.trasa.sciezka.size());

                savedInstanceState.putBoolean("wlaczony_gps", c_Opcje.gpsOpcje.gpsWlacz);

                // informacje dotyczace aparatu
                camera.onSaveInstanceState(savedInstanceState);

            } catch (Throwable t) {
                // nic nie robimy ale nie chcemy aby aplikacja przestala działac
            }
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);


    }


    public void onSensorChanged(SensorEvent event) {
        // This path rounds the reading and replaces the offset outright, with none of the
        // smoothing used in onRotationUpdate.
        kompasOffset = Math.round(event.values[0]);

        dodaj_wartosc_konta();
    }



    @Override
    protected void onStart() {
        super.onStart();




        // This is reset on every start, so registration may open again after a return from a
        // back-press exit.
        czyZamykanie = false;   //  czy blokować rejestracjami - po zamykaniu programu przez back


        wyswietl_panele();




        czyPierwszaOrientacja = true;




        stopAktywacjaRunnable = false;
        boolean wynik = sprawdz_wlaczony_gps_zapis_sciezki();


        // Until activation succeeds, aktywacjaRunnable fires 20 s after each start. It is removed
        // first, so repeated starts never queue it twice.
        if (szyfr.KR_szyfr.aktywacja() == false) {
            mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
            mHandler_aktywacja.postDelayed(aktywacjaRunnable, czas_aktywacji);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();


    }


    public void pokaz_guzik_3d() {
        layout3d.setVisibility(View.VISIBLE);
    }

    public void pokaz_guzik_aparat() {
        cameraLayout.setVisibility(View.VISIBLE);
        layoutAparatPodglad.setVisibility(View.VISIBLE);
    }

    public void pokaz_guzik_aparat_wyswietlanie() {
        buttonWyswietlZdjecia.setSelected(c_Opcje.wyswietlaj_zdjecia == false);
    }


    public void pokaz_guzik_info() {
        if (c_Opcje.miejsca.dostepne) {
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    public void pokaz_guzik_legenda() {
        if (czyLegendaIstnieje() == true) {
            layoutLegenda.setVisibility(View.VISIBLE);
        } else {
            layoutLegenda.setVisibility(View.GONE);
        }

    }

    public void pokaz_guzik_menu() {

        if (c_Opcje.menuUproszczone) {
            buttonMenu.setVisibility(View.GONE);
            buttonMenuUproszczone.setVisibility(View.VISIBLE);
        } else {
            buttonMenu.setVisibility(View.VISIBLE);
            buttonMenuUproszczone.setVisibility(View.GONE);
        }

        if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
            backButton.setBackgroundResource(R.drawable.button_zapis_sladu_d);
            buttonMenuUproszczone.setBackgroundResource(R.drawable.button_zapis_sladu_d);
        } else {
            backButton.setBackgroundResource(R.drawable.button_zapis_sladu);
            buttonMenuUproszczone.setBackgroundResource(R.drawable.button_zapis_sladu);
        }
    }

    public void pokaz_guzik_menu_podreczne_info() {
        if (c_Opcje.miejsca.dostepne) {
            layoutMenuPodreczneInfo.setVisibility(View.VISIBLE);
        } else {
            layoutMenuPodreczneInfo.setVisibility(View.GONE);
        }
    }

    public void pokaz_guzik_usypiania() {
        if (c_Opcje.usypiaj == true) {
            layoutUsypianie.setVisibility(View.VISIBLE);
        } else {
            layoutUsypianie.setVisibility(View.GONE);
        }
    }

    /**
     * Levels run 140, 120, 100, 70, 40, 10, 5, 2. Each step from 100 down also raises zoomLevel,
     * capped at mapa.l_przyblizen - 1, so mapa must be set before this is called. Any value
     * outside the ladder resets to 100.
     */
    public void pomniejsz() {
        if (this.iconSizeLevel == 140) {
            this.iconSizeLevel = 120;
            skala = 0.5;
        } else if (this.iconSizeLevel == 120) {
            this.iconSizeLevel = 100;
            skala = 1.0;
        } else if (this.iconSizeLevel == 100) {
            if (zoomLevel < mapa.l_przyblizen - 1) {
                zoomLevel++;
            }
            this.iconSizeLevel = 70;
            skala = 1.0;
        } else if (this.iconSizeLevel == 70) {
            if (zoomLevel < mapa.l_przyblizen - 1) {
                zoomLevel++;
            }
            this.iconSizeLevel = 40;
            skala = 1.0;

        } else if (this.iconSizeLevel == 40) {
            if (zoomLevel < mapa.l_przyblizen - 1) {
                zoomLevel++;
            }
            this.iconSizeLevel = 10;
            skala = 1.0;

        } else if (this.iconSizeLevel == 10) {
            if (zoomLevel < mapa.l_przyblizen - 1) {
                zoomLevel++;
            }


            this.iconSizeLevel = 5;
            skala = 1.0;

        } else if (this.iconSizeLevel == 5) {
            if (zoomLevel < mapa.l_przyblizen - 1) {
                zoomLevel++;
            }
            this.iconSizeLevel = 2;
            skala = 1.0;

        } else if (this.iconSizeLevel == 2) {

            mapView.w = 0;
            mapView.invalidate();
            controlView.invalidate();
            return;

        } else {
            this.iconSizeLevel = 100;
            skala = 1.0;
        }

        mapView.w = 0;
        mapView.invalidate();
        controlView.invalidate();
    }

    /**
     * This reverses pomniejsz. From 70 down, each step lowers zoomLevel, but never below 0. Above
     * 100 the map tile level stays fixed and only skala shrinks (0.5, then 0.25).
     */
    public void powieksz() {
        if (this.iconSizeLevel == 2) {
            if (zoomLevel > 0) {
                zoomLevel--;
            }
            this.iconSizeLevel = 5;
            skala = 1.0;
        } else if (this.iconSizeLevel == 5) {
            if (zoomLevel > 0) {
                zoomLevel--;
            }
            this.iconSizeLevel = 10;
            skala = 1.0;
        } else if (this.iconSizeLevel == 10) {
            if (zoomLevel > 0) {
                zoomLevel--;
            }
            this.iconSizeLevel = 40;
            skala = 1.0;

        } else if (this.iconSizeLevel == 40) {
            if (zoomLevel > 0) {
                zoomLevel--;
            }
            this.iconSizeLevel = 70;
            skala = 1.0;
        } else if (this.iconSizeLevel == 70) {
            if (zoomLevel > 0) {
                zoomLevel--;
            }
            this.iconSizeLevel = 100;
            skala = 1.0;
        } else if (this.iconSizeLevel == 100) {
            this.iconSizeLevel = 120;
            skala = 0.5;
        } else if (this.iconSizeLevel == 120) {
            // Level 140 is reached only on screens with density above 1.0. Otherwise zooming in
            // stops at 120.
            if (activity.getResources().getDisplayMetrics().density > 1.0) {
                this.iconSizeLevel = 140;
            } else {
                this.iconSizeLevel = 120;
            }
            skala = 0.5;
        } else if (this.iconSizeLevel == 140) {
            this.iconSizeLevel = 140;
            skala = 0.25;
        } else {
            this.iconSizeLevel = 100;
            skala = 1.0;
        }

        mapView.w = 0;
        mapView.invalidate();
        controlView.invalidate();
    }

    public void przesun_powieksz(double x, double y) {

        double[] szerokosc = new double[1];
        double[] dlugosc = new double[1];


        // The target is taken only on the first step. Later steps come from
        // przesun_powiekszRunnable with (0, 0), and those arguments must not overwrite the stored
        // target.
        if (krokPrzesuniecia == 0) {
            przesuniecieX = x;
            przesuniecieY = y;
        }

        // płynne przesunięcie do celu w 6 krokach co 100 ms, potem powiększenie
        if (krokPrzesuniecia < 6) {
            // Each step moves by the remaining distance divided by the steps left, so the motion
            // is linear and the sixth step divides by 1 and lands exactly on the target. For
            // example, from 0 towards 60 the map goes 10, 20, 30, 40, 50, 60.
            mapX = mapX - (mapX - przesuniecieX) / (6 - krokPrzesuniecia);
            mapY = mapY - (mapY - przesuniecieY) / (6 - krokPrzesuniecia);

            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(x, y, szerokosc, dlugosc);

            c_Opcje.mapaDlugosc = dlugosc[0];
            c_Opcje.mapaSzerokosc = szerokosc[0];


            krokPrzesuniecia++;
            // Six steps 100 ms apart make the glide last about 600 ms. Any removeCallbacks on this
            // handler stops it midway.
            mHandler_przesun_powieksz.postDelayed(przesun_powiekszRunnable, 100);
            mapView.w = 0;  // zeby nie zmieniać poziomu powiendzia
            mapView.invalidate();// powoduje refresz komponentów

        } else {

            // Once all six steps are done, the panels are refreshed and the map zooms in one
            // level.
            aktualizujPanele();

            powieksz();
        }

    }

    public void schowaj_guzik_3d() {
        layout3d.setVisibility(View.GONE);
    }

    public void schowaj_guzik_aparat() {
        cameraLayout.setVisibility(View.GONE);
        layoutAparatPodglad.setVisibility(View.GONE);
    }

    public void schowaj_guzik_info() {
        infoLayout.setVisibility(View.GONE);
    }

    public void schowaj_guzik_legenda() {
        layoutLegenda.setVisibility(View.GONE);
    }

    public void schowaj_guzik_usypiania() {
        layoutUsypianie.setVisibility(View.GONE);

    }

    public boolean sprawdzUprawnieniaGPS(){

        c_ustawianiaSystemu ustawianiaSystemu = new c_ustawianiaSystemu(activity);

       return ustawianiaSystemu.sprawdzWszystkieUprawnienia();
    }


    public void sprawdz_GPS() {
        if (c_Opcje.gpsOpcje.gpsWlacz) {
            buttonBottom.setText("GPS STOP");
        } else {
            buttonBottom.setText("GPS START");
        }
        controlView.invalidate();
        mapView.w = 0;
        mapView.invalidate();
    }

    public void sprawdz_przywroc_dane_po_upadku() {
    }

    public boolean sprawdz_wlaczony_gps_zapis_sciezki() {
        boolean czy_wyswietlono = false;


        // The dialog is shown only when a path is being recorded while GPS is off. The return
        // value says whether it was shown.
        if (c_Opcje.gpsOpcje.gpsWlacz == false && c_Opcje.gpsOpcje.rejestruj_sciezke == true) {

            final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
            dialog.setContentView(R.layout.dialog_2b);
            dialog.setCancelable(true);

            LinearLayout LinearLayout_temat = (LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);
            TextView textTV = (TextView) dialog.findViewById(R.id.TextView_wiadomosc);


            textTV.setText(R.string.sciezka_brak_gpsa);

            ImageView ImageView_icon = (ImageView) dialog.findViewById(R.id.ImageView_icon);

            Button button_left = (Button) dialog.findViewById(R.id.button_left);
            button_left.setText(R.string.wlacz_gps);
            button_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        // GPS is off at this point, so this tries to start it, and it starts only
                        // if gpsCheckStart passes.
                        stop_start_GPS();

                        // gpsRunnable is scheduled only if GPS really started.
                        if (c_Opcje.gpsOpcje.gpsWlacz) {
                            mHandler.postDelayed(gpsRunnable, 1000 * 2);
                        }

                        dialog.cancel();

                }
            });


            Button button_right = (Button) dialog.findViewById(R.id.button_right);
            button_right.setText(R.string.text_anuluj);
            button_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.cancel();
                }
            });
            dialog.show();


            // The title bar and icon are hidden after show, because this dialog carries only a
            // message and two buttons.
            ImageView_icon.setVisibility(View.GONE);
            LinearLayout_temat.setVisibility(View.GONE);
            czy_wyswietlono = true;


        }

        return czy_wyswietlono;
    }

    public void stop_start_GPS() {

        // Stopping also clears flagY. Starting happens only if gpsCheckStart passes, otherwise the
        // button text stays "GPS START".
        if (c_Opcje.gpsOpcje.gpsWlacz) {
            c_Opcje.gpsOpcje.wylaczGPS();
            buttonBottom.setText("GPS START");
            flagY = false;
        } else {
            if (gpsCheckStart()) {
                c_Opcje.gpsOpcje.wlaczGPS();
                buttonBottom.setText("GPS STOP");
            }
        }

        // Compass state is reevaluated after every GPS toggle.
        wlacz_wylacz_kompas();

        mapView.w = 0;
        controlView.invalidate();
        mapView.invalidate();

    }

    public void usun_punk_trasy() {
        // This does nothing when there is no route or the route is empty.
        if (c_Opcje.gpsOpcje.trasa != null && c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {
            c_Opcje.gpsOpcje.trasa.Usun();
            mapView.w = 0; // nie skacze warstwa na mapie
            mapView.invalidate();// odswirzamy cala mape
        }


    }

    /**
     * Edit controls are shown, and the panels that would cover the map are hidden.
     */
    public void wlacz_edycje_trasy() {

        buttonEdycjaZapisz.setVisibility(View.VISIBLE);
        buttonEdycjaCofnij.setVisibility(View.VISIBLE);
        buttonEdycjaUsun.setVisibility(View.VISIBLE);

        // ukrywamy info, rejestarcje ekran mapView

        schowaj_guzik_legenda();
        schowaj_guzik_3d();
        schowaj_guzik_aparat();
        schowaj_guzik_usypiania();

        layoutDialogu3.setVisibility(View.VISIBLE);
        eraserLayout.setVisibility(View.VISIBLE);
        layoutEdycjaAkcje.setVisibility(View.VISIBLE);

        layoutDialogu2.setVisibility(View.GONE);
        layoutDialogu1.setVisibility(View.GONE);
        buttonBottom.setVisibility(View.GONE);
        buttonMapaWidok.setVisibility(View.GONE);
        buttonEdycjaAnuluj.setVisibility(View.GONE);


        c_sciezka sciezka = c_Opcje.gpsOpcje.trasa;


        // While this is true, back ends editing instead of closing, and the menu key is ignored.
        routeEditing = true;
        czyOrientacja = false;


        czyOrientacja = false;

        buttonEdycjaZapisz.setSelected(false);
        layoutDialogu3.setSelected(false);

    }

    public void wlacz_wylacz_kompas() {
    }

}
