/*
 * Keeps the gallery's photo list and works out where each photo lies on the selected map.
 * getPhotoList replaces the list with data from ImageUtils, loads each photo's coordinates, then
 * runs calculateLocations, which passes every photo to calculateLocationSingle. addPhoto does the
 * same for one new file and inserts it at the front. isFotoOnMap then reports whether any photo
 * was flagged as inside the map bounds.
 */
package dalvenor.kamap.spolecznosciowe.gallery;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import dalvenor.kamap.spolecznosciowe.ImageUtils;
import dalvenor.kamap.spolecznosciowe.Photo;
import dalvenor.kamap_pro.c_Opcje;

public class c_galeryOpcje {

    public ArrayList<Photo> photoList = new ArrayList<>();

    /**
     * Sorts newest first by comparing rhs to lhs: a photo modified at 200 comes before one
     * modified at 100.
     */
    Comparator<Photo> dateComparator = new Comparator<Photo>() {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            return Long.valueOf(new File(rhs.path).lastModified())
                    .compareTo(Long.valueOf(new File(lhs.path).lastModified()));
        }
    };

    /**
     * Any failure while building or placing the photo is printed and the photo is not added.
     */
    public void addPhoto(File file) {
        try {
            Photo p = new Photo(file);
            p.loadCoordinates();
            calculateLocationSingle(p);
            photoList.add(0, p);



        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The single-element arrays receive the two results of licz_polozenie_na_rysunku, which are
     * copied into polozenie_X and polozenie_Y.
     */
    public void calculateLocationSingle(Photo p) {
        if (p != null) {
            double[] dd_X = new double[1];
            double[] dd_Y = new double[1];


            try {
                Log.i("Zdjecia", "liczy lokacje");
                // A photo whose szerokosc is exactly 0 is skipped, leaving its position and
                // widoczny_na_mapie unchanged.
                if (p.szerokosc!=0) {
                    c_Opcje.dane_kalibracji.licz_polozenie_na_rysunku(dd_X, dd_Y, p.szerokosc, p.dlugosc);

                    p.polozenie_X = dd_X[0];
                    p.polozenie_Y = dd_Y[0];

                    // Bounds are inclusive on all four sides, so a photo lying exactly on a map
                    // edge counts as visible.
                    if (c_Opcje.wybranaMapa.szerokosc_minimalna<=p.szerokosc && c_Opcje.wybranaMapa.szerokosc_maksymalna>=p.szerokosc &&
                            c_Opcje.wybranaMapa.dlugosc_minimalna<=p.dlugosc && c_Opcje.wybranaMapa.dlugosc_maksymalna>=p.dlugosc) {
                        p.widoczny_na_mapie=true;
                    } else {
                        p.widoczny_na_mapie=false;
                    }
                }



            } catch (Throwable e) {
                e.printStackTrace();
            }


        }

    }


    public void calculateLocations() {
        Log.i("Zdjecia", "Wszedl do calculateLocation");
        if (photoList == null) {
            return;
        }

        if (photoList.size()>0) {

            // Errors are caught per photo, so one failing photo does not stop the rest from being
            // placed.
            for (Photo p : photoList) {

                try {
                    Log.i("Zdjecia", "liczy lokacje");
                    calculateLocationSingle(p);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void getPhotoList() {
        photoList = ImageUtils.getPhotoListData();
        for (Photo photo: photoList) {
            photo.loadCoordinates();
        }

        calculateLocations();

    }


    /**
     * Returns true at the first photo flagged as visible; an empty list or a thrown error gives
     * false.
     */
    public boolean isFotoOnMap() {
        try{
            for (Photo photo: photoList) {
                if (photo.widoczny_na_mapie) return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }



}
