/*
 * Turns successive latitude/longitude fixes into a smoothed heading and speed, judges whether each
 * fix is plausible, and keeps a running average speed. dodaj_dane shifts a three-slot history of
 * speed in km/h and bearing, then blends it into z_predkosc and z_kat. sprawdz_odczyt compares the
 * speed since the last fix with a five-slot buffer to set odczyt_prawidlowy, and licz_kat_rysuj
 * eases kat_kompas_rysuj toward z_kat. Times are whole seconds, because currentTimeMillis()/1000L
 * divides integers before the result becomes a double.
 */
package dalvenor.kamap.gps;

public class c_kat_predkosc {
    public double z_kat=0;
    public double z_predkosc=0;
    public int numer_odczytu=0;

    double lastReadingTime = 0;

    double [] speedBuffer;
    double [] angleBuffer;

    double lastLatitude=0;
    double lastLongitude=0;
    int bufferSize = 3;

    /**
     * Ratio applied to longitude differences before a bearing is computed. dodaj_dane recomputes
     * it with licz_wsp on its first accepted reading and on every tenth one after that.
     */
    double lonScale = 0.638671875;

    int callCounter = 0;
    private double DegreeToRadian(double degree) {
        return degree / 57.29577951;
    }
    public double kat_kompas_rysuj = 0;

    private double kat_kompas_rysuj_stary = 0; // jaki byl ostatni namalowany
    private double kat_kompas_stary = 0; // jaki byl ostatni odczytany
    double sumSpeed = 0;
    public int liczba_sumy_predkosci = 0;
    int skippedSpeedReadings = 0;
    int bufferIndex = 0;

    int sampleCount = 0;
    double speedSamples[] = new double[5];

    double lastSampleLatitude=0;
    double lastSampleLongitude=0;
    private boolean hasLastSample = false;

    double lastCheckTime=System.currentTimeMillis() / 1000L;
    public boolean odczyt_prawidlowy = false;





    /**
     * Applies one wrap only, so an input must lie between -360 and 720 to land in 0..360.
     */
    double normalizeAngle(double kat)
    {    double k=kat;
        if(k>360) k-=360;
        if(k<0) k+=360;
        return k;
    }

    /**
     * Signed shortest difference in the range -180..180: 350 and 10 give 340, which wraps to -20.
     */
    double angleDifference(double kat1, double kat2)
    {
        double k=kat1-kat2;
        if(k>180) k+=-360;
        if(k<-180) k+=360;
        return k;
    }

    public c_kat_predkosc ()
    {
        numer_odczytu = 0;
    try {

        speedBuffer = new double[bufferSize];
        angleBuffer = new double[bufferSize];
        for (int i = 0; i < bufferSize; i++) {
            angleBuffer[i] = 0;
            speedBuffer[i] = 0;
        }
    } catch (Throwable err)
    {}
    }


    public void dodaj_dane(double latitude, double longitude, double wsp)
    {
        double delay = 0.0;
        try {

        double readingTime = System.currentTimeMillis() / 1000L;
        delay = readingTime-lastReadingTime;
        // Because times are whole seconds, a reading is accepted only when at least 2 s have
        // passed since the last accepted one.
        if(delay > 1.5) {
            if(callCounter% 10==0)
            lonScale = licz_wsp(latitude,longitude);

            ++callCounter;

            for (int i = bufferSize - 1; i > 0; --i) {
                angleBuffer[i] = angleBuffer[i - 1];
                speedBuffer[i] = speedBuffer[i - 1];
            }

            // On the first accepted call the previous position is 0,0, so that speed is measured
            // from there; dodaj_dane_predkosci drops it if it is 300 km/h or more.
            double distance = licz_odleglosc(lastLatitude, lastLongitude, latitude, longitude);
            // Metres per second times 3.6 gives km/h: 50 m over 2 s is 90 km/h.
            speedBuffer[0] = (delay > 0) ? (distance / delay * 3.6) : (distance / 0.1 * 3.6);
            angleBuffer[0] = licz_kat(lastLatitude, lastLongitude, latitude, longitude);
            // licz_kat returns -1 when the position has not changed, so the previous bearing is
            // kept.
            if(angleBuffer[0]==-1)
            { angleBuffer[0] = angleBuffer[1]; } // jesli sie nie przemiescil

            double sumWsp = 0;

            z_kat = 0;
            z_predkosc = 0;

            // srednia wazona predkosci
            for (int i = 0; i < bufferSize; ++i) {
                // Slot 0 is newest and gets weight 1, while the oldest gets 3. With speeds 10, 20,
                // 30 (newest first) the result is (10+40+90)/6 ≈ 23.3.
                double wspol = i + 1;
                z_predkosc = z_predkosc + wspol * speedBuffer[i];
                sumWsp += wspol;
            }
            z_predkosc=z_predkosc/sumWsp;


            // Blends from oldest to newest, each step giving the newer bearing two thirds of the
            // weight: 0, 30, 60 (oldest first) gives 20, then about 46.7.
            double ostatni = angleBuffer[2];
            double ostatni2 = sredni_kat(ostatni, angleBuffer[1], 0.666666);
                ostatni = sredni_kat(ostatni2, angleBuffer[0], 0.666666);

            z_kat = ostatni;

            lastLatitude = latitude;
            lastLongitude = longitude;
            lastReadingTime = readingTime;

            dodaj_dane_predkosci(z_predkosc);
        }
        } catch (Throwable err)
        {}
    }

    public void dodaj_dane_predkosci(double predkosc)
    {
        // Speeds of 300 km/h or more are ignored. The else belongs to the inner if, so the first
        // three readings under 300 are only counted as skipped and later ones enter the sum.
        if(predkosc<300) /* nie uwzgledniaj artefaktow pomiarowych */
            if(skippedSpeedReadings>2)
                {
                    liczba_sumy_predkosci += 1;
                    sumSpeed+=predkosc;

                }
            else
                skippedSpeedReadings += 1;
    }




    /**
     * Compass bearing in degrees, clockwise from north, from the first point to the second, with
     * the longitude difference scaled by lonScale; it returns -1 for no movement. Equal positive
     * scaled differences give 45, a pure move south gives 180, and a pure move north keeps 0.
     */
    public double licz_kat(double lat, double lon, double lat2, double lon2) {
        double angle = 0;
        double latitude=lat2-lat;
        double longitude=lon2-lon;
        longitude*=lonScale;

        if (latitude == 0 && longitude == 0) //cialo spoczywa..
            angle = -1;

        else if ((latitude != 0) && (longitude != 0)) {

            double ilorazbokow = Math.abs(longitude) / Math.abs(latitude);
            angle = Math.atan(ilorazbokow);
            angle = 57.29577951 * angle; //zamien na stopnie

            if ((latitude < 0) && (longitude > 0))
                angle = 180.0 - angle;
            else if ((latitude < 0) && (longitude < 0))
                angle += 180;
            else if ((latitude > 0) && (longitude < 0))
                angle = 360.0 - angle;
        }
        else if (latitude == 0) {  // lewo prawo
            if (longitude > 0)
                angle = 90;
            else
                angle = 270;
        } else if ((longitude == 0) && !(latitude > 0))
            angle = 180;
        return (angle); // stopnie
    }


    public void licz_kat_rysuj( double dokladnosc)
    {
        try {
            double kat, k;
            // Later rules override earlier ones: accuracy 60 and speed 2 give 0.1, then 0.05, then
            // finally 0.01.
            double inc = 0.2; // domyslna przyrostowosc (od 0 do 1)

            if(dokladnosc>11) inc = 0.1; // zwolnij gdy dokladnosc jest gorsza niz 11m
            if(z_predkosc<2.5) inc=0.05;
            if(z_predkosc<1) inc =0.001;
            if(dokladnosc>55 && z_predkosc>1) inc=0.01;
            kat = z_kat;
            int roznica = (int) Math.abs(angleDifference(kat_kompas_stary, kat)); // czy duzy ruch czy sredni..
            kat_kompas_stary = kat;
            // A heading change of 45° or more since the previous call is not drawn.
            // kat_kompas_stary already holds the new heading, though, so if the change persists
            // the next call follows it.
            if (roznica < 45)
            {
                k = angleDifference(kat, kat_kompas_rysuj);
                // Moves a fraction inc along the shortest arc: drawn 350, target 10 and inc 0.2
                // give 354.
                k = kat_kompas_rysuj + inc * k;
                kat_kompas_rysuj = normalizeAngle(k);

                roznica = (int) Math.abs(angleDifference(kat_kompas_rysuj_stary, kat_kompas_rysuj));

                if (roznica > 3) //jesli sie jednak ruszyl spory kawalek
                    kat_kompas_rysuj_stary = kat_kompas_rysuj;
            }

        } catch (Throwable err)
        {}
    }


    /**
     * Haversine distance in metres, from an Earth radius of 3958.75 miles times 1609 metres per
     * mile.
     */
    public double licz_odleglosc(double lat, double lon, double lat2, double lon2) {
        double distance = 0;
        double latitude = DegreeToRadian(lat2-lat);
        double longitude = DegreeToRadian(lon2-lon);
        double a = Math.sin(latitude / 2) * Math.sin(latitude / 2) + Math.cos(DegreeToRadian(lat)) *
                Math.cos(DegreeToRadian(lat2)) * Math.sin(longitude / 2) * Math.sin(longitude / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        distance = c * 3958.75 * 1609.0;
        return (distance);
    }


    /**
     * Ratio of the great-circle angle for one arcminute of longitude to that for one arcminute of
     * latitude at the given point, roughly cos(latitude), so about 0.5 at 60°. dodaj_dane passes
     * latitude first and longitude second.
     */
    public double licz_wsp(double zSzerokosc, double zWysokosc) {
        double szer1, szer2;
        szer1 = Math.acos(Math.sin(zSzerokosc * Math.PI / 180) * Math.sin(zSzerokosc * Math.PI / 180)
                + Math.cos(zSzerokosc * Math.PI / 180) * Math.cos(zSzerokosc * Math.PI / 180) *
                Math.cos((zWysokosc * Math.PI / 180) - ((zWysokosc + (1.0 / 60)) * Math.PI / 180)));
        szer2 = Math.acos(Math.sin(zSzerokosc * Math.PI / 180) * Math.sin((zSzerokosc + (1.0 / 60)) * Math.PI / 180)
                + Math.cos(zSzerokosc * Math.PI / 180) * Math.cos((zSzerokosc + (1.0 / 60)) * Math.PI / 180) * Math.cos((zWysokosc * Math.PI / 180) - (zWysokosc * Math.PI / 180)));
        return (szer1 / szer2); //proporcja: X do Y = szer1 do szer2
    }


    /**
     * A reading is valid only when its speed in m/s is at most three times the mean of the stored
     * samples, or when none are stored yet. The first reading after a reset is never valid.
     */
    public void sprawdz_odczyt(double latitude, double longitude) {
        try {

            double newReadingTime = System.currentTimeMillis() / 1000L;
            double delay = newReadingTime - lastCheckTime;
            boolean result = false;

            double dist = 0;
            double speed = 0;

            // A gap of over 65 s since the previous sample clears the history.
            if (delay > 65) {
                bufferIndex = 0;
                sampleCount = 0;
                hasLastSample = false;
                lastCheckTime = newReadingTime;
            }


            // Two calls within the same second skip the speed test and leave the reading invalid,
            // yet the block below still stores a speed of 0.
            if (hasLastSample && (delay > 0)) {

                dist = licz_odleglosc(latitude, longitude, lastSampleLatitude, lastSampleLongitude);
                speed = dist / delay;
                double avgSpeed = 0;
                for (int i = 0; i < sampleCount; ++i) {
                    avgSpeed += speedSamples[i];
                }
                // The limit is three times the mean: stored speeds of 2, 4 and 6 m/s give a mean
                // of 4 and a limit of 12.
                avgSpeed *= 3.0;
                avgSpeed /= sampleCount; //max 3x srednia
                // With no samples yet the division is 0/0, but the sampleCount check decides first
                // and makes the reading valid.
                result = sampleCount == 0 || speed <= avgSpeed;
            }

            if (hasLastSample) {
                if (sampleCount < 5) ++sampleCount;
                // Circular buffer of five; once it is full, the oldest speed is overwritten.
                speedSamples[bufferIndex] = speed; // bufor kolowy predkosci
                ++bufferIndex;
                bufferIndex %= 5;
            }
            hasLastSample = true;
            lastSampleLatitude = latitude;
            lastSampleLongitude = longitude;
            lastCheckTime = newReadingTime;
            odczyt_prawidlowy = result;
        } catch (Throwable err)
        {}
    }


    // srednia wazona dwoch katow z uwzglednieniem przejscia przez 0/360 stopni
    public double sredni_kat(double kat1, double kat2, double x)
    {
        // Weighted mean of two bearings where the second argument gets weight x and the first gets
        // 1-x, whichever is larger. When they differ by more than 180°, the larger is lowered by
        // 360 so the mean follows the short arc: 350 and 10 with x 0.666666 give about 3.3.
        double avg = 0;

        if(!(kat1>=kat2))
            { avg=kat1; x = 1-x; kat1=kat2; }
        else { avg = kat2; }

        if((kat1 - avg)>180) kat1=-360+kat1;
        avg=kat1*(1-x) + avg*x;

        if(avg<0) avg=360+avg;

        return avg;
    }


    /**
     * Returns 0 when no speed has been summed yet.
     */
    public double srednia_predkosc()
    {
        double sredni = 0;
         if(liczba_sumy_predkosci>0)
         sredni = sumSpeed / liczba_sumy_predkosci;
        return sredni;
    }

    public void zeruj_sredna_predkosc()
    {
        // Also resets the skip counter, so the next three readings are skipped again before
        // averaging resumes.
        sumSpeed=0;
        liczba_sumy_predkosci=0;
        skippedSpeedReadings=0;
    }





}
