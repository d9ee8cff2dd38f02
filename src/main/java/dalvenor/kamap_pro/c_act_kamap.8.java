package dalvenor.kamap_pro;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.util.ArrayList;
import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap.d3.rotationvectorcompass.RotationUpdateDelegate;
import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;

public class c_act_kamap extends AppCompatActivity implements RotationUpdateDelegate {


   public static c_mapa_data mapa;

    Button photoButton;
    Button backButton;
    Button buttonWyswietlZdjecia;
    Button photoButton2;
    Button buttonMenu;
    Button extraButton;
    Button infoButton;

    int bitmapPadding;

    double mapX = 0;
    double mapY = 0;
    int zoomLevel = 0;
    double skala = 1;

    long czasOstatniegoWyszukania = 0;
    boolean routeEditing = false;
    boolean czyCzujniki = false;
    int krokPrzesuniecia = 0;


    /**
     * View that draws the map bitmap and overlays photo, place and trip-point icons, all
     * positioned from relative map coordinates.
     */
    public class WidokMapa extends View {
        int mapOffsetX = 0;
        int lastZoomLevel;
        int lastScale = 0;

        int bitmapOffsetX = 0;
        int bitmapOffsetY = 0;
        int dragOffsetX;
        int dragOffsetY2;
        Bitmap mapBitmap;

        ArrayList<Bitmap> bitmapsA = new ArrayList<>();
        ArrayList<Bitmap> bitmapsB = new ArrayList<>();
        Bitmap photoBitmap;

        int viewWidth;
        int viewHeight;

        int pendingDrawCount;
        int cachedGridSize;

        // relative coordinates of the visible screen edges
        double edgeLeft = 0.0;
        double edgeBottom = 0.0;
        double edgeRight = 0.0;
        double edgeTop = 0.0;

        DrawableBitmapContainer bitmapContainer;


        /**
         * Draws the map, then the overlays, shifted by the current drag offset.
         */
        public void rysujPrzesunMape(
                Canvas canvas,
                int canvasOffsetX,
                int canvasOffsetY) {
            canvas.drawColor(Color.WHITE);

            // Unscaled path. Otherwise a centred window of viewSize * skala pixels is sampled and
            // stretched onto the view.
            if ((zoomLevel > 0) || (skala == 1)) {
                canvas.drawBitmap(mapBitmap,
                        0 - bitmapPadding + canvasOffsetX,
                        0 - bitmapPadding + canvasOffsetY,
                        null);
            }
            else {
                int skalowanaSzerokoscOkna = (int) ((double) viewWidth * skala);
                int skalowanaWysokoscOkna = (int) ((double) viewHeight * skala);

                // Left edge of that centred window. With container width 2000, view 1000 and skala
                // 1.5, the window is 1500 wide and starts at 250.
                int src1 = (int) (bitmapContainer.width / 2 - skalowanaSzerokoscOkna/2);
                int src2 = (int) (bitmapContainer.height / 2 - skalowanaWysokoscOkna/2);

                Rect destRect = new Rect(0, 0, viewWidth, viewHeight);
                // The window moves against the drag offset, so the map follows the finger.
                Rect srcRect = new Rect(src1 - canvasOffsetX, src2 - canvasOffsetY
                        , bitmapContainer.width - src1 - canvasOffsetX
                        , bitmapContainer.height - src2 - canvasOffsetY);
                canvas.drawBitmap(mapBitmap,
                        srcRect,
                        destRect,
                        null);

                // Screen edges are recomputed only on the scaled path, and before the overlays
                // below use them.
                oblicz_krawedzie_ekranu_wzgledne();
            }

            // Overlay order sets stacking: photos, then places, then trip points on top.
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
            // Trip points are hidden by the same flag as photos.
            if (c_Opcje.wyswietlaj_zdjecia == false) return;
            if (c_Opcje.wycieczkiOpcje.wycieczka == null) return;

            // Points up to a third of the visible span beyond the left and lower bounds still
            // count, because icons extend from their anchor. No margin is added past the right or
            // upper bound.
            double przedzialX = (edgeRight - edgeLeft) / 3;
            double przedzialY = (edgeTop - edgeBottom) / 3;

            double distX = przedzialX;
            double distY = przedzialY;

            // Relative x runs 0..1 across the image width, so relative y runs 0..height/width. A
            // 4000×3000 image gives sk 0.75.
            double sk = ((double) mapa.powiekszenia[zoomLevel].wys_obraz) / ((double) mapa.powiekszenia[zoomLevel].szer_obraz);


            for (c_wycieczkiOpcje.c_punkt_wycieczki p : c_Opcje.wycieczkiOpcje.wycieczka.punkty) {
                double x = p.polozenie_X;
                double y = p.polozenie_Y;

                // Points on or outside the map border are skipped.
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

                // Half the bitmap's excess over the view. Subtracting it turns bitmap pixels into
                // view pixels.
                int centerX = (w - viewWidth)/ 2;
                int centerY = (h - viewHeight) / 2;

                int X = polozenie_na_bitmapie_x(zwroc_polozenie_w_pikselach_na_rysunku_x(x)) - centerX + canvasOffsetX;
                int Y = polozenie_na_bitmapie_y(zwroc_polozenie_w_pikselach_na_rysunku_y(y)) - centerY + canvasOffsetY;

                // Scaled mode rescales the position and re-centres it. With skala 2 and a view
                // 1000 wide, srcW is 500 and the halved X moves right by 250.
                if ((zoomLevel <= 0) && (skala != 1)) {


                    X = (int) ((double) X / (double) skala);
                    int srcW = (int) ((double) viewWidth / skala);
                    X = X - (srcW - viewWidth) / 2;
                    Y = (int) ((double) Y / (double) skala);
                    int srcH = (int) ((double) viewHeight / skala);
                    Y = Y - (srcH - viewHeight) / 2;
                }

                Bitmap b = photoBitmap;

                int imageWidth = b.getWidth();
                int imageHeight = b.getHeight();

                Rect srcRect = new Rect(0, 0, imageWidth, imageHeight);

                int iconWidth = oblicz_szerokosc_ikony_foto();

                // The icon is a square whose bottom-left corner sits on the point.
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


                    X = (int) ((double) X / (double) skala);
                    int srcW = (int) ((double) viewWidth / skala);
                    X = X - (srcW - viewWidth) / 2;
                    Y = (int) ((double) Y / (double) skala);
                    int srcH = (int) ((double) viewHeight / skala);
                    Y = Y - (srcH - viewHeight) / 2;
                }

                // typ indexes bitmapsB in load order: 0 and 1.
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


                    X = (int) ((double) X / (double) skala);
                    int srcW = (int) ((double) viewWidth / skala);
                    X = X - (srcW - viewWidth) / 2;
                    Y = (int) ((double) Y / (double) skala);
                    int srcH = (int) ((double) viewHeight / skala);
                    Y = Y - (srcH - viewHeight) / 2;
                }

                // id_ico indexes bitmapsA in load order, 0 to 8. An index out of range is caught
                // below and the icon is skipped.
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
         * Fills the off-screen buffer with map tiles at zoom z around the absolute point
         * (panTargetAbsX, panTargetAbsY). bitmapPadding must not be zero, since it is the divisor
         * and tile step.
         */
        public void wypelnij_bitmape(int panTargetAbsX,
                              int panTargetAbsY,
                              int z,
                              Bitmap bitmap) {
            // Clears the buffer first, so tiles that fail to load or fall outside the loop stay
            // white instead of showing old content.
            bitmapContainer.drowWhite();

            // Rounds toward negative infinity, so a negative coordinate maps to the tile on its
            // left. With bitmapPadding 256, x = -300 gives tile -2 and x = 300 gives tile 1.
            int startImageX =
                    panTargetAbsX < 0 ? (panTargetAbsX - 1) / bitmapPadding - 1 : panTargetAbsX / bitmapPadding;
            int startImageY =
                    panTargetAbsY < 0 ? (panTargetAbsY - 1) / bitmapPadding - 1 : panTargetAbsY / bitmapPadding;

            // Pixel distance of the pan target past its tile's left or top edge. For x = -300 this
            // is |-300 - (-512)| = 212.
            int remainderX = Math.abs(panTargetAbsX - startImageX * bitmapPadding);
            int remainderY = Math.abs(panTargetAbsY - startImageY * bitmapPadding);

            int offsetX1 = bitmapContainer.width / 2 - remainderX;
            // Reduces offsetX1 modulo bitmapPadding to get where the first whole tile column
            // starts. With width 1024 and remainder 212: 512 - 212 = 300, giving offsetX 44.
            int offsetX = offsetX1 - offsetX1 / bitmapPadding * bitmapPadding;
            int offsetY1 = bitmapContainer.height / 2 - remainderY;
            int offsetY = offsetY1 - offsetY1 / bitmapPadding * bitmapPadding;
            // Number of whole tiles that fit after that offset. (1024 - 44) / 256 = 3, so tiles
            // piXMin to piXMin + 2 are loaded.
            int pwiXMax = (bitmapContainer.width - offsetX) / bitmapPadding;
            int pwiYMax = (bitmapContainer.height - offsetY) / bitmapPadding;
            int piXMin = startImageX - (bitmapContainer.width / 2 - offsetX) / bitmapPadding;
            int piXMax = piXMin + pwiXMax - 1;
            int piYMin = startImageY - (bitmapContainer.height / 2 - offsetY) / bitmapPadding;
            int piYMax = piYMin + pwiYMax - 1;

            // The pixel array is row-major, so skipping offsetY rows means skipping offsetY *
            // width entries.
            int loadX1 = offsetY * bitmapContainer.width;
            int tmpX1 = 0;
            for (int loadImageX = piXMin; loadImageX <= piXMax; loadImageX++) {
                int tmpY1 = 0;


                for (int loadImageY = piYMin; loadImageY <= piYMax; loadImageY++) {
                    try {
                        // The last argument is the flat index of the tile's top-left pixel in the
                        // array: column offsetX + tmpX1 * padding, row offsetY + tmpY1 * padding.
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
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    tmpY1++;
                }
                tmpX1++;
            }
            Bitmap bi = bitmapContainer.getBimap();
            // Records the absolute coordinate of the buffer's top-left corner, so the pan target
            // sits at the buffer centre.
            bitmapOffsetX = panTargetAbsX - bi.getWidth() / 2;
            bitmapOffsetY = panTargetAbsY - bi.getHeight() / 2;
        }

        /**
         * Screen x to relative map x: the offset from the view centre is scaled by skala and added
         * to mapX's pixel position. The int cast truncates toward zero.
         */
        public double zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_x(int x_ekranu) {
            int x = x_ekranu - viewWidth / 2;

            int polozenie_na_rysunku = zwroc_polozenie_w_pikselach_na_rysunku_x(mapX);

            int polozenie_na_rysunku2 = polozenie_na_rysunku + (int)(((double)x) * skala);

            return zwroc_polozenie_w_wartosciach_bezwzglednych_x(polozenie_na_rysunku2);
        }

        public double zwroc_polozenie_w_wartosciach_wzglednych_z_ekranu_y(int y_ekranu) {
            int y = y_ekranu - viewHeight / 2;

            int polozenie_na_rysunku = zwroc_polozenie_w_pikselach_na_rysunku_y(mapY);

            int polozenie_na_rysunku2 = polozenie_na_rysunku + (int)(((double)y) * skala);

            return zwroc_polozenie_w_wartosciach_bezwzglednych_y(polozenie_na_rysunku2);
        }

        /**
         * The add order fixes the icon indices used by id_ico and typ. Each call appends another
         * full set, but the first indices still point to the same images.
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


}
