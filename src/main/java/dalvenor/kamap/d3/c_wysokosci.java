/*
 * Builds, stores and reads back a grid of terrain heights, where each grid point is paired with
 * its position in map coordinates. utworz_plik_wysokosci finds the selected map's
 * latitude/longitude bounds from its calibration. wczytaj_wysokosci then cuts the matching window
 * out of a large little-endian height grid and turns each point into scaled map coordinates, and
 * zapisz_dane writes the result as a compact per-map .kal file. Later, czytaj_dane loads that
 * file, and przeskaluj_wysokosc rescales the heights around their mean. szukaj_polozenia and
 * zwroc_wysokosc then answer lookups against the shared arrays, whose size (max_px, max_py) and
 * scale (dzielnik) every step depends on.
 */
package dalvenor.kamap.d3;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import dalvenor.kamap.c_mapa_data;
import dalvenor.kamap_pro.c_Opcje;

public class c_wysokosci {

    /**
     * All three arrays are indexed [px][py]; pol_x and pol_y hold map coordinates multiplied by
     * dzielnik and truncated to short.
     */
    public short[][] pol_x, pol_y, wysokosc;
    public int max_px, max_py;
    private int lp_dl, lp_szer;
    /**
     * Scale between float map coordinates and the short values in pol_x and pol_y: 1000 or 10000,
     * chosen in wczytaj_wysokosci and saved in the file header.
     */
    private float dzielnik;
    private double r_szerokosc, r_dlugosc;
    double gridStep;
    public int wczytane = 0;
    /**
     * stosunek holds the map height given to utworz_plik_wysokosci until zapisz_dane overwrites it
     * with 10000 before writing the header.
     */
    public float stosunek = 2, max_wysokosc = 100, min_wysokosc = 99, wsp_korekty_wysokosci = 1.0f;
    public String plik_wysokosci = "", plik_wysokosci_polska = "";
    boolean cancelled = false;
    /**
     * Text form of the grid-point count divided by the map's first-level l_kol*l_wier product, set
     * in przeskaluj_wysokosc.
     */
    public String sg = "";


    /**
     * Stores the bytes reversed so that the buffer's default big-endian getInt decodes a
     * little-endian value, e.g. bytes 01 00 00 00 give 1; getInt needs at least four bytes, and
     * the one call in this class passes 4.
     */
    public static long readBytesLittle2Big(DataInputStream is, int bytesToRead) throws IOException {
        byte[] bb = new byte[bytesToRead];
        for (int i = 0; i < bytesToRead; i++) {
            bb[i] = is.readByte();
        }
        //znajduje wartosc
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesToRead);
        for (int i = 0; i < bytesToRead; i++) {
            byteBuffer.put(bytesToRead - 1 - i, bb[i]);
        }

        byteBuffer.rewind();
        //zwraca wartosc
        return byteBuffer.getInt();

    }
    /**
     * Same byte reversal for an 8-byte little-endian double, as used by the grid header in
     * wczytaj_wysokosci.
     */
    public static double readBytesLittle2Big_double(DataInputStream is) throws IOException {
        byte[] bb = new byte[8];
        byte[] b8 = new byte[8];
        for (int i = 0; i < 8; i++) {
            b8[i] = is.readByte();
        }
        for (int i = 0; i < 8; i++) { 	bb[i] = b8[i]; }
        //znajduje wartosc
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        for (int i = 0; i < 8; i++) {
            byteBuffer.put(7-i, bb[i]);
        }

        byteBuffer.rewind();
        //zwraca wartosc
        return byteBuffer.getDouble();

    }
    /**
     * Decodes a 4-byte little-endian float by reversing the bytes into a big-endian buffer.
     */
    public static float readBytesLittle2Big_float(DataInputStream is) throws IOException {

        byte[] bb = new byte[4];

        byte[] b4 = new byte[4];
        for (int i = 0; i < 4; i++) {
            b4[i] = is.readByte();
        }
        for (int i = 0; i < 4; i++) {      bb[i] = b4[i];   }
        //znajduje wartosc
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        for (int i = 0; i < 4; i++) {
            byteBuffer.put(3-i, bb[i]);

        }

        byteBuffer.rewind();
        //zwraca wartosc
        return byteBuffer.getFloat();

    }
    /**
     * Decodes a 4-byte little-endian int; the grid header in wczytaj_wysokosci reads its two
     * counts with it.
     */
    public static int readBytesLittle2Big_int(DataInputStream is) throws IOException {

        byte[] bb = new byte[4];

        byte[] b4 = new byte[4];
        for (int i = 0; i < 4; i++) {
            b4[i] = is.readByte();
        }
        for (int i = 0; i < 4; i++) {      bb[i] = b4[i];   }
        //znajduje wartosc
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        for (int i = 0; i < 4; i++) {
            byteBuffer.put(3-i, bb[i]);

        }

        byteBuffer.rewind();
        //zwraca wartosc
        return byteBuffer.getInt();

    }
    /**
     * Decodes a 2-byte little-endian short from the stream.
     */
    public static short readBytesLittle2Big_short(DataInputStream is) throws IOException
    {
        byte[] bb = new byte[2];
        byte[] b2 = new byte[2];
        for (int i = 0; i < 2; i++) {
            b2[i] = is.readByte();
        }
        for (int i = 0; i < 2; i++) { 	bb[i] = b2[i]; }
        //znajduje wartosc
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);

        for (int i = 0; i < 2; i++) {
            byteBuffer.put(1-i, bb[i]);
        }
        byteBuffer.rewind(); //zwraca wartosc
        return byteBuffer.getShort();
    }

    /**
     * Decodes the little-endian short starting at buf[od_ktorego], so od_ktorego+1 must be inside
     * buf; bytes E8 03 give 0x03E8 = 1000.
     */
    public static short read_buffor_Little2Big_short(byte[] buf,int od_ktorego)
    {
        byte[] bb = new byte[2];

        byte[] b2 = new byte[2];
        for (int i = 0; i < 2; i++) {
            b2[i] = buf[od_ktorego+i];
        }
        for (int i = 0; i < 2; i++) { 	bb[i] = b2[i]; }
        //znajduje wartosc
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        for (int i = 0; i < 2; i++) {
            byteBuffer.put(1-i, bb[i]);

        }

        byteBuffer.rewind();
        //zwraca wartosc
        return byteBuffer.getShort();
    }

    /**
     * The .kal path reuses the selected map's description file name with its extension replaced,
     * e.g. "mapa.txt" becomes sciezka+"mapa.kal"; a name without a dot makes substring throw.
     */
    public c_wysokosci()
    {
        String p=c_Opcje.wybranaMapa.plik_opisu;
        plik_wysokosci=c_Opcje.wybranaMapa.sciezka+p.substring(0, p.lastIndexOf("."))+".kal";
        plik_wysokosci_polska = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Kamap/maps/wysokosci.bin";
    }
    /**
     * For short inputs both bounds checks are always true, so each positive sample overwrites both
     * fields; przeskaluj_wysokosc recomputes them after the read loop anyway.
     */
    private void szukaj_min_max(float h)
    {
        if (h>0) {
            if (h > -999999) max_wysokosc = h;
            if (h < 1000000) min_wysokosc = h;
        }
    }
    /**
     * Stream fields shared by czytaj_dane and wczytaj_wysokosci, each of which reassigns and
     * closes them.
     */
    DataInputStream dis; FileInputStream fis; BufferedInputStream bis;

    /**
     * Returns false on any exception, including a missing file, and true after a full load or
     * after a stop3d abort.
     */
    public boolean czytaj_dane()
    {
        String nazwa=plik_wysokosci;
        try
        {
            fis = new FileInputStream(nazwa);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            try
            {
                // Header layout written by zapisz_dane: width int, height int, dzielnik float,
                // stosunek float, all little-endian, 16 bytes in total.
                max_px = (int)readBytesLittle2Big(dis,4);max_py = (int)readBytesLittle2Big(dis,4);
                dzielnik = readBytesLittle2Big_float(dis);
                stosunek = readBytesLittle2Big_float(dis);

                pol_x = new short[max_px][max_py];
                pol_y = new short[max_px][max_py];
                wysokosc = new short[max_px][max_py];

                // Only the first max_px*6 bytes of this buffer are used: one 6-byte record per
                // column.
                byte[] bb=new byte[max_px*10];
                ByteBuffer byteBuffer = ByteBuffer.allocate(2);
                // Rows are filled from the top index down, so the first stored row lands at py =
                // max_py-1.
                for (int py=max_py-1;py>=0;py--)
                {
                    // End of stream returns false, leaving the arrays partly filled.
                    if ( -1 == dis.read(bb,0,max_px*6)) {dis.close();  return false; }

                    for (int px=0;px<max_px;px++)
                    {
                        // An abort here returns true with the arrays partly filled and
                        // przeskaluj_wysokosc never run.
                        if (c_Opcje.stop3d == true) {dis.close(); return true;}
                        int po=6*px;
                        //wysokosc
                        byteBuffer.put(1, bb[po+0]);
                        byteBuffer.put(0, bb[po+1]);
                        byteBuffer.rewind();
                        wysokosc[px][py] = byteBuffer.getShort();
                        szukaj_min_max(wysokosc[px][py]);
                        //pol_x
                        byteBuffer.put(1, bb[po+2]);
                        byteBuffer.put(0, bb[po+3]);
                        byteBuffer.rewind(); //zwraca wartosc
                        pol_x[px][py] = byteBuffer.getShort();
                        //pol_y
                        byteBuffer.put(1, bb[po+4]);
                        byteBuffer.put(0, bb[po+5]);
                        byteBuffer.rewind(); //zwraca wartosc
                        pol_y[px][py] = byteBuffer.getShort();

                    }
                }
                przeskaluj_wysokosc(); //wysokosc minimalna i maksymalna
            }
            finally
            {
                dis.close();
            }
            return true;
        }
        catch (Throwable e3)  { return false; }

    }
    float wys=0;
    /**
     * Picks a height multiplier and a downward offset from the height range; e.g. a range of 250
     * gives 2.7 and -300, and smaller ranges get larger multipliers.
     */
    public void licz_wsp_korekty_wysokosci()
    {
        final float zakres=max_wysokosc-min_wysokosc;
        wys=zakres;
        if (zakres<100) { wsp_korekty_wysokosci=3.5f; korekta=-250; }
        else if (zakres<200) { wsp_korekty_wysokosci=3.0f; korekta=-200; }
        else if (zakres<300) { wsp_korekty_wysokosci=2.7f; korekta=-300; }
        else if (zakres<400) { wsp_korekty_wysokosci=2.7f; korekta=-400; }
        else if (zakres<600) { wsp_korekty_wysokosci=2.2f; korekta=-450; }
        else if (zakres<800) { wsp_korekty_wysokosci=2f; korekta=-450; }
        else if (zakres<1000) { wsp_korekty_wysokosci=1.5f; korekta=-500; }
        else if (zakres<1200) { wsp_korekty_wysokosci=1.2f; korekta=-500; }
        else if (zakres<1600) { wsp_korekty_wysokosci=1.0f; korekta=-650; }
        else if (zakres<2000) { wsp_korekty_wysokosci=0.9f; korekta=-620; }
        else { wsp_korekty_wysokosci=0.8f; korekta=-600; }

    }
    /**
     * Returns 0 if cancelled before rescaling, else 1 after every height is rescaled in place.
     */
    public int przeskaluj_wysokosc()
    {
        double av_h = 0, bias = 0;
        int py,px;

        for (px=0;px<max_px;px++)
        {
            for (py=0;py<max_py;py++)
            {
                av_h+=wysokosc[px][py];
                bias++;
            }
        }
        // With an empty grid bias is 0, so av_h becomes NaN.
        av_h /= bias;
        // The bounds start one unit around the mean and move only 10% of the way toward each
        // positive sample beyond them, which damps single outliers; e.g. max 201 and a sample of
        // 301 give 211.
        max_wysokosc = (float) av_h + 1;
        min_wysokosc = (float) av_h - 1;
        for (px=0;px<max_px;px++)
        {
            for (py=0;py<max_py;py++)
            {
                if(cancelled) return 0;
                float wy=wysokosc[px][py];
                if (wy>0)
                {
                    if (wysokosc[px][py] > max_wysokosc) max_wysokosc = max_wysokosc + (wysokosc[px][py] - max_wysokosc) * (float) 0.1;
                    if (wysokosc[px][py] < min_wysokosc) min_wysokosc = min_wysokosc + (wysokosc[px][py] - min_wysokosc) * (float) 0.1;
                }
            }
        }
        licz_wsp_korekty_wysokosci();

        int prx=1000,pry=1000;
        try{
            // Only the first zoom level's l_kol and l_wier are needed; if loading fails, both stay
            // at 1000.
            c_mapa_data mapa=new c_mapa_data();
            mapa.plik_mapy=c_Opcje.wybranaMapa.sciezka+c_Opcje.wybranaMapa.plik_mapy;
            mapa.wczytaj_mape();
            prx= (int) mapa.powiekszenia[0].l_kol;
            pry= (int) mapa.powiekszenia[0].l_wier;
        }
        catch (Throwable e4){}

        // Small maps or small grids get a doubled multiplier and a further 2000 downward shift.
        if (prx<24 || pry<24 || max_px<50 || max_py<50)
        {
            wsp_korekty_wysokosci=wsp_korekty_wysokosci*2;
            korekta-=2000;
        }
        // Integer division; a zero product would throw here, and czytaj_dane's catch turns that
        // into false.
        sg= Integer.toString(max_px*max_py/(prx*pry));

        // Each height becomes factor*(h - av_h) + korekta; e.g. with av_h 200, factor 2.7 and
        // korekta -300, a height of 250 gives 675 - 840 = -165.
        float dodaj=(float)(av_h*wsp_korekty_wysokosci)-korekta;
        for (px=0;px<max_px;px++)
        {
            for (py=0;py<max_py;py++)
            {
                // The cast to short truncates, and values outside the short range wrap.
                wysokosc[px][py]=(short)(wysokosc[px][py]*wsp_korekty_wysokosci-dodaj);
            }
        }
        return 1;
    }
    float korekta=0;

    /**
     * Finds grid index ranges covering the map rectangle x1..x2, y1..y2, writing px_1 and px_2 as
     * column bounds and py_1 and py_2 as row bounds into the one-element arrays.
     */
    public void szukaj_polozenia(float x1,float x2,float y1,float y2,int []px_1out,int []px_2out,int []py_1out,int []py_2out)
    {
        // Scaled the same way as pol_x and pol_y, so the comparisons below are in stored units.
        short px1=(short)(x1*dzielnik);
        short px2=(short)(x2*dzielnik);
        short py1=(short)(y1*dzielnik);
        short py2=(short)(y2*dzielnik);
        int px_m=max_px/2;
        // Initial guess assumes the coordinate grows roughly in proportion to the index; it is
        // clamped to 1..max_px-2 so that the first lookup stays in range.
        px_1out[0]=(short)(max_px*px1/dzielnik);
        py_2out[0]=(short)(max_py*py2/dzielnik);
        if (px_1out[0]>max_px-2) px_1out[0]=max_px-2;
        if (px_1out[0]<1) px_1out[0]=1;
        if (py_2out[0]>max_py-2) py_2out[0]=max_py-2;
        if (py_2out[0]<1) py_2out[0]=1;
        // The linear walks rely on pol_x growing with px along a row; they leave px_1 at the last
        // column at or left of x1, and a walk that runs off the grid leaves -1 or max_px.
        if (px1<pol_x[px_1out[0]][py_2out[0]])
        {
            for (px_1out[0]=px_1out[0]-1;px_1out[0]>=0;px_1out[0]--) if (pol_x[px_1out[0]][py_2out[0]]<px1) break;
        }
        else
        {
            // The walk starts one step left of the guess, then steps back once after passing x1.
            for (px_1out[0]=px_1out[0]-1;px_1out[0]<max_px;px_1out[0]++) if (pol_x[px_1out[0]][py_2out[0]]>px1) break;
            px_1out[0]--;
        }

        px_2out[0]=(short)(max_px*px2/dzielnik);
        if (px_2out[0]>max_px-2) px_2out[0]=max_px-2;
        if (px_2out[0]<1) px_2out[0]=1;
        // px_2 ends at the first column at or beyond x2, so [px_1, px_2] spans the requested
        // width.
        if (pol_x[px_2out[0]][py_2out[0]]>px2)
        {
            for (px_2out[0]=px_2out[0]-1;px_2out[0]>=0;px_2out[0]--) if (pol_x[px_2out[0]][py_2out[0]]<px2) break;
            px_2out[0]++;
        }
        else
        {
            for (px_2out[0]=px_2out[0]-1;px_2out[0]<max_px;px_2out[0]++) if (pol_x[px_2out[0]][py_2out[0]]>px2) break;

        }

        // Rows are searched in the middle column of the found range, relying on pol_y growing with
        // py down a column.
        px_m=(short)(((float)px_2out[0]+px_1out[0])/2);
        py_1out[0]=(short)(max_py*py1/dzielnik);

        if (py_1out[0]>max_py-2) py_1out[0]=max_py-2;
        if (py_1out[0]<1) py_1out[0]=1;

        // py_1 ends at the row at or just before y1, mirroring the px_1 search.
        if (py1<=pol_y[px_m][py_1out[0]])
        {
            for (py_1out[0]=py_1out[0]-1;py_1out[0]>=0;py_1out[0]--)
                if (pol_y[px_m][py_1out[0]]<py1) break;
        }
        else
        {
            for (py_1out[0]=py_1out[0]-1;py_1out[0]<max_py;py_1out[0]++)
                if (pol_y[px_m][py_1out[0]]>py1) break;
            py_1out[0]--;
        }
        // py_2 ends at the first row at or beyond y2; its earlier clamped guess served only as the
        // row for the column searches.
        if (py2<pol_y[px_m][py_2out[0]])
        {
            for (py_2out[0]=py_2out[0]-1;py_2out[0]>=0;py_2out[0]--)
                if (pol_y[px_m][py_2out[0]]<py2) break;
            py_2out[0]++;
        }
        else
        {
            for (py_2out[0]=py_2out[0]-1;py_2out[0]<max_py;py_2out[0]++)
                if (pol_y[px_m][py_2out[0]]>py2) break;

        }
    }

    /**
     * Returns 1 on success, 2 if the source grid file is absent, 3 if the window read fails, 4 if
     * writing or renaming fails, and 0 on any exception.
     */
    public int utworz_plik_wysokosci(float height)
    {

        try {
            cancelled=false;
            String out_nazwa=plik_wysokosci_polska;
            if (new File(out_nazwa).exists()==false) return 2;
            stosunek=height; // proporcje mapy wybieraja dzielnik w wczytaj_wysokosci

            double[] px_out=new double[1],py_out=new double[1];
            double sz_dol,sz_gor,dl_lew,dl_pra;
            // Corner (0,0) gives the left longitude and bottom latitude; (1,height) gives the
            // right longitude and top latitude; px_out carries latitude and py_out longitude.
            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(0,0,px_out,py_out); dl_lew=py_out[0];sz_dol=px_out[0];
            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(1,height,px_out,py_out); dl_pra=py_out[0];sz_gor=px_out[0];
            // The other two corners can only widen the right and top bounds.
            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(1,0,px_out,py_out); if (py_out[0]>dl_pra) dl_pra=py_out[0];
            c_Opcje.dane_kalibracji.licz_polozenie_w_stopniach(0,height,px_out,py_out); if (px_out[0]>sz_gor) sz_gor=px_out[0];
            //wczytuje siatke wysokosci dla obszaru mapy
            if (wczytaj_wysokosci(out_nazwa,sz_gor,sz_dol,dl_pra,dl_lew)!=1) return 3;

            //wpisuje punkty w tym zakresie ze max i min
            if(zapisz_dane(plik_wysokosci+'t')!=1) return 4;
            // Data goes to a temporary "...kalt" file first and is renamed over the .kal file, so
            // a failed write leaves no half-written .kal file behind.
            if(new File(plik_wysokosci+'t').renameTo(new File(plik_wysokosci))==false) return 4;

        }
        catch (Throwable e)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Returns 1 after filling all three arrays for the window d_lew..d_pr by d_dol..d_gr, and 0 on
     * open failure, cancellation or any exception.
     */
    public int wczytaj_wysokosci(String out_nazwa,double d_gr,double d_dol,double d_pr,double d_lew)
    {
        RandomAccessFile raf;

        try
        {
            fis = new FileInputStream(out_nazwa);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);
            // The stream reads the header while the random-access handle seeks to each row.
            raf = new RandomAccessFile(out_nazwa, "r");
        }
        catch (Throwable e1)
        {
            return 0;
        }

        try
        {
            // 32-byte header: top latitude, left longitude and grid step as doubles, then the
            // column and row counts as ints, all little-endian.
            r_szerokosc = readBytesLittle2Big_double(dis);
            r_dlugosc = readBytesLittle2Big_double(dis);
            gridStep = readBytesLittle2Big_double(dis);
            lp_dl = readBytesLittle2Big_int(dis); lp_szer = readBytesLittle2Big_int(dis);

            // First column inside the window and the number of steps to its right edge; e.g.
            // origin 14, step 0.5, window 15.2..17.1 gives px_1 = 3 (longitude 15.5) and max_px =
            // floor(1.6/0.5) = 3.
            int px_1=(int)Math.ceil((d_lew-r_dlugosc)/gridStep);
            int px_2=(int)Math.floor((d_pr-(r_dlugosc+gridStep*px_1))/gridStep);
            // Rows count downward from the top latitude, so the same pattern runs on latitude
            // differences.
            int py_1=(int)Math.ceil((r_szerokosc-d_gr)/gridStep);
            int py_2=(int)Math.floor((r_szerokosc-gridStep*py_1-d_dol)/gridStep);
            max_px=px_2;
            max_py=py_2;

            int py, px;
            double rx, ry;
            // Stored coordinates are shorts, so value*dzielnik must stay under 32767: with 10000
            // that allows coordinates up to about 3.27, so maps taller than 3 use 1000.
            if(stosunek>3)dzielnik=1000; else dzielnik=10000;

            pol_x = new short[max_px][max_py];
            pol_y = new short[max_px][max_py];
            wysokosc = new short[max_px][max_py];

            int poz_w_pliku; int szer_dobrana_mapa = lp_dl;
            // Calibration points are refreshed every max_px/10 columns; fewer than 10 columns
            // makes this 0, the modulo below throws, and the method returns 0.
            int blok_zapisu=max_px/10;
            int[] px_kal=new int[1],py_kal=new int[1];
            double[] py_out=new double[1];
            double[] px_out=new double[1];

            byte[] bb=new byte[max_px*2];

            for (py=0;py<max_py;py++)
            {
                poz_w_pliku=py_1+py;
                // Offset = header + full source rows before this one + columns left of the window,
                // at 2 bytes per sample.
                raf.seek(32L+poz_w_pliku*szer_dobrana_mapa*2+px_1*2);
                double rp_wys=r_szerokosc-poz_w_pliku*gridStep;
                //punkty kalibracyjne dla poczatku wiersza
                c_Opcje.dane_kalibracji.najblizsze_punkty_kalibracyjne(px_kal, py_kal, r_szerokosc-py*gridStep, r_dlugosc+gridStep*px_1);

                raf.read(bb,0,max_px*2);
                for (px=0;px<max_px;px++)
                {
                    if (cancelled) { try { dis.close(); raf.close(); } catch (Throwable e2) {} return 0; }
                    wysokosc[px][py] =read_buffor_Little2Big_short(bb,px*2);

                    double rp_dl=r_dlugosc+(px+px_1)*gridStep;
                    // px = 0 always matches, so each row's first lookup is replaced at its own
                    // latitude and longitude.
                    if(px%blok_zapisu==0)
                        c_Opcje.dane_kalibracji.najblizsze_punkty_kalibracyjne(px_kal, py_kal, rp_wys, rp_dl);
                    // The outputs cross over: py_out feeds rx and pol_x, and px_out feeds ry and
                    // pol_y.
                    c_Opcje.dane_kalibracji.pokaz_wspolrzedne_w_pikselach(rp_wys,rp_dl,py_out,px_out,px_kal[0],py_kal[0]);
                    ry=px_out[0];rx=py_out[0];
                    pol_x[px][py] = (short) (rx*dzielnik);
                    pol_y[px][py] = (short) (ry*dzielnik);

                }
            }
            // Close failures are ignored, so success is still reported.
            try { dis.close(); raf.close(); } catch (Throwable e2) {}

            return 1;
        }
        catch (Throwable e1)
        {
        }

        try { dis.close(); raf.close(); } catch (Throwable e2) {}
        return 0;
    }
    /**
     * Returns 1 after writing the header and all rows; it returns 0 and deletes the partial file
     * if writing fails or is cancelled.
     */
    public int zapisz_dane(String out_nazwa)
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(out_nazwa);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);

            try
            {
                int py, px;
                // Forces the header's second float to 10000 whatever stosunek held before.
                stosunek=10000;
                ByteBuffer byteBuffer = ByteBuffer.allocate(16);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // Same 16-byte little-endian header that czytaj_dane reads back.
                byteBuffer.putInt(max_px); byteBuffer.putInt(max_py); byteBuffer.putFloat(dzielnik); byteBuffer.putFloat(stosunek);
                dos.write(byteBuffer.array());

                byteBuffer = ByteBuffer.allocate(max_px*6);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                short []wys_wi=new short[max_px];
                // Rows are written from py = 0 upward, each as max_px records of height, pol_x and
                // pol_y, little-endian shorts.
                for (py=0;py<max_py;py++)
                {
                    for (px=0;px<max_px;px++)
                    {
                        // The integer division throws ArithmeticException, which sends control to
                        // the catch that deletes the partial file.
                        if(cancelled) {int a=0/0;}
                        byteBuffer.putShort(wysokosc[px][py]);
                        wys_wi[px]=wysokosc[px][py];
                        byteBuffer.putShort(pol_x[px][py]);byteBuffer.putShort(pol_y[px][py]);

                    }
                    dos.write(byteBuffer.array());
                    byteBuffer.clear();
                }
                dos.close();
            }
            catch (Throwable e)
            {
                dos.close();
                new File(out_nazwa).delete();
                return 0;
            }
        }
        catch (Throwable e)
        {
            return 0;
        }


        return 1;
    }

    /**
     * Writes one grid point's height and map coordinates into the one-element arrays.
     */
    public void zwroc_wysokosc(int px,int py,float []mapa_x,float []mapa_y,float []wysokosc)
    {
        // Indices outside the grid give height 0 but still return the coordinates of the nearest
        // edge point.
        if (px < 0 || px >= max_px || py < 0 || py >= max_py)
        {
            if (px < 0) px = 0;if (px >= max_px) px = max_px - 1;
            if (py < 0) py = 0;if (py >= max_py) py = max_py - 1;
            wysokosc[0] = 0;
        }
        else
        {
            wysokosc[0] = this.wysokosc[px][py];
        }

        // Undoes the storage scaling, e.g. pol_x 4500 with dzielnik 10000 gives 0.45.
        mapa_x[0] = pol_x[px][py] / dzielnik;
        mapa_y[0] = pol_y[px][py] / dzielnik;
    }

}
