package dalvenor.kamap_pro;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.miejsca.c_miejsca;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.kamap.spolecznosciowe.gallery.GalleryActivity;

public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate
{
	
	c_act_kamap context;
	
	int bitmapPadding;    // w pixelach
	int zoomLevel = 0; // poziom powiekszenia/pomniejszenia
	double skala = 1.0;
	
	private Handler mHandler_roboczy = new Handler();
	
	Button infoButton;
	Button photoButton;
	Button photoButton2;
	Button backButton;
	Button buttonR;
	Button buttonWyswietlZdjecia;
	Button buttonEdycjaUsun;
	
	int iconSizeLevel = 100; // domyslnie ikony 100%
	boolean aktywny = false;
	long znacznikCzasu = 0L;
	boolean wlaczony = false;
	boolean zablokowany = false;
	int licznik = 0;
	
	// -------------------
	public class WidokMapa extends View
	{
		DrawableBitmapContainer bitmapContainer;
		Bitmap mapBitmap;
		Canvas mapCanvas;
		long lastClickTime;
		Bitmap bitmapIkony;
		
		int viewHeight;
		int viewWidth;
		int screenHeight;
		int pendingDrawCount;
		int cachedGridSize;
		int lastScale;
		int panX;
		
		int bitmap_padding_przesuniety = 0;
		int bitmap_padding_przesuniety_Y = 0;
		int mapOffsetX = 0;
		int mapOffsetY = 0;
		
		Boolean resetPending=false;
		Boolean paused=false;
	
		boolean bitmapReady=true;
		
		ArrayList<Bitmap> bitmapsA=new ArrayList<>();
		
		double edgeLeft = 0;
		double edgeBottom = 0;
		double edgeRight = 0;
		double edgeTop = 0;
		
		/**
		 * Allocates the off-screen map bitmap and its pixel container. If anything fails,
		 * bitmapReady is cleared, everything is released, and grafikaRunnable is posted to try
		 * again in 2 seconds, so a failed Start leaves no half-built bitmap behind.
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
					// The bitmap is larger than the view by bitmapPadding on every side. For
					// example, w=1080, h=1920 and padding 200 give 1480x2320. RGB_565 uses 2 bytes
					// per pixel, which halves memory against ARGB_8888 but has no alpha channel.
					mapBitmap = Bitmap.createBitmap(w + (c_act_kamap.this.bitmapPadding * 2), h + (c_act_kamap.this.bitmapPadding * 2), Bitmap.Config.RGB_565);
					
					try
					{
						bitmapContainer = new DrawableBitmapContainer(mapBitmap);
						Log.i("kat", "koncze");
					}
					catch (OutOfMemoryError outOfMemoryError)
					{
						Log.i("kat", "zaczynam_poprawka");
						// The container is retried only once, after a collection and a 500 ms
						// pause. A second OutOfMemoryError falls through to the outer catch and
						// its delayed retry.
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
					zaladuj_miejsca();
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
		 * Rotates point about the centre by angle degrees and mutates the given Point, which is
		 * also the return value. The compound subtraction truncates the centre's fraction to int.
		 * Example: centre (0,0), 90 degrees, (10,0) becomes (0,10).
		 */
		Point rotatePoint(double centerPointX, double centerPointY, double angle, Point point)
		{
			
			double angleInRadians;
			angleInRadians = Math.toRadians(angle);
			
			
			double cosTheta = Math.cos(angleInRadians);
			double sinTheta = Math.sin(angleInRadians);
			
			point.x -= centerPointX;
			point.y -= centerPointY;
			double x = point.x * cosTheta - point.y * sinTheta;
			double y = point.x * sinTheta + point.y * cosTheta;
			
			point.x = (int) (x + centerPointX);
			point.y = (int) (y + centerPointY);
			
			return point;
		}
		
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
					
					
					// Colours 0-2 draw a thin solid line over a 5 px outline at alpha 120. Colours
					// 3-5 draw only the outline at alpha 170. Any other value leaves p2 at the
					// default black colour.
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
								// Skips a point unless it moved more than 4 px on either axis from
								// the last drawn point. The last 10 points are always drawn.
								// xp_last only moves when a segment is drawn, so small steps add
								// up until they pass the threshold.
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
								
								// Keeps every tenth point plus all of the last 1000. For example,
								// with 5000 points it draws points 10, 20 ... 4000 and then 4001
								// to 5000. With 1000 points or fewer, s1 is not positive, so every
								// point passes.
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
				// If reading the options or building the paints throws, no arrow is drawn.
				return;
			}
			
			// Example for the medium arrow with screen scale 2: 2*0.8=1.6, so
			// head=(int)(75*1.6)=120, gowka=3, prymka=16, ostroga=16.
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
					
					// offs_ang points backwards from the heading. The arrow body extends from
					// center back by head, and the notch base2 sits ostroga short of the back
					// corners.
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
					
					Path path = new Path();
					path.setFillType(Path.FillType.EVEN_ODD);
					path.moveTo(tip.x, tip.y);
					path.lineTo(p3.x, p3.y);
					path.lineTo(base2.x, base2.y);
					
					path.lineTo(p2.x, p2.y);
					path.lineTo(tip.x, tip.y);
					path.close();
					// The fill goes first so the black outline stays on top of it.
					c.drawPath(path, fillPath);
					c.drawPath(path, p);
				}
			}
			catch (Exception e)
			{
			}
			
		}
		
		/**
		 * Swallows every Throwable, including the case where bitmapContainer is already null.
		 * mapBitmap still refers to the recycled bitmap afterwards, so it must not be drawn until
		 * Start allocates a new one.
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
			// The space between words is not counted toward the 15. Example: "Stare Miasto Rynek
			// Glowny" draws "Stare Miasto" (5+6=11) and "Rynek Glowny". Words after the second
			// line are dropped. A single word longer than 15 is drawn whole.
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
					// Advances one line height, which is ascent plus descent.
					y = (int) (pozycjaY + (-paint.ascent() + paint.descent()));
					linie++;
				} while (indeks < slowa.length && linie < 2);
			}
			catch (Throwable t)
			{
			}
		}
		
		/**
		 * Screen y grows downward, so the bottom edge comes from viewHeight and the top edge from
		 * 0. obsluz_klikniecie_foto uses these bounds with strict comparisons.
		 */
		public void oblicz_krawedzie_ekranu_wzgledne()
		{
			edgeLeft = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(0);
			edgeBottom = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(viewHeight);
			edgeRight = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(viewWidth);
			edgeTop = zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(0);
		}
		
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
										// The wide translucent outline is drawn first so the inner
										// line lies on top.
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
		
		/**
		 * The colour comes from each place's rodzaj.
		 */
		private void rysuj_wszystkie_szlaki(Canvas c)
		{
			if (!c_Opcje.rysuj_miejsca) return;
			
			for (c_miejsca.c_miejsce m : c_Opcje.miejsca.miejsca_lista_wyswietlane_szlaki)
			{
				rysuj_szlak(c, m.trasa, m.rodzaj, false, c_Opcje.rysuj_miejsca);
			}
		}
		
		/**
		 * Only the listed iconSizeLevel values scale the icon. Any other value keeps the full
		 * bitmap width. Example: level 100 on a 200 px icon gives (int)(200*0.45)=90.
		 */
		public int oblicz_szerokosc_ikony_foto()
		{
			double skala=1.0;
			
			if (c_act_kamap.this.iconSizeLevel==2) skala=0.14;
			else	if (c_act_kamap.this.iconSizeLevel==5) skala=0.18;
			else	if (c_act_kamap.this.iconSizeLevel==10) skala=0.24;
			else	if (c_act_kamap.this.iconSizeLevel==40) skala=0.3;
			else	if (c_act_kamap.this.iconSizeLevel==70) skala=0.4;
			else	if (c_act_kamap.this.iconSizeLevel==100) skala=0.45;
			else	if (c_act_kamap.this.iconSizeLevel==120) skala=0.7;
			
			
			int width = (int) ((double) bitmapIkony.getWidth() * (double) skala);
			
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

			
			// Requires bitmapsA to hold at least one bitmap. Example: level 100 on a 200 px icon
			// gives (int)(200*0.45*0.66)=59.
			int width = (int) ((double) bitmapsA.get(0).getWidth() * (double) skala * 0.66);
			
			return width;
		}
		
		public void obsluz_klikniecie_foto(int xp, int yp, int ww, int hh) {
			if (!c_Opcje.wyswietlaj_zdjecia) return;

			int width=oblicz_szerokosc_ikony_foto();
			
			int fullWidth=mapBitmap.getWidth();
			int fullHeight=mapBitmap.getHeight();
			// Half the extra bitmap size, so bitmap coordinates shift back to view coordinates.
			int partOfFullWidthLeft=(fullWidth-viewWidth) / 2;
			int partOfFullHeightTop=(fullHeight-viewHeight) / 2;
			
			int photoCounter=-1;
			for (Photo p : c_Opcje.galeryOpcje.photoList)
			{
				// Counts every photo, including ones off screen, so photoCounter stays the index
				// into photoList passed to the gallery. The first matching photo in list order
				// wins.
				photoCounter++;
				double photo_X=p.polozenie_X;
				double photo_Y=p.polozenie_Y;
				
				if (photo_X > edgeLeft &&  photo_X < edgeRight &&
								photo_Y > edgeBottom &&  photo_Y < edgeTop)
				{
					Point przekrentowanePozycjaMiejsca = new Point(
									polozenie_na_bitmapie_x(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_x(photo_X))
													// przesuniecie, bo bitmapa jest wieksza od ekranu
													- partOfFullWidthLeft,
									polozenie_na_bitmapie_y(c_act_kamap.this.zwroc_polozenie_w_pikselach_na_rysunku_y(photo_Y)) -
													partOfFullHeightTop);
					
					// korekta polozenia przy skali innej niz 1
					if (c_act_kamap.this.zoomLevel<=0) {
						if (c_act_kamap.this.skala!=1.0) {
							// Example: viewWidth 1000, skala 0.5, x 400 gives
							// 800-(2000-1000)/2=300.
							przekrentowanePozycjaMiejsca.x=(int) (przekrentowanePozycjaMiejsca.x/c_act_kamap.this.skala)-
											(((int) (viewWidth/c_act_kamap.this.skala))-(viewWidth))/2;
							przekrentowanePozycjaMiejsca.y=(int) (przekrentowanePozycjaMiejsca.y/c_act_kamap.this.skala)-
											(((int) (viewHeight/c_act_kamap.this.skala))-(viewHeight))/2;
						}
					}
					
					// A hit needs the tap less than one icon width to the right of, and above, the
					// photo point. The point is therefore the icon's bottom-left corner.
					if (xp-przekrentowanePozycjaMiejsca.x>0 && xp-przekrentowanePozycjaMiejsca.x<(width)) {
						if (przekrentowanePozycjaMiejsca.y-yp>0 && przekrentowanePozycjaMiejsca.y-yp<(width)) {
							
							long temp = System.currentTimeMillis();
							// Taps within 2 seconds of the last gallery opening are ignored.
							if ((temp - lastClickTime) < 2000) {
								return;
							}
							
							lastClickTime = temp;
							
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
		
		
	}



}
