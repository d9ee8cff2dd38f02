package dalvenor.kamap_pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;

public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {
    c_act_kamap activity;

    WidokMapa mapView;
    Button buttonMenu;
    Button backButton;
    int bitmapPadding;
    double buforSzerokosci[] = new double[1];
    int zoomLevel = 0;
    double skala = 1.0;
    boolean flagY = false;
    boolean active = true;
    public static c_mapa_data mapa;

    public class WidokMapa extends View {
        DrawableBitmapContainer bitmapContainer;
        Boolean resetPending = false;
        Boolean paused = false;
        double scaleB = 0;
        Bitmap cachedBitmap;
        int bitmapOffsetX = 0;
        int bitmapOffsetY = 0;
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

        ArrayList<Bitmap> bitmapsA = new ArrayList<Bitmap>();
        ArrayList<Bitmap> bitmapsB = new ArrayList<Bitmap>();

        double edgeLeft = 0, edgeBottom = 0, edgeRight = 0, edgeTop = 0;

        public WidokMapa(Context context) {  // Konstruktor
            super(context);
            this.mapOffsetX = 200;
            this.mapOffsetY = 200;
        }

        /**
         * Returns the screen point at distance r from srodek along bearing kat in degrees, rounded
         * to whole pixels.
         */
        private Point punktNaOkregu(Point srodek, double r, double kat) {
            double katrad;
            // Turns a compass bearing (0 = up, clockwise) into a math angle (0 = right,
            // counter-clockwise). Above 90 it adds 360 to keep the angle positive, e.g. kat 180
            // gives 270°, which points straight down.
            if(kat<=90.0){katrad=((90.0-kat)* (Math.PI/180.0));} else{katrad=((90.0+(360.0-kat))* (Math.PI/180.0));}
            double x, y;
            x = Math.cos(katrad) * r;
            y = Math.sin(katrad) * r;
            // Y is subtracted because screen y grows downward, so a bearing of 0 lands at srodek.y
            // - r.
            return new Point((int) Math.round(srodek.x + x), (int) Math.round(srodek.y - y));


        }

        /**
         * Draws the trip path when photos and path drawing are enabled and the path has at least
         * one point; a single point draws nothing.
         */
        private void rysujSciezkeWycieczki(Canvas canvas) {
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
            if (sciezka.sciezka.size() > 1){
                int start = 0;
                // i counts from 1 to size, so the last ten points always pass the distance filter
                // below. With fewer than ten points, stop is negative and every point is drawn.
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
                        // The wide translucent blue stroke goes first so the thin red line sits on
                        // top of it as a halo. Swapping the two calls hides the red line.
                        canvas.drawLine(xx1, yy1, xx2, yy2, p2);
                        canvas.drawLine(xx1, yy1, xx2, yy2, p);

                        // The anchor moves only when a segment is drawn, so skipped short steps
                        // add up until a point is more than 4 px from the last drawn one.
                        xx1 = xx2;
                        yy1 = yy2;
                    }
                }
            }

        }
        /**
         * Draws a line from waypoint Idx to the canvas centre. Does nothing when the list is null,
         * Idx is past the end, or rysuj is false. Any exception is swallowed, so only this line is
         * lost.
         */
        private void rysuj_idz_do(Canvas canvas, c_punkty punkty, int Idx, boolean rysuj) {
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
         * Draws every waypoint as a cross with its name; exceptions are swallowed so map drawing
         * goes on.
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
                // The cross arm is 1/40 of the shorter view side, e.g. 27 px on 1080x1920. Below
                // scale 1 it shrinks by (1 - skala): at skala 0.5 it becomes 13.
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
                // Density is capped at 1.2, so label text is 19 px (16 * 1.2, truncated) on dense
                // screens and scales down below density 1.
                float t = (float) activity.getResources().getDisplayMetrics().density;
                if (t > 1) {
                    t = (float) 1.2;
                }
                p3.setTextSize((int) (16 * t));
                p4.setTextSize((int) (16 * t));

                for (c_punkty.waypoint wp : punkty.punkty) {
                    int x = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(wp.polozenie_X));
                    int y = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(wp.polozenie_Y));
                    // A wide red cross goes under a thin green one that is 2 px shorter per arm,
                    // leaving a red rim.
                    canvas.drawLine(x, y, x - d2, y, p2);
                    canvas.drawLine(x, y, x + d2, y, p2);
                    canvas.drawLine(x, y, x, y - d2, p2);
                    canvas.drawLine(x, y, x, y + d2, p2);

                    canvas.drawLine(x, y, x - d2 + 2, y, p);
                    canvas.drawLine(x, y, x + d2 - 2, y, p);
                    canvas.drawLine(x, y, x, y - d2 + 2, p);
                    canvas.drawLine(x, y, x, y + d2 - 2, p);

                    // The name is drawn twice in white, offset by 2 px, and then in blue on top,
                    // giving an outlined label.
                    x = x + 3;
                    canvas.drawText(wp.nazwa, x - 2, y + d2 + 2, p4);
                    canvas.drawText(wp.nazwa, x + 2, y + d2 - 2, p4);
                    canvas.drawText(wp.nazwa, x, y + d2, p3);
                }
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Holds a row-major ARGB pixel buffer for a bitmap. Pixel (x, y) is at x + y * width. Width
     * and height are fixed at construction.
     */
    public class DrawableBitmapContainer {
        private Bitmap image;
        private int width;
        private int height;
        public int pixels[];

        public DrawableBitmapContainer(Bitmap image) {
            this.image = image;
            width = this.image.getWidth();
            height = this.image.getHeight();
            // The buffer starts at zero and is not filled from the image, so reads return only
            // what setPixel or the fill methods wrote.
            pixels = new int[width * height];
        }

        public int getHeight() {
            return image.getHeight();
        }

        public int getWidth() {
            return image.getWidth();
        }

        /**
         * No bounds check: an x of width or more wraps into the next row, and an index past the
         * end throws.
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

        public Bitmap getBimap() {
            // Copies the whole buffer into the bitmap, which must be mutable or Bitmap.setPixels
            // throws.
            image.setPixels(pixels, 0, width, 0, 0, width, height);
            return image;
        }

        /**
         * Clears the buffer to transparent and pushes it to the bitmap in one step.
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
     * Overlay view drawn above the map: scale, recording marker and crosshair. It also passes
     * touches through to mapView.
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

        /**
         * Allocates a square ARGB_4444 bitmap of side 3 * bitmapPadding. If this fails, for
         * example a side of zero or out of memory, all drawing in this view stays off.
         */
        public void Start(int Width, int Height) {
            try {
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
                // The crosshair is hidden only when flagY and active are both true. A throw in an
                // earlier step also skips the later ones.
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
            // The arm unit is 1% of the shorter side. The arms run from dl to 5*dl from the
            // centre, e.g. 10 to 50 px at 1080, which leaves a gap in the middle.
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

            // Reallocates the helper bitmap on every size change.
            Start(w, h);
        }

        public void rysujRejestracjeSciezki(Canvas canvas){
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
            // The dot radius is 2.5% of the shorter side. It sits 46*(density+0.5) px from the
            // right edge, e.g. 115 px at density 2.
            int dl = (int) (0.025 * hw);
            float gestosc = c_Opcje.context.getResources().getDisplayMetrics().density + 0.5f;

            int xx = (int) ((float)viewWidth-(float)(46.0*gestosc));
            int yy = (int)((float)dl*1.5);
            canvas.drawCircle(xx,yy,dl,p);
            // The white inner dot shows only while flagY is false.
            if(!flagY){
                p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setAlpha(220);
                canvas.drawCircle(xx,yy,dl/2,p);
            }

        }



        public void rysujSkale(Canvas canvas) {
            if (!c_Opcje.rysuj_skale) {
                return;
            }
            double sk_opt = pobierzSkaleEkranu() * 0.75;
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth((float)sk_opt);
            // These local arrays shadow the activity field of the same name, so the field is not
            // written here.
            double[] buforSzerokosci = new double[1];
            double[] bufforDlugosci = new double[1];
            int dlugosc;
            int hw;
            if (viewHeight > viewWidth) {
                hw = viewWidth;
            } else {
                hw = viewHeight;
            }
            // The nominal bar is 40% of the shorter side. zoomLevel must be a valid index into
            // mapa.powiekszenia.
            dlugosc = (int) (0.4 * hw);

            c_Opcje.dane_kalibracji.skaluj((skala * dlugosc) / mapa.powiekszenia[zoomLevel].szer_obraz, buforSzerokosci, bufforDlugosci,(c_Opcje.wybranaMapa.szerokosc_maksymalna+c_Opcje.wybranaMapa.szerokosc_minimalna)/2.0,(c_Opcje.wybranaMapa.dlugosc_maksymalna+c_Opcje.wybranaMapa.dlugosc_minimalna)/2.0);

            // The inner cast rounds the pixel length down to an even number before dividing by
            // skala, so dlugosc / 2 marks an exact middle tick.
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

            // The bar sits at 10% of the shorter side from the top, with ticks one fifth of that,
            // e.g. 108 and 21 px at 1080.
            int dl2 = hw / 10;
            int dl3 = dl2 / 5;


            paint.setColor(Color.WHITE);
            // White copies offset by ±1 px go under the black bar to outline it. The end tick
            // points up and the others point down.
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
            // Kilometres are truncated, so 1500 m shows as "1 km".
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
            // Every event goes to mapView first. Returning true keeps the whole gesture in this
            // overlay, whatever mapView returns.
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
