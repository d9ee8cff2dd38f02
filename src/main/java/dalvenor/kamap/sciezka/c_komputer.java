/*
 * Computes statistics for a recorded path of points and relates the path to a current position
 * read from the shared c_Opcje state. licz_dlugosc walks the points once to fill in the total
 * length, the distance left relative to the map position, the start and end times, an elevation
 * gain and a top speed. The two time methods divide those lengths by a speed, so licz_dlugosc must
 * run before them. The point-to-path methods find the shortest distance from the map position or
 * the GPS position to any segment of the path. ostrzegaj plays one of six raw clips chosen by two
 * integer codes.
 */
package dalvenor.kamap.sciezka;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.Arrays;

import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_komputer 
{
	 public Context context;
	 
	 public c_sciezka sciezka_o;       
	 /**
	  * In licz_dlugosc, 0 counts the remaining length from the path start; any other value counts
	  * it toward the path end.
	  */
	 public int odwroc;
	 public double pozostala_odleglosc;
	  
	 public double czas_poczatku;
	 public double czas_koncza;
	 public double cala_odleglosc;
     public double suma_przewyzszen;
     public double predkosc_max;
	    
     /**
      * cala_odleglosc is not set here and starts at the Java default of 0, so every result stays
      * zero until licz_dlugosc runs.
      */
     public c_komputer(Context context, c_sciezka sciezka)
     {
    	 sciezka_o=null;
         odwroc=0;
    	 pozostala_odleglosc=0;
         czas_poczatku=0;
         czas_koncza=0;
         suma_przewyzszen=0;
         predkosc_max=0;
    	  
    	 this.context=context;
    	 this.sciezka_o=sciezka;
     }
          
     
     //pamietac zeby wczesniej ustawić sciezke,odleglosc calkowita, i pozostala
     public double licz_czas_calosci(double predkosc)
     {
          // Metres become kilometres, so a speed in km per hour gives hours: 12500 m at 25 gives
          // 0.5. A zero speed gives Infinity or NaN rather than an exception, because this is
          // double division.
          return (cala_odleglosc/1000)/predkosc;
     }
     
     public double licz_czas_polostaly(double predkosc)
     {
          // Uses the remaining length from the last licz_dlugosc run.
          return (pozostala_odleglosc/1000)/predkosc;
     }
     
     public void licz_dlugosc()
     {
    	 // Any Throwable is swallowed, which leaves the fields as they were computed up to the
    	 // failure.
    	 try
    	 {
    		 double dl_1;
    		 double sz_1;
    		 int i;
    		 double dl;
    		 double sz;
    	 
    		 // These are placeholders only: the first point skips the i>0 block and then
    		 // overwrites them, so the first segment starts at point 0.
    		 dl_1 = c_Opcje.mapaDlugosc;
    		 sz_1 = c_Opcje.mapaSzerokosc;
    		   
    		 i=0;
    		 // Results are reset on every call, so repeated calls do not accumulate. A null path
    		 // leaves them at zero.
    		 cala_odleglosc= 0;
    		 pozostala_odleglosc = 0;
    		 suma_przewyzszen=0;
    		 predkosc_max=0;
    		   
    		 if (sciezka_o==null)
    		 {
    			 return;
    		 }
    		   
    		 // The huge start value makes the first point's distance to the map position the
    		 // initial minimum.
    		 double odleglosc_do_konca=1e42;
    		 double odleglosc_poprzedni_do_konca=0;
    		 double wys_t=0;
    		 double suma_wys=0;   
    		 double _przegl_max=0;
    		 double _przegl_czas=0;
    		 double _przegl_odleglosc=0;
    	  
    		 for (c_sciezka.punkt_sciezki ps : sciezka_o.sciezka) 
    		 {
    			 dl = ps.dlugosc;
    			 sz = ps.szerokosc;
    		   
    		     if (i>0)
    		     {    			 
    		    	 //liczenie odleglosci
    		    	 double odl = c_Opcje.dane_kalibracji.licz_odleglosc_metry(sz_1, dl_1, ps.szerokosc, ps.dlugosc);
    		    	 cala_odleglosc = cala_odleglosc + odl;
    		    	 pozostala_odleglosc = pozostala_odleglosc + odl;
    		    	  
    		    	 
    		    	 //sprawdzanie czy to najblizesza odleglosc do konca;
    		    	 //liczac od tej odleglosci pozostala bedzie mniejsza
    		    	 double odleglosc_do_konca_temp = c_Opcje.dane_kalibracji.licz_odleglosc_metry(ps.szerokosc, ps.dlugosc, c_Opcje.mapaSzerokosc,  c_Opcje.mapaDlugosc);
    		    	 // A point nearer to the map position restarts the remaining count with the
    		    	 // segment that leads to it. After the loop, pozostala_odleglosc is the path
    		    	 // length from that segment's first point to the end, and
    		    	 // odleglosc_poprzedni_do_konca is the straight distance from that point to
    		    	 // the map position.
    		    	 if (odleglosc_do_konca_temp<odleglosc_do_konca)
    		    	 {
    		    		 odleglosc_do_konca=odleglosc_do_konca_temp;
    		    		 pozostala_odleglosc=odl;
    		    		 odleglosc_poprzedni_do_konca=c_Opcje.dane_kalibracji.licz_odleglosc_metry(sz_1, dl_1, c_Opcje.mapaSzerokosc,  c_Opcje.mapaDlugosc);    		    		 
    		    	 }
    		    	 //da się jeszcez uprościć !!!    			 

    		    	 //SUMA PRZEWYZSZEN
    		    	 int wys = ps.wysokosc;
    		    	 suma_wys+=wys;
    		    	 // Altitudes are summed in blocks of 15 points ending at i = 15, 30, 45 and so
    		    	 // on. From i = 30 on, a rise of a block's average over the previous block's
    		    	 // average is added, and drops are ignored. Example: averages of 100 and then
    		    	 // 112 add 12.
    		    	 if (i%15==0)
    		    	 {
    		    		 if (i>20)
    		    		 {
    		    			 if (suma_wys>wys_t)
    		    			 {
    		    				 suma_przewyzszen=suma_przewyzszen+(suma_wys/15)-(wys_t/15);
    		    			 }
    		    		 }
    		    		 wys_t=suma_wys;
    		    		 suma_wys=0;
    		    	 }

    		    	 //PREDKOSC MAKSYMALNA   		     
    		    	 _przegl_odleglosc = _przegl_odleglosc + odl;
    		    	 // Every fifth point, the distance of the last five segments is divided by the
    		    	 // czas_rejestracji difference over 1000. Windows before i = 20, windows with
    		    	 // no positive elapsed time and windows of 50 or more are skipped. Example: 60
    		    	 // over 4 gives 15, which 3.6 turns into 54.
    		    	 if (i%5==0)
    		    	 {
    		    		 if (i>=20)
    		    		 {
    		    			 double _przegl_czas_delta = (ps.czas_rejestracji-_przegl_czas)/1000;
    		    			 if (_przegl_czas_delta>0)
    		    			 {
    		    				 double _przegl_predkosc = _przegl_odleglosc/_przegl_czas_delta;
    		    				 if (_przegl_predkosc>_przegl_max)
    		    				 {
    		    					 if (_przegl_czas_delta<50)
    		    					 {
    		    						 _przegl_max = _przegl_predkosc;
    		    					 }
    		    				 }
    		    			 }
    		    		 }
    		    		 // The window restarts at each multiple of 5 even when it is not
    		    		 // evaluated, so the window checked at i = 20 starts at point 15.
    		    		 _przegl_odleglosc=0;
    		    		 _przegl_czas=ps.czas_rejestracji;
    		    	 }
    		     }
     
    		     dl_1=dl;
    		     sz_1=sz;  
    		   
    		     if (i==0)
    		     {
    		    	 czas_poczatku =  ps.czas_rejestracji;
   
    		    	 //odleglosc doslownaPpocz do konca, z uwzgledeniem ze przez cala trase to minimum, na poczatku moze
    		    	 //wychodzic mniejsza niz odleglosc kolejnego punktu a wiec lepiej zgarnac starte min.
    		    	 double odleglosc_do_konca_temp = c_Opcje.dane_kalibracji.licz_odleglosc_metry(ps.szerokosc, ps.dlugosc, c_Opcje.mapaSzerokosc,  c_Opcje.mapaDlugosc);
    		    	 // At the first point, dl_1 and sz_1 already hold this point, so the stored
    		    	 // distance is from the start point itself and the remaining count is zeroed.
    		    	 if (odleglosc_do_konca_temp<odleglosc_do_konca)
    		    	 {
    		    		 odleglosc_do_konca=odleglosc_do_konca_temp;
    		    		 pozostala_odleglosc=0;
    		    		 odleglosc_poprzedni_do_konca=c_Opcje.dane_kalibracji.licz_odleglosc_metry(sz_1, dl_1, c_Opcje.mapaSzerokosc,  c_Opcje.mapaDlugosc);
    		    	 }
    		     }
    		     
    		     if (i==sciezka_o.sciezka.size()-1)
    		     {
    		    	 czas_koncza =  ps.czas_rejestracji;            
    		     }
    		     i=i+1;
    	     }
    		 if (_przegl_max>0)
    		 {
    		    predkosc_max = 3.6*_przegl_max;
    		 }
    	     // The final value is the straight hop from that earlier point to the map position
    	     // plus either the path length up to it (odwroc 0) or the length from it to the end.
    	     // Example: total 1000, tail 300 and hop 20 give 720 with odwroc 0, otherwise 320.
    	     pozostala_odleglosc = odleglosc_poprzedni_do_konca+((odwroc==0)?(cala_odleglosc - pozostala_odleglosc):pozostala_odleglosc);
    	 }
    	 catch (Throwable tr)
    	 {
    		 
    	 }
     }
     
     /**
      * Returns the distance from (x, y) to the segment (x1, y1)-(x2, y2). Callers pass szerokosc
      * as x and dlugosc as y, and dlugosc values are multiplied by wsp_st before the planar math.
      */
     public double licz_odleglosc_pukt_prosta(double x, double y, double x1, double y1, double x2, double y2) 
     {      
         //okansowac pisenia w ktorym akurat y mamy dlugosc a x szerokosc
         
          //przelicz y1 i y2 na metry od strony y,
          //przelicz y na metry
          if ((x1!=x2)||(y1!=y2))
          {
        	 double wsp_st = c_Opcje.dane_kalibracji.wsp_st;
             y = y*wsp_st;
             y1 = y1*wsp_st;
             y2 = y2*wsp_st;

             // prosta przez oba punkty: A*x + B*y + C = 0
             double A = y2-y1;
             double B = -1.0*(x2-x1);
             // C makes the line pass through (x1, y1), since A*x1 + B*y1 + C = 0.
             double C = (x2-x1)*y1 - (A*x1);

             // t is the projection parameter along the segment. Equal endpoints go to the else
             // branch, which keeps this denominator from being zero.
             double t = ((x-x1)*(x2-x1) + (y-y1)*(y2-y1)) / ((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
             double x2a = x1 + t*(x2-x1);
             double y2a = y1 + t*(y2-y1);
             
             // If the perpendicular foot lies inside the segment's bounding box, the perpendicular
             // distance |Ax+By+C|/sqrt(A²+B²) in scaled units is returned, multiplied by 111300.
             if (
                  (
                   (x2a>=x1)&&(x2a<=x2)
                   || 
                   (x2a>=x2)&&(x2a<=x1) 
                  )
                  &&
                  (
                   (y2a>=y1)&&(y2a<=y2)
                   ||
                   (y2a>=y2)&&(y2a<=y1)
                   )
                )
             {       
                 //czyli jak jest miedzy pktemem x1 i x2
                 //to liczy odleglosc spymetryczna
                 double PA = Math.abs(A*x+B*y+C);
                 double PB = Math.sqrt(A*A+B*B);
                 return (PA/PB)*111300;
             }      
           
             // Otherwise the nearer endpoint, chosen by squared scaled distance, is measured with
             // licz_odleglosc_metry after the wsp_st scaling is undone.
             double odl1 = Math.pow(Math.abs(x-x1),2) + Math.pow(Math.abs(y-y1),2);
             double odl2 = Math.pow(Math.abs(x-x2),2) + Math.pow(Math.abs(y-y2),2);

             if (odl1<odl2) 
             {
                 return c_Opcje.dane_kalibracji.licz_odleglosc_metry(x, y/wsp_st, x1, y1/wsp_st);
             }
             else
             {
                 return c_Opcje.dane_kalibracji.licz_odleglosc_metry(x, y/wsp_st, x2, y2/wsp_st);
             }

          }
          else
          {
              // For a degenerate segment this is the plain distance to the single point, using
              // unscaled dlugosc.
              double odl = c_Opcje.dane_kalibracji.licz_odleglosc_metry(x, y, x1, y1);      
              return odl;
          }
     }


     /**
      * Returns the minimum distance from the map position to the path, or 36000000 for a null path
      * or one with no points.
      */
     public double licz_odleglosc_punkt_trasa()
     {
         int i=0;
         double minimum=36000000;

         if (sciezka_o==null)
         {
              return minimum;
         }

          double dl = c_Opcje.mapaDlugosc;
          double sz = c_Opcje.mapaSzerokosc;

          double dl_1=0;
          double sz_1=0;

          for (c_sciezka.punkt_sciezki q : sciezka_o.sciezka)
          {
             //wez punkt
             //wez kolejny
             //oblicz odleglosc
             //zapamietaj
             if (i>0)
             {                
                 double odl = licz_odleglosc_pukt_prosta(sz, dl, sz_1, dl_1, q.szerokosc,q.dlugosc);
                 if (odl<minimum) minimum=odl;
             }

             dl_1=q.dlugosc;
             sz_1=q.szerokosc;  
             
             if (i==0)
             {
                 // At the first point both endpoints are equal, so this gives the direct distance
                 // to that point, and a one-point path still gets a result.
                 double odl = licz_odleglosc_pukt_prosta(sz, dl, sz_1, dl_1, q.szerokosc,q.dlugosc);
                 if (odl<minimum) minimum=odl;             
             }
             i=i+1;
          }
          return minimum;
     }

     /**
      * Same search as licz_odleglosc_punkt_trasa, measured from the GPS position held in
      * c_Opcje.gpsOpcje.
      */
     public double licz_odleglosc_punkt_trasa_gps()
     {
    	int i=0;
        double minimum=36000000;
        if (sciezka_o==null)
        {
           return minimum;
        }

        double dl = c_Opcje.gpsOpcje.dl_gpsOpcje;
        double sz = c_Opcje.gpsOpcje.sz_gpsOpcje;

        double dl_1=0;
        double sz_1=0;

        for (c_sciezka.punkt_sciezki q : sciezka_o.sciezka)
        {
           //wez punkt
           //wez kolejny
           //oblicz odleglosc
           //zapamietaj
           if (i>0)
           {
              
              double odl = licz_odleglosc_pukt_prosta(sz, dl, sz_1, dl_1, q.szerokosc,q.dlugosc);
              if (odl<minimum) minimum=odl;
           }

           dl_1=q.dlugosc;
           sz_1=q.szerokosc;  

           if (i==0)
           {           
              double odl = licz_odleglosc_pukt_prosta(sz, dl, sz_1, dl_1, q.szerokosc,q.dlugosc);
              if (odl<minimum) minimum=odl;                  
           }
           
           i=i+1;
        }
        return minimum;
     }
         

     /**
      * Sorts the caller's array in place. For an even length, the two middle values are averaged
      * with integer division: {4,1,3,2} gives (2+3)/2 = 2. An empty array makes m[-1] throw.
      */
     public int median(int[] m) 
     {
          Arrays.sort(m);
          int middle = m.length/2;
          if (m.length%2 == 0) 
          {
             int sum = m[middle-1] + m[middle];
             return sum/2;
          } 
          else 
          {
             return m[middle];
          }
     }

     public void ostrzegaj(int ile_jajdo, int rodzaj)
     {
        //rodzaj jako parametr bardzo brzydki liczy < wiec +
	    try
        {
	    	MediaPlayer mp;
	    	// rodzaj 1 with 0, 1 or 2 picks d1 to d3, and rodzaj 0 with 0 or 1 picks dc1 or dc2.
	    	// Every other combination falls through to dc3.
	    	if ((ile_jajdo==0)&&(rodzaj==1)) {mp = MediaPlayer.create(context, R.raw.d1);} else
	    	if ((ile_jajdo==1)&&(rodzaj==1)) {mp = MediaPlayer.create(context, R.raw.d2);} else
	    	if ((ile_jajdo==2)&&(rodzaj==1)) {mp = MediaPlayer.create(context, R.raw.d3);} else
	    	if ((ile_jajdo==0)&&(rodzaj==0)) {mp = MediaPlayer.create(context, R.raw.dc1);} else
		    if ((ile_jajdo==1)&&(rodzaj==0)) {mp = MediaPlayer.create(context, R.raw.dc2);} else
	                                         {mp = MediaPlayer.create(context, R.raw.dc3);} 
		    
		    // The completion listener releases each player once playback ends. If create returns
		    // null, the resulting exception is swallowed and nothing plays.
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		    {
		        public void onCompletion(MediaPlayer p)
		        {
		            p.release();
		        }
		    });
		    mp.start();
        }
        catch (Throwable e)
        {
        }
     }
  }
