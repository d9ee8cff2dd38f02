/*
 * Holds GPS settings and live position state, turns each incoming fix into stored position,
 * heading, speed and accuracy, and drives path recording and off-route warnings.
 * pobierzLokalizacje handles each fix: it runs the c_kat_predkosc steps in a fixed order, adds a
 * path point at most every 5 s while recording is on and the fix is valid, then runs the route
 * check. The receiver is either a GpsTrackerService or the shared static GpsOnline started
 * directly. In direct mode gpsLiczbaUruchomien counts nested temporary starts, so the receiver
 * starts on the first start and stops on the last stop. Several methods act through
 * c_Opcje.gpsOpcje rather than this, so they assume this object is that shared instance.
 */
package dalvenor.kamap.gps;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.Location;

import java.util.ArrayList;

import dalvenor.kamap.sciezka.c_komputer;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;

public class c_gpsOpcje {

    public Context context;




    public int czasOdczytuGPS = 0;
    public int czestosc_odczytu_gps = 0;
    public int odlegloscGPS = 0;
    public boolean gpsService = true;
    public boolean nawiguj = true;
    public int odleglosc_do_sciezki_indeks = 2;
    public int odleglosc_do_sciezki = 100;
    public int dzwiek = 1;
    public int glosnosc = 1; // glosnosc ostrzerzenia
    public Boolean gpsWlacz = false;
    public static GpsOnline  gps = null;
    public Location location;
    public int gpsLiczbaUruchomien = 0;
    // do rejestrowania szlaku pozycji
    public c_sciezka sciezka = null; // sciezka do wypunktowania
    public c_sciezka trasa = null; // trasa do przeslania
    public c_punkty punkty = null; // miejsca ulubione i gpspunkty
    public boolean rejestruj_sciezke = false;
    public double rejestruj_sciezke_czas_poczatek = 0;
    public double rejestruj_sciezke_dlugosc_czasu = 0;
    public boolean rejestruj_prezentuj = false; // czy przekazywac informacje o zapisywaniu sciezki
    public c_kat_predkosc kat_predkosc = new c_kat_predkosc();
    public double dokladnosc;
    public double wysokosc;

    /**
     * Single-element arrays serve as output parameters for licz_polozenie_na_rysunku and are
     * reused for every recorded point.
     */
    double rysunekXBuffer[] = new double[1];
    double rysunekYBuffer[] = new double[1];
    public  long czasOdczytuPolozenia = 0;
    public  long czasPoprzedniegoOdczytuPolozenia = 0;

    long lastNavigationCheckTime = 0;

    /**
     * Longitude and latitude used until the first fix replaces them.
     */
    public double dl_gpsOpcje = 18;
    public double sz_gpsOpcje = 51;

    public ArrayList<GpsSatellite> list;
    double lastRecordedTime = 0;
    int recordCount = 4;
    public boolean odwrocona_trasa=false;


    /**
     * Only the first instance creates the static GpsOnline. In the same block it sets context and
     * creates the path, route and waypoint stores, so any later instance keeps those fields at
     * their defaults.
     */
    public c_gpsOpcje(Context context)
    {
        if(gps == null)
        {
            gps = new GpsOnline(context);
            gpsLiczbaUruchomien=0;
            this.context = context;
            rejestruj_sciezke=false;
            sciezka = new c_sciezka("paths/","sciezka1",context);
            trasa = new c_sciezka("road/","droga1",context);
            punkty = new c_punkty("waypoints/","punkty",context);
        }
    }



    /**
     Czy gps ustalil polozenie w granicach podwojnego czestotliwosci odczytu?
     */
    public Boolean gpsUstalonePolozenie()
    {
        // A fix counts as current if it is younger than twice the read interval, with 2000 ms as
        // the lowest interval: czasOdczytuGPS 5000 allows 10000 ms, while 0 or 1500 allows 4000
        // ms.
        int czas = 2000;
        if(czasOdczytuGPS>=2000) czas = czasOdczytuGPS;
        if(System.currentTimeMillis() - czasOdczytuPolozenia<=(czas*2) && location!=null) return true;
        return false;
    }

    // TO DO zaimplementowac czestotliwosc wyszukiwania
    // (tez na innych miejscach uzycia gps-a)
    public void nawiguj()
    {
        long czas = System.currentTimeMillis();
        // Runs the check at most once per 10 s. The timestamp only moves when the inner conditions
        // held, so a check is due again as soon as they do.
        if(czas -lastNavigationCheckTime>10000) {
            if (nawiguj && trasa!= null && gpsWlacz) {
                // Measuring the distance to a route needs at least two points.
                if (trasa.sciezka.size() > 1) {
                    c_komputer komputer = new c_komputer(context, trasa);
                    double dystans = komputer.licz_odleglosc_punkt_trasa_gps();
                    if (dystans > odleglosc_do_sciezki)
                        komputer.ostrzegaj(dzwiek, glosnosc);
                }
                lastNavigationCheckTime = czas;
            }
        }
    }

    public void pobierzLokalizacje(Location mylocation) {
        if(mylocation==null) return;
        // Any exception is swallowed, so a failure part-way keeps the fields already set and skips
        // the remaining steps.
        try {

            double dl, sz;
            location = mylocation;
            dl = location.getLongitude();
            sz = location.getLatitude();
            wysokosc = location.getAltitude();
            dokladnosc = location.getAccuracy();
            dl_gpsOpcje = dl;
            sz_gpsOpcje = sz;
            // The previous timestamp is kept before it is overwritten, so the gap between the last
            // two fixes stays available.
            czasPoprzedniegoOdczytuPolozenia = czasOdczytuPolozenia;
            czasOdczytuPolozenia = System.currentTimeMillis();


            // Order matters: dodaj_dane updates z_kat and z_predkosc, which licz_kat_rysuj reads,
            // and sprawdz_odczyt sets odczyt_prawidlowy, which is tested just below.
            kat_predkosc.dodaj_dane(sz, dl, 1);
            kat_predkosc.sprawdz_odczyt(sz, dl);
            kat_predkosc.licz_kat_rysuj(dokladnosc);

            if (rejestruj_sciezke && kat_predkosc.odczyt_prawidlowy) {
                    // Stored points are at least 5 s of fix time apart. lastRecordedTime starts at
                    // 0, so the first valid fix is stored at once.
                    if ((czasOdczytuPolozenia - lastRecordedTime > 5000)) {
                        lastRecordedTime = czasOdczytuPolozenia;
                        recordCount++;
                        c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(rysunekXBuffer, rysunekYBuffer, sz, dl);
                        double rx = rysunekXBuffer[0];
                        double ry = rysunekYBuffer[0];
                        // Altitude is truncated to whole units.
                        sciezka.DodajZapisz(dl, sz, (int) wysokosc, rx, ry, System.currentTimeMillis());
                    }
            }
            if(nawiguj) nawiguj();
        } catch (Throwable err) {

        }
    }


    /**
     * Toggles recording. Starting makes sure a path exists, begins a new path when it has no
     * points, and notes the start time. Stopping adds the elapsed milliseconds to
     * rejestruj_sciezke_dlugosc_czasu, so paused stretches are left out: 60000 ms of recording,
     * then 30000 ms more, gives 90000.
     */
    public void rejestruj_sciezke()
    {
        if(!c_Opcje.gpsOpcje.rejestruj_sciezke) {
            if (c_Opcje.gpsOpcje.sciezka == null) c_Opcje.gpsOpcje.sciezka = new c_sciezka("paths/","sciezka1",c_Opcje.context);
            c_Opcje.gpsOpcje.rejestruj_sciezke = true;
            if (c_Opcje.gpsOpcje.sciezka.sciezka.size() < 1) { c_Opcje.gpsOpcje.sciezka.skasujTemp(); c_Opcje.gpsOpcje.sciezka.brakPlikuTemp = true; c_Opcje.gpsOpcje.sciezka.NowaSciezka(); }
            c_Opcje.gpsOpcje.rejestruj_sciezke_czas_poczatek = System.currentTimeMillis(); //TO DO zaznaczyc podwojne odliczanie czasu
            c_Opcje.gpsOpcje.rejestruj_prezentuj = true;
        } else
        {
            c_Opcje.gpsOpcje.rejestruj_sciezke = false;
            c_Opcje.gpsOpcje.rejestruj_sciezke_dlugosc_czasu=c_Opcje.gpsOpcje.rejestruj_sciezke_dlugosc_czasu+ (System.currentTimeMillis()-c_Opcje.gpsOpcje.rejestruj_sciezke_czas_poczatek);
            c_Opcje.gpsOpcje.rejestruj_sciezke_czas_poczatek =0;
        }
    }


    public void startGPSTymczasowo()
    {
        // Acts only in direct mode with GPS switched on. The receiver starts only when the counter
        // is at 0: counter 0 starts it and becomes 1, and a second call just raises it to 2.
        if(!c_Opcje.gpsOpcje.gpsService && gpsWlacz) { //zabezpieczenie przed uruchomieniem gps w trybie czasowym gdy jest wylaczony (prawdopodobnie zbedne)
            if (gpsLiczbaUruchomien <= 0) gps.startGPS();
            gpsLiczbaUruchomien++;
        }
    }


    public void startGPSTymczasowoInteligentnie()
    {
        // Mode 3 asks for fixes with no time or distance limit while the temporary start lasts;
        // stopGPSTymczasowoIntelinentnie restores 5000 ms and 10.
        if(czestosc_odczytu_gps==3) // inteligentna praca
        {
            czasOdczytuGPS = 0;
            odlegloscGPS = 0;
        }

        if(!c_Opcje.gpsOpcje.gpsService && gpsWlacz) { //zabezpieczenie przed uruchomieniem gps w trybie czasowym gdy jest wylaczony
            if (gpsLiczbaUruchomien <= 0) gps.startGPS();
            gpsLiczbaUruchomien++;
        }
    }


    public void stopGPSTymczasowoIntelinentnie()
    {
        if(czestosc_odczytu_gps==3) // inteligentna praca
        {
            czasOdczytuGPS = 5000;
            odlegloscGPS = 10;

            if (gpsWlacz) { //zabezpieczenie przed zatrzymaniem gps w trybie ciaglym gdy jest wlaczony
                if (!c_Opcje.gpsOpcje.gpsService) {
                    // Stops the receiver only for the last outstanding start: counter 2 drops to 1
                    // and the receiver keeps running, while counter 1 stops it and drops to 0.
                    if (gpsLiczbaUruchomien <= 1) gps.stopGPS();
                    gpsLiczbaUruchomien--;
                }

            }

        } else if(!c_Opcje.gpsOpcje.gpsService && gpsWlacz) stopGPSTymczasowo();  //zabezpieczenie przed zatrzymaniem gps w trybie ciaglym gdy jest wlaczony (prawdopodobnie zbedne)
    }


    public void stopGPSTymczasowo()
    {
        if(!c_Opcje.gpsOpcje.gpsService && gpsWlacz) { //zabezpieczenie przed zatrzymaniem gps w trybie ciaglym gdy jest wlaczony (prawdopodobnie zbedne)
            if (gpsLiczbaUruchomien <= 1) gps.stopGPS();
            gpsLiczbaUruchomien--;
        }
    }




    public void wlaczGPS()
    {
        if(gpsWlacz!=true) {
            gpsWlacz = true;

            // In direct mode the counter is reset to 0, so the following start always starts the
            // receiver and leaves the count at 1; otherwise the background service does the work.
            if (!gpsService) {
                gpsLiczbaUruchomien = 0;
                startGPSTymczasowo();
            } else {
                Intent intent = new Intent(c_Opcje.context, GpsTrackerService.class);
                intent.putExtra("org.me.mapa.string_desc", "gpsmapa");
                c_Opcje.context.startService(intent);
            }
        }
    }

    public void wylaczGPS()
    {
        if(gpsWlacz) {
            if (!gpsService) {
                // Forcing the counter to 1 makes the stop take effect however many temporary
                // starts are outstanding.
                gpsLiczbaUruchomien = 1;
                stopGPSTymczasowo();
            } else {
                c_Opcje.context.stopService(new Intent(c_Opcje.context, GpsTrackerService.class));

            }
        }
        // Cleared even when GPS was already off, and the average speed starts again from zero.
        gpsWlacz=false;
        kat_predkosc.zeruj_sredna_predkosc();
    }





}
