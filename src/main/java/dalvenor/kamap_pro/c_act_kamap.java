package dalvenor.kamap_pro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.MagAccelListener;
import dalvenor.kamap.d3.rotationvectorcompass.Matrix4;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculator;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculatorImpl;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.d3.rotationvectorcompass.RotationVectorListener;
import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_start;
import dalvenor.kamap.rejestracja.c_rejestracjaMap;
import dalvenor.kamap.spolecznosciowe.CameraModule;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.seemap.R;

public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {

    public boolean stopAktywacjaRunnable = false;
    
    private SensorManager mSensorManager;
    private MagAccelListener mMagAccel;
    private RotationVectorListener mRotationVector;

    /**
     * Static, so this value is shared by every instance of the activity within the process.
     */
    public static c_mapa_data mapa;
    /**
     * Holds the "skipMessage_..." flags written by the dialogs below.
     */
    public static final String PREFS_NAME = "MyPrefsFile2";
    c_act_kamap activity;
    c_Opcje opcje;

    public ProgressDialog progressDialog;

    //zdefiniuj Widoki- Views
    WidokMapa mapView;
    Sterowanie controlView;

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * activity. Every posted runnable therefore runs on that thread and may touch views directly.
     */
    private Handler mHandler = new Handler();
    private Handler mHandler_aktywacja = new Handler();
    private Handler mHandler_przesun_powieksz = new Handler();
    private Handler mHandler_roboczy = new Handler();
    private Handler mHandler_odtwarzanie = new Handler();

    // okres ponawiania sprawdzenia aktywacji w ms
    public long czas_aktywacji = 20 * 1000;

    boolean active = true;

    c_szyfruj szyfr;
    double przesuniecieX;
    double przesuniecieY;

    boolean routeEditing = false;

    boolean czyOrientacja = false;
    boolean czyCzujniki = false;

    int krokPrzesuniecia = 0;

    Button buttonMapaWidok;
Button buttonBottom;
    Button buttonEdycjaAnuluj;
    Button buttonEdycjaZapisz;
    Button buttonEdycjaCofnij;
    Button buttonEdycjaUsun;
Button backButton;
Button buttonPanelBoczny;
Button buttonMenu;
Button infoButton;
Button buttonPanelGorny;
Button buttonPanelDolny;
Button buttonPanelSrodkowy;

    LinearLayout layoutDialogu1;
    LinearLayout layoutDialogu2;
    LinearLayout layoutDialogu3;

    LinearLayout eraserLayout;
    LinearLayout layoutEdycjaAkcje;
    LinearLayout infoLayout;
    LinearLayout layoutMenuPodreczneInfo;

    Dialog dialogAktywacji;

    IntentFilter filtrOdbiornika1;
    IntentFilter filtrOdbiornika2;

    TextView speedText;
    TextView altitudeText;
    TextView latitudeText;
    TextView longitudeText;
    TextView goToText;
    TextView goToValueText;

    TextView tekstWiersza7;
    LinearLayout layoutWiersza10;

    LinearLayout layoutWiersza12;
    LinearLayout layoutLegenda;
    LinearLayout layoutUsypianie;
    LinearLayout layout3d;
    LinearLayout cameraLayout;
    LinearLayout layoutAparatPodglad;
    LinearLayout altitudeLayout;
    LinearLayout goToLayout;
    LinearLayout layoutWiersza14;

    TextView tekstDlugosciTrasy;
    TextView tekstSredniejPredkosci;

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    int licznikGps = 0;
    double mapX = 0.0;
    double mapY = 0.0;
    private CameraModule camera;

    double pinchReference = 0.0;
    double[] buforSzerokosci = new double[1];
    double[] buforDlugosci = new double[1];

    c_act_kamap context;

    double arrowAngle = 0.0;
    int zoomLevel = 0;
    int bitmapPadding;

    double skala = 1.0;

    int iconSizeLevel = 100;

    boolean flagY = false;

    int failedLoadCount = 0;

    int licznikAktywacji = 0;

    private Handler mHandler_kompas = new Handler();
    private int czas_odswiezenia_kompasu = 250;

    long czasOstatniegoGps = 0;

    //-----
    double azymut = 0;
    double azymutPoprzedni = 0;
    double azymutFiltrowany = 0;
    double azymutSurowy = 0;
    //-----
    int[] wartosciSensora = new int[3];

    int licznikKrokow = 0;

    boolean czyPierwszaOrientacja = true;

    boolean czyZapisano = false;
    /**
     * Starts at the time the activity object is constructed, not zero.
     */
    long czasOstatniejAktualizacji = System.currentTimeMillis();
    public long momentPrzesuwajMapeGPS = 0;
    /**
     * Period in ms, so 4000 means 4 s.
     */
    public long okresPrzesuwajMapeGPS = 4000;
    long czasOstatniegoWyszukania = 0;

    // true, gdy pokazane jest pytanie o zamkniecie programu
    boolean czyZamykanie = false;

    private Matrix4 mRotationMatrix = new Matrix4();
    private OrientationCalculator mOrientationCalculator = new OrientationCalculatorImpl();
    float[] wartosciOrientacji = {0.0F, 0.0F, 0.0F};
    /**
     * Display rotation captured in startSensors, a value from 0 to 3.
     */
    private int mDisplayRotation = 0;

    public Runnable odtwarzanieRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * Runs one activation check. It opens the registration screen with request code 133 only when
     * all of these hold: activation fails, stopAktywacjaRunnable is clear, the exit question is
     * not showing, and the account permission check passes. It posts itself again after
     * czas_aktywacji only while czyZamykanie is true. Otherwise this run is the last until
     * something posts it again.
     */
    public Runnable aktywacjaRunnable = new Runnable() {
        public void run() {
            if (!szyfr.KR_szyfr.aktywacja() && !stopAktywacjaRunnable && !czyZamykanie
                    && new c_ustawianiaSystemu(activity).sprawdzUprawnieniaKonta()) {
                Intent intent = new Intent(getApplicationContext(), c_rejestracjaMap.class);
                startActivityForResult(intent, 133);
            }

            if (czyZamykanie) {
                mHandler_aktywacja.postDelayed(aktywacjaRunnable, czas_aktywacji);
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * GPS polling loop. With a fixed position and GPS enabled, it reads the position and redraws
     * both views. mapView.lastScale is set to 0 before every redraw here.
     */
    private Runnable gpsRunnable = new Runnable() {
        public void run() {
            if ((c_Opcje.gpsOpcje.gpsUstalonePolozenie() == true)
                    && (c_Opcje.gpsOpcje.gpsWlacz == true)) {
                odczytGPS();

                mapView.lastScale=0;

                mapView.invalidate();
                controlView.invalidate();

            } else if (flagY == true) {
                flagY = false;

                mapView.lastScale=0;

                mapView.invalidate();
                controlView.invalidate();

            }

            // odczyt GPS co 2 s, dopoki GPS jest wlaczony
            if (c_Opcje.gpsOpcje.gpsWlacz) {
                // The loop ends as soon as gpsWlacz is false. Turning GPS back on needs
                // gpsRunnable posted again.
                mHandler.postDelayed(gpsRunnable, 2000);
            }
        }
    };

    Boolean czyPierwszeUruchomienie = true;

    /**
     * Offers a path to the system location settings. The header and icon of the shared two-button
     * layout are hidden after show.
     */
    private void createGpsDisabledAlert() {
        final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.color_dialog_becgroud)));

        dialog.setContentView(R.layout.dialog_2b);
        dialog.setCancelable(true);

        LinearLayout linearLayout0 = (LinearLayout) dialog
                .findViewById(R.id.LinearLayout_temat);
        TextView textview = (TextView) dialog
                .findViewById(R.id.TextView_wiadomosc);
        textview.setText(R.string.gps_jest_wylaczony);

        ImageView imageview = (ImageView) dialog
                .findViewById(R.id.ImageView_icon);

        Button button = (Button) dialog.findViewById(R.id.button_left);
        button.setText(R.string.wlacz_gps);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opens the settings screen first, then cancels this dialog.
                showGpsOptions();
                dialog.cancel();
            }
        });

        Button button1 = (Button) dialog.findViewById(R.id.button_right);
        button1.setText(R.string.text_anuluj);
        button1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

        imageview.setVisibility(View.GONE);
        linearLayout0.setVisibility(View.GONE);

    }



    private void showGpsOptions() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    //-----dialogEdycjaTrasy
    private boolean dialogEdycjaTrasy() {

        boolean wyswietlono = false;

        SharedPreferences settings = getSharedPreferences(c_act_kamap.PREFS_NAME, MODE_PRIVATE);
        String skipMessage = settings.getString("skipMessage_eydcjatrasy", "NOT checked");

        if (!skipMessage.equals("checked")) {

            final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            R.color.color_dialog_becgroud)));

            dialog.setContentView(R.layout.dialog_2b);
            dialog.setCancelable(true);

            LinearLayout linearLayout0 = (LinearLayout) dialog
                    .findViewById(R.id.LinearLayout_temat);
            TextView textview = (TextView) dialog
                    .findViewById(R.id.TextView_temat);
            textview.setText(R.string.dialog_EdycjaTrasy_tytul);

            TextView wiadomosc = (TextView) dialog
                    .findViewById(R.id.TextView_wiadomosc);
            wiadomosc.setText(R.string.dialog_EdycjaTrasy_tekst);

            ImageView imageview = (ImageView) dialog
                    .findViewById(R.id.ImageView_icon);

            Button button = (Button) dialog.findViewById(R.id.button_left);
            button.setText(R.string.dalej);
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button button1 = (Button) dialog.findViewById(R.id.button_right);
            button1.setText(R.string.d3_act_nie_pokazuj);
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences settings = getSharedPreferences(c_act_kamap.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("skipMessage_eydcjatrasy", "checked");
                    // commit writes synchronously, so the choice is already stored when the dialog
                    // closes.
                    editor.commit();
                    dialog.dismiss();

                }
            });

            dialog.show();
            imageview.setVisibility(View.GONE);

            wyswietlono = true;

        }

        return wyswietlono;
    }


    //------  sprawdz uprawnienia GPS
    private boolean dialogGPS() {
        boolean wyswietlono = false;

        if (sprawdzUprawnieniaGPS() == false) {
            return wyswietlono;
        }

        SharedPreferences settings = getSharedPreferences(c_act_kamap.PREFS_NAME, MODE_PRIVATE);
        String skipMessage = settings.getString("skipMessage_dialogGPS", "NOT checked");

        if (!skipMessage.equals("checked")) {

            final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            R.color.color_dialog_becgroud)));

            dialog.setContentView(R.layout.dialog_2b);
            dialog.setCancelable(true);

            LinearLayout linearLayout0 = (LinearLayout) dialog
                    .findViewById(R.id.LinearLayout_temat);
            TextView textview = (TextView) dialog
                    .findViewById(R.id.TextView_temat);
            textview.setText(R.string.dialog_gps_tytul);

            TextView wiadomosc = (TextView) dialog
                    .findViewById(R.id.TextView_wiadomosc);
            wiadomosc.setText(R.string.dialog_gps_tekst);

            ImageView imageview = (ImageView) dialog
                    .findViewById(R.id.ImageView_icon);

            Button button = (Button) dialog.findViewById(R.id.button_left);
            button.setText(R.string.dalej);
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button button1 = (Button) dialog.findViewById(R.id.button_right);
            button1.setText(R.string.d3_act_nie_pokazuj);
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences settings = getSharedPreferences(c_act_kamap.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("skipMessage_dialogGPS", "checked");
                    editor.commit();
                    dialog.dismiss();

                }
            });

            dialog.show();
            imageview.setVisibility(View.GONE);

            wyswietlono = true;

        }

        return wyswietlono;
    }


    private void sprawdz_aktywacje_aplikacji_wylacz() {

    }

    private void sprawdz_aktywacje_aplikacji_wlacz() {

    }


    private void startOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    // blokuje biezaca orientacje ekranu
    private void stopOrientation() {
        int hh = getResources().getConfiguration().orientation;
        int hhy = getWindowManager().getDefaultDisplay().getOrientation();

        if (hh == Configuration.ORIENTATION_PORTRAIT) {
            if (hhy == 0 || hhy == 3) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        } else {
            if (hhy == 1 || hhy == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }

    ;

    //-----
    double kompasOffset = 0.0;




    /**
     * Both listeners are unregistered first, so repeated calls do not register mMagAccel twice.
     * Only mMagAccel is registered again, for the accelerometer and the magnetic field.
     * mRotationVector stays unregistered after this call.
     */
    private void startSensors() {

        Boolean f = true;
        mSensorManager.unregisterListener(mMagAccel);
        mSensorManager.unregisterListener(mRotationVector);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Before FROYO, getRotation does not exist, so the older getOrientation supplies the same
        // rotation value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mDisplayRotation = display.getRotation();
        } else {
            mDisplayRotation = display.getOrientation();
        }

        mSensorManager.registerListener(mMagAccel, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME	);
        mSensorManager.registerListener(mMagAccel, 	mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME	);


        // Every start of the sensors resets the compass offset to zero.
        kompasOffset = 0;
    }

    private void stopSensors() {
        mSensorManager.unregisterListener(mMagAccel);
        mSensorManager.unregisterListener(mRotationVector);
    }






    boolean czyPodpowiedzPokazana = false;

    /**
     * When storage permission is missing, this call only requests it and shows no dialog this
     * time.
     */
    private void zapytaj_pobierz_mape() {
        Boolean czyUprawnienia = true;

        c_ustawianiaSystemu systemSettings = new c_ustawianiaSystemu(activity);
        if (!systemSettings.sprawdzUprawnieniaKarty()) {
            czyUprawnienia = false;

            systemSettings.zapytajUprawnieniaKarty();
        }

        //jezeli uprawnienia
        if ((c_Opcje.Mapy.size() == 1) && (czyUprawnienia == true)) {
            final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            R.color.color_dialog_becgroud)));

            dialog.setContentView(R.layout.dialog_2b);
            dialog.setCancelable(true);

            LinearLayout linearLayout0 = (LinearLayout) dialog
                    .findViewById(R.id.LinearLayout_temat);
            TextView textview = (TextView) dialog
                    .findViewById(R.id.TextView_temat);
            textview.setText("Zainstaluj map\u0119");

            TextView wiadomosc = (TextView) dialog
                    .findViewById(R.id.TextView_wiadomosc);
            wiadomosc.setText("Zainstaluj map\u0119 w programie SeeMap.\n\nW celu instalacji wejd\u017a do Menu->Mapy->Pobierz map\u0119.\nMo\u017cesz r\u00f3wnie\u017c nacisn\u0105\u0107 guzik \"Pobierz map\u0119\"\n\u017byczymy udanego u\u017cytkowania.\n");

            ImageView imageview = (ImageView) dialog
                    .findViewById(R.id.ImageView_icon);

            Button button = (Button) dialog.findViewById(R.id.button_left);
            button.setText(R.string.mapa_pobierz_mape);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), c_act_pobierz_start.class);
                    startActivity(i);
                    dialog.dismiss();
                }
            });

            Button button1 = (Button) dialog.findViewById(R.id.button_right);
            button1.setText(R.string.anuluj);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    dialog.dismiss();

                }
            });

            dialog.show();
            imageview.setVisibility(View.GONE);

        } else if ((czyUprawnienia == true) && (czyPodpowiedzPokazana == false)) {
            czyPodpowiedzPokazana = true;
            c_dialog.dialogInformacyjnyTytulNiePokazuj(activity, getString(R.string.podpowiedz_tytul),
                    getString(R.string.podpowiedz_info_podpowiedzi), "podpowiedz_info_podpowiedzi");
        }
    }

    /**
     * Sets czyZamykanie before the dialog appears, so aktywacjaRunnable cannot open the
     * registration screen on top of the exit question. The dialog is not cancelable, so only its
     * two buttons clear the flag.
     */
    private void zapytaj_finish() {

        czyZamykanie=true;

        final Dialog dialog = new Dialog(this, R.style.KZAlertDialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.color_dialog_becgroud)));

        dialog.setContentView(R.layout.dialog_2b);
        dialog.setCancelable(false);

        LinearLayout linearLayout0 = (LinearLayout) dialog
                .findViewById(R.id.LinearLayout_temat);
        TextView textview = (TextView) dialog
                .findViewById(R.id.TextView_temat);
        textview.setText(R.string.text_wyjscie);

        TextView wiadomosc = (TextView) dialog
                .findViewById(R.id.TextView_wiadomosc);
        wiadomosc.setText(R.string.text_wyjscie_pytanie);

        ImageView imageview = (ImageView) dialog
                .findViewById(R.id.ImageView_icon);

        Button button = (Button) dialog.findViewById(R.id.button_left);
        button.setText(R.string.text_wyjscie);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                // The exit button clears the flag and calls zamknij_program without dismissing
                // this dialog itself.
                czyZamykanie=false;

                zamknij_program();
            }
        });

        Button button1 = (Button) dialog.findViewById(R.id.button_right);
        button1.setText(R.string.text_anuluj);
        button1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {


                czyZamykanie=false;
                dialog.cancel();
            }
        });
        dialog.show();
        imageview.setVisibility(View.GONE);
    }

    private void zapytaj_finish_rejestruj() {

        // Currently identical to zapytaj_finish.
        zapytaj_finish();
    }

    ;


    /**
     * The calibration dialog appears at most once every 20 minutes, 20 * 60 * 1000 = 1,200,000 ms.
     * The timestamp lives in static c_Opcje, so the limit holds across new instances of this
     * activity within the same process.
     */
    private void dialog_kalibracji() {


        long czasOstatniegoKalibrowania = System.currentTimeMillis();

        // dialog pokazywany najwyzej raz na 20 minut
        if (czasOstatniegoKalibrowania - c_Opcje.czas_kalibracji < 20 * 60 * 1000) {
            return;
        }
        // The time is stored before the dialog is built, so a second call within the window
        // returns early even if this dialog is still open.
        c_Opcje.czas_kalibracji = czasOstatniegoKalibrowania;

        final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.color_dialog_becgroud)));

        dialog.setContentView(R.layout.dialog_2b);
        dialog.setCancelable(true);

        LinearLayout linearLayout0 = (LinearLayout) dialog
                .findViewById(R.id.LinearLayout_temat);
        TextView textview = (TextView) dialog
                .findViewById(R.id.TextView_temat);
        textview.setText(R.string.kompas_kalibracja_tytul);

        TextView wiadomosc = (TextView) dialog
                .findViewById(R.id.TextView_wiadomosc);
        wiadomosc.setText(R.string.kompas_kalibracja);

        ImageView imageview = (ImageView) dialog
                .findViewById(R.id.ImageView_icon);
        Drawable drawable = getResources().getDrawable(
                R.drawable.calibrate_compass);
        imageview.setImageDrawable(drawable);


        Button button = (Button) dialog.findViewById(R.id.button_left);
        button.setText(R.string.dalej);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button button1 = (Button) dialog.findViewById(R.id.button_right);
        button1.setText(R.string.d3_act_nie_pokazuj);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        dialog.show();
        // The "don't show" button has no action, so it is hidden once the dialog is shown.
        button1.setVisibility(View.GONE);

    }

    /**
     * Runs przesun_powieksz with zero for both arguments.
     */
    public Runnable przesun_powiekszRunnable =new Runnable() {
        public void run() {

            przesun_powieksz(0, 0);
        }
    };

/**
 * Refreshes the heading every czas_odswiezenia_kompasu ms, for example 250 ms, which is four
 * updates a second. A paused map view returns before reposting, so the loop stays stopped until
 * the runnable is posted again.
 */
public Runnable czytajKompasRunnable =new Runnable() {
    public void run() {

        if(mapView.paused == true) return;

        aktualizujKierunek(azymut);

        mHandler_kompas.postDelayed(czytajKompasRunnable, czas_odswiezenia_kompasu);
    }
};


double progZmianyKierunku=3.0;

/**
 * Restarts the map view at its current size and redraws it, then tells the user that memory was
 * too low to display the map.
 */
public Runnable grafikaRunnable=new Runnable() {
    @Override
    public void run() {

        mapView.Start(mapView.viewWidth,mapView.viewHeight);
        mapView.invalidate();
Toast.makeText(getApplicationContext(), "W twoim urz\u0105dzeniu jest za ma\u0142o pami\u0119ci do wy\u015bwietlenia mapy",
        Toast.LENGTH_LONG).show();

    }
};



}
