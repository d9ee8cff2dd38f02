/*
 * Turns a stream of GPS fixes into a smoothed heading and speed, a compass angle eased toward that
 * heading, a running average speed, and a validity flag for each fix. dodaj_dane keeps three-slot
 * heading and speed histories. It gets metres travelled from licz_odleglosc and the bearing from
 * licz_kat, whose east component is scaled by lonScale from licz_wsp, and then passes the smoothed
 * speed to dodaj_dane_predkosci for the average. licz_kat_rysuj reads z_kat and z_predkosc, so its
 * result follows only what dodaj_dane last produced. sprawdz_odczyt uses its own buffer of five
 * speeds and sets odczyt_prawidlowy.
 */
package dalvenor.kamap_pro.gps;

public class c_kat_predkosc
{
	int sampleCount = 3;
	/**
	 * Smoothed heading in degrees clockwise from north, rebuilt on each accepted dodaj_dane
	 * sample.
	 */
	public double z_kat = 0;
	public double z_predkosc = 0;
	public int numer_odczytu=0;
	
	double lastSampleTime = 0;
	double lastLat = 0;
	double lastLon = 0;
	/**
	 * Ratio of east-west to north-south distance per arc-minute, multiplied into longitude
	 * differences in licz_kat; dodaj_dane replaces it on its first accepted sample and then on
	 * every tenth.
	 */
	double lonScale = 0.638671875;
	int updateCounter = 0;
	
	double speedSum=0;
	public int liczba_sumy_predkosci=0;
	
	int readingIndex = 0;
	int readingCount = 0;
	double[] speedReadings = new double[5];
	double prevReadingLat=0;
	double prevReadingLon=0;
	/**
	 * Whole seconds, because the millisecond clock is divided as a long before conversion;
	 * sprawdz_odczyt rewrites it only when it resets the buffer.
	 */
	double lastReadingTime=System.currentTimeMillis() / 1000;
	public boolean odczyt_prawidlowy=false;
	
	/**
	 * Counts the first three speeds passed to dodaj_dane_predkosci, which are left out of the
	 * average.
	 */
	int warmupCount=0;
	
	public double kat_kompas_rysuj=0;
	private double kat_kompas_rysuj_stary=0;
	private double kat_kompas_stary=0;
	
	private double DegreeToRadian(double degree)
	{  return  degree / 57.29577951; }

	double normalizeAngle360(double angle) {
		// Wraps by a single 360 step, so it expects inputs between -360 and 720.
		if (angle > 360) angle -= 360;
		if (angle < 0) angle += 360;
		return angle;
	}

	double angleDifference(double targetAngle, double currentAngle)
	{
		double result;
		// Example: target 10, current 350 gives -340, which is shifted to +20, the short way round
		// through north.
		result = targetAngle - currentAngle;
		if (result > +180) result += -360;
		if (result < -180) result += +360;
		return result;
	}

	// średnia ważona dwóch kątów z uwzględnieniem przejścia przez 0/360, waga dotyczy drugiego kąta
	public double sredni_kat(double k1, double k2, double waga)
	{
		double wynik;
		// Swapping keeps k1 the larger angle and flips the weight so it still belongs to the
		// originally second angle.
		if (k1 < k2) { double t = k1; k1 = k2; k2 = t; waga = 1.0 - waga; }
		// Example: k1 350, k2 10, weight 0.5: k1 becomes -10 and the blend gives 0, not 180.
		if (k1 - k2 > 180) k1 -= 360;
		wynik = k1 * (1.0 - waga) + k2 * waga;
		if (wynik < 0) wynik += 360;
		return wynik;
	}

	// wygładza kąt rysowanego kompasu, współczynnik zależy od prędkości
	public void licz_kat_rysuj(double predkosc) 
	{ 
		 try{
		  double kat_ten;
		  kat_ten=z_kat;
		  double wsp;
		  wsp=0.20;
		  // Later checks override earlier ones, so their order decides the factor: predkosc 60
		  // with z_predkosc 50 ends at 0.01, while z_predkosc 0.5 with predkosc 30 ends at 0.001.
		  if (predkosc > 11.0) wsp = 0.1;  
		  if (z_predkosc < 2.5)     wsp = 0.05;
		  if (z_predkosc < 1.0) wsp=0.001;
		  if(predkosc > 55 && z_predkosc > 1) wsp=0.01;
		  // A jump of 45 degrees or more since the previous call leaves the drawn angle unchanged
		  // this time, but the stored heading still moves on, so a lasting change is followed from
		  // the next call.
		  int diff = (int)Math.abs(angleDifference(kat_kompas_stary, kat_ten));
		  kat_kompas_stary = kat_ten;
 		if(diff < 45)
		{
		// Moves a fraction wsp along the shortest arc: drawn 350, heading 10, wsp 0.2 gives 354.
		kat_kompas_rysuj = normalizeAngle360(kat_kompas_rysuj + wsp * angleDifference(kat_ten, kat_kompas_rysuj));
		diff = (int)Math.abs(angleDifference(kat_kompas_rysuj_stary, kat_kompas_rysuj));
		if(diff > 3) kat_kompas_rysuj_stary = kat_kompas_rysuj;
		}
	  }catch(Throwable e){}
	}

	public c_kat_predkosc()
	{
	try{	
			// The empty arrays assigned at the field declarations are set before this body runs,
			// and this body replaces them with zeroed arrays of sampleCount entries.
			speedHistory  =  new double[sampleCount];
			headingHistory  =  new double[sampleCount];
			for (int i = 0; i < sampleCount; i++)
			{
				headingHistory[i] = 0.0;
				speedHistory[i] = 0.0;
			}
	       }catch(Throwable e){}
	}

	public void dodaj_dane(double latitude, double longitude, double predkosc)
	{
	try{	
		double odleglos;
		double microseconds = System.currentTimeMillis() / 1000;
		double delta_time = microseconds - lastSampleTime;

		// Fixes within 1.5 seconds of the last accepted one are ignored, leaving history and
		// position untouched.
		if(delta_time <= 1.5) return;

		if (updateCounter % 10 == 0)
		lonScale = licz_wsp(latitude, longitude);

		updateCounter++;

		for (int i = sampleCount - 1; i > 0; --i)
		{
			headingHistory[i] = headingHistory[i - 1];
			speedHistory[i] = speedHistory[i - 1];
		}
	
		odleglos = licz_odleglosc(lastLat, lastLon, latitude, longitude);
		
		if(delta_time <= 0.0) delta_time = 1.0/10.0;

		speedHistory[0] = odleglos / delta_time * 3.6;

		headingHistory[0] = licz_kat(lastLat, lastLon, latitude, longitude);
		
		// licz_kat returns -1 when the position has not changed, so the previous heading is
		// repeated.
		if(headingHistory[0] == -1)
				   headingHistory[0]=headingHistory[1];
		
		z_kat = 0;
		z_predkosc =0.0;
		double suma_wag = 0.0;
		for (int i = 0; i < sampleCount; i++)
		{
			// Weights 1, 2 and 3 go to the newest, middle and oldest speed and sum to 6; speeds
			// 60, 30, 0 (newest first) give (60+60+0)/6 = 20.
			int wspolczynnik = i + 1;
			z_predkosc += wspolczynnik * speedHistory[i];
			suma_wag += wspolczynnik;
		}
		
		z_predkosc /= suma_wag;
		// The inner call weights the middle heading 2/3 against the oldest, and the outer call
		// weights the newest 2/3 against that blend, leaving about 0.67, 0.22 and 0.11 from newest
		// to oldest.
		z_kat = sredni_kat(sredni_kat(headingHistory[2], headingHistory[1],0.666666),headingHistory[0],0.666666);
		
		lastLat = latitude;
		lastLon = longitude;
		lastSampleTime = microseconds;
		dodaj_dane_predkosci(z_predkosc);
}catch(Throwable e){}
	}

	public void dodaj_dane_predkosci(double predkosc) 
	{
		// Speeds of 300 or more are dropped without advancing the warm-up count.
		if(predkosc < 300.0)
		{
	 	if (warmupCount > 2)
		 {     ++liczba_sumy_predkosci; speedSum+=predkosc;}
		else  ++warmupCount;
	  }
	}

	public double licz_kat(double y1, double x1, double y2, double x2)
	{  
		  double wynik=0;
		  double y=y2-y1;
		  double x=x2-x1;
		   x*=lonScale;
		   // Zero displacement has no direction, signalled by -1; on the north axis a positive y
		   // keeps the initial 0.
		   if(y ==0.0  && x == 0.0) return  -1.0f;
		   if (y == 0.0 || x == 0.0) {
		   if (y == 0) wynik = (x>0.0 ? 90.0 : 270.0);
		   else if (x == 0 && !(y>0.0)) wynik = 180;
		   return wynik;
		   }
		  // atan gives the angle from the north-south axis and the quadrant then picks the
		  // bearing: y 1, x -1 gives 45 and so 315.
		  double kat = Math.atan(Math.abs(x)/Math.abs(y));
		  kat*=57.29577951;
		  if (y<0 && x>0) wynik = 180 - kat;
		  else
		  if (y<0 && x<0) wynik = 180 + kat;
		  else
		  if (y>0 && x<0) wynik = 360 - kat;
		  else wynik=kat;
		  return wynik;
	 }

	 public double licz_odleglosc(double stala_szerokosc, double stala_dlugosc, double x, double y)
	 {
		 // Haversine distance with the earth radius in miles; multiplying by 1609 turns it into
		 // metres.
		 double RadOfEarth = 3958.75f;
		double  dlat = DegreeToRadian(x - stala_szerokosc);
		 double  dlng  = DegreeToRadian(y - stala_dlugosc);
		 double  a  = Math.sin(dlat/2) * Math.sin(dlat/2) + Math.cos(DegreeToRadian(stala_szerokosc)) * Math.cos(DegreeToRadian(x)) * Math.sin(dlng/2) * Math.sin(dlng/2);
		 double  c  = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		 double  distance  = RadOfEarth * c;
		 distance*=1609.0;
		 return  distance;
	}

	// stosunek odległości o jedną minutę kątową na wschód do odległości o jedną minutę na północ
	public double licz_wsp(double szerokosc_wejsciowa, double dlugosc_wejsciowa)
	{
		double  radiany=3.141592653589793;
		double  co_ile_stopni = 0.016666666666666666;
		double  szerokosc    = (szerokosc_wejsciowa) *radiany /180.0;
		double  szerokosc2   = (szerokosc_wejsciowa+co_ile_stopni) * radiany /180.0;
		double  dlugosc      = (dlugosc_wejsciowa)* radiany /180.0;
		double  dlugosc2     = (dlugosc_wejsciowa+co_ile_stopni) * radiany /180.0;
		double  odleglos_x ;
		double  odleglos_y;
		// Spherical law of cosines for one arc-minute east at the same latitude; the next
		// expression does one arc-minute north, and their ratio is close to the cosine of the
		// latitude, about 0.5 at 60 degrees.
		odleglos_x=Math.acos(Math.sin(szerokosc)* Math.sin(szerokosc) +
			             Math.cos(szerokosc) *Math.cos(szerokosc) *
			             Math.cos(dlugosc-dlugosc2));
		odleglos_y=Math.acos(Math.sin(szerokosc) *Math.sin(szerokosc2) +
			             Math.cos(szerokosc) *Math.cos(szerokosc2) *
						Math.cos(dlugosc-dlugosc));
		odleglos_x /= odleglos_y;
		return (odleglos_x);
	}

	 /// <summary>
         /// funkcja sprawdza czy odczyt nie jest zbyt odległy od poprzednich
         /// i ustawia odczyt_prawidlowy
         /// </summary>
     public void sprawdz_odczyt(double lat, double lon)
         {
	try{
            double t_actual = System.currentTimeMillis() / 1000;
		//aktualny czas w sekundach 
             double speed = 0;
             // dt counts from lastReadingTime, which changes only on a reset, not on each reading.
             double dt = t_actual - lastReadingTime;
            boolean error = true;
            int j;
            double sum;
            double avgSpeed = 0;
              //po dłuższej przerwie zaczynamy od nowa
            if (dt > 65) { readingIndex = 0; readingCount = 0; lastReadingTime = t_actual; }

            // With no earlier reading or no elapsed second, speed stays 0 and error stays true, so
            // the fix is flagged as not valid.
            if (readingCount > 0 && dt > 0)
            {
                double odleglosc = licz_odleglosc(lat, lon, prevReadingLat, prevReadingLon);
                //wylicz szybkość i porównaj z trzykrotną średnią poprzednich
                speed = (double)odleglosc / dt;
                for (sum = 0, j = 0; j < readingCount; j++)
                    sum += speedReadings[j];
                // The limit is three times the mean of the stored speeds: stored values 10, 12 and
                // 14 give 36 m/s, so 30 passes and 40 fails.
                avgSpeed = sum * 3.0;
                avgSpeed = avgSpeed / (double)readingCount;
                if (speed <= avgSpeed) error = false;
            }
            //buforuj x i y odczytu
            if (readingCount < 5) ++readingCount;
            ++readingIndex;
            readingIndex %= 5;
           prevReadingLat = lat;
            prevReadingLon = lon;
            speedReadings[readingIndex] = speed;
            odczyt_prawidlowy = !error;
	}catch(Throwable e){}
         } 

	public double srednia_predkosc()
	{
		return liczba_sumy_predkosci>0 ?  speedSum / liczba_sumy_predkosci : 0;
	}

	public void zeruj_sredna_predkosc()
	{
		speedSum=0;
		liczba_sumy_predkosci=0;
		// Clearing warmupCount means the next three speeds are skipped again.
		warmupCount=0;
	}

         double[] speedHistory  =  new double[]{};
         double[] headingHistory  =  new double[]{};
}
