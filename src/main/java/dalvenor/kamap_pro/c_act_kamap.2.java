package dalvenor.kamap_pro;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import dalvenor.kamap.d3.c_wysokosci_przygotuj;
import dalvenor.kamap.d3.rotationvectorcompass.MagAccelListener;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.d3.rotationvectorcompass.RotationVectorListener;
import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.gps.GpsOnline;
import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.miejsca.c_act_miesca_lista_miejsc;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_act_punkty_nowy;
import dalvenor.kamap.spolecznosciowe.CameraModule;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;

/**
 * Main map screen. It wires every on-screen button, restores the zoom and editing state, listens
 * for map reload and refresh broadcasts, and runs the delayed startup steps.
 */
public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {

    c_Opcje opcje;
    c_szyfruj szyfr;

    Button buttonMenu, buttonGps, buttonMapaNapis, buttonOlowek, buttonGumka, buttonKoniec,
            buttonZapisSladu, buttonZapisSladuMenu, buttonPokazSlider, buttonInfo, buttonSloneczko,
            button3d, buttonAparatWyswietlanie;
    LinearLayout layoutPokazSlider, layoutSlide, layoutOlowek;
    c_act_kamap activity;
    IntentFilter filtrOdbiornika1, filtrOdbiornika2;
    LinearLayout layoutGumka, layoutKoniec, infoLayout, layoutMenuPodreczneInfo,
            layoutLegenda, layoutUsypianie, layout3d, cameraLayout, layoutAparatPodglad, speedLayout, altitudeLayout,
            positionLayout, goToLayout, trackLengthLayout;
    TextView speedText, altitudeText, latitudeText, longitudeText, goToText, goToValueText, tekstDlugosciTrasyEtykieta,
            tekstDlugosciTrasy, tekstSredniejPredkosci;
    private CameraModule camera;
    c_act_kamap context;
    private MagAccelListener mMagAccel;
    private RotationVectorListener mRotationVector;
    private SensorManager mSensorManager;
    WidokMapa mapView;
    Sterowanie controlView;

    // Stan widoku zapisywany w Bundle
    int zoomLevel = 0;
    /**
     * Restored from the Bundle under "mnoznik"; default 1.0.
     */
    double mnoznik = 1.0;
    /**
     * Restored from the Bundle under "powiekszenie"; default 100.
     */
    int powiekszenie = 100;

    private Handler mHandler = new Handler();
    boolean active = true;
    long czasUruchomienia = 0L;
    /**
     * Restored from and kept in the Bundle under "wlaczona_edycja_trasy".
     */
    boolean routeEditing = false; // true jeśli jesteśmy w trybie edycji trasy
    boolean trybOlowka = false;
    boolean czyEkranWlaczony = false; // true jeśli ekran ma nie wygasać
    int licznik = 0;
    boolean czyZamykanie = false;

    /**
     * Odbiornik nowych danych (bez obsługi)
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };


    /**
     * Ładuje mapę, której plik opisu zawiera nazwę KMD przekazaną w intencji
     */
    private class MapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "kmd" extra gives a null string. The resulting exception, and any failure
            // in loading, is swallowed by the catch below, so the broadcast is simply ignored.
            try {
                String kmd = intent.getStringExtra("kmd");
                int pozycja = kmd.lastIndexOf("/");
                // With no "/" in the name, lastIndexOf returns -1 and substring(0) keeps the whole
                // string; "a/b/x.kmd" becomes "x.kmd".
                kmd = kmd.substring(pozycja + 1);
                boolean znaleziono = false;
                int i = 0;
                // i counts the maps checked, so on a match it is that map's index in c_Opcje.Mapy.
                // The first map whose description file name contains the string wins. With no
                // match nothing is loaded.
                for (c_Opcje.Mapa mapa : c_Opcje.Mapy) {
                    if (mapa.plik_opisu.contains(kmd)) {
                        znaleziono = true; // <-- znaleziono mapę według pliku
                        break;
                    }
                    i = i + 1;
                }
                if (znaleziono) {
                    c_Opcje.zaladujMape(i);
                    // Załaduj mapę
                    zaladuj_mape();
                }
            } catch (Throwable t) {
            }
        }
    }


    /**
     * Wątek wyszukiwania zdjęć
     */
    private class Watek_wyszukiwanie_zdjec extends AsyncTask<String, Void, String> {
        /**
         * Runs off the main thread. A failure is only printed and null is returned, so
         * onPostExecute still runs.
         */
        @Override
        protected String doInBackground(String... params) {

            try {
                // Pobiera listę zdjęć
                c_Opcje.galeryOpcje.getPhotoList();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the main thread, so it may update the photo button and redraw the map.
         */
        @Override
        protected void onPostExecute(String string) {
            pokaz_guzik_aparat_wyswietlanie();
            mapView.invalidate();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


    /**
     * Odbiornik odświeżający przycisk zdjęć i widok mapy
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            pokaz_guzik_aparat_wyswietlanie();
            mapView.invalidate();
        }
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(dalvenor.seemap.R.layout.main);
        // finish() does not end onCreate; the rest of this method still runs, including
        // registering receivers and building views.
        if (c_Opcje.zamknij) {
            finish();
        }
        czyZamykanie = false;
        activity = this;
        context = this;
        licznik = 0;
        opcje = new c_Opcje(getApplicationContext());
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            // Playback is started on top, and this activity still finishes its own setup beneath
            // it.
            c_Opcje.trwa_odtwarzanie = 2;
            startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
        }
        // From here on, code reading c_Opcje.context reaches this activity instance.
        c_Opcje.context = activity;
        szyfr = new c_szyfruj(getApplicationContext());
        camera = new CameraModule(this);
        // Checked again after c_Opcje, c_szyfruj and CameraModule are created, so a close flag
        // raised by that point also ends the activity.
        if (c_Opcje.zamknij) {
            finish();
        }

        // Przywrócenie stanu widoku
        if (bundle != null) {
            // Keys must match those the view state is saved under. The defaults equal the field
            // initializers, so a missing key leaves the field as declared.
            zoomLevel = bundle.getInt("nr_zoom", 0);
            powiekszenie = bundle.getInt("powiekszenie", 100);
            mnoznik = bundle.getDouble("mnoznik", 1.0);
            routeEditing = bundle.getBoolean("wlaczona_edycja_trasy", false);
            // Writes into the incoming Bundle only, not the state that will be saved next.
            bundle.putBoolean("prawidlowo_wylaczony", false);
            camera.onRestoreInstanceState(bundle);
        }

        // Controls and map are built with the application context and added to their own
        // FrameLayouts from the layout.
        controlView = new Sterowanie(getApplicationContext());
        ((FrameLayout) findViewById(dalvenor.seemap.R.id.Sterowanie)).addView(controlView);
        mapView = new WidokMapa(getApplicationContext());
        ((FrameLayout) findViewById(dalvenor.seemap.R.id.WidokMapa)).addView(mapView);

        // Both sensor listeners report back to this activity through RotationUpdateDelegate.
        mMagAccel = new MagAccelListener(this);
        mRotationVector = new RotationVectorListener(this);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // GPS status updates arrive here and are ignored.
        c_gpsOpcje.gps.setOnStatusChangedListener(new GpsOnline.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(byte[] dane) {
            }
        });

        registerReceiver(mReceiver, new IntentFilter("org.me.mapa.action_new_data"));
        filtrOdbiornika2 = new IntentFilter("com.toxy.Reload_MAP");
        registerReceiver(new MapReceiver(), filtrOdbiornika2);

        buttonMapaNapis = (Button) findViewById(dalvenor.seemap.R.id.button_mapa_napis);
        buttonOlowek = (Button) findViewById(dalvenor.seemap.R.id.button_olowek);
        buttonGumka = (Button) findViewById(dalvenor.seemap.R.id.button_gumka);
        buttonKoniec = (Button) findViewById(dalvenor.seemap.R.id.button_komiec);
        buttonGps = (Button) findViewById(dalvenor.seemap.R.id.button_gps);
        buttonMenu = (Button) findViewById(dalvenor.seemap.R.id.button_menu);
        buttonInfo = (Button) findViewById(dalvenor.seemap.R.id.button_info);
        buttonSloneczko = (Button) findViewById(dalvenor.seemap.R.id.button_sloneczko);
        button3d = (Button) findViewById(dalvenor.seemap.R.id.button_3d);
        buttonPokazSlider = (Button) findViewById(dalvenor.seemap.R.id.button_pokaz_slider);
        layoutPokazSlider = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_pokaz_slider);
        layoutSlide = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_slide);
        layoutOlowek = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_olowek);
        layoutGumka = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_gumka);
        layoutKoniec = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_komiec);
        infoLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_info);
        layoutMenuPodreczneInfo = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_menu_podreczne_info_koniec);
        layoutLegenda = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_legenda);
        layoutAparatPodglad = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_aparat_wyswietlanie);
        cameraLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_aparat);
        layoutUsypianie = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_sloneczko);
        layout3d = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_button_3d);

        // Przyciski edycji trasy są ukryte do czasu włączenia edycji
        buttonOlowek.setVisibility(View.GONE);
        buttonGumka.setVisibility(View.GONE);
        buttonKoniec.setVisibility(View.GONE);
        layoutOlowek.setVisibility(View.GONE);
        layoutGumka.setVisibility(View.GONE);
        layoutKoniec.setVisibility(View.GONE);

        speedLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_predkosc);
        altitudeLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_wysokosc);
        positionLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_polozenie);
        goToLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_idzdo);
        trackLengthLayout = (LinearLayout) findViewById(dalvenor.seemap.R.id.linearLayout_dlugoscSladu);
        speedText = (TextView) findViewById(dalvenor.seemap.R.id.text_predkosc_wartosc);
        altitudeText = (TextView) findViewById(dalvenor.seemap.R.id.text_wysokosc_wartosc);
        latitudeText = (TextView) findViewById(dalvenor.seemap.R.id.text_wysokosc_plozenie_szer);
        longitudeText = (TextView) findViewById(dalvenor.seemap.R.id.text_wysokosc_plozenie_dl);
        goToText = (TextView) findViewById(dalvenor.seemap.R.id.text_idzdo);
        goToValueText = (TextView) findViewById(dalvenor.seemap.R.id.text_idzdo_wartosc);
        tekstDlugosciTrasyEtykieta = (TextView) findViewById(dalvenor.seemap.R.id.text_dlugoscSladu);
        tekstDlugosciTrasy = (TextView) findViewById(dalvenor.seemap.R.id.text_dlugoscSladu_wartosc);
        tekstSredniejPredkosci = (TextView) findViewById(dalvenor.seemap.R.id.text_predkoscSladu_wartosc);

        // Wall-clock time of creation in milliseconds.
        czasUruchomienia = System.currentTimeMillis();

        // Pomniejszanie mapy
        Button buttonMinus = (Button) findViewById(dalvenor.seemap.R.id.button_minus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.pomniejsz();
            }
        });
        buttonMinus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long click, so the hint dialog opens without the
                // normal click action also firing.
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_minus));
                return true;
            }
        });

        // Powiększanie mapy
        Button buttonPlus = (Button) findViewById(dalvenor.seemap.R.id.button_plus);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.powieksz();
            }
        });
        buttonPlus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_plus));
                return true;
            }
        });

        // Menu główne
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(c_act_kamap.this.getApplicationContext(), c_act_menuGlowne.class);
                // Menu, new point and place list all use request code 1111, so their results
                // cannot be told apart by code.
                c_act_kamap.this.startActivityForResult(intent, 1111);
            }
        });
        buttonMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_menu));
                return true;
            }
        });

        // Uruchamianie i zatrzymywanie GPS
        buttonGps.setText("GPS START");
        buttonGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Przed włączeniem GPS sprawdzane są uprawnienia
                if (!c_Opcje.gpsOpcje.gpsWlacz
                        && !new c_ustawianiaSystemu(c_act_kamap.this.activity).sprawdzWszystkieUprawnieniaGPS()) {
                    return;
                }
                c_act_kamap.this.stop_start_GPS();
                // Read again after toggling: the 2000 ms gpsRunnable and the GPS dialog are
                // started only when GPS ended up on.
                if (c_Opcje.gpsOpcje.gpsWlacz) {
                    c_act_kamap.this.mHandler.postDelayed(c_act_kamap.this.gpsRunnable, 2000L);
                    c_act_kamap.this.dialogGPS();
                }
            }
        });
        buttonGps.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_gps));
                return true;
            }
        });

        // Ołówek - przełącza tryb rysowania
        trybOlowka = false;
        buttonOlowek.setSelected(false);
        buttonOlowek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.trybOlowka = !c_act_kamap.this.trybOlowka;
                c_act_kamap.this.buttonOlowek.setSelected(c_act_kamap.this.trybOlowka);
                c_act_kamap.this.layoutOlowek.setSelected(c_act_kamap.this.trybOlowka);
            }
        });
        buttonOlowek.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_olowek));
                return true;
            }
        });

        // Gumka - usuwa punkt trasy
        buttonGumka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.usun_punk_trasy();
            }
        });
        buttonGumka.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_gumka));
                return true;
            }
        });

        // Koniec edycji trasy
        buttonKoniec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.wylacz_edycje_trasy();
            }
        });
        buttonKoniec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_koniec));
                return true;
            }
        });

        // Wysuwany panel - chowa się po 5 sekundach, jeśli nie trwa edycja trasy
        layoutSlide.setVisibility(View.GONE);
        layoutPokazSlider.setVisibility(View.VISIBLE);
        buttonPokazSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (c_act_kamap.this.layoutSlide.getVisibility() == View.GONE) {
                    c_act_kamap.this.layoutSlide.setVisibility(View.VISIBLE);
                    c_act_kamap.this.layoutPokazSlider.setVisibility(View.GONE);
                } else {
                    // Only the panel is hidden here; the show button stays hidden until the timer
                    // fires.
                    c_act_kamap.this.layoutSlide.setVisibility(View.GONE);
                }
                // Every click posts its own 5000 ms timer, so after several clicks the earliest
                // pending timer hides the panel. While route editing is on, the timer leaves the
                // panel as it is.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!c_act_kamap.this.routeEditing) {
                            c_act_kamap.this.layoutSlide.setVisibility(View.GONE);
                            c_act_kamap.this.layoutPokazSlider.setVisibility(View.VISIBLE);
                        }
                    }
                }, 5000L);
            }
        });
        buttonPokazSlider.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_pokaz_slider));
                return true;
            }
        });

        // Zapis śladu
        buttonZapisSladu = (Button) findViewById(dalvenor.seemap.R.id.button_zapis_sladu);
        buttonZapisSladu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.przelaczZapisSladu();
            }
        });
        buttonZapisSladu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_zapis_sladu));
                return true;
            }
        });
        buttonZapisSladuMenu = (Button) findViewById(dalvenor.seemap.R.id.button_zapis_sladu_bmenu);
        buttonZapisSladuMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.przelaczZapisSladu();
            }
        });
        buttonZapisSladuMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_zapis_sladu));
                return true;
            }
        });
        int tloZapisuSladu;
        // Both record buttons share one background, so they always show the same recording state.
        if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
            tloZapisuSladu = dalvenor.seemap.R.drawable.button_zapis_sladu_d;
        } else {
            tloZapisuSladu = dalvenor.seemap.R.drawable.button_zapis_sladu;
        }
        buttonZapisSladu.setBackgroundResource(tloZapisuSladu);
        buttonZapisSladuMenu.setBackgroundResource(tloZapisuSladu);

        // Nowy punkt
        Button buttonNowyPunkt = (Button) findViewById(dalvenor.seemap.R.id.button_nowy_pukt);
        buttonNowyPunkt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(c_act_kamap.this.getApplicationContext(), c_act_punkty_nowy.class);
                c_act_kamap.this.startActivityForResult(intent, 1111);
            }
        });
        buttonNowyPunkt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_nowy_pukt));
                return true;
            }
        });

        // Edycja trasy
        Button buttonEdycjaTrasy = (Button) findViewById(dalvenor.seemap.R.id.button_edycja_trasy);
        buttonEdycjaTrasy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.wlacz_edycje_trasy();
                c_act_kamap.this.dialogEdycjaTrasy();
            }
        });
        buttonEdycjaTrasy.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_edycja_trasy));
                return true;
            }
        });

        // Lista miejsc
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.startActivityForResult(new Intent(c_act_kamap.this.getApplicationContext(),
                        c_act_miesca_lista_miejsc.class), 1111);
            }
        });
        buttonInfo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_info));
                return true;
            }
        });

        // Słoneczko - blokuje wygaszanie ekranu
        czyEkranWlaczony = false;
        buttonSloneczko.setSelected(false);
        buttonSloneczko.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_KEEP_SCREEN_ON only holds while this window is shown, and it is cleared
                // again on the next click.
                if (c_act_kamap.this.czyEkranWlaczony) {
                    c_act_kamap.this.czyEkranWlaczony = false;
                    c_act_kamap.this.buttonSloneczko.setSelected(false);
                    c_act_kamap.this.layoutUsypianie.setSelected(false);
                    c_act_kamap.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    c_act_kamap.this.czyEkranWlaczony = true;
                    c_act_kamap.this.buttonSloneczko.setSelected(true);
                    c_act_kamap.this.layoutUsypianie.setSelected(true);
                    c_act_kamap.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The warning is shown only when keeping the screen on is switched on, not
                    // when it is switched off.
                    Toast.makeText(c_act_kamap.this.getApplicationContext(),
                            dalvenor.seemap.R.string.usypianie_ostrzezenie, Toast.LENGTH_LONG).show();
                }
            }
        });
        buttonSloneczko.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_sloneczko));
                return true;
            }
        });
        pokaz_guzik_usypiania();

        // Przełączanie wyświetlania miejsc i zdjęć
        Button buttonInfoKoniec = (Button) findViewById(dalvenor.seemap.R.id.button_info_koniec);
        buttonInfoKoniec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each flag is inverted on its own, so if places and photos differ they stay
                // different, only swapped.
                c_Opcje.rysuj_miejsca = !c_Opcje.rysuj_miejsca;
                c_Opcje.wyswietlaj_zdjecia = !c_Opcje.wyswietlaj_zdjecia;
                c_act_kamap.this.mapView.invalidate();
            }
        });
        buttonInfoKoniec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_info_koniec));
                return true;
            }
        });

        // Legenda
        Button buttonLegenda = (Button) findViewById(dalvenor.seemap.R.id.button_legenda);
        buttonLegenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.wyswietl_legende();
            }
        });
        buttonLegenda.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_legenda));
                return true;
            }
        });

        // Widok 3D - tylko dla map o niewielkim obszarze
        button3d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double powierzchnia = (c_Opcje.wybranaMapa.szerokosc_maksymalna - c_Opcje.wybranaMapa.szerokosc_minimalna)
                        * (c_Opcje.wybranaMapa.dlugosc_maksymalna - c_Opcje.wybranaMapa.dlugosc_minimalna);
                // Each span must be at most 2.0 and their product at most 1.0. A span of 1.5 by
                // 0.5 (area 0.75) opens the 3D view, while 1.5 by 1.0 (area 1.5) is refused even
                // though both sides are under 2.0. Written as !(x > limit), so values exactly at a
                // limit are accepted.
                if (!(c_Opcje.wybranaMapa.szerokosc_maksymalna - c_Opcje.wybranaMapa.szerokosc_minimalna > 2.0)
                        && !(c_Opcje.wybranaMapa.dlugosc_maksymalna - c_Opcje.wybranaMapa.dlugosc_minimalna > 2.0)
                        && !(powierzchnia > 1.0)) {
                    new c_wysokosci_przygotuj(c_act_kamap.this.context).przygotuj_uruchom_widok3d();
                    return;
                }
                Toast.makeText(c_act_kamap.this.getApplicationContext(),
                        "Mapa jest zbyt du\u017ca do wy\u015bwietlenia widoku 3D", Toast.LENGTH_SHORT).show();
            }
        });
        button3d.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_3d));
                return true;
            }
        });

        // Aparat
        Button buttonAparat = (Button) findViewById(dalvenor.seemap.R.id.button_aparat);
        buttonAparat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.camera.startCamera();
            }
        });
        buttonAparat.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_aparat));
                return true;
            }
        });

        // Wyświetlanie zdjęć na mapie
        c_Opcje.rysuj_miejsca = true;
        buttonAparatWyswietlanie = (Button) findViewById(dalvenor.seemap.R.id.button_aparat_wyswietlanie);
        buttonAparatWyswietlanie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Kilkniecie", "klikniecie foto");
                // Both flags are set to the same value, re-linking them. The button is selected
                // while photos are hidden.
                if (c_Opcje.wyswietlaj_zdjecia) {
                    c_Opcje.wyswietlaj_zdjecia = false;
                    c_Opcje.rysuj_miejsca = false;
                    c_act_kamap.this.buttonAparatWyswietlanie.setSelected(true);
                } else {
                    c_Opcje.wyswietlaj_zdjecia = true;
                    c_Opcje.rysuj_miejsca = true;
                    c_act_kamap.this.buttonAparatWyswietlanie.setSelected(false);
                }
                c_act_kamap.this.mapView.invalidate();
            }
        });
        buttonAparatWyswietlanie.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                c_dialog.dialogInformacyjnyTytul(c_act_kamap.this.activity,
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_tytul),
                        c_act_kamap.this.getString(dalvenor.seemap.R.string.podpowiedz_button_aparat_wyswietlanie));
                return true;
            }
        });

        filtrOdbiornika1 = new IntentFilter("com.toxy.LOAD_URL");
        registerReceiver(new Receiver(), filtrOdbiornika1);

        zaladuj_mape();
        // Runs after the map is loaded and after the edit buttons were hidden above, so a restored
        // editing state shows them again.
        if (routeEditing) {
            wlacz_edycje_trasy();
        }
        pokaz_guzik_info();
        pokaz_guzik_legenda();
        pokaz_guzik_3d();
        pokaz_guzik_aparat();

        // The map download prompt is shown 1500 ms after creation, once the map has been loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                c_act_kamap.this.zapytaj_pobierz_mape();
            }
        }, 1500L);

        // Photo search starts once per creation. When it ends, the photo button and map are
        // refreshed.
        new Watek_wyszukiwanie_zdjec().execute("");

        // Automatyczne uruchomienie GPS i zapisu śladu przy pierwszym uruchomieniu
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is static in c_Opcje and is cleared only after both steps succeed.
                    // If an exception is thrown first, the catch swallows it and the flag stays
                    // set, so the next onCreate tries again.
                    if (c_Opcje.automaty_pierwsze_uruchomienie) {
                        // Unlike the GPS button, no permission check is made before starting GPS
                        // here.
                        if (c_Opcje.gps_automatycznie_uruchamiaj && !c_Opcje.gpsOpcje.gpsWlacz) {
                            c_act_kamap.this.stop_start_GPS();
                            // stop_start_GPS may leave GPS off, so the runnable and dialog are
                            // started only if it actually turned on.
                            if (c_Opcje.gpsOpcje.gpsWlacz) {
                                c_act_kamap.this.mHandler.postDelayed(c_act_kamap.this.gpsRunnable, 2000L);
                                c_act_kamap.this.dialogGPS();
                            }
                        }
                        if (c_Opcje.slad_automatycznie_uruchamiaj && !c_Opcje.gpsOpcje.rejestruj_sciezke) {
                            c_act_kamap.this.przelaczZapisSladu();
                        }
                        c_Opcje.automaty_pierwsze_uruchomienie = false;
                    }
                } catch (Throwable t) {
                }
            }
        }, 1500L);
    }

}
