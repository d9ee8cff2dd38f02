package dalvenor.kamap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import dalvenor.kamap.gps.c_kat_predkosc;

/**
 * c_kalibracja is an inner (non-static) class, so creating one needs an enclosing c_gps instance;
 * the copies made in licz_blad__wsp_st share the enclosing instance of the object that creates
 * them.
 */
public class c_gps
{

    public c_gps() {
    }

    /**
     * This is a utility class to project spherical coordinates to the 2D
     * Mercator projection (EPSG:900913 et al). You can also use it to solve the
     * inverse transformation.
     */
    public static class MercatorProjection {

        /**
         * Semi-axes of the ellipsoid in metres; ECCENT is its first eccentricity, derived from
         * their ratio, and COM, half of it, is the exponent in the latitude terms. These statics
         * are not final, so any assignment to them would change every projection.
         */
        private static double R_MAJOR = 6378137.0;
        private static double R_MINOR = 6356752.3142;
        private static double RATIO = R_MINOR / R_MAJOR;
        private static double ECCENT = Math.sqrt(1.0 - (RATIO * RATIO));
        private static double COM = 0.5 * ECCENT;

        private static double DEG2RAD = Math.PI / 180.0;
        private static double RAD2Deg = 180.0 / Math.PI;
        private static double PI_2 = Math.PI / 2.0;

        private static double DegToRad(final double deg) {
            return deg * DEG2RAD;
        }

        private static double RadToDeg(final double rad) {
            return rad * RAD2Deg;
        }

        /**
         * Returns the y coordinate for the given latitude value.
         *
         * @param lat The latitude in degrees to be projected.
         * @return The y coordinate for the given latitude value.
         */
        public static double latToY(final double lat) {
            // Latitude is clamped to [-89.5, 89.5] because the tangent term reaches zero at 90
            // degrees and its logarithm becomes infinite; for example, an input of 90 is projected
            // as 89.5.
            final double lat0 = Math.min(89.5, Math.max(lat, -89.5));
            double phi = DegToRad(lat0);
            final double sinphi = Math.sin(phi);
            final double con = ECCENT * sinphi;
            // Ellipsoidal form: ts is tan(pi/4 - phi/2) divided by the eccentricity correction,
            // and y = -a*ln(ts). At latitude 0, con is 0, pow and ts are 1, and y is 0; positive
            // latitudes give positive y.
            final double pow = Math.pow((1.0 - con) / (1.0 + con), COM);
            final double ts = Math.tan(0.5 * ((Math.PI * 0.5) - phi)) / pow;
            final double y = 0 - R_MAJOR * Math.log(ts);
            return y;
        }

        /**
         * Returns the x coordinate for the given longitude value.
         *
         * @param lon The longitude in degrees to be projected.
         * @return The x coordinate for the given longitude value.
         */
        public static double lonToX(final double lon) {
            // x is arc length on a circle of the semi-major axis, so 1 degree gives about 6378137
            // * pi / 180 = 111319.49 m, with no dependence on latitude.
            final double x = R_MAJOR * DegToRad(lon);
            return x;
        }

        /**
         * Transform spherical mercator coordinates to geographic coordinates.
         *
         * @param x mercator x
         * @param y mercator y
         * @return [longitude, latitude]
         */
        public static double[] toGeoCoord(final double x, final double y) {
            // Both toGeoCoord's result and toPixel's arguments put longitude first; swapping them
            // silently exchanges the axes.
            final double lon = xToLon(x);
            final double lat = yToLat(y);
            return new double[]{lon, lat};
        }

        /**
         * Transform geographic coordinates to spherical mercator pixels.
         *
         * @param longitude longitude
         * @param latitude  latitude
         * @return [x, y] in pixels
         */
        public static double[] toPixel(final double longitude, final double latitude) {
            // The returned "pixels" are projected metres; no tile or zoom scaling is applied.
            final double pixelX = lonToX(longitude);
            final double pixelY = latToY(latitude);
            return new double[]{pixelX, pixelY};
        }

        /**
         * Returns the longitude value for the given x value.
         *
         * @param x The x value of the coordinate to be projected.
         * @return The longitude value for the given x value.
         */
        public static double xToLon(final double x) {
            // Inverse of lonToX: x is turned into degrees and divided by the semi-major axis, so
            // 111319.49 gives about 1.0.
            final double lon = RadToDeg(x) / R_MAJOR;
            return lon;
        }

        /**
         * Returns the latitude value for the given y value.
         *
         * @param y The y value of the coordinate to be projected.
         * @return The latitude value for the given y value.
         */
        public static double yToLat(final double y) {
            // lat starts at 1 only so that the loop condition holds on entry; inside the loop it
            // holds the latest correction to phi in radians.
            double lat = 1;
            // The starting guess is the spherical inverse, which ignores eccentricity.
            double phi = PI_2 - 2.0 * Math.atan(Math.exp(-y / R_MAJOR));
            double iterCount = 0;
            // Fixed-point iteration stops once a correction is at most 1e-9 rad or after 15
            // rounds, and returns the last phi either way.
            while (Math.abs(lat) > 0.000000001 && iterCount < 15) {
                final double con = ECCENT * Math.sin(phi);
                final double pow = Math.pow((1.0 - con) / (1.0 + con), COM);

                lat = PI_2 - 2.0 * Math.atan(Math.exp(-y / R_MAJOR) * pow) - phi;
                phi = phi + lat;
                iterCount += 1;
            }
            final double latitude = RadToDeg(phi);
            return latitude;
        }
    }

    public class c_kalibracja {

        /**
         * Count of valid rows in punkty_kalibracji. The loops use this count instead of the array
         * length, so the array may hold more rows, as the 100-row copy in licz_blad__wsp_st does.
         */
        public int liczba_punktow;
        /**
         * Each row holds [0] and [1] map coordinates, then [2] latitude and [3] longitude in
         * decimal degrees; the field is null until a file is read or rows are assigned.
         */
        public double[][] punkty_kalibracji;
        /**
         * Written by licz_wsp_st as the mean of two step angles, in degrees.
         */
        public double kat_odchylenie_mapy;
        /**
         * Multiplies longitudes before degree distances are formed. adaptuj_wsp_st sets it to
         * about cos(latitude) of calibration point 0.
         */
        public double wsp_st;
        public double[][] punkty_kalibracji_merkator; // punkty kalibracji przeliczone do rzutu Merkatora
        public c_kat_predkosc kat_predkosc;

        public c_kalibracja() {
            punkty_kalibracji = (double[][]) null;
            kat_odchylenie_mapy = 0.0;
            // Starting factor, used until adaptuj_wsp_st or licz_wsp_st replaces it.
            wsp_st = 0.638671875;
            int[] zmienne = new int[2];
            zmienne[0] = 200;
            zmienne[1] = 2;
            // A 200x2 cache is created up front so the zero test on row 0 in both pair
            // conversions, and the reset in czytaj_punkty_kalibracji, always find a row 0.
            punkty_kalibracji_merkator = (double[][]) Array.newInstance(Double.TYPE, zmienne);
            kat_predkosc = new c_kat_predkosc();
        }

        /**
         * Map-to-geographic estimate from one pair. It measures the angle and length ratio from
         * the map vector P1->P2 to the map vector P1->query, applies the same rotation and scaling
         * to the Mercator vector P1->P2 anchored at P1, and inverts the projection. Latitude goes
         * to pSzerokosc[0] and longitude to pDlugosc[0]. If the query equals P1, or P1 equals P2
         * on the map, a divisor is zero and the results become NaN.
         */
        private void pokaz_wspolrzedne_w_stopniach(double[] pSzerokosc, double[] pDlugosc, double mapaSzerokosc, double mapaDlugosc, int pPunkt1, int pPunkt2) {

            double sz1, dl1, sz2, dl2;
            sz1 = punkty_kalibracji[pPunkt1][0];
            dl1 = punkty_kalibracji[pPunkt1][1];
            sz2 = punkty_kalibracji[pPunkt2][0];
            dl2 = punkty_kalibracji[pPunkt2][1];

            // The Mercator rows are filled on the first call that finds row 0 still zero, and
            // again after punkty_kalibracji is reloaded. The array grows to liczba_punktow rows.
            if (punkty_kalibracji_merkator[0][0] == 0 || punkty_kalibracji_merkator.length < liczba_punktow) {
                if (punkty_kalibracji_merkator.length < liczba_punktow) {
                    punkty_kalibracji_merkator = new double[liczba_punktow][2];
                }
                for (int i = 0; i < liczba_punktow; i++) {
                    // Only the first liczba_punktow rows are refreshed. If calibration point 0
                    // projects to exactly 0 (it lies on the equator), the zero test keeps firing
                    // and this refill runs on every call.
                    punkty_kalibracji_merkator[i][0] = MercatorProjection.latToY(punkty_kalibracji[i][2]);
                    punkty_kalibracji_merkator[i][1] = MercatorProjection.lonToX(punkty_kalibracji[i][3]);
                }
            }

            // kat i skala liczone na mapie (w pikselach)
            double wqx = sz2 - sz1;
            double wqy = dl2 - dl1;

            // Map vectors: w runs from P1 to P2 and p from P1 to the query.
            double pqx = mapaSzerokosc - sz1;
            double pqy = mapaDlugosc - dl1;

            double IpqI = Math.sqrt(Math.pow(pqx, 2) + Math.pow(pqy, 2));
            double IwqI = Math.sqrt(Math.pow(wqx, 2) + Math.pow(wqy, 2));
            double mianownik = IwqI * IpqI;
            // Cross and dot products over the product of the lengths give the sine and cosine of
            // the signed angle from w to p. For example, w=(1,0) and p=(0,2) give sin 1, cos 0 and
            // a length ratio of 2.
            double sinus = (wqx * pqy - pqx * wqy) / mianownik;
            double cosinus = (wqx * pqx + wqy * pqy) / mianownik;

            // przeskalujemy;
            double wspolczynnik = IpqI / IwqI;

            // The same pair in Mercator space. Row layout is [y, x], so column 1 becomes Qx and
            // column 0 becomes Qy.
            sz1 = punkty_kalibracji_merkator[pPunkt1][0];
            dl1 = punkty_kalibracji_merkator[pPunkt1][1];
            sz2 = punkty_kalibracji_merkator[pPunkt2][0];
            dl2 = punkty_kalibracji_merkator[pPunkt2][1];

            double Q1x = dl1 * 1;
            double Q1y = sz1;
            double Q2x = dl2 * 1;
            double Q2y = sz2;

            // The Mercator vector is rotated by the map angle and then stretched about Q1 by the
            // map length ratio. With the example above, w=(100,0) rotates to (0,100) and scales to
            // (0,200), as an offset from Q1.
            wqx = Q2x - Q1x;
            wqy = Q2y - Q1y;

            // dokonaj obrotu
            pqx = Q1x + (wqx * cosinus - wqy * sinus);
            pqy = Q1y + (wqx * sinus + wqy * cosinus);

            //dokonaj skalowania
            pqx = Q1x + wspolczynnik * (pqx - Q1x);
            pqy = Q1y + wspolczynnik * (pqy - Q1y);

            // The Mercator x and y written here are converted to longitude and latitude in place
            // in the output arrays.
            pDlugosc[0] = pqx;
            pSzerokosc[0] = pqy;
            dl1 = pDlugosc[0];
            pDlugosc[0] = dl1 / 1;
            sz1 = pSzerokosc[0];
            pSzerokosc[0] = MercatorProjection.yToLat(sz1);
            dl1 = pDlugosc[0];
            pDlugosc[0] = MercatorProjection.xToLon(dl1);
        } // koniec pokaz_wspolrzedne_w_stopniach  

        /**
         * Computes the ratio of the great-circle angle for one arcminute of longitude to the angle
         * for one arcminute of latitude, both at calibration point 0, using the spherical law of
         * cosines. The ratio is close to cos(latitude), about 0.643 at 50 degrees. Needs at least
         * one row in punkty_kalibracji.
         */
        public void adaptuj_wsp_st() {
            double lt1 = (punkty_kalibracji[0][2]) * Math.PI / 180;
            double lt2 = (punkty_kalibracji[0][2]) * Math.PI / 180;
            double lt3 = (punkty_kalibracji[0][2] + 1.0 / 60.0) * Math.PI / 180;
            double ln1 = (punkty_kalibracji[0][3]) * Math.PI / 180;
            double ln2 = (punkty_kalibracji[0][3] + 1.0 / 60.0) * Math.PI / 180;
            double ln3 = (punkty_kalibracji[0][3]) * Math.PI / 180;

            double d1, d2;

            d1 = Math.acos(Math.sin(lt1) * Math.sin(lt2) + Math.cos(lt1) * Math.cos(lt2) * Math.cos(ln1 - ln2));
            d2 = Math.acos(Math.sin(lt1) * Math.sin(lt3) + Math.cos(lt1) * Math.cos(lt3) * Math.cos(ln1 - ln3));
            wsp_st = d1 / d2;
        }

        /**
         * Replaces the calibration set from a binary file of 32-byte records, each holding four
         * little-endian doubles in column order 0 to 3. Errors are printed to standard output, not
         * thrown. If opening fails, the previous set stays in place.
         */
        public void czytaj_punkty_kalibracji(String nazwa) {
            try {

                int[] zmiennaint = new int[2];
                File lplik = new File(nazwa);
                FileInputStream is = new FileInputStream(lplik);
                DataInputStream dis = new DataInputStream(is);

                int wskperpktkalibr = 4 * 8; // kazdy punkt ma 4 pola double jedno 8 bajtowe

                // Trailing bytes that do not fill a record are ignored; for example, a 100-byte
                // file gives 3 records.
                int lliczpktklibr = ((int) lplik.length()) / wskperpktkalibr;

                zmiennaint[0] = lliczpktklibr;
                zmiennaint[1] = 4;
                punkty_kalibracji = (double[][]) Array.newInstance(Double.TYPE, zmiennaint);
                // The count restarts at 0, and row 0 of the Mercator cache is zeroed so that the
                // next conversion reprojects the new points.
                liczba_punktow = 0;
                punkty_kalibracji_merkator[0][0] = 0;

                {
                    long szer, dl, szeq, dlq;

                    try {
                        for (int i = 0; i < lliczpktklibr; i++) {
                            // czytaj LSB
                            szer = dis.readLong();
                            dl = dis.readLong();
                            szeq = dis.readLong();
                            dlq = dis.readLong();

                            // przelacz na MSB
                            szer = Long.reverseBytes(szer);
                            dl = Long.reverseBytes(dl);
                            szeq = Long.reverseBytes(szeq);
                            dlq = Long.reverseBytes(dlq);

                            // The bit patterns become doubles only after the byte swap, because
                            // readLong reads big-endian.
                            punkty_kalibracji[i][0] = Double.longBitsToDouble(szer);
                            punkty_kalibracji[i][1] = Double.longBitsToDouble(dl);
                            punkty_kalibracji[i][2] = Double.longBitsToDouble(szeq);
                            punkty_kalibracji[i][3] = Double.longBitsToDouble(dlq);
                            // Updated only after a full record, so a read that fails midway leaves
                            // the count at the records completed.
                            liczba_punktow = i + 1;

                        }
                        dis.close();
                        is.close();

                    } catch (IOException ex) {
                        System.out.println("IO exception = " + ex);
                    } finally {
                        dis.close();
                    }
                }

            } catch (Exception e) {
                System.out.println("IO exception = " + e);
            }
        }  //  koniec  void czytaj_punkty_kalibracji(String nazwa)

        /**
         * Leave-one-out check over the first liczba_pomiarow points: five when there are 10 or
         * more, otherwise all of them (7 points test 7, 12 points test 5). For each left-out
         * point, a copy built from the others converts that point's map position to degrees, and
         * the metre distance from the full set's answer is its error. Returns the mean of these
         * errors. With 2 points each copy holds one point and returns -1, -1.
         */
        public double licz_blad__wsp_st() { // tworzy kopi obiektu i rusza punktem pomiaru
            // zostaje zwrocony sredni blad 

            double
                    blad;
            c_kalibracja kopia = new c_kalibracja();
            int liczba_pomiarow = 5;
            double sz1, dl1;

            if (liczba_punktow < 10) {
                liczba_pomiarow = liczba_punktow;
            }

            // The copy holds up to 100 rows; only the first kopia.liczba_punktow are read.
            kopia.punkty_kalibracji = new double[100][4];
            double[][] przerzadzone_bledy = (double[][]) Array.newInstance(Double.TYPE, new int[]{liczba_pomiarow, 2});
            double[][] bledy_w_przelicz_punktach = (double[][]) Array.newInstance(Double.TYPE, new int[]{liczba_pomiarow, 2});

            for (int punkt = 0; punkt < liczba_pomiarow; punkt++) {
                // The copy is rebuilt for each left-out point and keeps the original order, so
                // index i maps to i when i < punkt and to i-1 when i > punkt.
                kopia.liczba_punktow = 0;
                for (int i = 0; i < liczba_pomiarow; i++) {
                    if (i != punkt) {
                        kopia.punkty_kalibracji[kopia.liczba_punktow][0] = punkty_kalibracji[i][0]; // szersokosc
                        kopia.punkty_kalibracji[kopia.liczba_punktow][1] = punkty_kalibracji[i][1]; // dlugosc
                        kopia.punkty_kalibracji[kopia.liczba_punktow][2] = punkty_kalibracji[i][2]; // szersokosc globalna
                        kopia.punkty_kalibracji[kopia.liczba_punktow][3] = punkty_kalibracji[i][3];  // dlugosc globalna
                        kopia.liczba_punktow += 1;
                    }
                }

                kopia.wsp_st = wsp_st;
                // Zeroing row 0 forces the copy to reproject its new subset; without it, the cache
                // from the previous subset would be reused.
                kopia.punkty_kalibracji_merkator[0][0] = 0;

                double suma_bledow = 0.0;

                double[] kopiaPktGlLokalny_A = new double[1];
                double[] kopiaPktGlLokalny_B = new double[1];

                // ustal wspolrzedne testowanych punktow wsp_st
                double[] sz = new double[1];
                double[] dl = new double[1];

                for (int i = 0; i < liczba_pomiarow; i++) {
                    if (i != punkt) {
                        //dokonaj pomiaru kopii
                        int p = 0;
                        if (i < punkt) {
                            p = i;
                        } else {
                            p = i - 1;
                        }

                        sz1 = kopia.punkty_kalibracji[p][0];
                        dl1 = kopia.punkty_kalibracji[p][1];

                        // szukaj dalej od sz1 dl1
                        sz1 += 1E-9;
                        dl1 += 1E-9;

                        licz_polozenie_w_stopniach(sz1, dl1, sz, dl);
                        kopia.licz_polozenie_w_stopniach(sz1, dl1, kopiaPktGlLokalny_A, kopiaPktGlLokalny_B);

                        double bledi = licz_odleglosc_metry(sz[0], dl[0], kopiaPktGlLokalny_A[0], kopiaPktGlLokalny_B[0]);
                        suma_bledow += bledi;

                    } // punkt i != punkt
                } // for

                // Mean metre gap over the liczba_pomiarow - 1 kept points, stored with the index
                // of the left-out point.
                bledy_w_przelicz_punktach[punkt][0] = suma_bledow / (liczba_pomiarow - 1);
                bledy_w_przelicz_punktach[punkt][1] = punkt;

                //wylicz blad bezwzgledny
                sz1 = punkty_kalibracji[punkt][0] + 1E-9;
                dl1 = punkty_kalibracji[punkt][1] + 1E-9;
                // The copy never contained this point, so the distance shows how far the others'
                // prediction lands from the full set's answer.
                licz_polozenie_w_stopniach(sz1, dl1, sz, dl);
                kopia.licz_polozenie_w_stopniach(sz1, dl1, kopiaPktGlLokalny_A, kopiaPktGlLokalny_B);
                przerzadzone_bledy[punkt][0] = licz_odleglosc_metry(sz[0], dl[0], kopiaPktGlLokalny_A[0], kopiaPktGlLokalny_B[0]);
                przerzadzone_bledy[punkt][1] = punkt;

            } // for punkt 

            double suma_bledow = 0.0;
            for (int i = 0; i < liczba_pomiarow; i++) {
                suma_bledow += przerzadzone_bledy[i][0];
            }
            // The result is the mean, in metres, of the left-out-point errors.
            blad = suma_bledow / (liczba_pomiarow);

            return blad;
        }

        /**
         * Planar approximation: longitudes are scaled by wsp_st, and the Euclidean distance in
         * degrees is multiplied by 111300 m. For example, 0.01 degree of latitude gives 1113 m,
         * and 0.01 degree of longitude with wsp_st 0.6 gives about 668 m.
         */
        public double licz_odleglosc_metry(double sz1, double dl1, double sz2, double dl2) {
            double wynik = 0.0;
            // odleglosc w stopniach
            double d1;
            d1 = odleglosc(dl1 * wsp_st, sz1, dl2 * wsp_st, sz2);

            // przelicz stopnie na metry
            double metry_na_stopien = 111300.0;
            wynik = d1 * metry_na_stopien;
            return wynik;
        }

        /**
         * Geographic-to-map conversion and mirror of licz_polozenie_w_stopniach. It ranks
         * calibration points by scaled-degree distance from the query, gets map estimates from
         * pairs through pokaz_wspolrzedne_w_pikselach and blends them. It writes -1, -1 when there
         * are fewer than two points. X takes the column-0 coordinate and Y the column-1
         * coordinate.
         */
        public void licz_polozenie_na_rysunku(double[] pPunktX, double[] pPunktY, double wspolrzednaSzer, double wspolrzednaDlug) {
            int[] dwa_punkty_ref = new int[liczba_punktow];
            double[] odleglosciDwuPkt = new double[liczba_punktow];
            double[] odlegloscPunktPomiar = new double[liczba_punktow];
            // alokuj wspolczynniki wielomianu
            double[] lstWspolczynnikiDlaPunktow = new double[liczba_punktow];

            // Estimate slots kk run from 0 to at most 6, which these sizes cover.
            int liczba_zmiennych = liczba_punktow + 6;

            double[] lwspolPosX = new double[liczba_zmiennych];
            double[] lwspolPosY = new double[liczba_zmiennych];

            double minimum2;
            double punkt1Y = 0.0;
            double punkt2Y = -1.0;

            pPunktX[0] = -1;
            pPunktY[0] = -1;

            if (liczba_punktow < 2) { // min dwa punkty kalibracyjne do skalowanie;
                return;
            } else if (liczba_punktow > 2) { //  pomiar na wiecej niz dwoch punktach 
                double odleglosc_min;
                int indeks_punktu_min;
                double nastepna_odl_min;

                for (int i = 0; i < liczba_punktow; i++) {
                    // Distances are in degrees, with both longitudes scaled by wsp_st.
                    odlegloscPunktPomiar[i] = odleglosc(wspolrzednaDlug * wsp_st, wspolrzednaSzer, punkty_kalibracji[i][3] * wsp_st, punkty_kalibracji[i][2]);
                }

                // najpierw liczymy najblizsze punkty
                nastepna_odl_min = 0.0;
                indeks_punktu_min = 0;
                // Selection by threshold: each pass takes the smallest distance that is strictly
                // above the previous pick and below 100, which gives ascending order. A distance
                // of exactly 0, or one equal to an earlier pick, is never taken; a pass that finds
                // nothing stores 100 and repeats the previous index.
                for (int j = 0; j < liczba_punktow; j++) {
                    odleglosc_min = 100.0;
                    for (int i = 0; i < liczba_punktow; i++) {
                        if (odlegloscPunktPomiar[i] < odleglosc_min && odlegloscPunktPomiar[i] > nastepna_odl_min) {
                            odleglosc_min = odlegloscPunktPomiar[i];
                            indeks_punktu_min = i;
                        }
                    }
                    odleglosciDwuPkt[j] = odleglosc_min;
                    dwa_punkty_ref[j] = indeks_punktu_min;
                    nastepna_odl_min = odleglosc_min;
                }

                // PIONOWA COORDYNATA
                // obliczenie sredniej wazonej
                double[] punktX = new double[1];
                double[] punktY = new double[1];
                // Estimate 0 pairs the nearest and second-nearest points; estimate 1 pairs the
                // nearest and third-nearest.
                pokaz_wspolrzedne_w_pikselach(wspolrzednaSzer, wspolrzednaDlug, punktX, punktY, dwa_punkty_ref[0], dwa_punkty_ref[1]);
                lwspolPosX[0] = punktX[0];
                lwspolPosY[0] = punktY[0];

                pokaz_wspolrzedne_w_pikselach(wspolrzednaSzer, wspolrzednaDlug, punktX, punktY, dwa_punkty_ref[0], dwa_punkty_ref[2]);
                lwspolPosX[1] = punktX[0];
                lwspolPosY[1] = punktY[0];

                // Each weight is the inverse square of the pair's summed distances. Distances 1, 2
                // and 3 give 1/9 for estimate 0 and 1/16 for estimate 1.
                lstWspolczynnikiDlaPunktow[0] = Math.pow(1.0 / (odleglosciDwuPkt[0] + odleglosciDwuPkt[1]), 2);
                lstWspolczynnikiDlaPunktow[1] = Math.pow(1.0 / (odleglosciDwuPkt[0] + odleglosciDwuPkt[2]), 2);

                double mianownik = lstWspolczynnikiDlaPunktow[0] + lstWspolczynnikiDlaPunktow[1];
                int kk = 2;
                // Further pairs are ranks (1,2), (3,4) and so on, with j+1 never beyond
                // liczba_punktow-1 and never beyond rank 10. Four points add only (1,2); 12 or
                // more points add five pairs, seven estimates in all.
                int maxPktKalibracji = liczba_punktow - 1;

                if (maxPktKalibracji > 10) {
                    maxPktKalibracji = 10;
                }

                for (int j = 1; j < maxPktKalibracji; j = j + 2) {
                    punktX[0] = lwspolPosX[kk];
                    punktY[0] = lwspolPosY[kk];
                    pokaz_wspolrzedne_w_pikselach(wspolrzednaSzer, wspolrzednaDlug, punktX, punktY, dwa_punkty_ref[j], dwa_punkty_ref[j + 1]);
                    lwspolPosX[kk] = punktX[0];
                    lwspolPosY[kk] = punktY[0];

                    lstWspolczynnikiDlaPunktow[kk] = Math.pow(1.0 / (odleglosciDwuPkt[j] + odleglosciDwuPkt[j + 1]), 2);
                    mianownik += lstWspolczynnikiDlaPunktow[kk];
                    kk = kk + 1;
                } // for

                // oblicz wspolczynniki wagowe
                lstWspolczynnikiDlaPunktow[0] = lstWspolczynnikiDlaPunktow[0] / mianownik;
                lstWspolczynnikiDlaPunktow[1] = lstWspolczynnikiDlaPunktow[1] / mianownik;

                // pionoowa
                pPunktY[0] = lwspolPosY[0] * lstWspolczynnikiDlaPunktow[0] + lwspolPosY[1] * lstWspolczynnikiDlaPunktow[1];
                pPunktX[0] = lwspolPosX[0] * lstWspolczynnikiDlaPunktow[0] + lwspolPosX[1] * lstWspolczynnikiDlaPunktow[1];

                kk = 2;
                for (int j = 1; j < maxPktKalibracji; j = j + 2) {
                    lstWspolczynnikiDlaPunktow[kk] = lstWspolczynnikiDlaPunktow[kk] / mianownik;
                    // PIONOWA W WZGLEDZIE KODRYNATY
                    pPunktY[0] += lwspolPosY[kk] * lstWspolczynnikiDlaPunktow[kk];
                    pPunktX[0] += lwspolPosX[kk] * lstWspolczynnikiDlaPunktow[kk];
                    kk = kk + 1;
                } // for 
            }

// tylko dwa punkty kalibracyjne
            if (liczba_punktow == 2) {
                // znajdz dwa najblizsze punkty wzgledem siebie

                for (int j = 0; j < 2; j++) {
                    // Two-point case: the first pass picks the nearest point and the second picks
                    // the next distance strictly greater. With equal distances the second pass
                    // finds nothing, so both references name the same point.
                    minimum2 = 2000000000.0;
                    for (int i = 0; i < liczba_punktow; i++) {
                        odlegloscPunktPomiar[i] = odleglosc(wspolrzednaDlug * wsp_st, wspolrzednaSzer, punkty_kalibracji[i][3] * wsp_st, punkty_kalibracji[i][2]);
                        if (odlegloscPunktPomiar[i] < minimum2 && odlegloscPunktPomiar[i] > punkt2Y) {
                            minimum2 = odlegloscPunktPomiar[i];
                            punkt1Y = i;
                        }
                    }
                    // zapamietaj najblizszy i drugi
                    odleglosciDwuPkt[j] = minimum2;
                    // zachowaj indeksy punktow kalibracyjnych
                    dwa_punkty_ref[j] = (int) punkt1Y;
                    punkt2Y = minimum2;
                }
                // With two points nothing is blended; the single pair's estimate is the answer.
                pokaz_wspolrzedne_w_pikselach(wspolrzednaSzer, wspolrzednaDlug, pPunktX, pPunktY, dwa_punkty_ref[0], dwa_punkty_ref[1]);
            } 
        }  // void licz_polozenie_na_rysunku

        /**
         * Formats decimal degrees as whole degrees plus minutes rounded to four places, so 52.5
         * gives "52 30.0000". String.format uses the default locale, so the decimal separator can
         * be a comma. Negative input truncates toward zero and both parts carry the sign: -52.5
         * gives "-52 -30.0000".
         */
        public String licz_polozenie_s_m(double szerokoscGlobalna) {
            int ii = (int) szerokoscGlobalna;
            double ii1 = (szerokoscGlobalna - ii) * 60;
            ii1 = (double) ((int) (Math.round(ii1 * 10000))) / 10000.0;

            return Integer.toString(ii) + " " + String.format("%.4f", ii1);
        }

        /**
         * Degrees, minutes and seconds: 52.5125 gives 52 degrees and 30.75 minutes, so 30 whole
         * minutes and 45.00 seconds, printed "52 30 45.00". Minutes are zero-padded to two digits.
         * The seconds width of 2 is shorter than any two-decimal value, so 5 seconds print as
         * "5.00".
         */
        public String licz_polozenie_s_m_s(double szerokoscGlobalna) {
            int ii = (int) szerokoscGlobalna;
            double ii1 = (szerokoscGlobalna - ii) * 60;
            int jj1 = (int) ii1;
            ii1 = ii1 - jj1;
            ii1 = ii1 * 60;
            ii1 = (double) ((int) (Math.round(ii1 * 100))) / 100.0;

            return Integer.toString(ii) + " " + String.format("%02d", jj1) + " " + String.format("%02.2f", ii1);
        }

        /**
         * Map-to-geographic conversion used by the error check and licz_wsp_st. It needs two or
         * more points and otherwise writes -1. With three or more points, they are ranked by map
         * distance and the pair estimates from pokaz_wspolrzedne_w_stopniach are blended with the
         * same ranks, pairs and weights as in licz_polozenie_na_rysunku; with two, the single pair
         * decides.
         */
        public void licz_polozenie_w_stopniach(double mapaX, double mapaY, double[] pSzerokosc, double[] pDlugosc) {
            int[] dwa_punkty_ref = new int[liczba_punktow];
            double[] odleglosciDwuPkt = new double[liczba_punktow];
            double[] odlegloscPunktPomiar = new double[liczba_punktow];
            // alokuj wspolczynniki wielomianu
            double[] lstWspolczynnikiDlaPunktow = new double[liczba_punktow];

            int liczba_zmiennych = liczba_punktow + 6;

            double[] lwspolPosX = new double[liczba_zmiennych];
            double[] lwspolPosY = new double[liczba_zmiennych];

            pSzerokosc[0] = 0.0;
            pDlugosc[0] = 0.0;

            if (liczba_punktow < 2) { // min dwa punkty kalibracyjne do skalowanie;
                pSzerokosc[0] = -1.0f;
                pDlugosc[0] = -1.0f;
                return;
            }

            double minimum2;
            double punkt1Y = 0.0;
            double punkt2Y = -1.0;

            if (liczba_punktow > 2) { //  pomiar na wiecej niz dwoch punktach 
                double odleglosc_min;
                int indeks_punktu_min;
                double nastepna_odl_min;

                for (int i = 0; i < liczba_punktow; i++) {
                    // These distances are in map units, so the ranking cap of 100 below admits
                    // only points closer than 100 map units. Slots that find no point get 100 and
                    // a repeated index.
                    odlegloscPunktPomiar[i] = odleglosc(mapaX, mapaY, punkty_kalibracji[i][0], punkty_kalibracji[i][1]);
                }

                // najpierw liczymy najblizsze punkty
                nastepna_odl_min = 0.0;
                indeks_punktu_min = 0;
                for (int j = 0; j < liczba_punktow; j++) {
                    odleglosc_min = 100.0;
                    for (int i = 0; i < liczba_punktow; i++) {
                        if (odlegloscPunktPomiar[i] < odleglosc_min && odlegloscPunktPomiar[i] > nastepna_odl_min) {
                            odleglosc_min = odlegloscPunktPomiar[i];
                            indeks_punktu_min = i;
                        }
                    }
                    odleglosciDwuPkt[j] = odleglosc_min;
                    dwa_punkty_ref[j] = indeks_punktu_min;
                    nastepna_odl_min = odleglosc_min;
                }

                // PIONOWA COORDYNATA
                // obliczenie sredniej wazonej
                double[] punktSzer = new double[1];
                double[] punktDlug = new double[1];
                // Latitude goes to the Y buffers and longitude to the X buffers.
                pokaz_wspolrzedne_w_stopniach(punktSzer, punktDlug, mapaX, mapaY, dwa_punkty_ref[0], dwa_punkty_ref[1]);
                lwspolPosY[0] = punktSzer[0];
                lwspolPosX[0] = punktDlug[0];

                pokaz_wspolrzedne_w_stopniach(punktSzer, punktDlug, mapaX, mapaY, dwa_punkty_ref[0], dwa_punkty_ref[2]);
                lwspolPosY[1] = punktSzer[0];
                lwspolPosX[1] = punktDlug[0];

                lstWspolczynnikiDlaPunktow[0] = Math.pow(1.0 / (odleglosciDwuPkt[0] + odleglosciDwuPkt[1]), 2);
                lstWspolczynnikiDlaPunktow[1] = Math.pow(1.0 / (odleglosciDwuPkt[0] + odleglosciDwuPkt[2]), 2);

                double mianownik = lstWspolczynnikiDlaPunktow[0] + lstWspolczynnikiDlaPunktow[1];
                int kk = 2;
                int maxPktKalibracji = liczba_punktow - 1;

                if (maxPktKalibracji > 10) {
                    maxPktKalibracji = 10;
                }

                for (int j = 1; j < maxPktKalibracji; j = j + 2) {
                    punktSzer[0] = lwspolPosY[kk];
                    punktDlug[0] = lwspolPosX[kk];
                    pokaz_wspolrzedne_w_stopniach(punktSzer, punktDlug, mapaX, mapaY, dwa_punkty_ref[j], dwa_punkty_ref[j + 1]);
                    lwspolPosY[kk] = punktSzer[0];
                    lwspolPosX[kk] = punktDlug[0];

                    lstWspolczynnikiDlaPunktow[kk] = Math.pow(1.0 / (odleglosciDwuPkt[j] + odleglosciDwuPkt[j + 1]), 2);
                    mianownik += lstWspolczynnikiDlaPunktow[kk];
                    kk = kk + 1;
                } // for

                // oblicz wspolczynniki wagowe
                lstWspolczynnikiDlaPunktow[0] = lstWspolczynnikiDlaPunktow[0] / mianownik;
                lstWspolczynnikiDlaPunktow[1] = lstWspolczynnikiDlaPunktow[1] / mianownik;

                // pionoowa
                pSzerokosc[0] = lwspolPosY[0] * lstWspolczynnikiDlaPunktow[0] + lwspolPosY[1] * lstWspolczynnikiDlaPunktow[1];
                pDlugosc[0] = lwspolPosX[0] * lstWspolczynnikiDlaPunktow[0] + lwspolPosX[1] * lstWspolczynnikiDlaPunktow[1];

                kk = 2;
                for (int j = 1; j < maxPktKalibracji; j = j + 2) {
                    lstWspolczynnikiDlaPunktow[kk] = lstWspolczynnikiDlaPunktow[kk] / mianownik;
                    // PIONOWA W WZGLEDZIE KODRYNATY
                    pSzerokosc[0] += lwspolPosY[kk] * lstWspolczynnikiDlaPunktow[kk];
                    pDlugosc[0] += lwspolPosX[kk] * lstWspolczynnikiDlaPunktow[kk];
                    kk = kk + 1;
                } // for 
            }

// tylko dwa punkty kalibracyjne
            if (liczba_punktow == 2) {
                // znajdz dwa najblizsze punkty wzgledem siebie

                for (int j = 0; j < 2; j++) {
                    // Same two-pass nearest search as the geographic-to-map conversion, here on
                    // map distances.
                    minimum2 = 2000000000.0;
                    for (int i = 0; i < liczba_punktow; i++) {
                        odlegloscPunktPomiar[i] = odleglosc(mapaX, mapaY, punkty_kalibracji[i][0], punkty_kalibracji[i][1]);
                        if (odlegloscPunktPomiar[i] < minimum2 && odlegloscPunktPomiar[i] > punkt2Y) {
                            minimum2 = odlegloscPunktPomiar[i];
                            punkt1Y = i;
                        }
                    }
                    // zapamietaj najblizszy i drugi
                    odleglosciDwuPkt[j] = minimum2;
                    // zachowaj indeksy punktow kalibracyjnych
                    dwa_punkty_ref[j] = (int) punkt1Y;
                    punkt2Y = minimum2;
                }
                pokaz_wspolrzedne_w_stopniach(pSzerokosc, pDlugosc, mapaX, mapaY, dwa_punkty_ref[0], dwa_punkty_ref[1]);
            }
        } // void licz_polozenie_w_stopniach

        /**
         * Parses "degrees minutes", separated by whitespace, into decimal degrees, so "52 30"
         * gives 52.5. The wrong number of tokens returns 0. Degrees outside 0 to 180, or minutes
         * outside 0 to under 60, return the parsed degrees alone ("200 10" gives 200, "52 75"
         * gives 52). Unparsable text or null input returns -1.
         */
        public double licz_s_m_na_s(String wejscie) // Stopnie, Minuty na Stopnie . Dziesietne
        {
            double szerokosc = 0.0;
            try {

                String[] element = wejscie.trim().split("\\s+");
                if (element.length != 2) {
                    return 0.0;
                } else if (element[0].length() == 0 || element[1].length() == 0) {
                    return szerokosc;
                }

                szerokosc = Double.parseDouble(element[0]);
                if (szerokosc > 180.0 || szerokosc < 0.0) {
                    return szerokosc;
                }

                double ss = Double.parseDouble(element[1]);
                ss = ss / 60.0;
                if (ss >= 1.0 || ss < 0.0) {
                    return szerokosc;
                }
                szerokosc += ss;

            } catch (Throwable e) {
                return -1.0;
            }
            return szerokosc;
        }

        /**
         * Parses three tokens, so "52 30 45" gives 52 + 0.5 + 0.0125 = 52.5125. Seconds above
         * about 60.1 (0.0167 degree), or minutes plus seconds above one degree, return the degrees
         * alone. The 0 and -1 rules match licz_s_m_na_s.
         */
        public double licz_s_m_s_na_s(String wejscie) //  Stopnie, Minuty,Seundy na Stopnie . Dziesietne
        {
            double szerokosc = 0.0;
            try {

                String[] element = wejscie.trim().split("\\s+");
                if (element.length != 3) {
                    return 0.0;
                } else if (element[0].length() == 0 || element[1].length() == 0 || element[2].length() == 0) {
                    return szerokosc;
                }

                szerokosc = Double.parseDouble(element[0]);
                if (szerokosc > 180.0 || szerokosc < 0.0) {
                    return szerokosc;
                }

                double mm = Double.parseDouble(element[1]);
                mm = mm / 60.0;
                if (mm >= 1.0 || mm < 0.0) {
                    return szerokosc;
                }
                double ss = Double.parseDouble(element[2]);
                ss = ss / 3600.0;
                if (ss > 0.0167 || ss < 0.0) {
                    return szerokosc;
                }
                if (mm + ss > 1.0) {
                    return szerokosc;
                }
                szerokosc = szerokosc + mm + ss;
            } catch (Throwable e) {
                return -1.0;
            }

            return szerokosc;
        }

        /**
         * Plain decimal degrees; returns -1 on any parse failure or null input.
         */
        public double licz_s_na_s(String poz) { // jest w stopniach czyli przelicz na double
            double rezultat = -1.0;
            try {
                String pozycja = poz.trim();
                rezultat = Double.parseDouble(pozycja);
            } catch (Throwable e) {
                rezultat = -1.0;
            }
            return rezultat;
        }

        /**
         * Sets wsp_st as adaptuj_wsp_st does; the inline formula and the call compute the same
         * value. It then derives kat_odchylenie_mapy from two unit steps along the map's second
         * coordinate, one starting at (0,0) and one at (1,0). Needs at least two calibration
         * points.
         */
        public void licz_wsp_st() { // na podstawie porownania z jednym z punktow kalibracyjnych
            double lt1 = (punkty_kalibracji[0][2]) * Math.PI / 180;
            double lt2 = (punkty_kalibracji[0][2]) * Math.PI / 180;
            double lt3 = (punkty_kalibracji[0][2] + 1.0 / 60.0) * Math.PI / 180;
            double ln1 = (punkty_kalibracji[0][3]) * Math.PI / 180;
            double ln2 = (punkty_kalibracji[0][3] + 1.0 / 60.0) * Math.PI / 180;
            double ln3 = (punkty_kalibracji[0][3]) * Math.PI / 180;

            double d1, d2;

            d1 = Math.acos(Math.sin(lt1) * Math.sin(lt2) + Math.cos(lt1) * Math.cos(lt2) * Math.cos(ln1 - ln2));
            d2 = Math.acos(Math.sin(lt1) * Math.sin(lt3) + Math.cos(lt1) * Math.cos(lt3) * Math.cos(ln1 - ln3));
            wsp_st = d1 / d2;
            adaptuj_wsp_st();
            double bl;

            double[] x1 = new double[1];
            double[] x2 = new double[1];
            double[] y1 = new double[1];
            double[] y2 = new double[1];

            // The x buffers receive latitude and the y buffers longitude, so below, the ln
            // variables hold latitudes and the lt variables hold longitudes scaled by wsp_st.
            licz_polozenie_w_stopniach(0, 0, x2, y2);
            licz_polozenie_w_stopniach(0, 1, x1, y1);
            ln1 = x2[0];
            ln2 = x1[0];
            lt1 = y2[0] * wsp_st;
            lt2 = y1[0] * wsp_st;
            double di = odleglosc(ln1, lt1, ln2, lt2);
            // Angle in degrees whose sine is the scaled-longitude change divided by the whole step
            // length, negated when longitude grows along the step. A change of 0.6 scaled
            // longitude and 0.8 latitude gives asin(0.6), about 36.87. A zero-length step gives
            // NaN.
            bl = Math.asin(Math.abs(lt1 - lt2) / di) * 180 / Math.PI;
            if (lt1 < lt2) {
                bl = -bl;
            }

            licz_polozenie_w_stopniach(1, 0, x2, y2);
            licz_polozenie_w_stopniach(1, 1, x1, y1);
            ln3 = x2[0];
            ln1 = x1[0];
            lt3 = y2[0] * wsp_st;
            lt1 = y1[0] * wsp_st;
            di = odleglosc(ln3, lt3, ln1, lt1);
            double bl1 = Math.asin(Math.abs(lt3 - lt1) / di) * 180 / Math.PI;
            if (lt3 < lt1) {
                bl1 = -bl1;
            }
            // sredni kat
            kat_odchylenie_mapy = (bl + bl1) / 2.0;
        }

        /**
         * Finds the indices of the nearest and second-nearest calibration points to a
         * latitude/longitude, using squared scaled-degree distances. The second pass excludes the
         * first index but accepts an equal distance (>=), so a tie still yields two different
         * points. Fewer than two points yield 0 and 0.
         */
        public void najblizsze_punkty_kalibracyjne(int[] pPunkt1, int[] pPunkt2, double mapaSzerokosc, double mapaDlugosc) {

            double[] odleglosci = new double[liczba_punktow];
            double punkt1X = 0.0, punkt2X = -1.0;
            double maksimum;
            pPunkt1[0] = -1;
            pPunkt2[0] = 0;

            for (int i = 0; i < liczba_punktow; i++) {
                odleglosci[i] = Math.pow((mapaDlugosc - punkty_kalibracji[i][3]) * wsp_st, 2) + Math.pow(mapaSzerokosc - punkty_kalibracji[i][2], 2);
            }

            if (liczba_punktow >= 2) {
                for (int j = 0; j < 2; j++) {
                    maksimum = 2000000000.0;
                    for (int i = 0; i < liczba_punktow; i++) {
                        if (odleglosci[i] < maksimum && odleglosci[i] >= punkt2X && i != pPunkt1[0]) {
                            maksimum = odleglosci[i];
                            punkt1X = i;
                        }
                    }
                    if (j == 0) {
                        pPunkt1[0] = (int) punkt1X;
                    } else {
                        pPunkt2[0] = (int) punkt1X;
                    }
                    punkt2X = maksimum;
                }
            } else {
                pPunkt1[0] = 0;
                pPunkt2[0] = 0;
            }
        }

        /**
         * Euclidean distance in whatever units the caller passes, map units or scaled degrees.
         */
        public double odleglosc(double x1, double y1, double x2, double y2) {
            return Math.sqrt(Math.pow(Math.abs(x1 - x2), 2) + Math.pow(Math.abs(y1 - y2), 2));
        }

        /**
         * Geographic-to-map estimate from one pair. It projects the query to Mercator, measures
         * the angle and length ratio from the Mercator vector P1->P2 to P1->query, and applies
         * them to the map vector P1->P2 about P1. mapaSzerokosc[0] receives the column-0
         * coordinate and mapaDlugosc[0] the column-1 coordinate.
         */
        public void pokaz_wspolrzedne_w_pikselach(double sz1, double dl1, double[] mapaSzerokosc, double[] mapaDlugosc, int pPunkt1, int pPunkt2) {

            double ln1, lt1, ln2, lt2;
            ln1 = punkty_kalibracji[pPunkt1][0];
            lt1 = punkty_kalibracji[pPunkt1][1];
            ln2 = punkty_kalibracji[pPunkt2][0];
            lt2 = punkty_kalibracji[pPunkt2][1];

            // The parameters are reused to hold the query's Mercator y and x.
            sz1 = MercatorProjection.latToY(sz1);
            dl1 = MercatorProjection.lonToX(dl1);

            // The same fill as in pokaz_wspolrzedne_w_stopniach: it is skipped whenever row 0 of
            // the Mercator cache is non-zero and the cache holds liczba_punktow rows.
            if (punkty_kalibracji_merkator[0][0] == 0 || punkty_kalibracji_merkator.length < liczba_punktow) {
                if (punkty_kalibracji_merkator.length < liczba_punktow) {
                    punkty_kalibracji_merkator = new double[liczba_punktow][2];
                }
                for (int i = 0; i < liczba_punktow; i++) {
                    punkty_kalibracji_merkator[i][0] = MercatorProjection.latToY(punkty_kalibracji[i][2]);
                    punkty_kalibracji_merkator[i][1] = MercatorProjection.lonToX(punkty_kalibracji[i][3]);
                }
            }

            // punkty kalibracyjne i szukany punkt w rzucie Merkatora
            double Q1x = punkty_kalibracji_merkator[pPunkt1][1] * 1;
            double Q1y = punkty_kalibracji_merkator[pPunkt1][0];
            double Q2x = punkty_kalibracji_merkator[pPunkt2][1] * 1;
            double Q2y = punkty_kalibracji_merkator[pPunkt2][0];
            double Q3y = sz1;
            double Q3x = dl1 * 1;

            // oblicz kat
            double wqx = Q2x - Q1x;
            double wqy = Q2y - Q1y;

            double pqx = Q3x - Q1x;
            double pqy = Q3y - Q1y;

            double IpqI = Math.sqrt(Math.pow(pqx, 2) + Math.pow(pqy, 2));
            double IwqI = Math.sqrt(Math.pow(wqx, 2) + Math.pow(wqy, 2));
            double mianownik = IwqI * IpqI;
            double sinus = (wqx * pqy - pqx * wqy) / mianownik;
            double cosinus = (wqx * pqx + wqy * pqy) / mianownik;
            // przeskalujemy;
            double wspolczynnik = IpqI / IwqI;
            // P2 becomes its offset from P1, so the rotation below acts on the map vector P1->P2,
            // and the scaling then stretches it about P1.
            lt2 -= lt1;
            ln2 -= ln1;

            // obrot wektora miedzy punktami kalibracyjnymi na mapie
            double obrotX = ln1 + (ln2 * cosinus - lt2 * sinus);
            double obrotY = lt1 + (ln2 * sinus + lt2 * cosinus);

            // skalowanie
            mapaSzerokosc[0] = ln1 + wspolczynnik * (obrotX - ln1);
            mapaDlugosc[0] = lt1 + wspolczynnik * (obrotY - lt1);
        } // koniec pokaz_wspolrzedne_w_pikselach

        /**
         * Chooses a round scale-bar length. The point and a point one degree of latitude further
         * are converted to map positions. Their longitude is equal, so licz_odleglosc_metry gives
         * 111300 m and r is map units per metre. A bar of ldlugoscPasekSkali map units then spans
         * ileMetrow metres, and the largest table value below that is reported together with its
         * length in map units.
         */
        public void skaluj(double ldlugoscPasekSkali, double[] dlugoscPaskaSkaliPikselach, double[] lSkalowanie, double mapaSzerokosc, double mapaDlugosc) {

            double[] wspolczynniki = {0.0, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0, 20000.0, 50000.0, 100000.0, 200000.0, 500000.0, 1000000.0, 5000000.0, 10000000.0, 50000000.0, 10000000000.0};
            int wskaznik = 0;
            double mapaSzerokosc2 = mapaSzerokosc + 1.0;

            //odleglosc 
            double[] NewwpolzednMapaPunkt1X = new double[1];
            double[] NewwpolzednMapaPunkt2X = new double[1];
            double[] NewwpolzednMapaPunkt1Y = new double[1];
            double[] NewwpolzednMapaPunkt2Y = new double[1];

            licz_polozenie_na_rysunku(NewwpolzednMapaPunkt1X, NewwpolzednMapaPunkt1Y, mapaSzerokosc, mapaDlugosc);
            licz_polozenie_na_rysunku(NewwpolzednMapaPunkt2X, NewwpolzednMapaPunkt2Y, mapaSzerokosc2, mapaDlugosc);

            //liczymy współczynnik (ilość pikseli na metr)
            double r = odleglosc(NewwpolzednMapaPunkt1X[0], NewwpolzednMapaPunkt1Y[0], NewwpolzednMapaPunkt2X[0], NewwpolzednMapaPunkt2Y[0])
                    / licz_odleglosc_metry(mapaSzerokosc, mapaDlugosc, mapaSzerokosc2, mapaDlugosc);
            // ile metrow odpowiada dlugosci paska skali
            double ileMetrow = ldlugoscPasekSkali / r;
            // The loop stops at the first entry not below ileMetrow, then steps back one. For
            // example, r = 0.01 and a 150-unit bar give 15000 m; the loop stops at 20000 and the
            // result is 10000 m drawn as 100 units. An exact match such as 1000 gives 500. Beyond
            // the last entry the last one is used; at 0 or below, entry 0 is used.
            while (wskaznik < wspolczynniki.length && ileMetrow > wspolczynniki[wskaznik]) {
                wskaznik += 1;
            }
            if (wskaznik > 0) { wskaznik -= 1; }
            lSkalowanie[0] = wspolczynniki[wskaznik];
            dlugoscPaskaSkaliPikselach[0] = wspolczynniki[wskaznik] * r;
        } // public void skaluj

    }

}
