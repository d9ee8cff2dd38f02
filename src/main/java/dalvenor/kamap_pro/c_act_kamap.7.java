package dalvenor.kamap_pro;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.miejsca.c_miejsca;
import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;
import dalvenor.kamap.wycieczki.galeria.c_act_wycieczki_galeria;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;

public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {

    // wskaźnik do obiektu opisującego mapę
    public static c_mapa_data mapa;
    c_Opcje opcje;
    c_szyfruj szyfr;
    Button button_edycja_zapisz;
    Button button_edycja_cofnij;
    Button button_edycja_usun;
    Button button_info;
    Button button_foto;
    Button button_foto2;
    Button button_wyswietl;

    int padding_bitmapy;
    c_act_kamap context;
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
    // skala mapy
    double skala = 1.0;
    int rozmiar_ikon_miejsc = 100;

    // flaga oznaczająca czy gps uaktywnił położenie ikony
    boolean flagY = false;
    // sygnalizacja czy można przestawiać ikonę gps
    boolean active = true;
    // moment ostatniego ręcznego przesunięcia mapy
    public long momentPrzesuwajMapeGPS = 0;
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

    public class WidokMapa extends View {
        int przesun_y;
        DrawableBitmapContainer kontener_bitmapy;
        Bitmap bitmap_ekran;
        Canvas canvas;
        long czas_klikniecia;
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
        int pinch1x, pinch1y;
        int pinch1x1, pinch1y1;
        int pinch2x, pinch2y;
        int pinch2x1, pinch2y1;
        int przesun_x;
        int pozycja_mapy_x = 0;
        int pozycja_mapy_y = 0;
        int skaluj = 0;
        int skalowanie_wykonane = 0;
        int skaluj_poprzednie = 0;
        Boolean skaluj_poprzednie_reset = false;
        Boolean czy_ekran_zatrzymany = false;
        double czas_gestu = 0.0;

        int poczatek_bitmapy_x = 0;
        int poczatek_bitmapy_y = 0;

        // punkt rozpoczęcia dotyku po uwzględnieniu obrotu mapy
        int dotyk_obrocony_x = 0;
        int dotyk_obrocony_y = 0;

        boolean bitmapa_gotowa = true;

        double lewy_dolny_x_d = 0.0, lewy_dolny_y_d = 0.0, prawy_gorny_x_d = 0.0, prawy_gorny_y_d = 0.0;

        public boolean obsluz_klikniecie_miejsca(int x0, int y0, int x1, int y1) {
            c_miejsca.c_miejsce miejsce = null;
            int rozmiar_ikony_miejsca;

            rozmiar_ikony_miejsca = oblicz_szerokosc_ikony_miejsca();
            int szerokosc_bitmapa = bitmap_ekran.getWidth();
            int wysokosc_bitmapa = bitmap_ekran.getHeight();
            // The bitmap is larger than the view and centred on it. Half the excess converts
            // bitmap pixels into view pixels.
            int przesun_px_x = (szerokosc_bitmapa - width) / 2;
            int przesun_px_y = (wysokosc_bitmapa - height) / 2;

            boolean klikniete = false;
            for (c_miejsca.c_miejsce miejsce_tmp : c_Opcje.miejsca.miejsca_lista) {
                miejsce = miejsce_tmp;
                if (miejsce.typ != 0) continue;
                double px = miejsce.polozenie_X;
                double py = miejsce.polozenie_Y;
                if (px > lewy_dolny_x_d) {
                    if (px < prawy_gorny_x_d) {
                        if (py > lewy_dolny_y_d) {
                            if (py < prawy_gorny_y_d) {
                                // określenie czy kliknięto w miejsce

                                int pozycja_miejsca_x = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(px);
                                int pozycja_miejsca_y = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(py);

                                pozycja_miejsca_x = polozenie_na_bitmapie_x(pozycja_miejsca_x) - przesun_px_x;
                                pozycja_miejsca_y = polozenie_na_bitmapie_y(pozycja_miejsca_y) - przesun_px_y;

                                // Only when zoomed out below level 0 with a non-unit skala,
                                // positions are divided by skala and recentred to match the scaled
                                // drawing in rysujMape. With width 1000, skala 2 and x 700, the
                                // result is 350 + 250 = 600.
                                if ((powiekszenie_mapy <= 0) && (skala != 1.0)) {

                                    int tmp_x = (int) ((double) pozycja_miejsca_x / skala) - (((int) ((double) width / skala) - width) / 2);
                                    int tmp_y = (int) ((double) pozycja_miejsca_y / skala) - (((int) ((double) height / skala) - height) / 2);
                                    pozycja_miejsca_x = tmp_x;
                                    pozycja_miejsca_y = tmp_y;
                                }

                                // The icon is anchored at its bottom-left corner. The tap start
                                // must lie to the right of the anchor and above it, each by less
                                // than one icon size.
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
            // After the loop, miejsce holds the last place examined. It is used only when
            // klikniete is set, and then it is the place that was hit.
            if (klikniete) {
                long czas = System.currentTimeMillis();
                // kolejne kliknięcie w ciągu 2 sekund jest ignorowane
                if ((czas - czas_klikniecia) < 2000) {
                    return true;
                } else {

                    czas_klikniecia = czas;
                }

                c_Opcje.miejsca.wybrane_miejsce = miejsce;

                c_act_kamap.this.wyswietl_info_miejsca();


                return true;
            } else return false;


        }

        public void obsluz_klikniecie_punktu_wycieczki(int x0, int y0, int x1, int y1) {
            // punkty są wyświetlane tylko jeżeli zdjęcia są wyświetlane
            if (!c_Opcje.wyswietlaj_zdjecia)
                return;

            int rozmiar_ikony_miejsca;

            rozmiar_ikony_miejsca = oblicz_szerokosc_ikony_miejsca();
            int szerokosc_bitmapa = bitmap_ekran.getWidth();
            int wysokosc_bitmapa = bitmap_ekran.getHeight();
            int przesun_px_x = (szerokosc_bitmapa - width) / 2;
            int przesun_px_y = (wysokosc_bitmapa - height) / 2;
            int indeks = -1;

            boolean klikniete = false;
            for (c_wycieczkiOpcje.c_punkt_wycieczki miejsce_tmp : c_Opcje.wycieczkiOpcje.wycieczka.punkty)
            {
                // indeks counts every point, including skipped ones, so it matches the list
                // position passed as the "punkt" extra.
                indeks++;
                c_wycieczkiOpcje.c_punkt_wycieczki punkt_wycieczki = miejsce_tmp;
                double px = punkt_wycieczki.polozenie_X;
                double py = punkt_wycieczki.polozenie_Y;
                if (px > lewy_dolny_x_d) {
                    if (px < prawy_gorny_x_d) {
                        if (py > lewy_dolny_y_d) {
                            if (py < prawy_gorny_y_d) {
                                // określenie czy kliknięto w miejsce

                                int pozycja_miejsca_x = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(px);
                                int pozycja_miejsca_y = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(py);

                                pozycja_miejsca_x = polozenie_na_bitmapie_x(pozycja_miejsca_x) - przesun_px_x;
                                pozycja_miejsca_y = polozenie_na_bitmapie_y(pozycja_miejsca_y) - przesun_px_y;

                                if ((powiekszenie_mapy <= 0) && (skala != 1.0)) {

                                    int tmp_x = (int) ((double) pozycja_miejsca_x / skala) - (((int) ((double) width / skala) - width) / 2);
                                    int tmp_y = (int) ((double) pozycja_miejsca_y / skala) - (((int) ((double) height / skala) - height) / 2);
                                    pozycja_miejsca_x = tmp_x;
                                    pozycja_miejsca_y = tmp_y;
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
            // czas_klikniecia is shared with place taps, so a trip point tap within 2 s of a place
            // tap is ignored.
            if ((czas - czas_klikniecia) < 2000) {
                return;
            }
            czas_klikniecia = czas;


            // przechodzimy do obsługi punktu wycieczki - aktywacja intent galerii
            Intent intent = new Intent(c_act_kamap.this.context, c_act_wycieczki_galeria.class);
            intent.putExtra("punkt", indeks);
            c_act_kamap.this.startActivityForResult(intent, 1111);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // While the view is paused, nothing is drawn.
            if (czy_ekran_zatrzymany) return;

            // The reset request is consumed at the start of a frame, so the frame always does a
            // full redraw.
            if (skaluj_poprzednie_reset) {
                skaluj_poprzednie_reset = false;
                skaluj_poprzednie = 0;
            }

            boolean rotacja = false;
            try {
                // While bitmapa_gotowa is false, frames are skipped.
                if (!bitmapa_gotowa)
                    return;
                long czas_teraz = System.currentTimeMillis();

                if ((c_Opcje.ObracajMape) && (c_Opcje.gpsOpcje.gpsWlacz)) {
                    long czas_od_ostatniej = czas_teraz - last_compass_time;
                    if (czas_od_ostatniej > 1500) {
                        rotacja = true;


                        if (c_Opcje.kompasWlacz)
                            kat_obrotu_mapy = (int) -(last_kompas_val + c_Opcje.dane_kalibracji.kat_odchylenie_mapy);
                        else kat_obrotu_mapy = (int) -(c_Opcje.gpsOpcje.kat_predkosc.kat_kompas_rysuj +
                                c_Opcje.dane_kalibracji.kat_odchylenie_mapy);
                        // This save is paired with the restore guarded by rotacja at the end of
                        // onDraw, so the arrow is drawn on the same rotated canvas as the map.
                        canvas.save();
                        canvas.rotate(kat_obrotu_mapy, width / 2, height / 2);

                    } else kat_obrotu_mapy = 0;
                } else kat_obrotu_mapy = 0;

                // skaluj_poprzednie selects the redraw mode. 0 and 1 redraw everything, 2 shifts
                // the last image by the accumulated drag, 3 redraws and stays 3, and 4 shifts with
                // no offset. Every mode except 3 falls back to 0 after drawing.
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

                // The arrow is drawn only when GPS has set the icon and it is active, and never in
                // route edit mode.
                if ((flagY) && (active)||( edycja_trasa))
                {
                    if (!edycja_trasa)
                        rysuj_strzalke((double) kat, canvas);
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
            c_act_kamap.this.widok.pozycja_mapy_x = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(c_act_kamap.this.pozycja_x);
            c_act_kamap.this.widok.pozycja_mapy_y = c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(c_act_kamap.this.pozycja_y);
            Start(this.width, this.height);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getPointerCount() == 1) {
                if (event.getAction() == 0) {
                    this.dotyk_poczatek_x = (int) event.getX();
                    dotyk_poczatek_y = (int) event.getY();
                    dotyk_ostatni_x = this.dotyk_poczatek_x;
                    dotyk_ostatni_y = dotyk_poczatek_y;
                    przesun_x = 0;
                    przesun_y = 0;
                    skaluj = 0;
                    czas_gestu = System.currentTimeMillis();
                }
                // Panning runs only while no pinch is active. Once two fingers set skaluj,
                // single-finger moves are ignored until the next ACTION_DOWN (0) clears it.
                if (event.getAction() == 2 && skaluj == 0) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // przesunięcie palca obrócone o kąt obrotu mapy
                    double kat_radiany = Math.toRadians(-c_act_kamap.this.kat_obrotu_mapy);
                    int obrocony_x = (int) ((double) (x - dotyk_ostatni_x) * Math.cos(kat_radiany)
                            - (double) (y - dotyk_ostatni_y) * Math.sin(kat_radiany)) + dotyk_ostatni_x;
                    int obrocony_y = (int) ((double) (x - dotyk_ostatni_x) * Math.sin(kat_radiany)
                            + (double) (y - dotyk_ostatni_y) * Math.cos(kat_radiany)) + dotyk_ostatni_y;
                    int delta_x = (int) ((double) (dotyk_ostatni_x - obrocony_x) * c_act_kamap.this.skala);
                    int delta_y = (int) ((double) (dotyk_ostatni_y - obrocony_y) * c_act_kamap.this.skala);
                    // przesun_x/y build up the opposite of the map shift for mode 2.
                    // pozycja_mapy_x/y hold the new pixel centre, which is turned back into
                    // absolute coordinates.
                    przesun_x -= delta_x;
                    przesun_y -= delta_y;
                    pozycja_mapy_x += delta_x;
                    pozycja_mapy_y += delta_y;
                    dotyk_ostatni_x = (int) event.getX();
                    dotyk_ostatni_y = (int) event.getY();
                    this.skaluj_poprzednie = 2;
                    c_act_kamap.this.pozycja_x = c_act_kamap.this.zwroc_polozenie_w_wartosciach_bezwzglednych_x(pozycja_mapy_x);
                    c_act_kamap.this.pozycja_y = c_act_kamap.this.zwroc_polozenie_w_wartosciach_bezwzglednych_y(pozycja_mapy_y);
                    // Records the time of the manual move and clears active, so the GPS icon stops
                    // repositioning the map.
                    c_act_kamap.this.momentPrzesuwajMapeGPS = System.currentTimeMillis();
                    c_act_kamap.this.active = false;
                    invalidate();
                }
                if (event.getAction() == 0) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    double kat_mapy = c_act_kamap.this.kat_obrotu_mapy;
                    Point srodek = new Point(width / 2, height / 2);
                    Math.sqrt((srodek.x - x) * (srodek.x - x) + (srodek.y - y) * (srodek.y - y));
                    // The touch start is rotated back around the view centre by the map angle, so
                    // tap tests compare unrotated map coordinates.
                    Point obrocony = obroc_punkt(srodek.x, srodek.y, -kat_mapy, new Point(x, y));
                    dotyk_obrocony_x = obrocony.x;
                    dotyk_obrocony_y = obrocony.y;
                }
                if (event.getAction() == 1) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (!c_act_kamap.this.edycja_trasa) {
                        double kat_mapy = c_act_kamap.this.kat_obrotu_mapy;
                        Point srodek = new Point(width / 2, height / 2);
                        Point obrocony = obroc_punkt(srodek.x, srodek.y, -kat_mapy, new Point(x, y));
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
                        // Trip points are tested whenever a trip exists, independently of the
                        // place and photo result, using the place icon size.
                        if (c_Opcje.wycieczkiOpcje.wycieczka != null) {
                            oblicz_szerokosc_ikony_foto();
                            if (Math.abs(dotyk_obrocony_x - koniec_x) <= rozmiar_ikony_miejsca
                                    && Math.abs(dotyk_obrocony_y - koniec_y) <= rozmiar_ikony_miejsca) {
                                Log.i("Kilkniecie", "klikniecie wycieczka");
                                obsluz_klikniecie_punktu_wycieczki(dotyk_obrocony_x, dotyk_obrocony_y, koniec_x, koniec_y);
                            }
                        }
                    }
                    // skaluj 0 on ACTION_UP (1) ends a pan or tap. Route points are added only in
                    // edit mode with the menu lock set. Then the centre is converted to degrees
                    // and a full redraw is requested.
                    if (skaluj == 0) {
                        this.skaluj_poprzednie = 1;
                        if (c_act_kamap.this.edycja_trasa && c_act_kamap.this.flag_menu_blokada) {
                            c_act_kamap.this.dodaj_punk_trasy((int) event.getX(), (int) event.getY());
                        }
                        double[] szerokosc = new double[1];
                        double[] dlugosc = new double[1];
                        c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(c_act_kamap.this.pozycja_x, c_act_kamap.this.pozycja_y,
                                szerokosc, dlugosc);
                        c_Opcje.mapaDlugosc = dlugosc[0];
                        c_Opcje.mapaSzerokosc = szerokosc[0];
                        c_act_kamap.this.odswiez_pozycje_mapy();
                        invalidate();
                    } else if (skalowanie_wykonane == 0) {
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
            } else if (event.getAction() == 2) {
                // gest dwoma palcami - powiększanie i pomniejszanie mapy
                if (skaluj == 0) {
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
                    // The thresholds come from the shorter view side. On 1080x1920, prog is 216
                    // and prog_maly is 72.
                    int prog = (width < height ? width : height) / 5;
                    int prog_maly = prog / 3;
                    int roznica = (int) (Math.sqrt(Math.pow(pinch2x1 - pinch1x1, 2.0) + Math.pow(pinch2y1 - pinch1y1, 2.0))
                            - Math.sqrt(Math.pow(pinch2x - pinch1x, 2.0) + Math.pow(pinch2y - pinch1y, 2.0)));
                    // A change within prog is ignored once 700 ms have passed since the gesture
                    // start, or if it stays within prog_maly. At 30 ms a 100 px change zooms; at
                    // 800 ms it needs more than 216.
                    if (roznica <= prog && roznica >= prog * -1) {
                        double czas = System.currentTimeMillis();
                        if (!(czas - czas_gestu < 700.0) || roznica <= prog_maly && roznica >= prog_maly * -1) {
                            return true;
                        }
                    }
                    // The starting points move to the current fingers, so each further zoom step
                    // needs a fresh distance change. czas_gestu is not reset here.
                    pinch1x = (int) event.getX(0);
                    pinch1y = (int) event.getY(0);
                    pinch2x = (int) event.getX(1);
                    pinch2y = (int) event.getY(1);
                    double czas = System.currentTimeMillis();
                    if (czas - czas_gestu < 700.0 && (roznica > prog_maly || roznica < prog_maly * -1)) {
                        Log.v("aaa", "Pomniejsz++");
                    }
                    if (roznica > 0) {
                        c_act_kamap.this.powieksz();
                    } else if (roznica < 0) {
                        c_act_kamap.this.pomniejsz();
                    }
                    // Marks that a zoom step was made, so ACTION_UP does not zoom again.
                    skalowanie_wykonane = 1;
                }
            }
            return true;
        }

        // rysowanie ikon miejsc widocznych w obszarze ekranu
        public void rysujMiejsca(Canvas canvas, int przesun_x, int przesun_y) {
            if (!c_Opcje.rysuj_miejsca)
                return;

            double krok_x = 0;
            double px, py;
            double std_px = 3.0;
            // Bounds are widened left and down by a third of the visible span, so icons anchored
            // just outside the screen still show their part that extends right and up.
            krok_x = (prawy_gorny_x_d - lewy_dolny_x_d) / std_px;
            double krok_y = 0;
            krok_y = (prawy_gorny_y_d - lewy_dolny_y_d) / std_px;
            double wysokosc = mapa.powiekszenia[powiekszenie_mapy].wys_obraz;
            double szerokosc = mapa.powiekszenia[powiekszenie_mapy].szer_obraz;
            // Positions are normalised so the image width is 1 and the height is the height/width
            // ratio. A 4000x3000 image accepts py below 0.75.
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
                                if (px > (lewy_dolny_x_d - krok_x)) {
                                    if (px < prawy_gorny_x_d) {
                                        if (py > (lewy_dolny_y_d - krok_y)) {
                                            if (py < prawy_gorny_y_d) {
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
            double[] szerokosc_tmp = new double[1];
            double[] dlugosc_tmp = new double[1];

            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(c_act_kamap.this.pozycja_x, c_act_kamap.this.pozycja_y,
                    szerokosc_tmp, dlugosc_tmp);
            c_Opcje.mapaDlugosc = dlugosc_tmp[0];
            c_Opcje.mapaSzerokosc = szerokosc_tmp[0];

            pozycja_mapy_x = zwroc_polozenie_w_pikselach_na_rysunku_x(c_act_kamap.this.pozycja_x);
            pozycja_mapy_y = zwroc_polozenie_w_pikselach_na_rysunku_y(c_act_kamap.this.pozycja_y);

            // Extras are drawn into the bitmap before it is blitted, so they are scaled with the
            // map. Photos, places and trip points are drawn on the canvas only after the screen
            // edges are recomputed, because their culling uses those edges.
            wypelnij_bitmape(pozycja_mapy_x, pozycja_mapy_y, powiekszenie_mapy, bitmap_ekran);
            rysujDodatki(this.bitmap_ekran);

            if ((powiekszenie_mapy <= 0) && (skala != 1.0)) {
                Rect src, dst;

                // Half the scaled view size. With width 1000 and skala 2, a is 1000, and pocz_x is
                // the container's half-width minus 1000.
                int a = (int) ((double) width * skala) / 2;
                int b = (int) ((double) height * skala) / 2;

                int pocz_x = kontener_bitmapy.width / 2 - a;
                int pocz_y = kontener_bitmapy.height / 2 - b;

                src = new Rect(0, 0, width, height);
                dst = new Rect(pocz_x, pocz_y, kontener_bitmapy.width - pocz_x, kontener_bitmapy.height - pocz_y);

                canvas.drawBitmap(bitmap_ekran, dst, src, null);

            } else {
                // The bitmap is drawn shifted by the padding, so its margin falls outside the
                // view.
                canvas.drawBitmap(bitmap_ekran, 0 - padding_bitmapy, 0 - padding_bitmapy, null);
            }

            oblicz_krawedzie_ekranu_wzgledne();
            rysujZdjecia(canvas, 0, 0);
            rysujMiejsca(canvas, 0, 0);
            rysujPunktyWycieczki(canvas, 0, 0);


        }// koniec rysuj mape

        // zwraca 1 jeżeli wyliczone położenie leży na bitmapie, w przeciwnym razie 0
        public int polozenie_na_bitmapie(int pozycja_x_pikseki, int pozycja_y_pix, int[] pozycja_na_bitmapie_x,
                                         int[] pozycja_na_bitmapie_y, Bitmap bitmapa) {

            // This adds the bitmap origin, while polozenie_na_bitmapie_x/y subtract it. A value
            // equal to the width or height counts as on the bitmap.
            pozycja_x_pikseki += poczatek_bitmapy_x;
            pozycja_na_bitmapie_x[0] = pozycja_x_pikseki;

            pozycja_y_pix += poczatek_bitmapy_y;
            pozycja_na_bitmapie_y[0] = pozycja_y_pix;

            return (((pozycja_na_bitmapie_x[0] >= 0) && (pozycja_na_bitmapie_x[0] <= bitmapa.getWidth())) &&
                    ((pozycja_na_bitmapie_y[0] >= 0) && (pozycja_na_bitmapie_y[0] <= bitmapa.getHeight()))) ? 1 : 0;

        }

        public int polozenie_na_bitmapie_x(int pozycja_x_pikseki) {
            pozycja_x_pikseki -= poczatek_bitmapy_x;
            return pozycja_x_pikseki;
        }

        public int polozenie_na_bitmapie_y(int pozycja_y_pix) {
            pozycja_y_pix -= poczatek_bitmapy_y;
            return pozycja_y_pix;
        }

        public void rysujDodatki(Bitmap bitmapa) {
            Canvas c = new Canvas(bitmapa);

            // Layers are drawn in order, so later ones cover earlier ones. The GPS movement line
            // is drawn last, on top.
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
    }
}
