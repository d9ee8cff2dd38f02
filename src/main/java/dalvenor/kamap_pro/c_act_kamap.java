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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.ArrayList;
import dalvenor.kamap.c_act_legenda;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.c_wysokosci_przygotuj;
import dalvenor.kamap.d3.rotationvectorcompass.MagAccelListener;
import dalvenor.kamap.d3.rotationvectorcompass.Matrix4;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculator;
import dalvenor.kamap.d3.rotationvectorcompass.OrientationCalculatorImpl;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.d3.rotationvectorcompass.RotationVectorListener;
import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.gps.GpsOnline;
import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap.gps.c_gps_sprawdz;
import dalvenor.kamap.menu.c_act_menuGlowne;
import dalvenor.kamap.miejsca.c_act_miesca_lista_miejsc;
import dalvenor.kamap.miejsca.c_act_miesca_opis_miesca;
import dalvenor.kamap.miejsca.c_miejsca;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_start;
import dalvenor.kamap.rejestracja.c_rejestracjaMap;
import dalvenor.kamap.sciezka.c_act_punkty_nowy;
import dalvenor.kamap.sciezka.c_act_punkty_zapisz;
import dalvenor.kamap.sciezka.c_act_trasy_zapisz;
import dalvenor.kamap.sciezka.c_komputer;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.spolecznosciowe.CameraModule;
import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;
import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;
import dalvenor.kamap.wycieczki.galeria.c_act_wycieczki_galeria;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.seemap.R;

/**
 * Main map screen. It wires every on-screen button, restores the zoom and editing state, listens
 * for map reload and refresh broadcasts, and runs the delayed startup steps.
 *
 * It holds the loaded map, the current map position and zoom level, and the
 * buttons and panels that switch between normal viewing and route editing.
 */
public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {

    /**
     * Set true by onPause, onSaveInstanceState and zamknij_program, and set false again by onStart
     * and onRequestPermissionsResult. While it is true, a pending aktywacjaRunnable does not open
     * the registration screen.
     */
    public boolean stopAktywacjaRunnable = false;
    
    /**
     * System sensor service. startSensors registers mMagAccel on it for the accelerometer and the
     * magnetic field. Both startSensors and stopSensors unregister both listeners.
     */
    private SensorManager mSensorManager;
    private MagAccelListener mMagAccel;
    private RotationVectorListener mRotationVector;

    // wskaźnik do obiektu opisującego mapę
    /**
     * Static, so this value is shared by every instance of the activity within the process.
     * Zoom-out reads its l_przyblizen.
     */
    public static c_mapa_data mapa;
    /**
     * Name of the SharedPreferences file that holds the skipMessage_* keys. A key set to "checked"
     * stops the matching hint dialog from appearing again.
     */
    public static final String PREFS_NAME = "MyPrefsFile2";
    /**
     * Set to this in onCreate; it is the Context for the custom dialogs and the
     * c_ustawianiaSystemu checks.
     */
    c_act_kamap activity;
    c_Opcje opcje;

    public ProgressDialog progressDialog;

    //zdefiniuj Widoki- Views
    WidokMapa mapView;
    /**
     * Overlay view placed in the Sterowanie frame. It draws the scale, the recording dot and the
     * crosshair, and forwards each touch to mapView.
     */
    Sterowanie controlView;

    /**
     * Each periodic job has its own Handler (GPS polling, activation retry, glide-and-zoom, Start
     * retry, playback). That way removeCallbacks in onPause, onSaveInstanceState and
     * zamknij_program cancels one kind of job without touching the others. The handlers are
     * created along with the activity on the main thread, so their runnables run there.
     */
    private Handler mHandler = new Handler();
    private Handler mHandler_aktywacja = new Handler();
    private Handler mHandler_przesun_powieksz = new Handler();
    private Handler mHandler_roboczy = new Handler();
    private Handler mHandler_odtwarzanie = new Handler();

    /**
     * Delay in milliseconds before aktywacjaRunnable is retried after a failed activation; 20000
     * is 20 seconds.
     */
    // okres ponawiania sprawdzenia aktywacji w ms
    public long czas_aktywacji = 20 * 1000;

    // sygnalizacja czy można przestawiać ikonę gps
    boolean active = true;

    /**
     * Holds KR_szyfr. Its aktywacja() result decides, in onStart, zaladuj_mape, aktywacjaRunnable
     * and onRequestPermissionsResult, whether the registration flow is scheduled or opened.
     */
    c_szyfruj szyfr;
    /**
     * Glide target for przesun_powieksz, in the same relative units as mapX/mapY. It is captured
     * only when krokPrzesuniecia is 0, so the arguments of later calls are ignored until the glide
     * ends.
     */
    double przesuniecieX;
    double przesuniecieY;

    /**
     * This flag changes how the back and menu keys behave.
     * Restored from and kept in the Bundle under "wlaczona_edycja_trasy".
     */
    boolean routeEditing = false; // true jeśli jesteśmy w trybie edycji trasy

    // Orientation sensors
    boolean czyOrientacja = false;
    boolean czyCzujniki = false;

    /**
     * Step counter of the glide, from 0 to 6. Steps 0 to 5 move the centre; the call that finds 6
     * resets it and zooms in one step.
     */
    int krokPrzesuniecia = 0;

    /**
     * Several Button and LinearLayout fields below have no view of their own. onCreate points them
     * at the same views as buttonGps, buttonOlowek, layoutSlide and others, so hiding one alias
     * hides the shared view under every name.
     */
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

    /**
     * After onCreate, layoutDialogu1 and layoutDialogu2 both point at infoLayout, and
     * layoutDialogu3 at layoutOlowek.
     */
    LinearLayout layoutDialogu1;
    LinearLayout layoutDialogu2;
    LinearLayout layoutDialogu3;

    LinearLayout eraserLayout;
    LinearLayout layoutEdycjaAkcje;
    LinearLayout infoLayout;
    LinearLayout layoutMenuPodreczneInfo;

    Dialog dialogAktywacji;

    /**
     * Filters for the two broadcasts handled here. odbiornik1 (the LOAD_URL action) refreshes the
     * photo button and the map; odbiornik2 (the Reload_MAP action) switches maps. Both are
     * registered in onCreate and unregistered in onDestroy.
     */
    IntentFilter filtrOdbiornika1;
    IntentFilter filtrOdbiornika2;
    BroadcastReceiver odbiornik1 = new Receiver();
    BroadcastReceiver odbiornik2 = new MapReceiver();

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
    /**
     * Counts odczytGPS calls. czasOstatniegoGps keeps the time of the latest call, and that time
     * also decides when GPS following resumes after a drag.
     */
    int licznikGps = 0;
    /**
     * Map centre in relative units. x runs from 0 to 1 across the image width at the current zoom;
     * y runs upward from the bottom edge in the same unit, so the top edge is at
     * wys_obraz/szer_obraz. Drags, GPS fixes and the glide write here, and rysujMape reads it on
     * every full redraw.
     */
    double mapX = 0.0;
    double mapY = 0.0;
    private CameraModule camera;

    double pinchReference = 0.0;
    /**
     * One-element out-parameters for licz_polozenie_na_rysunku. The first receives the value that
     * becomes mapX, the second the value that becomes mapY.
     */
    double[] buforSzerokosci = new double[1];
    double[] buforDlugosci = new double[1];

    c_act_kamap context;

    /**
     * Heading of the position arrow in degrees, written only by aktualizujKierunek and read by
     * onDraw. It holds the direction plus the map's deviation from north and is not wrapped into
     * 0..360.
     */
    double arrowAngle = 0.0;
    // poziom powiekszenia/pomniejszenia
    int zoomLevel = 0;
    // w pixelach
    int bitmapPadding;

    // skala mapy
    double skala = 1.0;

    // domyslnie ikony 100%
    int iconSizeLevel = 100;

    // flaga oznaczająca czy gps uaktywnił położenie ikony
    boolean flagY = false;


    int licznikAktywacji = 0;

    /**
     * Compass loop period. czytajKompasRunnable reposts itself every 250 ms, so the arrow can
     * follow the compass about four times a second.
     */
    private Handler mHandler_kompas = new Handler();
    private int czas_odswiezenia_kompasu = 250;

    long czasOstatniegoGps = 0;

    //-----
    double azymut = 0;
    /**
     * azymut holds the latest heading folded into 0..360. dodaj_wartosc_konta moves the previous
     * value here and keeps the unfolded kompasOffset in azymutSurowy.
     */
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
     * This is reset on every resume.
     */
    long czasOstatniejAktualizacji = System.currentTimeMillis();
    // moment ostatniego ręcznego przesunięcia mapy
    public long momentPrzesuwajMapeGPS = 0;
    /**
     * Pause in ms before GPS takes the centre back after a manual drag. Example: after a drag at
     * 10 000 ms, a fix read at 13 000 ms leaves the map where the user put it, while one read at
     * 16 000 ms makes it follow again.
     */
    public long okresPrzesuwajMapeGPS = 4000;
    long czasOstatniegoWyszukania = 0;

    // true, gdy pokazane jest pytanie o zamkniecie programu
    boolean czyZamykanie = false;

    /**
     * Scratch objects for onRotationUpdate. The incoming rotation matrix is copied into
     * mRotationMatrix and turned into angles in katyOrientacji, adjusted for mDisplayRotation.
     */
    private Matrix4 mRotationMatrix = new Matrix4();
    private OrientationCalculator mOrientationCalculator = new OrientationCalculatorImpl();
    float[] wartosciOrientacji = {0.0F, 0.0F, 0.0F};
    /**
     * Display rotation read in startSensors and passed to the orientation calculator, so the
     * heading stays relative to the screen as it is currently rotated.
     */
    private int mDisplayRotation = 0;

    /**
     * Views looked up once in onCreate; several of them are also reached through the alias fields
     * above.
     */
    Button buttonGps, buttonMapaNapis, buttonOlowek, buttonGumka, buttonKoniec,
            buttonZapisSladu, buttonZapisSladuMenu, buttonPokazSlider, buttonInfo, buttonSloneczko,
            button3d, buttonAparatWyswietlanie;
    LinearLayout layoutPokazSlider, layoutSlide, layoutOlowek;
    LinearLayout layoutGumka, layoutKoniec, speedLayout,
            positionLayout, trackLengthLayout;
    TextView tekstDlugosciTrasyEtykieta;

    // Stan widoku zapisywany w Bundle
    /**
     * Unused: the Bundle's "mnoznik" restores skala.
     */
    double mnoznik = 1.0;
    /**
     * Unused: the Bundle's "powiekszenie" restores iconSizeLevel.
     */
    int powiekszenie = 100;

    long czasUruchomienia = 0L;
    /**
     * Pencil mode. While both routeEditing and this flag are true, a tap that ends without a pinch
     * adds a route point at the tap position in WidokMapa.onTouchEvent.
     */
    boolean trybOlowka = false;
    boolean czyEkranWlaczony = false; // true jeśli ekran ma nie wygasać
    int licznik = 0;

    Button buttonMenuUproszczone, buttonWyswietlZdjecia;
    float[] katyOrientacji = {0, 0, 0};

    /**
     * Holds button_edycja_trasy. It is hidden during editing through its alias buttonEdycjaAnuluj,
     * and wylacz_edycje_trasy shows it again through this field.
     */
    Button buttonRoute;
    Button buttonNazwaMapy;
    Button buttonPans;
    LinearLayout layoutPrzyciskiMapy;
    LinearLayout layoutEdycjaTrasy;
    LinearLayout layoutEdycjaOpcje;

	Button photoButton;
	Button photoButton2;
	Button buttonR;
	boolean aktywny = false;
	long znacznikCzasu = 0L;
	boolean wlaczony = false;
	boolean zablokowany = false;
    Button extraButton;

    // Pola z części rysującej mapę. Jej dawne nazwy widok, sterowanie, pozycja_x/pozycja_y,
    // powiekszenie_mapy, padding_bitmapy, edycja_trasa, flag_menu_blokada, kat, last_kompas_val
    // i last_compass_time nie są już używane: ten stan trzymają mapView, controlView, mapX/mapY,
    // zoomLevel, bitmapPadding, routeEditing, trybOlowka, arrowAngle, kompasOffset
    // i czasOstatniejAktualizacji.
    Button button_edycja_zapisz;
    Button button_edycja_cofnij;
    Button button_edycja_usun;
    Button button_info;
    Button button_foto;
    Button button_foto2;
    Button button_wyswietl;

    int padding_bitmapy;
    c_act_kamap.WidokMapa widok;
    Sterowanie sterowanie;
    int licznik_gps = 0;
    // pozycja mapy (wartości bezwzględne), obszar który aktualnie wyświetlamy na tle dużej
    // całości mapy
    double pozycja_x = 0, pozycja_y = 0;
    double pionch_skala = 0.0;
    double[] szerokosc_tmp = new double[1];
    double[] dlugosc_tmp = new double[1];
    double kat = 0;
    int powiekszenie_mapy = 0;
    int rozmiar_ikon_miejsc = 100;
    long czas_klikniecia_trasa = 0;

    // tryb edycji
    boolean edycja_trasa = false;
    boolean flag_menu_blokada = false;
    boolean flag_orientacja = false;

    int orientation_step = 0;
    int counter = 0;
    // kąt obrotu mapy na ekranie
    int kat_obrotu_mapy = 0;
    double last_kompas_val = 0.0;
    long last_compass_time = System.currentTimeMillis();

    public Runnable odtwarzanieRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * Opens the registration screen (request code 133) when four things hold: the app is not
     * activated, no pause has stopped the job, the exit question is not showing, and the account
     * permission check passes. It reposts itself only while czyZamykanie is true, so the check is
     * put off by czas_aktywacji until the exit dialog is gone. Otherwise each post runs once.
     */
    public Runnable aktywacjaRunnable = new Runnable() {
        public void run() {
            // The conditions are evaluated left to right, so the account permission check runs
            // only when the other three already allow the launch.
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

    /**
     * Odbiornik nowych danych (bez obsługi)
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * GPS poll, posted by the GPS button, onResume, the first-run automation and the
     * record-without-GPS dialog. With a fix it recentres the map and redraws. When the fix is lost
     * after one was shown, it clears flagY once, so both views switch from the arrow to the
     * crosshair.
     */
    private Runnable gpsRunnable = new Runnable() {
        public void run() {
            if ((c_Opcje.gpsOpcje.gpsUstalonePolozenie() == true)
                    && (c_Opcje.gpsOpcje.gpsWlacz == true)) {
                odczytGPS();

                // Resets lastScale the same way zaladuj_mape does before a full redraw.
                mapView.lastScale=0;

                mapView.invalidate();
                controlView.invalidate();

            } else if (flagY == true) {
                // Cleared here so this branch runs only on the first poll after the fix is lost,
                // not on every poll without one.
                flagY = false;

                mapView.lastScale=0;

                mapView.invalidate();
                controlView.invalidate();

            }

            // odczyt GPS co 2 s, dopoki GPS jest wlaczony
            if (c_Opcje.gpsOpcje.gpsWlacz) {
                // The loop ends by itself once GPS is switched off. onPause removes the pending
                // post and onResume starts the loop again.
                mHandler.postDelayed(gpsRunnable, 2000);
            }
        }
    };

    Boolean czyPierwszeUruchomienie = true;

    /**
     * Dialog shown by gpsCheckStart when the system location provider is off. The left button
     * opens the system location settings; the right one only closes the dialog. The title row and
     * icon of the shared dialog_2b layout are hidden.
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

        // Hint shown when route editing starts. A missing key reads as "NOT checked", so the hint
        // keeps appearing until the user taps the right button, which stores "checked". The method
        // returns whether the dialog was shown.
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

                    // commit() writes the preference synchronously before the dialog closes.
                    SharedPreferences settings = getSharedPreferences(c_act_kamap.PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("skipMessage_eydcjatrasy", "checked");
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
        // Same pattern as dialogEdycjaTrasy, for the GPS hint under key skipMessage_dialogGPS.
        // Nothing is shown while sprawdzUprawnieniaGPS reports that permissions are not granted.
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


    /**
     * Lets the sensor choose the screen orientation again; stopOrientation is its counterpart.
     */
    private void startOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    // blokuje biezaca orientacje ekranu
    private void stopOrientation() {
        // Locks the current orientation from the configuration and display rotation. In portrait,
        // rotation 0 or 270 stays portrait and 90 or 180 becomes reverse portrait. In landscape, 0
        // or 90 stays landscape and 180 or 270 becomes reverse landscape.
        int orientacja = getResources().getConfiguration().orientation;
        int rotacja = getWindowManager().getDefaultDisplay().getOrientation();

        if (orientacja == Configuration.ORIENTATION_PORTRAIT) {
            if (rotacja == Surface.ROTATION_0 || rotacja == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        } else {
            if (rotacja == Surface.ROTATION_90 || rotacja == Surface.ROTATION_0) {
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
     * Restarts the compass sensors. Both listeners are unregistered first, because
     * wlacz_wylacz_kompas calls this on every resume and every GPS toggle, so repeated calls start
     * from a clean registration.
     */
    private void startSensors() {

        mSensorManager.unregisterListener(mMagAccel);
        mSensorManager.unregisterListener(mRotationVector);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation exists from API level 8 (FROYO); older systems report the same value through
        // getOrientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mDisplayRotation = display.getRotation();
        } else {
            mDisplayRotation = display.getOrientation();
        }

        // SENSOR_DELAY_GAME delivers readings faster than the normal UI rate; the smoothing in
        // onRotationUpdate then evens them out.
        mSensorManager.registerListener(mMagAccel, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME	);
        mSensorManager.registerListener(mMagAccel, 	mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME	);


        // Resets the smoothed heading, so the first onRotationUpdate after a restart moves it
        // halfway from 0 toward the reading.
        kompasOffset = 0;
        // Without a magnetometer no heading comes, and the GPS course keeps steering the arrow.
        czyCzujniki = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    /**
     * Clearing czyCzujniki hands the arrow and the map rotation back to the GPS course, in
     * czytajKompasRunnable, odczytGPS and onDraw.
     */
    private void stopSensors() {
        mSensorManager.unregisterListener(mMagAccel);
        mSensorManager.unregisterListener(mRotationVector);
        czyCzujniki = false;
    }






    /**
     * Limits the tips dialog in zapytaj_pobierz_mape to once per activity instance.
     */
    boolean czyPodpowiedzPokazana = false;

    /**
     * Asks for storage permission if it is not granted and then shows nothing, because
     * onRequestPermissionsResult calls this again afterwards. With permission, a map list of
     * exactly one entry gets the install-a-map dialog, with a button to the download screen. Any
     * other count gets the tips dialog, once per instance.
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

    private void zapytaj_finish() {

        // Set for as long as the exit question is showing. While it is set, aktywacjaRunnable and
        // the GET_ACCOUNTS branch of onRequestPermissionsResult do not open registration. onResume
        // and onStart also clear it.
        czyZamykanie=true;

        final Dialog dialog = new Dialog(this, R.style.KZAlertDialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.color_dialog_becgroud)));

        dialog.setContentView(R.layout.dialog_2b);
        // Not cancelable, so only the two buttons close the dialog, and each clears czyZamykanie
        // first. A back press or an outside tap cannot leave the flag set with no dialog on
        // screen.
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


                // Exiting goes through zamknij_program, which saves options and finishes the
                // activity.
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

    /**
     * Back-key entry point; it only delegates to zapytaj_finish.
     */
    private void zapytaj_finish_rejestruj() {

        zapytaj_finish();
    }

    ;


    /**
     * Compass calibration hint, requested through onAccuracy. It shows at most once per 20 minutes
     * (1 200 000 ms) across all instances, because the last time is kept in static
     * c_Opcje.czas_kalibracji. The timestamp is stored before the dialog opens, so a burst of
     * low-accuracy reports produces one dialog.
     */
    private void dialog_kalibracji() {


        long czasOstatniegoKalibrowania = System.currentTimeMillis();

        // dialog pokazywany najwyzej raz na 20 minut
        if (czasOstatniegoKalibrowania - c_Opcje.czas_kalibracji < 20 * 60 * 1000) {
            return;
        }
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
        // The "don't show again" button has no action here, so it is hidden and only Next remains.
        button1.setVisibility(View.GONE);

    }

    /**
     * Next step of the glide in przesun_powieksz. The 0, 0 arguments are never used as a target,
     * because the target is captured only at step 0 and this runnable is posted only after the
     * step counter has advanced.
     */
    public Runnable przesun_powiekszRunnable =new Runnable() {
        public void run() {

            przesun_powieksz(0, 0);
        }
    };

/**
 * Compass loop started by wlacz_wylacz_kompas. Once mapView.paused is true it returns without
 * reposting, which ends the loop until wlacz_wylacz_kompas posts it again.
 */
public Runnable czytajKompasRunnable =new Runnable() {
    public void run() {

        if(mapView.paused == true) return;

        // bez magnetometru kierunek strzałki zostaje z GPS (odczytGPS)
        if (czyCzujniki) aktualizujKierunek(azymut);

        mHandler_kompas.postDelayed(czytajKompasRunnable, czas_odswiezenia_kompasu);
    }
};


/**
 * Minimum heading change in degrees before aktualizujKierunek moves the arrow and redraws; smaller
 * jitter is ignored.
 */
double progZmianyKierunku=3.0;

/**
 * Retry posted by WidokMapa.Start when allocating its bitmap fails. It calls Start again with the
 * last view size and shows a low-memory toast. If Start fails again it posts this runnable once
 * more, 2 seconds later, so the toast repeats on each attempt.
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




    /**
     * Ładuje mapę, której plik opisu zawiera nazwę KMD przekazaną w intencji
     */
    private class MapReceiver extends BroadcastReceiver {
        /**
         * Handles the Reload_MAP broadcast. The "kmd" extra is cut to the text after its last '/',
         * so "maps/north/area.kmd" becomes "area.kmd", and the first map whose plik_opisu contains
         * that text is loaded. A missing extra throws inside the try and is dropped silently; a
         * name that matches no map does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //jesli mapa nie zostala wywolana standardowo to istnieje szansa ze jest do otworzenia pomiedzy mapami
                String kmd = intent.getStringExtra("kmd");
                int pozycja = kmd.lastIndexOf("/");
                kmd = kmd.substring(pozycja + 1);
                boolean znaleziono = false;
                int i = 0;
                for (c_Opcje.Mapa mapa : c_Opcje.Mapy) {
                    if (mapa.plik_opisu.contains(kmd)) {
                        znaleziono = true; // <-- znaleziono mapę według pliku
                        break;
                    }
                    // i grows only after a miss, and the loop breaks before reaching this line, so
                    // on a match i is the index of the matching map in c_Opcje.Mapy.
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
     * Builds the photo list off the UI thread. Errors are printed and ignored, and the camera
     * button and map are refreshed on the UI thread either way.
     */
    private class Watek_wyszukiwanie_zdjec extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // Runs on a background thread. onPostExecute then runs on the main thread, where the
            // button and the map view may be changed.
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


    /**
     * Builds the screen in this order: options and helpers, saved view state, the two views,
     * sensors, receivers, button handlers and alias fields, then the map load and the delayed
     * startup steps. finish() only schedules the close, so when c_Opcje.zamknij is set the rest of
     * onCreate still runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(dalvenor.seemap.R.layout.main);
        if (c_Opcje.zamknij) {
            finish();
        }
        czyZamykanie = false;
        activity = this;
        context = this;
        licznik = 0;
        opcje = new c_Opcje(getApplicationContext());
        // trwa_odtwarzanie = 2 marks playback; while it holds that value, onSaveInstanceState
        // skips saving options.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            c_Opcje.trwa_odtwarzanie = 2;
            startActivity(new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class));
        }
        // Static context used elsewhere; Sterowanie.rysujRejestracjeSciezki reads the display
        // density through it.
        c_Opcje.context = activity;
        szyfr = new c_szyfruj(getApplicationContext());
        camera = new CameraModule(this);
        if (c_Opcje.zamknij) {
            finish();
        }

        // Przywrócenie stanu widoku
        if (bundle != null) {
            // These keys match the ones onSaveInstanceState writes. Absent keys fall back to zoom
            // 0, icon level 100, scale 1.0 and no editing. routeEditing is acted on only after
            // zaladuj_mape, once the alias fields exist.
            zoomLevel = bundle.getInt("nr_zoom", 0);
            iconSizeLevel = bundle.getInt("powiekszenie", 100);
            skala = bundle.getDouble("mnoznik", 1.0);
            routeEditing = bundle.getBoolean("wlaczona_edycja_trasy", false);
            bundle.putBoolean("prawidlowo_wylaczony", false);
            camera.onRestoreInstanceState(bundle);
        }

        // Both views are created before zaladuj_mape, which writes mapView.lastScale and
        // invalidates them. Their bitmaps are allocated later, in onSizeChanged.
        controlView = new Sterowanie(getApplicationContext());
        ((FrameLayout) findViewById(dalvenor.seemap.R.id.Sterowanie)).addView(controlView);
        mapView = new WidokMapa(getApplicationContext());
        ((FrameLayout) findViewById(dalvenor.seemap.R.id.WidokMapa)).addView(mapView);

        // Both listeners are given this activity, which implements RotationUpdateDelegate;
        // onRotationUpdate and onAccuracy are the callbacks of that interface.
        mMagAccel = new MagAccelListener(this);
        mRotationVector = new RotationVectorListener(this);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        c_gpsOpcje.gps.setOnStatusChangedListener(new GpsOnline.OnStatusChangedListener() {
            @Override
            public void onStatusChanged(byte[] dane) {
            }
        });

        registerReceiver(mReceiver, new IntentFilter("org.me.mapa.action_new_data"));
        filtrOdbiornika2 = new IntentFilter("com.toxy.Reload_MAP");
        registerReceiver(odbiornik2, filtrOdbiornika2);

        // These lookups run after setContentView(main), so they find the views of that layout.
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

        czasUruchomienia = System.currentTimeMillis();

        // Pomniejszanie mapy
        Button buttonMinus = (Button) findViewById(dalvenor.seemap.R.id.button_minus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                c_act_kamap.this.pomniejsz();
            }
        });
        // Each map button pairs its click action with a long press that shows a hint dialog.
        // Returning true consumes the long press, so the click action does not fire as well.
        buttonMinus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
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
                // stop_start_GPS toggles GPS. If GPS came on, polling starts after 2 s and the GPS
                // hint may follow. A failed start, such as location being off in system settings,
                // leaves gpsWlacz false and posts nothing.
                c_act_kamap.this.stop_start_GPS();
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
                // Toggles the pencil; the button and its layout share the selected state, so both
                // reflect the mode.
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
        // Shows or hides the sliding panel. Every click also starts its own 5-second timer, which
        // hides the panel and restores the show button unless route editing is on. After several
        // clicks, the earliest timer decides when the panel closes.
        buttonPokazSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (c_act_kamap.this.layoutSlide.getVisibility() == View.GONE) {
                    c_act_kamap.this.layoutSlide.setVisibility(View.VISIBLE);
                    c_act_kamap.this.layoutPokazSlider.setVisibility(View.GONE);
                } else {
                    c_act_kamap.this.layoutSlide.setVisibility(View.GONE);
                }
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
        // Sets the initial background of both track-recording buttons to match the recorder's
        // current state. przelaczZapisSladu and pokaz_guzik_menu set it the same way later.
        int tloZapisuSladu;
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
        // Enters editing first, then offers the one-time hint about it.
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
        // FLAG_KEEP_SCREEN_ON keeps the display on only while this window is showing. The selected
        // state of the button and its layout mirrors czyEkranWlaczony.
        buttonSloneczko.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                // Flips the two flags independently. If they differ, for example after the photo
                // button changed them, they stay out of step; buttonAparatWyswietlanie instead
                // sets both to the same value.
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
                // Size test for the 3D view: each span of the map bounds must be at most 2.0 and
                // their product at most 1.0. A 1.5 × 1.5 map (product 2.25) is refused with a
                // toast; a 1.0 × 0.9 map (product 0.9) opens the 3D view.
                double powierzchnia = (c_Opcje.wybranaMapa.szerokosc_maksymalna - c_Opcje.wybranaMapa.szerokosc_minimalna)
                        * (c_Opcje.wybranaMapa.dlugosc_maksymalna - c_Opcje.wybranaMapa.dlugosc_minimalna);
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
        // Selected means hidden. A tap flips photos and places together, so both flags are equal
        // afterwards, and the view redraws without them.
        buttonAparatWyswietlanie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Kilkniecie", "klikniecie foto");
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

        // Pola używane przez onStart, onResume, wyswietl_panele, pokaz_guzik_menu i edycję trasy
        // wskazują na te same widoki layoutu main co pola powyżej.
        buttonBottom = buttonGps; // napis "GPS START" / "GPS STOP"
        buttonNazwaMapy = buttonMapaNapis; // nazwa wybranej mapy
        buttonWyswietlZdjecia = buttonAparatWyswietlanie; // zaznaczony, gdy zdjęcia są ukryte
        layoutWiersza10 = speedLayout; // panel prędkości
        layoutWiersza12 = positionLayout; // panel położenia
        layoutWiersza14 = trackLengthLayout; // długość śladu, gdy panel "idź do" jest ukryty
        backButton = buttonZapisSladu; // tło zależne od zapisu śladu
        buttonMenuUproszczone = buttonZapisSladuMenu; // zastępuje buttonMenu w menu uproszczonym

        // Edycja trasy: ołówek, gumka i koniec pokazuje wlacz_edycje_trasy, chowa wylacz_edycje_trasy
        buttonEdycjaZapisz = buttonOlowek;
        layoutDialogu3 = layoutOlowek;
        layoutEdycjaOpcje = layoutOlowek;
        buttonEdycjaUsun = buttonGumka; // usun_punk_trasy
        eraserLayout = layoutGumka;
        buttonEdycjaCofnij = buttonKoniec; // wylacz_edycje_trasy
        layoutEdycjaAkcje = layoutKoniec;
        // Chowane na czas edycji i przywracane przez wylacz_edycje_trasy
        buttonMapaWidok = buttonGps; // buttonBottom chowa guzik GPS, buttonMapaWidok go przywraca
        buttonRoute = (Button) findViewById(dalvenor.seemap.R.id.button_edycja_trasy);
        buttonEdycjaAnuluj = buttonRoute; // w trakcie edycji nie włącza się jej ponownie
        layoutDialogu1 = infoLayout; // przywraca pokaz_guzik_info()
        layoutDialogu2 = infoLayout;
        // Po edycji panel wysuwany jest zamykany, a guzik jego pokazania wraca (jak po 5 s)
        layoutEdycjaTrasy = layoutSlide;
        layoutPrzyciskiMapy = layoutPokazSlider;

        filtrOdbiornika1 = new IntentFilter("com.toxy.LOAD_URL");
        registerReceiver(odbiornik1, filtrOdbiornika1);

        // Loads the chosen map first, because the zoom level restored from the bundle indexes its
        // zoom table. Editing mode is re-entered only after the alias fields above are set.
        zaladuj_mape();
        if (routeEditing) {
            wlacz_edycje_trasy();
        }
        pokaz_guzik_info();
        pokaz_guzik_legenda();
        pokaz_guzik_3d();
        pokaz_guzik_aparat();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                c_act_kamap.this.zapytaj_pobierz_mape();
            }
        }, 1500L);

        // Builds the photo list in the background; its onPostExecute refreshes the photo button
        // and the map when done.
        new Watek_wyszukiwanie_zdjec().execute("");

        // Automatyczne uruchomienie GPS i zapisu śladu przy pierwszym uruchomieniu
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the static flag after the first attempt, whether or not GPS
                    // started, stops later activity instances from repeating this. Any exception
                    // is swallowed so it cannot break startup.
                    if (c_Opcje.automaty_pierwsze_uruchomienie) {
                        if (c_Opcje.gps_automatycznie_uruchamiaj && !c_Opcje.gpsOpcje.gpsWlacz) {
                            c_act_kamap.this.stop_start_GPS();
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


    @Override
    public void onDestroy(){
        // the receivers registered in onCreate
        unregisterReceiver(mReceiver);
        unregisterReceiver(odbiornik1);
        unregisterReceiver(odbiornik2);
        // Releases the map and overlay bitmaps. Any failure here, as in super.onDestroy below, is
        // swallowed.
        try {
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

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            // While editing, BACK only leaves route editing, which may offer to save the route,
            // instead of asking to exit.
            if (routeEditing) {
                // wylaczamy edycje trasy
                wylacz_edycje_trasy();

                return false;
            }

            zapytaj_finish_rejestruj();

            // The exit dialog handles BACK; the default handling would finish the activity under it.
            return true;

        }


        // MENU opens the main menu with request code 1111 unless route editing is on; the key
        // still reaches super in both cases.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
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

        // Stops every periodic job that touches views: GPS polling, the glide, the Start retry and
        // playback. aktywacjaRunnable may stay posted, but stopAktywacjaRunnable keeps it from
        // launching anything.
        mHandler.removeCallbacks(gpsRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_roboczy.removeCallbacks(grafikaRunnable);

        mHandler_odtwarzanie.removeCallbacks(odtwarzanieRunnable);
        stopAktywacjaRunnable = true;

        // stopGPSTymczasowo is paired with startGPSTymczasowo in onResume.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
        if (c_Opcje.kompasWlacz) {
            stopSensors();
            mHandler_kompas.removeCallbacks(czytajKompasRunnable);
        }

        // The centre is kept in static c_Opcje fields as float, so precision drops to about seven
        // significant digits.
        c_Opcje.pozycja_m_x = (float) mapX;
        c_Opcje.pozycja_m_y = (float) mapY;


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Dispatches on the first permission name only. An empty array throws and the catch-all
        // swallows it, so the callback then does nothing.
        try {

            // After a storage request, creating directories and rereading the map list are tried
            // whatever the outcome, and each failure is ignored. The map question is repeated only
            // if the storage check now passes.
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
                boolean zgoda = c_ustawianiaSystemu.czySaUprawnieniaGPS();

                if (zgoda) {
                    // stop_start_GPS toggles the current state; it runs only when the location
                    // permission check now passes.
                    stop_start_GPS();
                }
            }

            // Re-enables the activation job that the pause for the permission dialog had stopped.
            stopAktywacjaRunnable = false;


            if (permissions[0].equals("android.permission.GET_ACCOUNTS")) {
                // pozwolenie na wybór konta jest

                if (szyfr.KR_szyfr.aktywacja() == false) {

                    // Registration opens only when the app is not activated and the exit question
                    // is not showing.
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
        super.onResume();


        // Resumes GPS, syncs the GPS button label, restarts the 2 s poll when GPS is on, and
        // restarts the compass. It then resets czasOstatniejAktualizacji, so onDraw does not
        // rotate the map during the first 1.5 s after resuming.
        c_Opcje.gpsOpcje.startGPSTymczasowo();


        sprawdz_GPS();

        czyZamykanie = false;




        if (c_Opcje.gpsOpcje.gpsWlacz) {
            mHandler.postDelayed(gpsRunnable, 1000 * 2);
                    }


        wlacz_wylacz_kompas();

        czasOstatniejAktualizacji = System.currentTimeMillis();

        // A playback state of 3 becomes 1 on return to this screen.
        if (c_Opcje.trwa_odtwarzanie == 3) {
            c_Opcje.trwa_odtwarzanie = 1;
        }

        mHandler_odtwarzanie.postDelayed(odtwarzanieRunnable, 1000);

        pokaz_guzik_usypiania();
        pokaz_guzik_aparat_wyswietlanie();
        pokaz_guzik_menu();
        pokaz_guzik_info();

    }



    /**
     * Smooths the compass: kompasOffset moves halfway toward the new azimuth along the shorter
     * arc. From 10° with a reading of 20° it becomes 15°. From 350° with a reading of 10°, (10 −
     * 350) % 360 = −340 is shifted to +20 and the offset becomes 360, which dodaj_wartosc_konta
     * folds to 0. The offset itself is never wrapped.
     */
    @Override
    public void onRotationUpdate(float[] mRM) {

            mRotationMatrix.set(mRM);

            // katyOrientacji[0] is used as the azimuth in degrees, as the 360-based fold below
            // shows.
            mOrientationCalculator.getOrientation(mRotationMatrix, mDisplayRotation, katyOrientacji);

            // wygładzanie: przesuwamy wartość o połowę w stronę nowego odczytu, krótszą drogą przez północ
            double roznica = (katyOrientacji[0] - kompasOffset) % 360.0;
            if (roznica > 180.0) roznica -= 360.0;
            if (roznica < -180.0) roznica += 360.0;
            kompasOffset = kompasOffset + 0.5 * roznica;

            dodaj_wartosc_konta();
        }






    /**
     * Stores the map centre in degrees and saves options unless playback (value 2) is running. It
     * then cancels the periodic jobs and writes the view state under the keys onCreate reads back,
     * along with the point, track and route counts and the GPS flag. Bundle writes sit inside a
     * try, so a failure there still reaches super.onSaveInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        double[] szerokosc = new double[1];
        double[] dlugosc = new double[1];

        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(mapX, mapY, szerokosc, dlugosc);

        c_Opcje.mapaDlugosc = dlugosc[0];
        c_Opcje.mapaSzerokosc = szerokosc[0];

        if(c_Opcje.trwa_odtwarzanie!=2){
            c_Opcje.zapiszOpcje(false);
        }

        mHandler.removeCallbacks(gpsRunnable);
        mHandler_aktywacja.removeCallbacks(aktywacjaRunnable);
        mHandler_przesun_powieksz.removeCallbacks(przesun_powiekszRunnable);
        mHandler_roboczy.removeCallbacks(grafikaRunnable);

        stopAktywacjaRunnable = true;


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


    /**
     * Alternative heading input. It takes the first value of a sensor event, rounded to whole
     * degrees with no smoothing, and updates azymut from it.
     */
    public void onSensorChanged(SensorEvent event) {
        kompasOffset = Math.round(event.values[0]);

        dodaj_wartosc_konta();
    }



    @Override
    protected void onStart() {
        super.onStart();




        czyZamykanie = false;   //  czy blokować rejestracjami - po zamykaniu programu przez back


        // Panel visibility depends on options that other screens may have changed while this one
        // was stopped.
        wyswietl_panele();




        czyPierwszaOrientacja = true;




        stopAktywacjaRunnable = false;
        sprawdz_wlaczony_gps_zapis_sciezki();


        // removeCallbacks before postDelayed means repeated starts do not stack extra activation
        // checks.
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

    /**
     * The selected state marks photos as hidden.
     */
    public void pokaz_guzik_aparat_wyswietlanie() {
        buttonWyswietlZdjecia.setSelected(c_Opcje.wyswietlaj_zdjecia == false);
    }


    public void pokaz_guzik_info() {
        // The place-list button shows only when c_Opcje.miejsca reports places available.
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

    /**
     * The simplified menu swaps buttonMenu for the track-recording button; the background of both
     * track buttons follows the recording state.
     */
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
     * Zooms out one step along a fixed ladder of icon levels: 140 → 120 → 100 → 70 → 40 → 10 → 5 →
     * 2. The first two steps only undo magnification (skala 0.5 back to 1.0). Each step from 100
     * downward also moves to the next coarser zoomLevel, capped at l_przyblizen − 1: with three
     * levels and zoomLevel 0, starting at 100 gives 70 at level 1, then 40 at level 2, then 10
     * still at level 2. At 2 nothing changes; an unknown level resets to 100 with 1.0.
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
     * Zooms in along the same ladder upward. From 2 up to 100, each step moves to a finer
     * zoomLevel (not below 0) with skala 1.0. 100 → 120 switches to 2× magnification (skala 0.5).
     * On screens with density above 1.0, 120 → 140 keeps 0.5 and a further press at 140 sets 0.25
     * (4×); on density 1.0 the top is 120 at 0.5. Unknown levels reset to 100.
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

    /**
     * Glides the centre to (x, y) in six steps 100 ms apart, then zooms in one step. Each step
     * covers 1/(6 − k) of the remaining distance, which makes all steps equal: from 0.2 to 0.5 the
     * centre passes 0.25, 0.30, 0.35, 0.40 and 0.45 and lands exactly on 0.5. The degree position
     * in c_Opcje is updated at every step.
     */
    public void przesun_powieksz(double x, double y) {

        double[] szerokosc = new double[1];
        double[] dlugosc = new double[1];


        if (krokPrzesuniecia == 0) {
            przesuniecieX = x;
            przesuniecieY = y;
        }

        // płynne przesunięcie do celu w 6 krokach co 100 ms, potem powiększenie
        if (krokPrzesuniecia < 6) {
            mapX = mapX - (mapX - przesuniecieX) / (6 - krokPrzesuniecia);
            mapY = mapY - (mapY - przesuniecieY) / (6 - krokPrzesuniecia);

            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(mapX, mapY, szerokosc, dlugosc);

            c_Opcje.mapaDlugosc = dlugosc[0];
            c_Opcje.mapaSzerokosc = szerokosc[0];


            krokPrzesuniecia++;
            mHandler_przesun_powieksz.postDelayed(przesun_powiekszRunnable, 100);
            mapView.w = 0;  // zeby nie zmieniać poziomu powiendzia
            mapView.invalidate();// powoduje refresz komponentów

        } else {

            // Once all six steps are done, the panels are refreshed and the map zooms in one
            // level; the next call starts a new glide.
            krokPrzesuniecia = 0;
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

    /**
     * dialogGPS shows its hint only when this returns true.
     */
    public boolean sprawdzUprawnieniaGPS(){

        c_ustawianiaSystemu ustawianiaSystemu = new c_ustawianiaSystemu(activity);

       return ustawianiaSystemu.sprawdzWszystkieUprawnienia();
    }


    /**
     * Syncs the GPS button label with gpsWlacz, for example after GPS was changed from another
     * screen, and redraws both views.
     */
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

    /**
     * Warns when track recording is on but GPS is off. The left button starts GPS and, if that
     * worked, polling after 2 s. Returns whether the dialog was shown.
     */
    public boolean sprawdz_wlaczony_gps_zapis_sciezki() {
        boolean czy_wyswietlono = false;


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

                        stop_start_GPS();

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


            ImageView_icon.setVisibility(View.GONE);
            LinearLayout_temat.setVisibility(View.GONE);
            czy_wyswietlono = true;


        }

        return czy_wyswietlono;
    }

    /**
     * Toggles GPS. Starting goes through gpsCheckStart, which opens the location-settings dialog
     * and leaves GPS off when the system provider is disabled. Stopping also clears flagY, so the
     * crosshair returns. Afterwards the compass is restarted or stopped to match the options, and
     * both views redraw.
     */
    public void stop_start_GPS() {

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

        wlacz_wylacz_kompas();

        mapView.w = 0;
        controlView.invalidate();
        mapView.invalidate();

    }

    public void usun_punk_trasy() {
        // Removes a route point only when the route has any; Usun on c_sciezka decides which
        // point.
        if (c_Opcje.gpsOpcje.trasa != null && c_Opcje.gpsOpcje.trasa.sciezka.size() > 0) {
            c_Opcje.gpsOpcje.trasa.Usun();
            mapView.w = 0; // nie skacze warstwa na mapie
            mapView.invalidate();// odswirzamy cala mape
        }


    }

    /**
     * Switches to route editing. It shows the pencil, eraser and end buttons with their layouts,
     * and hides the legend, 3D, camera, sleep, info, GPS and edit buttons (buttonBottom and
     * buttonMapaWidok are both the GPS button). The pencil starts off, so a tap adds no point
     * until the user turns it on.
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


        routeEditing = true;
        czyOrientacja = false;


        czyOrientacja = false;

        // ołówek (buttonEdycjaZapisz) startuje wyłączony
        trybOlowka = false;
        buttonEdycjaZapisz.setSelected(false);
        layoutDialogu3.setSelected(false);

    }

    /**
     * Called on resume and after every GPS toggle; pending callbacks are removed first so only one
     * compass loop runs.
     */
    public void wlacz_wylacz_kompas() {
        // The compass runs only while it is enabled in the settings; onPause stops it the same way.
        mHandler_kompas.removeCallbacks(czytajKompasRunnable);
        if (c_Opcje.kompasWlacz) {
            startSensors();
            mHandler_kompas.post(czytajKompasRunnable);
        } else stopSensors();
    }


    /**
     * Leaves route editing. It hides the editing buttons, restores the optional buttons through
     * their pokaz_guzik_* checks, closes the sliding panel and restores the map buttons. It then
     * calls ZapisTempZPamieci on the route and, if the route has points, offers to save it through
     * c_act_trasy_zapisz with request code 1111.
     */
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
        // ZapisTempZPamieci runs before the save question, whatever the answer turns out to be.
        c_Opcje.gpsOpcje.trasa.ZapisTempZPamieci();
        routeEditing = false;
        czyOrientacja = false;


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

    /**
     * Sorts places by distance before the description screen opens; the caller has already set
     * wybrane_miejsce.
     */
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

    /**
     * Applies the panel options. The master switch hides speed, altitude and position together;
     * otherwise each panel follows its own flag. The go-to panel has its own flag, and the
     * track-length row appears only when the go-to panel is hidden and a track is being recorded.
     * aktualizujPanele then fills in the values.
     */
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
     * Counts consecutive failures of zaladuj_mape. The first failure falls back to map 0 and
     * retries once; a second failure stops there, and a success resets the count to 0.
     */
    int failedLoadCount = 0;

    /**
     * Loads the selected map only when c_Opcje flags both a change and a selection. It reads the
     * calibration and the map file, sets the tile size and places the centre at the saved degree
     * position. When the map file differs from the previous one, it also recomputes every
     * overlay's map-relative positions and the optional buttons, and may schedule activation. Any
     * failure shows a toast and falls back to the base map.
     */
    public void zaladuj_mape() {

        //jesli zostala wybrana nowa mapa to zaladuj ja
        if (c_Opcje.zmianaMapy && c_Opcje.jestWybranaMapa) {
            //zaladuj mape
            try {

                c_Opcje.zaladuj_dane_kalibracji();

                mapa = new c_mapa_data();
                mapa.plik_mapy = c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy;
                // a missing or invalid map file goes to the error handling below
                if (mapa.wczytaj_mape() == -1)
                    throw new java.io.IOException(mapa.plik_mapy);
                // Tile side in pixels. WidokMapa.Start sizes its bitmap from it, and
                // wypelnij_bitmape steps through tiles by it.
                bitmapPadding = mapa.kwadrat;

                //przelicz polozenie na rysunku
                c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(buforSzerokosci, buforDlugosci, c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
                // The saved degree position becomes the new centre, so after a map switch the same
                // place stays in view when it lies on both maps.
                mapX = buforSzerokosci[0];
                mapY = buforDlugosci[0];

                //wymuszenie rozpoczecia od kwadratu o slabej rozdzielczosci
                mapView.lastScale = 0;
                buttonNazwaMapy.setText(c_Opcje.wybranaMapa.nazwa);
                //sprawdz czy zmienil sie kod mapy
                if (!c_Opcje.wybranaMapa.plik_mapy.equals(c_Opcje.plik_mapy_tmp)) {
                    // Tracks, routes, waypoints, places, trips and photos keep positions relative
                    // to the map image, which the drawing and tap code read. They are recomputed
                    // only when the map file changes, not on a plain reload.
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
                    // Not activated: queue the registration check after czas_aktywacji.
                    if (!result) {
                        mHandler_aktywacja.postDelayed(aktywacjaRunnable, czas_aktywacji);
                    }
                }
                failedLoadCount = 0;
                mapView.invalidate();
                controlView.invalidate();
            } catch (Throwable e) {
                Toast.makeText(this.getApplicationContext(), R.string.blad_otwarcia_mapy, Toast.LENGTH_LONG).show();
                // Falls back to bazowaMapa, then on the first failure loads entry 0 and retries.
                // failedLoadCount keeps the recursion to one nested call.
                c_Opcje.wybranaMapa = c_Opcje.bazowaMapa;
                failedLoadCount++;
                if (failedLoadCount == 1) {
                    c_Opcje.zaladujMape(0);
                    zaladuj_mape();
                }
            }
        }
    }


    /**
     * Shuts the app down. It stops GPS and downloads, replaces the track, route and waypoint
     * objects with fresh ones for the same folders, cancels the jobs and saves options. It also
     * sets c_Opcje.zamknij, which makes any later onCreate finish at once.
     */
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

    /**
     * One second after the call, asks whether to save the waypoints if there are any; Save opens
     * c_act_punkty_zapisz with request code 1111. This runs for the "nowy_punkt" activity result.
     */
    public void zapisz_nowy_punkt() {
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
        // Relative x to absolute pixels at the current zoom: x × image width, truncated. With
        // szer_obraz 4000, x 0.25 is pixel 1000.
        return (int) (wartosc_polozenia * mapa.powiekszenia[zoomLevel].szer_obraz);
    }

    public int zwroc_polozenie_w_pikselach_na_rysunku_y(double wartosc_polozenia) {
        // Relative y to pixels counted from the top: wys − y × szer. With szer 4000 and wys 3000,
        // y 0.5 is pixel 3000 − 2000 = 1000, and y 0 is the bottom row.
        return (int) ((wartosc_polozenia * mapa.powiekszenia[zoomLevel].szer_obraz - mapa.powiekszenia[zoomLevel].wys_obraz) * -1);
    }

    /**
     * Inverse of the x conversion: pixel 1000 over 4000 gives 0.25.
     */
    public double zwroc_polozenie_w_wartosciach_bezwzglednych_x(int wartosc_polozenia) {
        return ((double) wartosc_polozenia / mapa.powiekszenia[zoomLevel].szer_obraz);
    }

    /**
     * Inverse of the y conversion: pixel 1000 gives −(1000 − 3000) / 4000 = 0.5.
     */
    public double zwroc_polozenie_w_wartosciach_bezwzglednych_y(int wartosc_polozenia) {
        return -1 * ((double) (wartosc_polozenia - mapa.powiekszenia[zoomLevel].wys_obraz) / mapa.powiekszenia[zoomLevel].szer_obraz);
    }


    //------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------

    /**
     * Odczyt położenia z GPS, jak odczytGPS w D3Activity. Mapa podąża za GPS (mapX, mapY), dopóki
     * active jest ustawione; po ręcznym przesunięciu mapy (active = false) wraca do GPS po
     * okresPrzesuwajMapeGPS ms od momentPrzesuwajMapeGPS.
     */
    public void odczytGPS() {
        try {
            double mapaSzerokosc, mapaDlugosc;
            mapaDlugosc = c_Opcje.gpsOpcje.dl_gpsOpcje;
            mapaSzerokosc = c_Opcje.gpsOpcje.sz_gpsOpcje;

            licznikGps++;
            czasOstatniegoGps = System.currentTimeMillis();

            // gps ustalił położenie ikony
            flagY = true;

            // A manual drag set active to false and stamped momentPrzesuwajMapeGPS. Following
            // resumes only once more than okresPrzesuwajMapeGPS has passed, and that is checked at
            // each 2 s poll.
            if (!active && (czasOstatniegoGps - momentPrzesuwajMapeGPS > okresPrzesuwajMapeGPS)) {
                active = true;
            }

            // While following, the fix becomes both the stored degree position and the centre.
            // Otherwise only the arrow and the panels update, and the map stays where it was
            // dragged.
            if (active) {
                c_Opcje.mapaDlugosc = mapaDlugosc;
                c_Opcje.mapaSzerokosc = mapaSzerokosc;

                c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(buforSzerokosci, buforDlugosci, mapaSzerokosc, mapaDlugosc);
                mapX = buforSzerokosci[0];
                mapY = buforDlugosci[0];
            }

            // bez działającego kompasu strzałka pokazuje kierunek ruchu z GPS
            if (!(c_Opcje.kompasWlacz && czyCzujniki)) {
                // The GPS course (kat_kompas_rysuj) drives the arrow whenever the compass is off
                // or the device has no magnetometer.
                aktualizujKierunek(c_Opcje.gpsOpcje.kat_predkosc.kat_kompas_rysuj);
            }

            aktualizujPanele();

        } catch (Throwable e) {
        }
    }

    /**
     * Kąt strzałki (arrowAngle): kierunek względem północy plus odchylenie mapy od północy, tak jak
     * onDraw obraca mapę. Mapa jest przerysowywana tylko przy zmianie o co najmniej
     * progZmianyKierunku stopni i tylko wtedy, gdy strzałka jest rysowana.
     */
    public void aktualizujKierunek(double kierunek) {
        double odchylenie = 0.0;
        if (c_Opcje.dane_kalibracji != null) {
            odchylenie = c_Opcje.dane_kalibracji.kat_odchylenie_mapy;
        }
        double nowyKat = kierunek + odchylenie;

        // różnica kątów w zakresie -180..180
        double roznica = (nowyKat - arrowAngle) % 360.0;
        // Folds the difference into −180..180. From 10° to 355°, the raw 345 becomes −15, a 15°
        // turn above the 3° threshold, so the arrow moves; from 10° to 8° (−2) it stays.
        if (roznica > 180.0) roznica -= 360.0;
        if (roznica < -180.0) roznica += 360.0;

        if (Math.abs(roznica) < progZmianyKierunku) {
            return;
        }
        arrowAngle = nowyKat;

        // Redraws only while the arrow is visible, meaning a fix is shown and the map is
        // following; otherwise the new angle waits for the next redraw.
        if (flagY && active && mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Nowa wartość kąta z czujników: kompasOffset (w stopniach, już wygładzony) zapisany jako
     * azymut 0..360, który czytajKompasRunnable przekazuje do aktualizujKierunek. Sam kompasOffset
     * obraca mapę w onDraw.
     */
    public void dodaj_wartosc_konta() {
        azymutSurowy = kompasOffset;

        // Java % keeps the sign of the left operand, so −30 % 360 is −30 and the correction gives
        // 330; 360 becomes 0.
        double wartosc = kompasOffset % 360.0;
        if (wartosc < 0) {
            wartosc += 360.0;
        }

        azymutPoprzedni = azymut;
        azymut = wartosc;
    }

    /**
     * Wypełnia panele informacyjne stanem c_Opcje.gpsOpcje: prędkość, wysokość, położenie (z GPS, a
     * bez ustalonego położenia środek mapy), nazwę i odległość punktu "idź do" oraz, przy zapisie
     * śladu, jego długość w km i średnią prędkość.
     */
    public void aktualizujPanele() {
        // Every failure is swallowed, so a missing waypoint list or calibration leaves the
        // remaining panels as they were.
        try {
            double szerokosc = c_Opcje.mapaSzerokosc;
            double dlugosc = c_Opcje.mapaDlugosc;

            // Without a fix, speed and altitude show zero and the position shows the map centre.
            if (c_Opcje.gpsOpcje.gpsUstalonePolozenie()) {
                szerokosc = c_Opcje.gpsOpcje.sz_gpsOpcje;
                dlugosc = c_Opcje.gpsOpcje.dl_gpsOpcje;

                // String.format uses the default locale, so the decimal separator follows the
                // device language.
                speedText.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.z_predkosc));
                altitudeText.setText(String.format("%.0f", c_Opcje.gpsOpcje.wysokosc));
            } else {
                speedText.setText(String.format("%.1f", (double) 0));
                altitudeText.setText(String.format("%.0f", (double) 0));
            }

            latitudeText.setText(c_Opcje.zwroc_polozenie_string(szerokosc));
            longitudeText.setText(c_Opcje.zwroc_polozenie_string(dlugosc));

            // The size guard keeps numer_punktu_idz_do inside the list; an out-of-range index
            // leaves the go-to panel unchanged.
            if (c_Opcje.wyswietlaj_idz_do && c_Opcje.gpsOpcje.punkty != null
                    && c_Opcje.gpsOpcje.punkty.punkty.size() > c_Opcje.numer_punktu_idz_do) {
                c_punkty.waypoint wp = c_Opcje.gpsOpcje.punkty.punkty.get(c_Opcje.numer_punktu_idz_do);
                double odleglosc = c_Opcje.dane_kalibracji.licz_odleglosc_metry(szerokosc, dlugosc, wp.szerokosc, wp.dlugosc);

                // Example: 12 345 m is shown as 12.35 km, while 9 999 m is shown as 9999 m.
                goToText.setText(wp.nazwa);
                // powyżej 9999 m w km, jak w c_act_punkty_idzdo
                if (odleglosc > 9999)
                    goToValueText.setText(String.format("%.2f km", (odleglosc / 1000)));
                else goToValueText.setText(String.format("%.0f m", odleglosc));
            }

            if (c_Opcje.gpsOpcje.rejestruj_sciezke && c_Opcje.gpsOpcje.sciezka != null) {
                // Track length is recomputed from the whole track on every panel refresh and shown
                // in km with three decimals, so 2 345 m becomes 2.345.
                c_komputer komputer = new c_komputer(getApplicationContext(), c_Opcje.gpsOpcje.sciezka);
                komputer.licz_dlugosc();
                tekstDlugosciTrasy.setText(String.format("%.3f", komputer.cala_odleglosc / 1000.0));
                tekstSredniejPredkosci.setText(String.format("%.1f", c_Opcje.gpsOpcje.kat_predkosc.srednia_predkosc()));
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Zwraca true, gdy odbiornik GPS jest włączony w ustawieniach systemu. Gdy jest wyłączony,
     * pokazuje createGpsDisabledAlert (przejście do ustawień) i zwraca false.
     */
    public boolean gpsCheckStart() {
        c_gps_sprawdz gpsSprawdz = new c_gps_sprawdz(getApplicationContext(), activity);

        // checkGpsStatus returning 0 is the disabled case this method handles.
        if (gpsSprawdz.checkGpsStatus() == 0) {
            createGpsDisabledAlert();
            return false;
        }
        return true;
    }

    /**
     * Legenda jest dostępna, gdy w katalogu wybranej mapy jest plik legenda.png (jak w c_act_legenda).
     */
    public boolean czyLegendaIstnieje() {
        try {
            // If no map is selected or the path is null, the exception is caught and reported as
            // no legend.
            File plik = new File(c_Opcje.wybranaMapa.sciezka + "/legenda.png");
            return plik.exists();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Skala ekranu: gęstość wyświetlacza (1.0 dla 160 dpi, 2.0 dla 320 dpi).
     */
    public double pobierzSkaleEkranu() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Włącza lub wyłącza zapis śladu i ustawia tło obu guzików zapisu, wiersz długości śladu
     * oraz kropkę zapisu na controlView.
     */
    public void przelaczZapisSladu() {
        // The background and panels are chosen from rejestruj_sciezke as it stands after this
        // call.
        c_Opcje.gpsOpcje.rejestruj_sciezke();

        int tloZapisuSladu;
        if (c_Opcje.gpsOpcje.rejestruj_sciezke) {
            tloZapisuSladu = R.drawable.button_zapis_sladu_d;
        } else {
            tloZapisuSladu = R.drawable.button_zapis_sladu;
        }
        buttonZapisSladu.setBackgroundResource(tloZapisuSladu);
        buttonZapisSladuMenu.setBackgroundResource(tloZapisuSladu);

        wyswietl_panele();
        controlView.invalidate();
    }

    /**
     * Dodaje na końcu trasy punkt wskazany na ekranie (x, y w pikselach widoku). Punkt jest obracany
     * z powrotem o kąt obrotu mapy, jak przy kliknięciach w WidokMapa, i przeliczany na położenie
     * względne mapy oraz na stopnie. Odpowiednik usun_punk_trasy.
     */
    public void dodaj_punk_trasy(int x, int y) {
        if (c_Opcje.gpsOpcje.trasa == null) {
            // Creates the route object on demand, with the same folder and name that
            // zamknij_program uses.
            c_Opcje.gpsOpcje.trasa = new c_sciezka("road/", "droga1", getApplicationContext());
        }

        // Rotates the screen point by −kat_obrotu_mapy around the view centre, undoing the
        // rotation onDraw applied, so the point lands where the user saw it.
        Point punkt = mapView.rotatePoint(mapView.viewWidth / 2, mapView.viewHeight / 2, -kat_obrotu_mapy, new Point(x, y));

        // The point's offset from the view centre, scaled by skala, is then turned into relative
        // map units.
        double polozenie_X = mapView.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(punkt.x);
        double polozenie_Y = mapView.zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(punkt.y);

        double[] szerokosc = new double[1];
        double[] dlugosc = new double[1];
        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(polozenie_X, polozenie_Y, szerokosc, dlugosc);

        // Dodaj takes longitude before latitude, then a zero, then the relative position and the
        // current time.
        c_Opcje.gpsOpcje.trasa.Dodaj(dlugosc[0], szerokosc[0], 0, polozenie_X, polozenie_Y, System.currentTimeMillis());

        mapView.w = 0;
        mapView.invalidate();
    }

    /**
     * Po przesunięciu mapy: c_Opcje.mapaDlugosc/mapaSzerokosc są już przeliczone ze środka mapy.
     * Zapisuje środek (mapX, mapY) jak onPause i odświeża panele oraz controlView.
     */
    public void odswiez_pozycje_mapy() {
        c_Opcje.pozycja_m_x = (float) mapX;
        c_Opcje.pozycja_m_y = (float) mapY;

        aktualizujPanele();
        controlView.invalidate();
    }

    /**
     * Niska dokładność magnetometru: prośba o kalibrację kompasu.
     */
    @Override
    public void onAccuracy() {
        dialog_kalibracji();
    }

    /**
     * Zwalnia bitmapy obu widoków, jak onDestroy (wołane po uruchomieniu widoku 3D).
     */
    public void czyscWidoki() {
        try {
            controlView.czysc();
            mapView.czysc();
        } catch (Throwable t) {

        }
    }

    /**
     * Wyniki ekranów uruchomionych z kodem 1111 (menu główne, nowy punkt, miejsca, galeria
     * wycieczki): "funkcja" mówi, co mapa ma zrobić. Przy "pokaz_punkt" ekran ustawił już
     * c_Opcje.mapaDlugosc/mapaSzerokosc, a zaladuj_mape centruje mapę w tym miejscu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1111 carries a "funkcja" value. Results from registration (133), and
        // any result without data, are ignored.
        String funkcja = (requestCode == 1111 && data != null) ? data.getStringExtra("funkcja") : null;
        if ("zaladuj_mape".equals(funkcja) || "pokaz_punkt".equals(funkcja)) {
            zaladuj_mape();
        } else if ("pokaz_punkt_mapa_polski".equals(funkcja)) {
            // punkt poza bieżącą mapą: mapa podstawowa (Polska), wyśrodkowana na punkcie
            double dl = c_Opcje.mapaDlugosc, sz = c_Opcje.mapaSzerokosc;
            // The target degrees are kept across zaladujMape(0) and written back, so zaladuj_mape
            // centres the base map on them.
            c_Opcje.zaladujMape(0);
            c_Opcje.mapaDlugosc = dl;
            c_Opcje.mapaSzerokosc = sz;
            zaladuj_mape();
        } else if ("edycja_trasy".equals(funkcja)) {
            wlacz_edycje_trasy();
        } else if ("nowy_punkt".equals(funkcja)) {
            zapisz_nowy_punkt();
        }
    }

    /**
     * Draws the map. A full redraw fills an off-screen RGB_565 bitmap, larger than the view by
     * bitmapPadding on every side, with tiles around the centre, paints tracks and points into it
     * and copies it to the screen. While dragging, that bitmap is only shifted. Icons are drawn
     * straight onto the screen canvas afterwards, and pan, pinch and tap touches are handled here
     * as well.
     */
    public class WidokMapa extends View {
        /**
         * Pixel buffer the same size as mapBitmap. wypelnij_bitmape writes tiles into it, and
         * getBimap copies it into the bitmap.
         */
        DrawableBitmapContainer bitmapContainer;
        /**
         * When set, the next onDraw switches to full-redraw mode.
         */
        Boolean resetPending = false;
        /**
         * While true, onDraw draws nothing and the compass loop stops; Start clears it.
         */
        Boolean paused = false;
        double scaleB = 0;
        Bitmap cachedBitmap;
        /**
         * Absolute map pixel at the bitmap's top-left corner, set at the end of wypelnij_bitmape;
         * polozenie_na_bitmapie_x/_y subtract it.
         */
        int bitmapOffsetX = 0;
        int bitmapOffsetY = 0;
        /**
         * View size as last passed to Start, used for centring, culling and the arrow.
         */
        int viewWidth, viewHeight, fingerDistance = 0;
        int dragOffsetX, dragOffsetY, lastTouchCount = 0;
        long animationDuration = 250;
        Bitmap mapBitmap;
        Canvas mapCanvas;
        int touchState, drawCounter = 0;
        int mapOffsetX = 0, mapOffsetY = 0;
        int cachedGridSize = 0;
        int touchDownX, touchDownY, lastMoveX = 0, lastMoveY, screenHeight;
        long lastClickTime;
        int clickX = 0, clickY = 0;
        int touchCount, lastTouchX, lastTouchY, pendingDrawCount, dragOffsetY2;
        int pinchState;
        int pinchX1, pinchY0;
        int pinchStartX0 = 0, pinchStartX1 = 0, pinchStartY1 = 0;
        int panX = 0;
        int lastZoomLevel;
        boolean bitmapReady = true;

        /**
         * Icon bitmaps indexed by type, in the order zaladuj_miejsca loads them: bitmapsA by a
         * place's rodzaj (nine kinds), bitmapsB by a trip point's typ (two kinds).
         */
        ArrayList<Bitmap> bitmapsA = new ArrayList<Bitmap>();
        ArrayList<Bitmap> bitmapsB = new ArrayList<Bitmap>();

        // relative coordinates of the visible screen edges
        double edgeLeft = 0, edgeBottom = 0, edgeRight = 0, edgeTop = 0;
        /**
         * Reset to 0 by gpsRunnable and by zaladuj_mape before redraws.
         */
        int lastScale = 0;
        /**
         * Camera icon used for every photo on the map; oblicz_szerokosc_ikony_foto scales from its
         * width.
         */
        Bitmap photoBitmap;
        // nieużywane: ikonę zdjęcia trzyma photoBitmap
		Bitmap bitmapIkony;
		int bitmap_padding_przesuniety = 0;
		int bitmap_padding_przesuniety_Y = 0;
        // zerowane przez aktywność przy zmianie powiększenia, GPS i trasy (nigdzie nie czytane)
        int w;

        // Pola z części rysującej mapę. Dawne nazwy kontener_bitmapy, bitmap_ekran, czas_klikniecia,
        // skaluj_poprzednie_reset, czy_ekran_zatrzymany, poczatek_bitmapy_x/y, bitmapa_gotowa oraz
        // lewy_dolny_*_d/prawy_gorny_*_d nie są już używane: ten stan trzymają bitmapContainer,
        // mapBitmap, lastClickTime, resetPending, paused, bitmapOffsetX/Y, bitmapReady i edge*.
        int przesun_y;
        DrawableBitmapContainer kontener_bitmapy;
        Bitmap bitmap_ekran;
        Canvas canvas;
        long czas_klikniecia;
        /**
         * View size from onSizeChanged. onDraw rotates around its centre, and the tap tests use
         * it.
         */
        int height;
        int width;
        int przesun_x_end;
        int przesun_y_end;
        // punkt rozpoczęcia dotyku
        int dotyk_poczatek_x;
        int dotyk_poczatek_y;
        // ostatnia pozycja dotyku podczas przesuwania
        int dotyk_ostatni_x;
        int dotyk_ostatni_y;
        /**
         * Pinch positions: pinch1* and pinch2* are the two fingers' reference positions, and the
         * *1 variants are their latest positions. The change in distance between the two pairs
         * decides zoom in or out.
         */
        int pinch1x, pinch1y;
        int pinch1x1, pinch1y1;
        int pinch2x, pinch2y;
        int pinch2x1, pinch2y1;
        /**
         * Drag offset accumulated since ACTION_DOWN, in map pixels. rysujPrzesunMape shifts the
         * last rendered bitmap by it instead of refilling tiles.
         */
        int przesun_x;
        /**
         * Map centre in absolute pixels at the current zoom. Drags move it, and mapX/mapY are
         * recomputed from it.
         */
        int pozycja_mapy_x = 0;
        int pozycja_mapy_y = 0;
        /**
         * Becomes 1 once a two-finger move has started in the current gesture. It blocks
         * one-finger panning and turns the final ACTION_UP into a pinch decision instead of a tap.
         */
        int skaluj = 0;
        /**
         * Becomes 1 once a zoom step has fired during the pinch; if it is still 0, ACTION_UP makes
         * a last check on the finger distance.
         */
        int skalowanie_wykonane = 0;
        /**
         * Draw mode for the next onDraw. 0 and 1 redraw fully, 2 shifts the old bitmap by the
         * drag, 3 redraws fully on every frame, and 4 shows the old bitmap unshifted. Modes 1, 2
         * and 4 fall back to 0 after one frame.
         */
        int skaluj_poprzednie = 0;
        Boolean skaluj_poprzednie_reset = false;
        Boolean czy_ekran_zatrzymany = false;
        /**
         * Start time of the current gesture; the pinch accepts smaller distance changes during the
         * first 700 ms.
         */
        double czas_gestu = 0.0;

        int poczatek_bitmapy_x = 0;
        int poczatek_bitmapy_y = 0;

        // punkt rozpoczęcia dotyku po uwzględnieniu obrotu mapy
        int dotyk_obrocony_x = 0;
        int dotyk_obrocony_y = 0;

        boolean bitmapa_gotowa = true;

        double lewy_dolny_x_d = 0.0, lewy_dolny_y_d = 0.0, prawy_gorny_x_d = 0.0, prawy_gorny_y_d = 0.0;

        public WidokMapa(Context context) {  // Konstruktor
            super(context);
            this.mapOffsetX = 200;
            this.mapOffsetY = 200;
        }

        /**
         * Returns the point at distance r from srodek in a compass direction: 0° is up, 90° right
         * and 180° down, since screen y grows downward. Both branches give the same angle modulo
         * 360 (450 − kat versus 90 − kat). Example: kat 90 and r 10 from (100, 100) give (110,
         * 100).
         */
        private Point punktNaOkregu(Point srodek, double r, double kat) {
            double katrad;
            if(kat<=90.0){katrad=((90.0-kat)* (Math.PI/180.0));} else{katrad=((90.0+(360.0-kat))* (Math.PI/180.0));}
            double x, y;
            x = Math.cos(katrad) * r;
            y = Math.sin(katrad) * r;
            return new Point((int) Math.round(srodek.x + x), (int) Math.round(srodek.y - y));


        }

        private void rysujSciezkeWycieczki(Canvas canvas) {
            // The trip path is drawn only while photos are displayed and the track option is on,
            // and only when the trip has points.
            if(!c_Opcje.wyswietlaj_zdjecia){return;}
            if ((c_Opcje.wycieczkiOpcje.wycieczka == null) || (c_Opcje.wycieczkiOpcje.wycieczka.sciezka == null) || (c_Opcje.wycieczkiOpcje.wycieczka.sciezka.sciezka.size() ==0)) {return;}
            c_sciezka sciezka= c_Opcje.wycieczkiOpcje.wycieczka.sciezka;
            if(c_Opcje.rysuj_sciezke && sciezka != null){
            } else{return;}

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p2.setColor(Color.BLUE);
            p.setColor(Color.RED);
            p.setStyle(Paint.Style.STROKE);
            p2.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth((float)1.8);
            p2.setStrokeWidth((float)8);
            p.setAntiAlias(true);
            p2.setAntiAlias(true);
            p2.setAlpha(100);
            // Draws a red 1.8 px line over a translucent 8 px blue band.
            if (sciezka.sciezka.size() > 1){
                int start = 0;
                // Segments shorter than 5 px in both directions are skipped, except among the last
                // ten points, which are always joined. With 100 points, points 91 to 100 are drawn
                // even when they are close together.
                int stop = sciezka.sciezka.size()-10;
                c_sciezka.punkt_sciezki poprzedni = sciezka.sciezka.get(0);
                int i = start;
                int xx1 = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(poprzedni.polozenie_X));
                int yy1 = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(poprzedni.polozenie_Y));
                for (c_sciezka.punkt_sciezki punkt : sciezka.sciezka) {
                    i++;
                    int xx2 = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X));
                    int yy2 = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y));
                    int dx = Math.abs(xx2 - xx1);
                    int dy = Math.abs(yy2 - yy1);
                    // skip points too close to the previous drawn one, except for the last few
                    if ((dx > 4) || (dy > 4) || (i > stop)) {
                        canvas.drawLine(xx1, yy1, xx2, yy2, p2);
                        canvas.drawLine(xx1, yy1, xx2, yy2, p);

                        xx1 = xx2;
                        yy1 = yy2;
                    }
                }
            }

        }
        private void rysuj_idz_do(Canvas canvas, c_punkty punkty, int Idx, boolean rysuj) {
            // Draws a red line from the go-to waypoint to the bitmap centre, which is the map
            // centre, so on screen it runs from the centre to the target.
            if ((punkty == null) || (punkty.punkty.size() <= Idx)||(!rysuj)) { return; }
            try {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.RED);
                p.setStyle(Paint.Style.STROKE);

                p.setStrokeWidth((float) 1.5);

                p.setAlpha(255);
                c_punkty.waypoint wp = punkty.punkty.get(Idx);
                int x0 = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(wp.polozenie_X));
                int y0 = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(wp.polozenie_Y));
                int x1 = canvas.getWidth() / 2;
                int y1 = canvas.getHeight() / 2;

                canvas.drawLine(x0, y0, x1, y1, p);
            } catch (Throwable e) {
            }
        }

        /**
         * Draws waypoints as crosses: a wide translucent red cross under a green one, then the
         * name in blue with white offset copies behind it.
         */
        private void rysuj_punkty(Canvas canvas, c_punkty punkty, boolean rysuj) {
            if ((punkty == null) || (punkty.punkty.size() <= 0)||(!rysuj)) {
                return;
            }
            try {
                Paint p = new Paint();
                Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                p2.setColor(Color.RED);
                p.setColor(Color.GREEN);
                p.setStyle(Paint.Style.STROKE);
                p2.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth((float) 1.5);
                p2.setStrokeWidth(5);
                p2.setAntiAlias(true);
                p2.setAlpha(150);
                p.setAlpha(255);
                Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
                p3.setColor(Color.BLUE);
                p3.setStrokeWidth((float) 1.5);
                p3.setAntiAlias(true);
                Paint p4 = new Paint(Paint.ANTI_ALIAS_FLAG);
                p4.setColor(Color.WHITE);
                p3.setStrokeWidth((float) 1.5);
                p4.setAntiAlias(true);
                p4.setAlpha(200);
                int d;
                // Arm length comes from the shorter view side: 1080 px gives d = 27 and d2 = 29.
                // Under magnification (skala < 1) it shrinks by the factor (1 − skala), to 13 at
                // 0.5.
                if (viewWidth > viewHeight) {
                    d = viewHeight / 40;
                } else {
                    d = viewWidth / 40;
                }
                if (skala < 1) {
                    d = (int) (d * (1.0 - skala));
                }
                int d2 = d + 2;
                p3.setTextSize((int) (d * 1.5));
                p4.setTextSize((int) (d * 1.5));
                // The text size set from d above is replaced here by 16 px times the density, with
                // the density capped at 1.2. That gives 16 px on density 1 and 19 px on any higher
                // density.
                float t = activity.getResources().getDisplayMetrics().density;
                if (t > 1) {
                    t = (float) 1.2;
                }
                p3.setTextSize((int) (16 * t));
                p4.setTextSize((int) (16 * t));

                for (c_punkty.waypoint wp : punkty.punkty) {
                    int x = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(wp.polozenie_X));
                    int y = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(wp.polozenie_Y));
                    canvas.drawLine(x, y, x - d2, y, p2);
                    canvas.drawLine(x, y, x + d2, y, p2);
                    canvas.drawLine(x, y, x, y - d2, p2);
                    canvas.drawLine(x, y, x, y + d2, p2);

                    canvas.drawLine(x, y, x - d2 + 2, y, p);
                    canvas.drawLine(x, y, x + d2 - 2, y, p);
                    canvas.drawLine(x, y, x, y - d2 + 2, p);
                    canvas.drawLine(x, y, x, y + d2 - 2, p);

                    // The label starts 3 px to the right; two white copies, offset diagonally by 2
                    // px, sit under the blue text.
                    x = x + 3;
                    canvas.drawText(wp.nazwa, x - 2, y + d2 + 2, p4);
                    canvas.drawText(wp.nazwa, x + 2, y + d2 - 2, p4);
                    canvas.drawText(wp.nazwa, x, y + d2, p3);
                }
            } catch (Throwable e) {
            }
        }

		
		/**
		 * Allocates the off-screen map bitmap and its pixel container and sets bitmapReady. If
		 * anything fails, bitmapReady is cleared, everything is released, and grafikaRunnable is
		 * posted to try again in 2 seconds, so a failed Start leaves no half-built bitmap behind.
		 */
		public void Start(int w, int h)
		{
			paused=false;
			viewWidth=w;
			viewHeight=h;
			pendingDrawCount=viewWidth;
			screenHeight=viewHeight;

				try
				{
					Log.i("kat", "zaczynam");
					// The bitmap is the view plus bitmapPadding on each side: a 1080 × 1920 view
					// with 256 px tiles gives 1592 × 2432. The pixel container adds an int array
					// of the same area, about 15.5 MB here. Its allocation gets one retry after a
					// garbage collection and a 500 ms pause.
					mapBitmap = Bitmap.createBitmap(w + (c_act_kamap.this.bitmapPadding * 2), h + (c_act_kamap.this.bitmapPadding * 2), Bitmap.Config.RGB_565);
					
					try
					{
						bitmapContainer = new DrawableBitmapContainer(mapBitmap);
						Log.i("kat", "koncze");
					}
					catch (OutOfMemoryError outOfMemoryError)
					{
						Log.i("kat", "zaczynam_poprawka");
						System.gc();
						
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
						}
						
						bitmapContainer = new DrawableBitmapContainer(mapBitmap);
						Log.i("kat", "koncze_poprawka");
					}
					
					mapCanvas = new Canvas(mapBitmap);
					// Loads the place, trip and photo icons used by the icon drawing methods.
					zaladuj_miejsca();
					bitmapReady=true;
				}
				catch (Throwable e)
				{
					bitmapReady=false;
					czysc();
					System.gc();
					// ponowna proba za 2 sekundy
					c_act_kamap.this.mHandler_roboczy.postDelayed(c_act_kamap.this.grafikaRunnable, 2000);
				}
			
			
		}
		
		/**
		 * Rotates point about the centre by angle degrees and returns the same Point object,
		 * modified in place. Because screen y points down, a positive angle turns clockwise like
		 * Canvas.rotate, so −kat_obrotu_mapy undoes the map rotation. Example: (110, 100) about
		 * (100, 100) by 90° becomes (100, 110).
		 */
		Point rotatePoint(double centerPointX, double centerPointY, double angle, Point point)
		{
			
			double angleInRadians;
			angleInRadians = Math.toRadians(angle);
			
			
			double cosTheta = Math.cos(angleInRadians);
			double sinTheta = Math.sin(angleInRadians);
			
			// The compound assignment on int truncates the shifted value; with whole-pixel centres
			// nothing is lost.
			point.x -= centerPointX;
			point.y -= centerPointY;
			double x = point.x * cosTheta - point.y * sinTheta;
			double y = point.x * sinTheta + point.y * cosTheta;
			
			point.x = (int) (x + centerPointX);
			point.y = (int) (y + centerPointY);
			
			return point;
		}
		
		/**
		 * Draws a track or route. Colours 0 to 2 give a thin 1.5 px line over a 5 px band at alpha
		 * 120; colours 3 to 5 give only the band, at alpha 170. Short segments are skipped as in
		 * rysujSciezkeWycieczki.
		 */
		private void rysuj_sciezke(Canvas c, c_sciezka sciezka, int kolor, boolean simplify, boolean show)
		{
			if (show && (sciezka != null))
			{
				{
					Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
					int gruboscLinii = 5;
					Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
					
					if (kolor == 0)
					{
						p.setColor(Color.BLACK);
						p2.setColor(Color.BLUE);
					}
					else if (kolor == 1)
					{
						p.setColor(Color.GREEN);
						p2.setColor(Color.BLUE);
					}
					else if (kolor == 2)
					{
						p.setColor(Color.BLUE);
						p2.setColor(Color.RED);
					}
					
					
					if (kolor == 3)
					{
						p2.setColor(Color.GREEN);
					}
					else if (kolor == 4)
					{
						p2.setColor(Color.BLUE);
					}
					else if (kolor == 5)
					{
						p2.setColor(Color.RED);
					}
					
					
					int alpha = 0;
					if (kolor < 3)
					{
						p.setStyle(Paint.Style.STROKE);
						p2.setStyle(Paint.Style.STROKE);
						
						p.setStrokeWidth(1.5f);
						p2.setStrokeWidth(gruboscLinii);
						
						p.setAntiAlias(true);
						p2.setAntiAlias(true);
						alpha = 120; // zakres wartosci przezroczystosci
					}
					else
					{
						p2.setStyle(Paint.Style.STROKE);
						
						p2.setStrokeWidth(gruboscLinii);
						
						p2.setAntiAlias(true);
						alpha = 170; // zakres wartosci przezroczystosci
					}
					p2.setAlpha(alpha);
					
					int xp;
					int yp;
					
					
					// linia
					if (simplify==false)
					{
						int s1;
						int s2;
						int s3;
						int counter=0;
						
						
						if (sciezka.sciezka.size() > 1)
						{
							// Example: 300 points give s1 = 290, so points 291 to 300 are joined
							// even when they are less than 5 px apart.
							s1=sciezka.sciezka.size()-10;
							int xp_last;
							int yp_last;
							
							c_sciezka.punkt_sciezki punkt = sciezka.sciezka.get(0); // pierwsza wspolrzedna
							xp_last = polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X));
							yp_last = polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y));
							
							for (c_sciezka.punkt_sciezki p2a : sciezka.sciezka)
							{
								
								counter++;
								
								xp = polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(p2a.polozenie_X));
								yp = polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(p2a.polozenie_Y));
								
								
								s3 = Math.abs(xp - xp_last);
								s2 = Math.abs(yp - yp_last);
								if (s3 > 4 || s2 > 4 || counter > s1)
								{ // przesuniecie o kilka pikseli lub ostatnie punkty sciezki
									c.drawLine(xp_last, yp_last, xp, yp, p2);
									if (kolor < 3) c.drawLine(xp_last, yp_last, xp, yp, p);
									
									xp_last = xp;
									yp_last = yp;
								}
								
								
							} // for
						} // if(size>1)
					}
					else // simplify
					{
						int s1;
						int s2;
						int s3;
						int s4;
						int counter=0;
						
						
						if (sciezka.sciezka.size() > 1)
						{
							// Simplified mode uses every tenth point and then every point of the
							// last thousand. With 5 000 points that is points 10, 20, … up to 4
							// 000, then 4 001 to 5 000.
							s1=sciezka.sciezka.size()-1000;
							s2=sciezka.sciezka.size()-10;
							int xp_last;
							int yp_last;
							
							c_sciezka.punkt_sciezki punkt = sciezka.sciezka.get(0); // pierwsza wspolrzedna
							xp_last = polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X));
							yp_last = polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y));
							
							for (c_sciezka.punkt_sciezki p2a : sciezka.sciezka)
							{
								
								counter++;
								
								if (counter % 10 == 0 || counter > s1)
								{ // co dziesiaty punkt, ostatnie 1000 wszystkie
									xp = polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(p2a.polozenie_X));
									yp = polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(p2a.polozenie_Y));
									
									
									s3 = Math.abs(xp - xp_last);
									s4 = Math.abs(yp - yp_last);
									if (s3 > 4 || s4 > 4 || counter > s2)
									{ // przesuniecie o kilka pikseli lub ostatnie punkty sciezki
										c.drawLine(xp_last, yp_last, xp, yp, p2);
										if (kolor < 3) c.drawLine(xp_last, yp_last, xp, yp, p);
										
										
										xp_last = xp;
										yp_last = yp;
									}
								}
								
								
							} // for
						} // if(size>1)
					}
				}
			}
		}
		
		/**
		 * Draws the position arrow at the view centre, pointing in compass direction kierunek.
		 * Size option 0 is small, 2 is large and any other value is medium; colour 0 is red, 1
		 * yellow and any other blue, at alpha 150. Lengths scale with screen density times
		 * mnoznik. Size values of 3 or more fail the size check below and draw nothing.
		 */
		private void rysuj_strzalke(double kierunek, Canvas c)
		{
			Paint p;
			Paint fillPath;
			double drawScale;
			int odleglosc;
			double mnoznik;
			int HEAD_LENGTH;
			int PRYMKA_LENGTH;
			int GOWKA_LENGTH;
			int rozmiar_wskaznika;
			try
			{
				int kolor_wskaznika = c_Opcje.kolor_wskaznika;
				rozmiar_wskaznika = c_Opcje.wielkosc_wskaznika;
				p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(Color.BLACK);
				p.setStyle(Paint.Style.STROKE); // zewnatrz obrysu
				p.setStrokeWidth(2);
				p.setAntiAlias(true);
				
				fillPath = new Paint();
				fillPath.setStyle(Paint.Style.FILL_AND_STROKE);
				if (kolor_wskaznika == 0)
				{
					fillPath.setColor(Color.RED);
				}
				else if (kolor_wskaznika == 1)
				{
					fillPath.setColor(Color.YELLOW);
				}
				else
				{
					fillPath.setColor(Color.BLUE);
				} // default - blue
				
				fillPath.setAlpha(150);
				
				drawScale = c_act_kamap.this.pobierzSkaleEkranu();
				
				odleglosc = 20;
				mnoznik = 0.8;
				HEAD_LENGTH = 75;
				PRYMKA_LENGTH = 10;
				
				// Worked case, medium on density 2.0: the scale is 2 × 0.8 = 1.6, giving a 120 px
				// head, wings 3 + 16 = 19 px to each side and a 16 px notch.
				if (rozmiar_wskaznika==0)
				{ // maly
					mnoznik = 1.0;
					GOWKA_LENGTH = 2;
					odleglosc = 8;
					HEAD_LENGTH = 25;
					PRYMKA_LENGTH = 6;
				}
				else if (rozmiar_wskaznika==1 || rozmiar_wskaznika!=2)
				{ // sredni
					GOWKA_LENGTH = 2;
					odleglosc = 10;
				}
				else
				{ // duzy
					GOWKA_LENGTH = 4;
					mnoznik = 0.6;
					HEAD_LENGTH = 150;
					PRYMKA_LENGTH = 20;
				}
			}
			catch (Exception ex)
			{
				return;
			}
			
			double screenScale = drawScale * mnoznik;
			int head = (int) (HEAD_LENGTH * screenScale);
			int gowka = (int) (GOWKA_LENGTH * screenScale);
			int prymka = (int) (PRYMKA_LENGTH * screenScale);
			int ostroga = (int) (odleglosc * screenScale);
			
			try
			{
				
				int middleX = viewWidth / 2;
				int middleY = viewHeight / 2;
				
				if (rozmiar_wskaznika<3)
				{ // tradycyjna strzalka
					
					Point p1 = new Point(middleX, middleY);
					
					// Arrow geometry: center sits 8 px behind the view centre and base lies head
					// further back. The wings stand dist_to_me to either side of base, and the
					// notch base2 is ostroga in front of base. The tip, 8 px ahead of center,
					// lands back on the view centre; the path runs tip, wing, notch, wing.
					double offs_ang = kierunek + 180.0;
					
					Point center = punktNaOkregu(p1, 8.0, offs_ang);
					
					Point base = punktNaOkregu(center, head, offs_ang);
					
					// boczne punkty grotu
					double dist_to_me = gowka + prymka;
					Point p2 = punktNaOkregu(base, dist_to_me, kierunek + 270.0);
					
					Point p3 = punktNaOkregu(base, dist_to_me, kierunek + 90.0);
					
					// wciecie tylu strzalki
					Point base2 = punktNaOkregu(center, head - ostroga, offs_ang);
					
					// czubek
					Point tip = punktNaOkregu(center, 8.0, kierunek);
					
					// Uses an EVEN_ODD fill and then a black 2 px outline over the translucent
					// fill.
					Path path = new Path();
					path.setFillType(Path.FillType.EVEN_ODD);
					path.moveTo(tip.x, tip.y);
					path.lineTo(p3.x, p3.y);
					path.lineTo(base2.x, base2.y);
					
					path.lineTo(p2.x, p2.y);
					path.lineTo(tip.x, tip.y);
					path.close();
					c.drawPath(path, fillPath);
					c.drawPath(path, p);
				}
			}
			catch (Exception e)
			{
			}
			
		}
		
		/**
		 * Releases the map bitmap and the pixel buffer; Start must run again before anything is
		 * drawn. A null container throws after the recycle, and that is swallowed.
		 */
		public void czysc()
		{
			try
			{
				if (mapBitmap != null)
				{
					mapBitmap.recycle();
				}
				bitmapContainer.pixels = null;
				bitmapContainer=null;
				System.gc();
			}
			catch (Throwable t)
			{
			}
		}
		
		// rysuje tekst w maksymalnie 2 liniach, laczac slowa do 15 znakow w linii
		public void drawMultiline(Canvas canvas, String tekst, int x, int y, Paint paint)
		{
			// Wraps words greedily into at most two lines, joining while the two lengths, not
			// counting the space, stay within 15. "Old stone bridge over river" gives "Old stone
			// bridge" (3 + 5, then 9 + 6 = 15) and "over river". Words past the second line are
			// dropped, and a longer single word keeps its own line.
			String[] slowa = tekst.split("\\s+");
			int indeks = 0;
			int linie = 0;
			try
			{
				do
				{
					String linia = slowa[indeks];
					while (true)
					{
						indeks++;
						if (indeks >= slowa.length || linia.length() + slowa[indeks].length() > 15)
						{
							break;
						}
						linia = linia + " " + slowa[indeks];
					}
					float pozycjaY = y;
					canvas.drawText(linia, x, pozycjaY, paint);
					y = (int) (pozycjaY + (-paint.ascent() + paint.descent()));
					linie++;
				} while (indeks < slowa.length && linie < 2);
			}
			catch (Throwable t)
			{
			}
		}
		
		public void oblicz_krawedzie_ekranu_wzgledne()
		{
			// Screen edges in relative units. Pixel y grows down while relative y grows up, so the
			// bottom edge (viewHeight) gives the smaller value. Icon culling and the tap tests
			// read these edges.
			edgeLeft = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(0);
			edgeBottom = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(viewHeight);
			edgeRight = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(viewWidth);
			edgeTop = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(0);
		}
		
		/**
		 * Trail of a place: a 2.5 px coloured line over a 6 px translucent outline. kolor picks
		 * the colour pair, with red on dark grey for unknown values. Only the unoptimised branch
		 * draws, so with optymalizuj true nothing is drawn.
		 */
		private void rysuj_szlak(Canvas c, c_sciezka szlak, int kolor, boolean optymalizuj, boolean show)
		{
			if (show)
			{
				
				{
					if (szlak != null)
					{
						
						{
							Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
							Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
							
							// p - linia wewnetrzna, p2 - szersza otoczka
							
							if (kolor == 0)
							{
								p.setColor(Color.RED);
								p2.setColor(Color.GRAY);
							}
							else if (kolor == 1)
							{
								p.setColor(Color.GREEN);
								p2.setColor(Color.DKGRAY);
							}
							else if (kolor == 2)
							{
								p.setColor(Color.BLUE);
								p2.setColor(Color.WHITE);
							}
							else if (kolor == 3)
							{
								p.setColor(Color.YELLOW);
								p2.setColor(Color.DKGRAY);
							}
							else if (kolor == 4)
							{
								p.setColor(Color.BLACK);
								p2.setColor(Color.GRAY);
							}
							else
							{
								p.setColor(Color.RED);
								p2.setColor(Color.DKGRAY);
							}
							
							p.setStyle(Paint.Style.STROKE);
							p2.setStyle(Paint.Style.STROKE);
							p.setStrokeWidth(2.5f);
							p2.setStrokeWidth(6.0f);
							
							p.setAntiAlias(true);
							p2.setAntiAlias(true);
							
							p2.setAlpha(120); // przezroczystosc
							
							
							int xp;
							int yp;
							
							// linia
							if (optymalizuj == false && szlak.sciezka.size() > 1)
							{
								int s1;
								int s2;
								int s3;
								int counter=0;
								int xp_last;
								int yp_last;
								
								s1=szlak.sciezka.size()-10;
								c_sciezka.punkt_sciezki punkt = szlak.sciezka.get(0); // pierwsza wspolrzedna
								xp_last = polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(punkt.polozenie_X));
								yp_last = polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(punkt.polozenie_Y));
								
								for (c_sciezka.punkt_sciezki p2a : szlak.sciezka)
								{
									
									counter++;
									
									xp = polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(p2a.polozenie_X));
									yp = polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(p2a.polozenie_Y));
									
									
									s3 = Math.abs(xp - xp_last);
									s2 = Math.abs(yp - yp_last);
									if (s3 > 4 || s2 > 4 || counter > s1)
									{ // przesuniecie o kilka pikseli lub ostatnie punkty szlaku
										c.drawLine(xp_last, yp_last, xp, yp, p2);
										c.drawLine(xp_last, yp_last, xp, yp, p);
										
										
										xp_last = xp;
										yp_last = yp;
									}
									
									
								} // for
							} // if(size>1)
						}
					}
				}
			}
		}
		
		private void rysuj_wszystkie_szlaki(Canvas c)
		{
			if (!c_Opcje.rysuj_miejsca) return;
			
			// Each displayed place's trail is drawn with its rodzaj as the colour index.
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki)
			{
				rysuj_szlak(c, m.trasa, m.rodzaj, false, c_Opcje.rysuj_miejsca);
			}
		}
		
		public int oblicz_szerokosc_ikony_foto()
		{
			// Photo icon width from the icon level: factors run from 0.14 at level 2 to 0.7 at
			// level 120, and 1.0 at 140 or any other level. A 100 px camera icon at level 70 is 40
			// px wide.
			double skala=1.0;
			
			if (c_act_kamap.this.iconSizeLevel==2) skala=0.14;
			else	if (c_act_kamap.this.iconSizeLevel==5) skala=0.18;
			else	if (c_act_kamap.this.iconSizeLevel==10) skala=0.24;
			else	if (c_act_kamap.this.iconSizeLevel==40) skala=0.3;
			else	if (c_act_kamap.this.iconSizeLevel==70) skala=0.4;
			else	if (c_act_kamap.this.iconSizeLevel==100) skala=0.45;
			else	if (c_act_kamap.this.iconSizeLevel==120) skala=0.7;
			
			
			int width = (int) ((double) photoBitmap.getWidth() * skala);
			
			return width;
		}
		
		public int oblicz_szerokosc_ikony_miejsca()
		{
			double skala=1.0;
			
			if (c_act_kamap.this.iconSizeLevel==2) skala=0.14;
			else	if (c_act_kamap.this.iconSizeLevel==5) skala=0.18;
			else	if (c_act_kamap.this.iconSizeLevel==10) skala=0.24;
			else	if (c_act_kamap.this.iconSizeLevel==40) skala=0.3;
			else	if (c_act_kamap.this.iconSizeLevel==70) skala=0.4;
			else	if (c_act_kamap.this.iconSizeLevel==100) skala=0.45;
			else	if (c_act_kamap.this.iconSizeLevel==120) skala=0.6;
			else	if (c_act_kamap.this.iconSizeLevel==140) skala=0.8;

			
			// Same ladder for place icons, up to 0.8 at 140, multiplied by 0.66 of the first place
			// icon's width. A 96 px icon at level 100 gives 96 × 0.45 × 0.66 = 28 px.
			int width = (int) ((double) bitmapsA.get(0).getWidth() * skala * 0.66);
			
			return width;
		}
		
		/**
		 * Opens the gallery for a tapped photo. Each photo inside the visible edges is converted
		 * to view pixels the same way as in rysujPojedynczeZdjecie. The icon extends right and up
		 * from that point, so a tap hits when it lies right of the point and above it by less than
		 * the icon width. Only the first hit counts, and a hit within 2 s of the previous one is
		 * ignored.
		 */
		public void obsluz_klikniecie_foto(int xp, int yp, int ww, int hh) {
			if (!c_Opcje.wyswietlaj_zdjecia) return;

			int width=oblicz_szerokosc_ikony_foto();
			
			int fullWidth=mapBitmap.getWidth();
			int fullHeight=mapBitmap.getHeight();
			// The bitmap is larger than the view by this much on each side (bitmapPadding), so it
			// is subtracted to get view pixels.
			int partOfFullWidthLeft=(fullWidth-viewWidth) / 2;
			int partOfFullHeightTop=(fullHeight-viewHeight) / 2;
			
			int photoCounter=-1;
			// photoCounter counts every photo in the list, visible or not, so it matches the
			// photo's position for GalleryActivity.
			for (Photo p : c_Opcje.galeryOpcje.photoList)
			{
				photoCounter++;
				double photo_X=p.polozenie_X;
				double photo_Y=p.polozenie_Y;
				
				if (photo_X > edgeLeft &&  photo_X < edgeRight &&
								photo_Y > edgeBottom &&  photo_Y < edgeTop)
				{
					Point pozycjaZdjecia = new Point(
									polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(photo_X))
													// przesuniecie, bo bitmapa jest wieksza od ekranu
													- partOfFullWidthLeft,
									polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(photo_Y)) -
													partOfFullHeightTop);
					
					// korekta polozenia przy skali innej niz 1
					if (c_act_kamap.this.zoomLevel<=0) {
						// Under magnification, the position is spread out from the view centre by
						// 1/skala. With skala 0.5 and a 1000 px view, x 600 becomes 1200 − 500 =
						// 700, twice as far from the centre at 500.
						if (c_act_kamap.this.skala!=1.0) {
							pozycjaZdjecia.x=(int) (pozycjaZdjecia.x/c_act_kamap.this.skala)-
											(((int) (viewWidth/c_act_kamap.this.skala))-(viewWidth))/2;
							pozycjaZdjecia.y=(int) (pozycjaZdjecia.y/c_act_kamap.this.skala)-
											(((int) (viewHeight/c_act_kamap.this.skala))-(viewHeight))/2;
						}
					}
					
					if (xp-pozycjaZdjecia.x>0 && xp-pozycjaZdjecia.x<(width)) {
						if (pozycjaZdjecia.y-yp>0 && pozycjaZdjecia.y-yp<(width)) {
							
							long czas = System.currentTimeMillis();
							if ((czas - lastClickTime) < 2000) {
								return;
							}
							
							lastClickTime = czas;
							
							Intent photosIntent ;
							photosIntent = new Intent(c_act_kamap.this.context,
									GalleryActivity.class);
							
							photosIntent.putExtra("GalleryFragmentIndex", photoCounter);
							c_act_kamap.this.startActivity(photosIntent);
							
							return;
						}
					}
				}
			}
			
		}
		

        /**
         * Tests places of typ 0 inside the visible edges against the tap, with the same conversion
         * and right-and-up hit box as photos. It returns true on a hit even when the 2-second
         * repeat guard ignores it, so the caller then does not test photos for that tap.
         */
        public boolean obsluz_klikniecie_miejsca(int x0, int y0, int x1, int y1) {
            c_miejsca.c_miejsce miejsce = null;
            int rozmiar_ikony_miejsca;

            rozmiar_ikony_miejsca = oblicz_szerokosc_ikony_miejsca();
            int szerokosc_bitmapa = mapBitmap.getWidth();
            int wysokosc_bitmapa = mapBitmap.getHeight();
            // Padding on each side of the bitmap, computed from the size given to onSizeChanged.
            int przesun_px_x = (szerokosc_bitmapa - width) / 2;
            int przesun_px_y = (wysokosc_bitmapa - height) / 2;

            boolean klikniete = false;
            for (c_miejsca.c_miejsce miejsce_tmp : c_Opcje.miejsca.miejsca_lista) {
                miejsce = miejsce_tmp;
                if (miejsce.typ != 0) continue;
                double px = miejsce.polozenie_X;
                double py = miejsce.polozenie_Y;
                if (px > edgeLeft) {
                    if (px < edgeRight) {
                        if (py > edgeBottom) {
                            if (py < edgeTop) {
                                // określenie czy kliknięto w miejsce

                                int pozycja_miejsca_x = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(px);
                                int pozycja_miejsca_y = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(py);

                                pozycja_miejsca_x = polozenie_na_bitmapie_x(pozycja_miejsca_x) - przesun_px_x;
                                pozycja_miejsca_y = polozenie_na_bitmapie_y(pozycja_miejsca_y) - przesun_px_y;

                                if ((zoomLevel <= 0) && (skala != 1.0)) {

                                    pozycja_miejsca_x = (int) ((double) pozycja_miejsca_x / skala) - (((int) ((double) width / skala) - width) / 2);
                                    pozycja_miejsca_y = (int) ((double) pozycja_miejsca_y / skala) - (((int) ((double) height / skala) - height) / 2);
                                }

                                if ((x0 - pozycja_miejsca_x) > 0) {
                                    if ((x0 - pozycja_miejsca_x) < rozmiar_ikony_miejsca) {
                                        if ((pozycja_miejsca_y - y0) > 0) {
                                            if ((pozycja_miejsca_y - y0) < rozmiar_ikony_miejsca) {
                                                klikniete = true;
                                                break;
                                            } else continue;
                                        } else continue;
                                    } else continue;

                                } else continue;
                            } else continue;
                        } else continue;
                    } else continue;
                } else continue;

            }
            if (klikniete) {
                long czas = System.currentTimeMillis();
                // kolejne kliknięcie w ciągu 2 sekund jest ignorowane
                if ((czas - lastClickTime) < 2000) {
                    return true;
                } else {

                    lastClickTime = czas;
                }

                // The chosen place is handed over through c_Opcje before the description screen
                // opens.
                c_Opcje.miejsca.wybrane_miejsce = miejsce;

                c_act_kamap.this.wyswietl_info_miejsca();


                return true;
            } else return false;


        }

        /**
         * Same hit test for trip points, which are shown only together with photos. A hit opens
         * the trip gallery at the point's index, with request code 1111.
         */
        public void obsluz_klikniecie_punktu_wycieczki(int x0, int y0, int x1, int y1) {
            // punkty są wyświetlane tylko jeżeli zdjęcia są wyświetlane
            if (!c_Opcje.wyswietlaj_zdjecia)
                return;

            int rozmiar_ikony_miejsca;

            rozmiar_ikony_miejsca = oblicz_szerokosc_ikony_miejsca();
            int szerokosc_bitmapa = mapBitmap.getWidth();
            int wysokosc_bitmapa = mapBitmap.getHeight();
            int przesun_px_x = (szerokosc_bitmapa - width) / 2;
            int przesun_px_y = (wysokosc_bitmapa - height) / 2;
            int indeks = -1;

            boolean klikniete = false;
            for (c_wycieczkiOpcje.c_punkt_wycieczki miejsce_tmp : c_Opcje.wycieczkiOpcje.wycieczka.punkty)
            {
                // indeks counts every point, including skipped ones, so it equals the point's
                // position in wycieczka.punkty.
                indeks++;
                c_wycieczkiOpcje.c_punkt_wycieczki punkt_wycieczki = miejsce_tmp;
                double px = punkt_wycieczki.polozenie_X;
                double py = punkt_wycieczki.polozenie_Y;
                if (px > edgeLeft) {
                    if (px < edgeRight) {
                        if (py > edgeBottom) {
                            if (py < edgeTop) {
                                // określenie czy kliknięto w miejsce

                                int pozycja_miejsca_x = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(px);
                                int pozycja_miejsca_y = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(py);

                                pozycja_miejsca_x = polozenie_na_bitmapie_x(pozycja_miejsca_x) - przesun_px_x;
                                pozycja_miejsca_y = polozenie_na_bitmapie_y(pozycja_miejsca_y) - przesun_px_y;

                                if ((zoomLevel <= 0) && (skala != 1.0)) {

                                    pozycja_miejsca_x = (int) ((double) pozycja_miejsca_x / skala) - (((int) ((double) width / skala) - width) / 2);
                                    pozycja_miejsca_y = (int) ((double) pozycja_miejsca_y / skala) - (((int) ((double) height / skala) - height) / 2);
                                }

                                if (!((x0 - pozycja_miejsca_x) > 0))
                                    continue;
                                if (!((x0 - pozycja_miejsca_x) < rozmiar_ikony_miejsca))
                                    continue;
                                if (!((pozycja_miejsca_y - y0) > 0))
                                    continue;
                                if (!((pozycja_miejsca_y - y0) < rozmiar_ikony_miejsca))
                                    continue;
                                {
                                    klikniete = true;
                                    break;
                                }
                            } else continue;
                        } else continue;
                    } else continue;
                } else continue;

            }
            if (!klikniete)
                return;
            long czas = System.currentTimeMillis();
            // lastClickTime is shared with place taps, so a trip point tap within 2 s of a place
            // tap is ignored.
            if ((czas - lastClickTime) < 2000) {
                return;
            }
            lastClickTime = czas;


            // przechodzimy do obsługi punktu wycieczki - aktywacja intent galerii
            Intent intent = new Intent(c_act_kamap.this.context, c_act_wycieczki_galeria.class);
            intent.putExtra("punkt", indeks);
            c_act_kamap.this.startActivityForResult(intent, 1111);
        }

        /**
         * Frame order: optional rotation, then the draw mode from skaluj_poprzednie, then the
         * arrow, then the restore. Any error inside the frame is swallowed.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (paused) return;

            // A pending reset selects a full redraw for this frame.
            if (resetPending) {
                resetPending = false;
                skaluj_poprzednie = 0;
            }

            boolean rotacja = false;
            try {
                // While bitmapReady is false, frames are skipped.
                if (!bitmapReady)
                    return;
                long czas_teraz = System.currentTimeMillis();

                // Rotation requires the option and GPS to be on and 1.5 s since the last resume.
                // The map turns by −(heading + map deviation), using the compass heading when it
                // is running and the GPS course otherwise, so the direction of travel points up.
                if ((c_Opcje.ObracajMape) && (c_Opcje.gpsOpcje.gpsWlacz)) {
                    long czas_od_ostatniej = czas_teraz - czasOstatniejAktualizacji;
                    if (czas_od_ostatniej > 1500) {
                        rotacja = true;


                        if (c_Opcje.kompasWlacz && czyCzujniki)
                            kat_obrotu_mapy = (int) -(kompasOffset + c_Opcje.dane_kalibracji.kat_odchylenie_mapy);
                        else kat_obrotu_mapy = (int) -(c_Opcje.gpsOpcje.kat_predkosc.kat_kompas_rysuj +
                                c_Opcje.dane_kalibracji.kat_odchylenie_mapy);
                        // Saved so that only the map and the arrow are rotated; the restore below
                        // runs only when this save did.
                        canvas.save();
                        canvas.rotate(kat_obrotu_mapy, width / 2, height / 2);

                    } else kat_obrotu_mapy = 0;
                } else kat_obrotu_mapy = 0;

                if (skaluj_poprzednie == 0) {
                    rysujMape(canvas);
                    skaluj_poprzednie = 0;
                }
                if (skaluj_poprzednie == 1) {
                    rysujMape(canvas);
                    skaluj_poprzednie = 0;
                }
                if (skaluj_poprzednie == 2) {
                    rysujPrzesunMape(canvas, przesun_x, przesun_y);

                    skaluj_poprzednie = 0;
                }
                if (skaluj_poprzednie == 3) {
                    rysujMape(canvas);
                    skaluj_poprzednie = 3;
                }
                if (skaluj_poprzednie == 4) {
                    rysujPrzesunMape(canvas, 0, 0);

                    skaluj_poprzednie = 0;
                }

                // The arrow needs a shown fix while following and is never drawn during route
                // editing; otherwise the overlay's crosshair marks the centre.
                if ((flagY) && (active)||( routeEditing))
                {
                    if (!routeEditing)
                        rysuj_strzalke(arrowAngle, canvas);
                }

                if (rotacja) {
                    canvas.restore();
                }
            } catch (Throwable ignored) {
            }
        }

        @Override
        protected void onSizeChanged(int szerokosc, int wysokosc, int stara_szerokosc, int stara_wysokosc) {
            super.onSizeChanged(szerokosc, wysokosc, stara_szerokosc, stara_wysokosc);
            this.width = szerokosc;
            this.height = wysokosc;
            // The pixel centre is recomputed for the new size before Start reallocates the bitmaps
            // at that size.
            c_act_kamap.this.mapView.pozycja_mapy_x = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(c_act_kamap.this.mapX);
            c_act_kamap.this.mapView.pozycja_mapy_y = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(c_act_kamap.this.mapY);
            Start(this.width, this.height);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Single pointer: DOWN starts a gesture, MOVE pans unless a pinch has started, and UP
            // handles taps or the pinch decision. With two pointers, only MOVE is handled, as a
            // pinch.
            if (event.getPointerCount() == 1) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.dotyk_poczatek_x = (int) event.getX();
                    dotyk_poczatek_y = (int) event.getY();
                    dotyk_ostatni_x = this.dotyk_poczatek_x;
                    dotyk_ostatni_y = dotyk_poczatek_y;
                    przesun_x = 0;
                    przesun_y = 0;
                    skaluj = 0;
                    czas_gestu = System.currentTimeMillis();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE && skaluj == 0) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // przesunięcie palca obrócone o kąt obrotu mapy
                    double kat_radiany = Math.toRadians(-c_act_kamap.this.kat_obrotu_mapy);
                    // Finger movement is rotated by −kat_obrotu_mapy so the map moves with the
                    // finger even when it is rotated, then multiplied by skala. At 2× (skala 0.5),
                    // a 100 px drag moves the centre 50 map pixels, which is 100 screen pixels.
                    int obrocony_x = (int) ((double) (x - dotyk_ostatni_x) * Math.cos(kat_radiany)
                            - (double) (y - dotyk_ostatni_y) * Math.sin(kat_radiany)) + dotyk_ostatni_x;
                    int obrocony_y = (int) ((double) (x - dotyk_ostatni_x) * Math.sin(kat_radiany)
                            + (double) (y - dotyk_ostatni_y) * Math.cos(kat_radiany)) + dotyk_ostatni_y;
                    int delta_x = (int) ((double) (dotyk_ostatni_x - obrocony_x) * c_act_kamap.this.skala);
                    int delta_y = (int) ((double) (dotyk_ostatni_y - obrocony_y) * c_act_kamap.this.skala);
                    przesun_x -= delta_x;
                    przesun_y -= delta_y;
                    pozycja_mapy_x += delta_x;
                    pozycja_mapy_y += delta_y;
                    dotyk_ostatni_x = (int) event.getX();
                    dotyk_ostatni_y = (int) event.getY();
                    this.skaluj_poprzednie = 2;
                    // The new centre goes back into relative units, and the drag time pauses GPS
                    // following for okresPrzesuwajMapeGPS.
                    c_act_kamap.this.mapX = c_act_kamap.this.zwroc_polozenie_w_wartosciach_bezwzglednych_x(pozycja_mapy_x);
                    c_act_kamap.this.mapY = c_act_kamap.this.zwroc_polozenie_w_wartosciach_bezwzglednych_y(pozycja_mapy_y);
                    c_act_kamap.this.momentPrzesuwajMapeGPS = System.currentTimeMillis();
                    c_act_kamap.this.active = false;
                    invalidate();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    double kat_mapy = c_act_kamap.this.kat_obrotu_mapy;
                    Point srodek = new Point(width / 2, height / 2);
                    Math.sqrt((srodek.x - x) * (srodek.x - x) + (srodek.y - y) * (srodek.y - y));
                    // Tap start in unrotated map coordinates, used by the tap tests on UP.
                    Point obrocony = rotatePoint(srodek.x, srodek.y, -kat_mapy, new Point(x, y));
                    dotyk_obrocony_x = obrocony.x;
                    dotyk_obrocony_y = obrocony.y;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Tap tests run only outside route editing. A place is tested when the finger
                    // moved no more than the place icon size; if the tap was not on a place, a
                    // photo is tested using the photo icon size. Trip points get their own test
                    // whenever a trip is loaded, even after a place hit.
                    if (!c_act_kamap.this.routeEditing) {
                        double kat_mapy = c_act_kamap.this.kat_obrotu_mapy;
                        Point srodek = new Point(width / 2, height / 2);
                        Point obrocony = rotatePoint(srodek.x, srodek.y, -kat_mapy, new Point(x, y));
                        int koniec_x = obrocony.x;
                        int koniec_y = obrocony.y;
                        int rozmiar_ikony_miejsca = oblicz_szerokosc_ikony_miejsca();
                        // jeżeli nie kliknięto w miejsce, sprawdzamy kliknięcie w zdjęcie
                        if (!(Math.abs(dotyk_obrocony_x - koniec_x) <= rozmiar_ikony_miejsca
                                && Math.abs(dotyk_obrocony_y - koniec_y) <= rozmiar_ikony_miejsca)
                                || !obsluz_klikniecie_miejsca(dotyk_obrocony_x, dotyk_obrocony_y, koniec_x, koniec_y)) {
                            int rozmiar_ikony_foto = oblicz_szerokosc_ikony_foto();
                            if (Math.abs(dotyk_obrocony_x - koniec_x) <= rozmiar_ikony_foto
                                    && Math.abs(dotyk_obrocony_y - koniec_y) <= rozmiar_ikony_foto) {
                                Log.i("Kilkniecie", "klikniecie foto");
                                obsluz_klikniecie_foto(dotyk_obrocony_x, dotyk_obrocony_y, koniec_x, koniec_y);
                            }
                        }
                        if (c_Opcje.wycieczkiOpcje.wycieczka != null) {
                            oblicz_szerokosc_ikony_foto();
                            if (Math.abs(dotyk_obrocony_x - koniec_x) <= rozmiar_ikony_miejsca
                                    && Math.abs(dotyk_obrocony_y - koniec_y) <= rozmiar_ikony_miejsca) {
                                Log.i("Kilkniecie", "klikniecie wycieczka");
                                obsluz_klikniecie_punktu_wycieczki(dotyk_obrocony_x, dotyk_obrocony_y, koniec_x, koniec_y);
                            }
                        }
                    }
                    // Without a pinch, UP ends a tap or a drag: a full redraw is requested, the
                    // pencil may add a route point at the raw touch position, and the centre is
                    // converted to degrees for the panels. dodaj_punk_trasy undoes the rotation
                    // itself.
                    if (skaluj == 0) {
                        this.skaluj_poprzednie = 1;
                        if (c_act_kamap.this.routeEditing && c_act_kamap.this.trybOlowka) {
                            c_act_kamap.this.dodaj_punk_trasy((int) event.getX(), (int) event.getY());
                        }
                        double[] szerokosc = new double[1];
                        double[] dlugosc = new double[1];
                        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(c_act_kamap.this.mapX, c_act_kamap.this.mapY,
                                szerokosc, dlugosc);
                        c_Opcje.mapaDlugosc = dlugosc[0];
                        c_Opcje.mapaSzerokosc = szerokosc[0];
                        c_act_kamap.this.odswiez_pozycje_mapy();
                        invalidate();
                    } else if (skalowanie_wykonane == 0) {
                        // The pinch was released before any step fired. A distance change above 20
                        // px zooms in and one below −20 zooms out, measured between the reference
                        // and the latest recorded positions.
                        double roznica = Math.sqrt(Math.pow(pinch2x1 - pinch1x1, 2.0) + Math.pow(pinch2y1 - pinch1y1, 2.0))
                                - Math.sqrt(Math.pow(pinch2x - pinch1x, 2.0) + Math.pow(pinch2y - pinch1y, 2.0));
                        if (roznica > 20.0) {
                            c_act_kamap.this.powieksz();
                        } else if (roznica < -20.0) {
                            c_act_kamap.this.pomniejsz();
                        }
                        this.skaluj_poprzednie = 1;
                        invalidate();
                    }
                    skaluj = 0;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // gest dwoma palcami - powiększanie i pomniejszanie mapy
                if (skaluj == 0) {
                    // The first two-finger move records the reference positions and starts the
                    // clock.
                    skaluj = 1;
                    skalowanie_wykonane = 0;
                    pinch1x = (int) event.getX(0);
                    pinch1y = (int) event.getY(0);
                    pinch2x = (int) event.getX(1);
                    pinch2y = (int) event.getY(1);
                    czas_gestu = System.currentTimeMillis();
                } else {
                    pinch1x1 = (int) event.getX(0);
                    pinch1y1 = (int) event.getY(0);
                    pinch2x1 = (int) event.getX(1);
                    pinch2y1 = (int) event.getY(1);
                    // Thresholds come from the shorter side: 1080 px gives prog 216 and prog_maly
                    // 72. A change within ±72 is always ignored, and a change within ±216 is
                    // ignored after the first 700 ms. Early in the gesture a 100 px change already
                    // zooms; later it takes more than 216.
                    int prog = (width < height ? width : height) / 5;
                    int prog_maly = prog / 3;
                    int roznica = (int) (Math.sqrt(Math.pow(pinch2x1 - pinch1x1, 2.0) + Math.pow(pinch2y1 - pinch1y1, 2.0))
                            - Math.sqrt(Math.pow(pinch2x - pinch1x, 2.0) + Math.pow(pinch2y - pinch1y, 2.0)));
                    if (roznica <= prog && roznica >= prog * -1) {
                        double czas = System.currentTimeMillis();
                        if (!(czas - czas_gestu < 700.0) || roznica <= prog_maly && roznica >= prog_maly * -1) {
                            return true;
                        }
                    }
                    // The reference is reset after a step, so each further step needs a fresh
                    // distance change; czas_gestu is not reset.
                    pinch1x = (int) event.getX(0);
                    pinch1y = (int) event.getY(0);
                    pinch2x = (int) event.getX(1);
                    pinch2y = (int) event.getY(1);
                    double czas = System.currentTimeMillis();
                    if (czas - czas_gestu < 700.0 && (roznica > prog_maly || roznica < prog_maly * -1)) {
                        Log.v("aaa", "Pomniejsz++");
                    }
                    // Spreading the fingers zooms in; pinching them together zooms out.
                    if (roznica > 0) {
                        c_act_kamap.this.powieksz();
                    } else if (roznica < 0) {
                        c_act_kamap.this.pomniejsz();
                    }
                    skalowanie_wykonane = 1;
                }
            }
            return true;
        }

        // rysowanie ikon miejsc widocznych w obszarze ekranu
        public void rysujMiejsca(Canvas canvas, int przesun_x, int przesun_y) {
            // Draws place icons that lie on the map and near the screen. The window reaches a
            // third of the screen span past the left and bottom edges, because icons extend right
            // and up from their anchor, so a place just off those edges can still show. With edges
            // 0.40 to 0.46, krok_x is 0.02 and places from 0.38 are drawn.
            if (!c_Opcje.rysuj_miejsca)
                return;

            double krok_x = 0;
            double px, py;
            double std_px = 3.0;
            krok_x = (edgeRight - edgeLeft) / std_px;
            double krok_y = 0;
            krok_y = (edgeTop - edgeBottom) / std_px;
            double wysokosc = mapa.powiekszenia[zoomLevel].wys_obraz;
            double szerokosc = mapa.powiekszenia[zoomLevel].szer_obraz;
            // Top of the map in relative units: wys_obraz / szer_obraz.
            wysokosc = wysokosc / szerokosc;
            for (c_miejsca.c_miejsce miejsce_tmp : c_Opcje.miejsca.miejsca_lista) {
                c_miejsca.c_miejsce miejsce = miejsce_tmp;
                if (miejsce.typ != 0) continue;
                px = miejsce.polozenie_X;
                py = miejsce.polozenie_Y;
                // szukamy tylko w zasięgu bitmapy
                if (px > 0.0) {
                    if (px < 1.0)
                        if (py > 0.0) {
                            if (py < wysokosc)
                                if (px > (edgeLeft - krok_x)) {
                                    if (px < edgeRight) {
                                        if (py > (edgeBottom - krok_y)) {
                                            if (py < edgeTop) {
                                                {
                                                    rysujPojedynczeMiejsce(canvas, przesun_x, przesun_y, miejsce.rodzaj, px, py);
                                                }
                                            } else continue;
                                        } else continue;
                                    } else continue;
                                } else continue;
                            else continue;
                        } else continue;
                    else continue;
                } else continue;
            }
        }

        // rysowanie mapy wraz z dodatkami, zdjęciami, miejscami i punktami wycieczki
        public void rysujMape(Canvas canvas) {
            // Full redraw: stores the centre in degrees, fills the bitmap with tiles around the
            // centre pixel and paints the overlays into it. It then copies the bitmap to the
            // screen, scaled or offset, recomputes the screen edges and draws the icons on the
            // screen canvas.
            double[] szerokosc_tmp = new double[1];
            double[] dlugosc_tmp = new double[1];

            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(c_act_kamap.this.mapX, c_act_kamap.this.mapY,
                    szerokosc_tmp, dlugosc_tmp);
            c_Opcje.mapaDlugosc = dlugosc_tmp[0];
            c_Opcje.mapaSzerokosc = szerokosc_tmp[0];

            pozycja_mapy_x = zwroc_polozenie_w_pikselach_na_rysunku_x(c_act_kamap.this.mapX);
            pozycja_mapy_y = zwroc_polozenie_w_pikselach_na_rysunku_y(c_act_kamap.this.mapY);

            wypelnij_bitmape(pozycja_mapy_x, pozycja_mapy_y, zoomLevel, mapBitmap);
            rysujDodatki(this.mapBitmap);

            // Magnified view: a centred region of the bitmap, width × skala wide, is stretched to
            // the view; the Rect named dst is the source here and src is the destination. With a
            // 1592 px bitmap, a 1080 px view and skala 0.5, a is 270 and the source runs from 526
            // to 1066 (540 px) onto 1080 px.
            if ((zoomLevel <= 0) && (skala != 1.0)) {
                Rect src, dst;

                int a = (int) ((double) width * skala) / 2;
                int b = (int) ((double) height * skala) / 2;

                int pocz_x = bitmapContainer.width / 2 - a;
                int pocz_y = bitmapContainer.height / 2 - b;

                src = new Rect(0, 0, width, height);
                dst = new Rect(pocz_x, pocz_y, bitmapContainer.width - pocz_x, bitmapContainer.height - pocz_y);

                canvas.drawBitmap(mapBitmap, dst, src, null);

            } else {
                // Unmagnified: the bitmap's padding falls outside the view, so only its central
                // part is visible.
                canvas.drawBitmap(mapBitmap, 0 - bitmapPadding, 0 - bitmapPadding, null);
            }

            // The edges are computed once the new centre is in place, and the icon culling then
            // uses them.
            oblicz_krawedzie_ekranu_wzgledne();
            rysujZdjecia(canvas, 0, 0);
            rysujMiejsca(canvas, 0, 0);
            rysujPunktyWycieczki(canvas, 0, 0);


        }// koniec rysuj mape

        // zwraca 1 jeżeli wyliczone położenie leży na bitmapie, w przeciwnym razie 0
        public int polozenie_na_bitmapie(int pozycja_x_pikseki, int pozycja_y_pix, int[] pozycja_na_bitmapie_x,
                                         int[] pozycja_na_bitmapie_y, Bitmap bitmapa) {

            // Adds the bitmap offset, writes the result into the one-element arrays, and returns 1
            // when it lies within the bitmap (bounds included) or 0 otherwise.
            pozycja_x_pikseki += bitmapOffsetX;
            pozycja_na_bitmapie_x[0] = pozycja_x_pikseki;

            pozycja_y_pix += bitmapOffsetY;
            pozycja_na_bitmapie_y[0] = pozycja_y_pix;

            return (((pozycja_na_bitmapie_x[0] >= 0) && (pozycja_na_bitmapie_x[0] <= bitmapa.getWidth())) &&
                    ((pozycja_na_bitmapie_y[0] >= 0) && (pozycja_na_bitmapie_y[0] <= bitmapa.getHeight()))) ? 1 : 0;

        }

        /**
         * Absolute pixel to bitmap pixel. With centre 5000 and a 1592 px bitmap, bitmapOffsetX is
         * 5000 − 796 = 4204, so pixel 5100 lands at 896, 100 px right of the bitmap centre.
         */
        public int polozenie_na_bitmapie_x(int pozycja_x_pikseki) {
            pozycja_x_pikseki -= bitmapOffsetX;
            return pozycja_x_pikseki;
        }

        public int polozenie_na_bitmapie_y(int pozycja_y_pix) {
            pozycja_y_pix -= bitmapOffsetY;
            return pozycja_y_pix;
        }

        /**
         * Overlays drawn into the map bitmap, bottom to top: go-to line, place trails, trip path,
         * route, waypoints, and the GPS track last. Because they are in the bitmap, they shift
         * with it while dragging and scale with it when magnified.
         */
        public void rysujDodatki(Bitmap bitmapa) {
            Canvas c = new Canvas(bitmapa);

            rysuj_idz_do(c, c_Opcje.gpsOpcje.punkty, c_Opcje.numer_punktu_idz_do, c_Opcje.wyswietlaj_idz_do);

            rysuj_wszystkie_szlaki(c);

            rysujSciezkeWycieczki(c);
            // rysowanie trasy GPS
            rysuj_sciezke(c, c_Opcje.gpsOpcje.trasa, c_Opcje.kolor_trasy, false, c_Opcje.rysuj_sciezke);

            // rysowanie punktów GPS
            rysuj_punkty(c, c_Opcje.gpsOpcje.punkty, c_Opcje.rysuj_punkty);

            // rysowanie linii ruchu GPS
            rysuj_sciezke(c, c_Opcje.gpsOpcje.sciezka, c_Opcje.kolor_sciezki, false, c_Opcje.rysuj_sciezke);

        }


        public void rysujPrzesunMape(
                Canvas canvas,
                int canvasOffsetX,
                int canvasOffsetY) {
            // Drag preview: the last bitmap is moved by the drag offset without refilling tiles,
            // and white shows wherever it no longer covers the view.
            canvas.drawColor(Color.WHITE);

            if ((zoomLevel > 0) || (skala == 1)) {
                canvas.drawBitmap(mapBitmap,
                        0 - bitmapPadding + canvasOffsetX,
                        0 - bitmapPadding + canvasOffsetY,
                        null);
            }
            else {
                // Magnified: the offset is subtracted from the source rectangle. Since przesun_x
                // is finger distance × skala, the picture moves by exactly the finger distance.
                int skalowanaSzerokoscOkna = (int) ((double) viewWidth * skala);
                int skalowanaWysokoscOkna = (int) ((double) viewHeight * skala);

                int src1 = (bitmapContainer.width / 2 - skalowanaSzerokoscOkna/2);
                int src2 = (bitmapContainer.height / 2 - skalowanaWysokoscOkna/2);

                Rect destRect = new Rect(0, 0, viewWidth, viewHeight);
                Rect srcRect = new Rect(src1 - canvasOffsetX, src2 - canvasOffsetY
                        , bitmapContainer.width - src1 - canvasOffsetX
                        , bitmapContainer.height - src2 - canvasOffsetY);
                canvas.drawBitmap(mapBitmap,
                        srcRect,
                        destRect,
                        null);

                // The edges are recomputed only in this branch; the unmagnified branch keeps those
                // from the last full redraw.
                oblicz_krawedzie_ekranu_wzgledne();
            }

            rysujZdjecia(
                    canvas,
                    canvasOffsetX,
                    canvasOffsetY);

            rysujMiejsca(
                    canvas,
                    canvasOffsetX,
                    canvasOffsetY);

            rysujPunktyWycieczki(
                    canvas,
                    canvasOffsetX,
                    canvasOffsetY);
        }

        public void rysujPunktyWycieczki(Canvas canvas,
                                       int canvasOffsetX,
                                       int canvasOffsetY) {
            if (c_Opcje.wyswietlaj_zdjecia == false) return;
            if (c_Opcje.wycieczkiOpcje.wycieczka == null) return;

            // Same culling window as rysujMiejsca: on the map and up to a third of the screen span
            // past the left and bottom edges.
            double przedzialX = (edgeRight - edgeLeft) / 3;
            double przedzialY = (edgeTop - edgeBottom) / 3;

            double distX = przedzialX;
            double distY = przedzialY;

            double sk = ((double) mapa.powiekszenia[zoomLevel].wys_obraz) / ((double) mapa.powiekszenia[zoomLevel].szer_obraz);


            for (c_wycieczkiOpcje.c_punkt_wycieczki p : c_Opcje.wycieczkiOpcje.wycieczka.punkty) {
                double x = p.polozenie_X;
                double y = p.polozenie_Y;

                if ((x > 0) && (x < 1) && (y > 0) && (y < sk)) {
                    if ((x > (edgeLeft - distX)) && (x < edgeRight)) {
                        if ((y > (edgeBottom - distY)) && (y < edgeTop)) {
                            rysujPunktWycieczki(canvas, canvasOffsetX, canvasOffsetY, p.typ, x, y);
                        }
                        }
                    }
            }
        }

        public void rysujZdjecia(Canvas canvas,
                                 int canvasOffsetX,
                                 int canvasOffsetY) {
            if (c_Opcje.wyswietlaj_zdjecia == false) return;

            double przedzialX = (edgeRight - edgeLeft)/3;
            double przedzialY = (edgeTop - edgeBottom) / 3;

            double distX = przedzialX;
            double distY = przedzialY;

            double sk = ((double)mapa.powiekszenia[zoomLevel].wys_obraz)/((double)mapa.powiekszenia[zoomLevel].szer_obraz);

            for (Photo p : c_Opcje.galeryOpcje.photoList) {
                // Only photos flagged widoczny_na_mapie are drawn.
                if (p.widoczny_na_mapie) {
                    double x = p.polozenie_X;
                    double y = p.polozenie_Y;

                    if ((x > 0) && (x < 1) && (y > 0) && (y < sk)) {
                        if ((x > (edgeLeft - distX)) && (x < edgeRight)) {
                            if ((y > (edgeBottom - distY)) && (y < edgeTop)) {
                                rysujPojedynczeZdjecie(canvas, canvasOffsetX, canvasOffsetY, x, y);
                            }
                        }
                    }
                }
            }
        }

        public void rysujPojedynczeZdjecie(Canvas canvas,
                                   int canvasOffsetX,
                                   int canvasOffsetY, double x, double y) {
            try {

                int w = mapBitmap.getWidth();
                int h = mapBitmap.getHeight();

                // Bitmap pixels to view pixels: subtract the padding on each side and add the drag
                // offset. Under magnification the point is spread from the view centre by 1/skala,
                // as in obsluz_klikniecie_foto.
                int centerX = (w - viewWidth)/ 2;
                int centerY = (h - viewHeight) / 2;

                int X = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(x)) - centerX + canvasOffsetX;
                int Y = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(y)) - centerY + canvasOffsetY;

                if ((zoomLevel <= 0) && (skala != 1)) {


                    X = (int) ((double) X / skala);
                    int srcW = (int) ((double) viewWidth / skala);
                    X = X - (srcW - viewWidth) / 2;
                    Y = (int) ((double) Y / skala);
                    int srcH = (int) ((double) viewHeight / skala);
                    Y = Y - (srcH - viewHeight) / 2;
                }

                Bitmap b = photoBitmap;

                int imageWidth = b.getWidth();
                int imageHeight = b.getHeight();

                Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);

                int iconWidth = oblicz_szerokosc_ikony_foto();

                // Square icon, iconWidth wide, with its bottom-left corner on the point; the photo
                // icon is stretched to fill that square.
                Rect destRect = new Rect(X, Y - iconWidth
                        , X + iconWidth
                        , Y);

                canvas.drawBitmap(b,
                        srcRect,
                        destRect,
                        null);
            }
            catch (Throwable e) {
                Log.v("bitmap", "bitmap");
            }
        }

        public void rysujPunktWycieczki(Canvas canvas,
                                      int canvasOffsetX,
                                      int canvasOffsetY, int typ, double x, double y) {
            try {

                int w = mapBitmap.getWidth();
                int h = mapBitmap.getHeight();

                int centerX = (w - viewWidth)/ 2;
                int centerY = (h - viewHeight) / 2;

                int X = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(x)) - centerX + canvasOffsetX;
                int Y = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(y)) - centerY + canvasOffsetY;

                if ((zoomLevel <= 0) && (skala != 1)) {


                    X = (int) ((double) X / skala);
                    int srcW = (int) ((double) viewWidth / skala);
                    X = X - (srcW - viewWidth) / 2;
                    Y = (int) ((double) Y / skala);
                    int srcH = (int) ((double) viewHeight / skala);
                    Y = Y - (srcH - viewHeight) / 2;
                }

                // typ picks the icon by load order, 0 viewpoint and 1 photo. Any other value
                // throws and is caught, so that point is not drawn.
                Bitmap b = bitmapsB.get(typ);

                int imageWidth = b.getWidth();
                int imageHeight = b.getHeight();

                Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);

                int iconWidth = oblicz_szerokosc_ikony_miejsca();

                Rect destRect = new Rect(X, Y - iconWidth
                        , X + iconWidth
                        , Y);

                canvas.drawBitmap(b,
                        srcRect,
                        destRect,
                        null);
            }
            catch (Throwable e) {
                Log.v("bitmap", "bitmap");
            }
        }






        public void rysujPojedynczeMiejsce(Canvas canvas,
                                        int canvasOffsetX,
                                        int canvasOffsetY,
                                        int id_ico,
                                        double x, double y) {
            try {

                int w = mapBitmap.getWidth();
                int h = mapBitmap.getHeight();

                int centerX = (w - viewWidth)/ 2;
                int centerY = (h - viewHeight) / 2;

                int X = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(x)) - centerX + canvasOffsetX;
                int Y = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(y)) - centerY + canvasOffsetY;

                if ((zoomLevel <= 0) && (skala != 1)) {


                    X = (int) ((double) X / skala);
                    int srcW = (int) ((double) viewWidth / skala);
                    X = X - (srcW - viewWidth) / 2;
                    Y = (int) ((double) Y / skala);
                    int srcH = (int) ((double) viewHeight / skala);
                    Y = Y - (srcH - viewHeight) / 2;
                }

                // rodzaj 0 to 8 picks the place icon by load order; other values are caught and
                // the icon is skipped.
                Bitmap b = bitmapsA.get(id_ico);

                int imageWidth = b.getWidth();
                int imageHeight = b.getHeight();

                Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);

                int iconWidth = oblicz_szerokosc_ikony_miejsca();

                Rect destRect = new Rect(X, Y - iconWidth
                        , X + iconWidth
                        , Y);

                canvas.drawBitmap(b,
                        srcRect,
                        destRect,
                        null);
            }
            catch (Throwable e) {
                Log.v("bitmap", "bitmap");
            }
        }

        /**
         * Fills the pixel buffer with the tiles around an absolute pixel centre and records where
         * the bitmap lies. The tile holding the centre is placed so the centre falls at the middle
         * of the buffer. Whole tiles then fill outward from the first tile start at or after the
         * left and top edges, and edge strips narrower than a tile stay white. Example for x, with
         * 256 px tiles, a 1592 px buffer and centre 5000: tile 19 starts at 4864 with remainder
         * 136 and goes at 660, so tiles 17 to 21 sit at 148, 404, 660, 916 and 1172.
         */
        public void wypelnij_bitmape(int panTargetAbsX,
                              int panTargetAbsY,
                              int z,
                              Bitmap bitmap) {
            // Starts from white, so tiles that fail to load and the edge strips show white.
            bitmapContainer.drowWhite();

            // Tile index of the centre, rounded down for negative pixels as well (pixel −1 gives
            // tile −1).
            int startImageX =
                    panTargetAbsX < 0 ? (panTargetAbsX - 1) / bitmapPadding - 1 : panTargetAbsX / bitmapPadding;
            int startImageY =
                    panTargetAbsY < 0 ? (panTargetAbsY - 1) / bitmapPadding - 1 : panTargetAbsY / bitmapPadding;

            int remainderX = Math.abs(panTargetAbsX - startImageX * bitmapPadding);
            int remainderY = Math.abs(panTargetAbsY - startImageY * bitmapPadding);

            // offsetX1 is where the centre tile starts in the buffer. offsetX reduces it to the
            // first tile start within one tile width of the left edge: 660 − 2 × 256 = 148 in the
            // example.
            int offsetX1 = bitmapContainer.width / 2 - remainderX;
            int offsetX = offsetX1 - offsetX1 / bitmapPadding * bitmapPadding;
            int offsetY1 = bitmapContainer.height / 2 - remainderY;
            int offsetY = offsetY1 - offsetY1 / bitmapPadding * bitmapPadding;
            // Number of whole tiles that fit from offsetX: (1592 − 148) / 256 = 5. piXMin steps
            // back by the number of tiles between offsetX and the centre tile: 19 − 2 = 17.
            int pwiXMax = (bitmapContainer.width - offsetX) / bitmapPadding;
            int pwiYMax = (bitmapContainer.height - offsetY) / bitmapPadding;
            int piXMin = startImageX - (bitmapContainer.width / 2 - offsetX) / bitmapPadding;
            int piXMax = piXMin + pwiXMax - 1;
            int piYMin = startImageY - (bitmapContainer.height / 2 - offsetY) / bitmapPadding;
            int piYMax = piYMin + pwiYMax - 1;

            // Each tile's top-left pixel has the row-major index offsetX + offsetY × width +
            // column × tileSize + row × tileSize × width. Tiles go down the buffer as loadImageY
            // grows.
            int loadX1 = offsetY * bitmapContainer.width;
            int tmpX1 = 0;
            for (int loadImageX = piXMin; loadImageX <= piXMax; loadImageX++) {
                int tmpY1 = 0;


                for (int loadImageY = piYMin; loadImageY <= piYMax; loadImageY++) {
                    try {
                        // Each tile is requested by column, row and zoom level, together with the
                        // buffer, its row width and the start index. A failing tile is logged and
                        // stays white while the others load.
                        c_act_kamap.mapa.zwroc_kwadrat_tablica(
                                loadImageX,
                                loadImageY,
                                z,
                                bitmapContainer.pixels,
                                bitmapContainer.width,
                                offsetX + loadX1 +
                                        tmpX1 * bitmapPadding +
                                        tmpY1 * bitmapPadding * bitmapContainer.width);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    tmpY1++;
                }
                tmpX1++;
            }
            // Copies the buffer into the bitmap and stores the absolute pixel of its top-left
            // corner, for example 5000 − 796 = 4204 for x.
            Bitmap bi = bitmapContainer.getBimap();
            bitmapOffsetX = panTargetAbsX - bi.getWidth() / 2;
            bitmapOffsetY = panTargetAbsY - bi.getHeight() / 2;
        }

        public double zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(int x_ekranu) {
            // Screen to relative x: the offset from the view centre, times skala, is added to the
            // centre pixel. At 2× (skala 0.5) with a 1080 px view, x 740 is 200 px right of
            // centre, which is 100 map pixels, so centre 5000 gives 5100 / szer_obraz.
            int x = x_ekranu - viewWidth / 2;

            int polozenie_na_rysunku = zwroc_polozenie_w_pikselach_na_rysunku_x(mapX);

            int polozenie_na_rysunku2 = polozenie_na_rysunku + (int)(((double)x) * skala);

            return zwroc_polozenie_w_wartosciach_bezwzglednych_x(polozenie_na_rysunku2);
        }

        public double zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(int y_ekranu) {
            int y = y_ekranu - viewHeight / 2;

            int polozenie_na_rysunku = zwroc_polozenie_w_pikselach_na_rysunku_y(mapY);

            // Same for y; the relative value grows upward because the pixel-to-relative y
            // conversion flips the sign.
            int polozenie_na_rysunku2 = polozenie_na_rysunku + (int)(((double)y) * skala);

            return zwroc_polozenie_w_wartosciach_bezwzglednych_y(polozenie_na_rysunku2);
        }

        /**
         * Decode order fixes the icon indices: bitmapsA 0 to 8 for the place kinds, bitmapsB 0 for
         * viewpoint and 1 for photo.
         */
        public void zaladuj_miejsca() {
            Resources res = getResources();

            photoBitmap = BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_foto);

            Bitmap b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_01_inny);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_02_zabytek);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_03_rozrywka);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_04_nocleg);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_05_gastronomia);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_06_punkt_widokowy);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_07_przyroda);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_08_woda);
            bitmapsA.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.i_09_kopalnia);
            bitmapsA.add(b);

            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.w_punkt_widokowy);
            bitmapsB.add(b);
            b =  BitmapFactory.decodeResource(res, dalvenor.seemap.R.drawable.w_foto);
            bitmapsB.add(b);
        }

    }

    /**
     * Int pixel buffer for one bitmap. The tile loader writes ARGB ints straight into pixels, and
     * getBimap copies the whole buffer into the bitmap at once with setPixels.
     */
    public class DrawableBitmapContainer {
        private Bitmap image;
        private int width;
        private int height;
        public int pixels[];

        /**
         * width and height are taken once at construction. The buffer holds width × height ints,
         * for example 3 871 744 ints (about 15.5 MB) for 1592 × 2432.
         */
        public DrawableBitmapContainer(Bitmap image) {
            this.image = image;
            width = this.image.getWidth();
            height = this.image.getHeight();
            pixels = new int[width * height];
        }

        public int getHeight() {
            return image.getHeight();
        }

        public int getWidth() {
            return image.getWidth();
        }

        /**
         * Row-major index x + y × width, with no bounds check beyond the array's own.
         */
        public int getPixel(int x, int y) {
            return pixels[x + y * width];
        }

        public void setPixel(int x, int y, int pixel) {
            pixels[x + y * width] = pixel;
        }

        public void drowTransparent() {
            for (int i = 0, n = pixels.length; i < n; ++i) {
                pixels[i] = Color.TRANSPARENT;
            }
        }

        public void drowWhite() {
            int n = width * height;
            for (int i = 0; i < n; i++) {
                pixels[i] = Color.WHITE;
            }
        }

        /**
         * Pushes the whole buffer into the bitmap and returns that same bitmap object.
         */
        public Bitmap getBimap() {
            image.setPixels(pixels, 0, width, 0, 0, width, height);
            return image;
        }

        /**
         * Clears the buffer to transparent and pushes it, so the previous buffer contents are
         * lost.
         */
        public Bitmap getBimap_biel() {
            for (int i = 0, n = pixels.length; i < n; ++i) {
                pixels[i] = Color.TRANSPARENT;
            }
            image.setPixels(pixels, 0, width, 0, 0, width, height);
            return image;
        }


    }


    /**
     * Overlay drawn in its own frame: scale rings and bar, the recording indicator and the centre
     * crosshair. If its bitmap allocation fails it draws nothing, and it forwards every touch to
     * mapView.
     */
    public class Sterowanie extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap;
        Canvas c;
        int centerX, centerY;
        int viewWidth, viewHeight;
        boolean do_rysowania = true;

        public Sterowanie(Context context) {
            super(context);
        }

        public void Start(int Width, int Height) {
            try {
                // Scratch bitmap three tiles square. If it cannot be allocated, do_rysowania
                // becomes false and onDraw stops drawing anything.
                bitmap = Bitmap.createBitmap(3 * bitmapPadding, 3 * bitmapPadding, Bitmap.Config.ARGB_4444);
                c = new Canvas(bitmap);
            } catch (Throwable e) {
                do_rysowania = false;
            }
        }

        public void czysc() {
            try {
                if(bitmap!=null){bitmap.recycle();}

            } catch (Throwable t) {
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try {
                if(!do_rysowania){return;}
                rysujSkale(canvas);
                rysujRejestracjeSciezki(canvas);
                // Draws the crosshair whenever no fix is shown or GPS following is paused by a
                // drag.
                if (!(flagY && active)) {
                    rysujCelownik(canvas);
                }
            } catch (Throwable e) { }
        }

        public void rysujCelownik(Canvas canvas) {
            double sk_opt = pobierzSkaleEkranu();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((float) sk_opt);
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawBitmap(bitmap, 0 - bitmapPadding, 0 - bitmapPadding, null);
            int hw;
            if (viewHeight > viewWidth) {
                hw = viewWidth;
            } else {
                hw = viewHeight;
            }
            // Crosshair arms run from 1% to 5% of the shorter side, leaving the centre open: 1080
            // px gives arms from 10 to 50 px.
            int dl = (int) (0.01 * hw);
            canvas.drawLine(centerX - 5 * dl, centerY, centerX - dl, centerY, paint);
            canvas.drawLine(centerX + dl, centerY, centerX + 5 * dl, centerY, paint);
            canvas.drawLine(centerX, centerY - 5 * dl, centerX, centerY - dl, paint);
            canvas.drawLine(centerX, centerY + dl, centerX, centerY + 5 * dl, paint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            this.viewWidth = w;
            this.viewHeight = h;
            centerX = w / 2;
            centerY = h / 2;

            // Recomputes the centre and reallocates the scratch bitmap for the new size.
            Start(w, h);
        }

        public void rysujRejestracjeSciezki(Canvas canvas){
            // The recording dot shows only while a track is being recorded and the simplified menu
            // is off.
            if (!c_Opcje.gpsOpcje.rejestruj_sciezke || (c_Opcje.menuUproszczone)){return;}
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.RED);
            p.setAntiAlias(true);
            p.setAlpha(150);

            int hw;
            if (viewHeight > viewWidth) {
                hw = viewWidth;
            } else {
                hw = viewHeight;
            }
            int dl = (int) (0.025 * hw);
            // The distance from the right edge scales with density. On density 2.0 it is 46 × 2.5
            // = 115 px, so on a 1080 px view the dot sits at x 965, y 40, with radius 27.
            float gestosc = c_Opcje.context.getResources().getDisplayMetrics().density + 0.5f;

            int xx = (int) ((float)viewWidth-(float)(46.0*gestosc));
            int yy = (int)((float)dl*1.5);
            canvas.drawCircle(xx,yy,dl,p);
            // A white inner dot is added while no GPS fix is shown.
            if(!flagY){
                p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setAlpha(220);
                canvas.drawCircle(xx,yy,dl/2,p);
            }

        }



        /**
         * Scale indicator: rings around the centre and a bar starting at the centre, one tenth of
         * the shorter side from the top, labelled in m or km.
         */
        public void rysujSkale(Canvas canvas) {
            if (!c_Opcje.rysuj_skale) {
                return;
            }
            double sk_opt = pobierzSkaleEkranu() * 0.75;
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth((float)sk_opt);
            double[] buforSzerokosci = new double[1];
            double[] bufforDlugosci = new double[1];
            int dlugosc;
            int hw;
            if (viewHeight > viewWidth) {
                hw = viewWidth;
            } else {
                hw = viewHeight;
            }
            // The nominal length is 40% of the shorter side. It is converted to relative units
            // (times skala, since magnification shows fewer map pixels per screen pixel) and
            // passed to skaluj with the centre of the map's bounds.
            dlugosc = (int) (0.4 * hw);

            c_Opcje.dane_kalibracji.skaluj((skala * dlugosc) / mapa.powiekszenia[zoomLevel].szer_obraz, buforSzerokosci, bufforDlugosci,(c_Opcje.wybranaMapa.szerokosc_maksymalna+c_Opcje.wybranaMapa.szerokosc_minimalna)/2.0,(c_Opcje.wybranaMapa.dlugosc_maksymalna+c_Opcje.wybranaMapa.dlugosc_minimalna)/2.0);

            // This code uses buforSzerokosci[0] as a relative length and bufforDlugosci[0] as
            // metres. The length goes back to map pixels, is rounded down to an even number and
            // divided by skala: 431.7 px becomes 430, then 860 at skala 0.5.
            dlugosc = (int) (((int) ((buforSzerokosci[0] * mapa.powiekszenia[zoomLevel].szer_obraz) / 2)) * 2.0 / skala);

            canvas.drawCircle(centerX, centerY, dlugosc, paint);
            canvas.drawCircle(centerX, centerY, dlugosc / 2, paint);


            Paint barwa = new Paint();
            barwa.setColor(Color.BLACK);
            barwa.setStyle(Paint.Style.STROKE);
            barwa.setStrokeWidth((float)sk_opt * 1.5f);

            int x1 = centerX;
            int x2 = centerX + dlugosc;
            int x3 = centerX + dlugosc / 2;

            // Bar position and tick length: 1080 px gives dl2 108 and dl3 21, and a label text
            // size of 63.
            int dl2 = hw / 10;
            int dl3 = dl2 / 5;


            // White copies, shifted one pixel down-right and one pixel up-left, sit under the
            // black bar as an outline.
            paint.setColor(Color.WHITE);
            canvas.drawLine(x1 + 1, dl2 + 1, x2 + 1, dl2 + 1, paint);
            canvas.drawLine(x1 + 1, dl2 + 1, x1 + 1, dl2 + dl3 + 1, paint);
            canvas.drawLine(x3 + 1, dl2 + 1, x3 + 1, dl2 + dl3 + 1, paint);
            canvas.drawLine(x2 + 1, dl2 + 1, x2 + 1, dl2 - dl3 + 1, paint);


            canvas.drawLine(x1 - 1, dl2 - 1, x2 - 1, dl2 - 1, paint);
            canvas.drawLine(x1 - 1, dl2 - 1, x1 - 1, dl2 + dl3 - 1, paint);
            canvas.drawLine(x3 - 1, dl2 - 1, x3 - 1, dl2 + dl3 - 1, paint);
            canvas.drawLine(x2 - 1, dl2 - 1, x2 - 1, dl2 - dl3 - 1, paint);

            canvas.drawLine(centerX, dl2, centerX + dlugosc, dl2, barwa);
            canvas.drawLine(centerX, dl2, centerX, dl2 + dl3, barwa);
            canvas.drawLine(centerX + dlugosc / 2, dl2, centerX + dlugosc / 2, dl2 + dl3, barwa);
            canvas.drawLine(centerX + dlugosc, dl2, centerX + dlugosc, dl2 - dl3, barwa);

            String dlugosc_txt;
            // Integer division drops the fraction: 1 500 m shows as "1 km" and 800 m as "800 m".
            if (bufforDlugosci[0] >= 1000) {
                dlugosc_txt = Integer.toString((int)(bufforDlugosci[0] / 1000))+" km";
            } else {
                dlugosc_txt = Integer.toString((int)bufforDlugosci[0])+" m";
            }
            paint.setTextSize(dl3*3);
            barwa.setStrokeWidth(1.5f);
            int xx = centerX + dl3;

            // white outline under the label
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(dlugosc_txt, xx - 1, dl2 - dl3 - 1, paint);
            canvas.drawText(dlugosc_txt, xx + 1, dl2 - dl3 + 1, paint);


            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(dl3*3);
            p.setAntiAlias(true);
            canvas.drawText(dlugosc_txt, centerX + dl3, dl2 - dl3, p);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch goes to the map first; returning true keeps the rest of the gesture
            // coming to this view.
            mapView.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
            }
            return true;
        }
    }
}
