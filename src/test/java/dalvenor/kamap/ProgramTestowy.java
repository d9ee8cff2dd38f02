package dalvenor.kamap;

import android.compat.Compatibility;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import dalvenor.kamap.gps.c_gpsOpcje;
import dalvenor.kamap_pro.c_Opcje;

/** Test support: a fresh start of the program's state, and a second small map in the maps folder. */
public class ProgramTestowy {

    /** What a new process gives: c_Opcje built once from the application (copies the bundled map). */
    public static void start() {
        c_Opcje.obiekt_pierwsze_uruchomienie = true;
        c_Opcje.wybranaMapa = null;
        c_Opcje.trwa_odtwarzanie = 0;
        c_Opcje.plik_mapy_tmp = " ";
        c_gpsOpcje.gps = null;
        // A device lets an app targeting 28 (the manifest) use getGpsStatus: change 144027538
        // (BLOCK_GPS_STATUS_USAGE) is on only for targets after R. Robolectric turns every change on.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long id) {
                return id != 144027538L;
            }
        });
        new c_Opcje(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes map "nazwa" (a 160x80 picture with a 80x40 level, 4 calibration points at its
     * corners, 50.0-50.05 N, 19.0-19.1 E) as nazwa.kmd/.kmp/.klb into Kamap/maps/nazwa/ and returns the folder.
     */
    public static File zainstalujMape(String nazwa) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Kamap/maps/" + nazwa);
        dir.mkdirs();
        zapisz(new File(dir, nazwa + ".kmd"), ("<?xml version=\"1.0\" encoding=\"windows-1250\"?>\n<mapa>\n<nazwa>" + nazwa
                + "</nazwa>\n<plik_mapy>" + nazwa + ".kmp</plik_mapy>\n<plik_kalibracji>" + nazwa + ".klb</plik_kalibracji>\n"
                + "<szerokosc_minimalna>50.0</szerokosc_minimalna>\n<dlugosc_minimalna>19.0</dlugosc_minimalna>\n"
                + "<szerokosc_maksymalna>50.05</szerokosc_maksymalna>\n<dlugosc_maksymalna>19.1</dlugosc_maksymalna>\n"
                + "<skala>50</skala>\n<klucz_aktywacyjny>123-456</klucz_aktywacyjny>\n</mapa>\n").getBytes("windows-1250"));
        ByteBuffer klb = ByteBuffer.allocate(4 * 32).order(ByteOrder.LITTLE_ENDIAN);
        double[][] punkty = {{0, 0, 50.0, 19.0}, {1, 0, 50.0, 19.1}, {0, 0.5, 50.05, 19.0}, {1, 0.5, 50.05, 19.1}};
        for (double[] p : punkty)
            for (double d : p) klb.putDouble(d);
        zapisz(new File(dir, nazwa + ".klb"), klb.array());
        zapisz(new File(dir, nazwa + ".kmp"), kmp());
        return dir;
    }

    /** The .kmp layout of kamap-pro-start.md B.4: two levels, every tile 10 red pixels then white per row. */
    static byte[] kmp() {
        int[][] poziomy = {{160, 80}, {80, 40}};
        byte[] kafel = new byte[80 * 4];
        for (int r = 0; r < 80; r++) {
            kafel[4 * r] = (byte) (1 << 2);
            kafel[4 * r + 1] = 10;
            kafel[4 * r + 2] = 0;
            kafel[4 * r + 3] = 70;
        }
        int naglowek = 235 + 4 * poziomy.length, kafle = 0;
        for (int[] p : poziomy) {
            int n = ((p[0] + 79) / 80) * ((p[1] + 79) / 80);
            naglowek += 20 + 8 * n;
            kafle += n;
        }
        ByteBuffer b = ByteBuffer.allocate(naglowek + kafle * kafel.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(12345).putInt(0).putInt(poziomy.length);
        for (int i = 0; i < 64; i++) b.put((byte) 255).put((byte) (i == 1 ? 0 : 255)).put((byte) (i == 1 ? 0 : 255));
        b.position(235 + 4 * poziomy.length);
        int pos = naglowek;
        for (int[] p : poziomy) {
            int kol = (p[0] + 79) / 80, wier = (p[1] + 79) / 80;
            b.putInt(0).putInt(p[1]).putInt(p[0]).putInt(wier).putInt(kol);
            for (int i = 0; i < wier * kol; i++, pos += kafel.length) b.putInt(pos - 31).putInt(kafel.length);
        }
        for (int i = 0; i < kafle; i++) b.put(kafel);
        return b.array();
    }

    static void zapisz(File f, byte[] dane) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(dane);
        }
    }
}
