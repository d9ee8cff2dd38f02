/*
 * Lists the maps found on external storage and lets the user delete one, then closes with a result
 * for the calling screen. onCreate loads the map set through c_Opcje, answers each failing
 * ReadMaps code with a dialog, and otherwise fills a filterable list through CustomAdapter. A tap
 * resolves the row back to its index in c_Opcje.Mapy. The base map and the map in use only produce
 * a toast and an exit. Any other map goes through a confirmation dialog that deletes its three
 * files and possibly its folder. Every finish is preceded by a result Intent carrying a funkcja
 * extra.
 */
package dalvenor.kamap.menu;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Vector;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

@SuppressWarnings("unused")
public class c_act_usunMapa extends ListActivity {

    /**
     * Second-line text for each row, kept parallel to the titles; onCreate fills every entry with
     * an empty string.
     */
    String[] details;
    /**
     * Index into c_Opcje.Mapy of the map to delete; onListItemClick sets it just before
     * createUsunDialog reads it.
     */
    int selectedIndex;
    /**
     * Scratch field holding the row last built in onCreate's loop.
     */
    RowData row;
    c_Opcje options;
    String basePath = Environment.getExternalStorageDirectory().getPath() + "/";

    private LayoutInflater mInflater;
    /**
     * Rows backing the adapter, added in title order; onListItemClick relies on that order to turn
     * a row back into a map index.
     */
    private Vector<RowData> data;
    /**
     * Set when onCreate shows a ReadMaps error dialog.
     */
    Boolean errorShown = false;

    /**
     * Opens the map list screen with request code 1111, the one code onActivityResult handles.
     */
    public void wybierz_mape() {
        Intent zamiar = new Intent(this.getApplicationContext(), c_act_spisMap.class);
        startActivityForResult(zamiar, 1111);
    }

    public void pobierz_mape() {

    }

    private void createUsunDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with the back key, so only one of its two buttons closes
        // it.
        builder.setMessage("Czy chcesz skasować mapę " + c_Opcje.Mapy.get(selectedIndex).nazwa + "?").setCancelable(false)
                .setPositiveButton(R.string.mapa_skasuj_buton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The map is taken before ReadMaps re-reads the list, so the folder
                            // path used below still belongs to the map being deleted.
                            c_Opcje.Mapa mapa = c_Opcje.Mapy.get(selectedIndex);
                            // File.delete returns false rather than throwing when a file is
                            // missing, so one absent file does not stop the other deletions.
                            new File(mapa.sciezka + "/" + mapa.plik_opisu).delete();
                            new File(mapa.sciezka + "/" + mapa.plik_mapy).delete();
                            new File(mapa.sciezka + "/" + mapa.plik_kalibracji).delete();
                            c_Opcje options = new c_Opcje();
                            options.ReadMaps();
                            // the map folder itself is removed unless it is one of the main map folders
                            String str = mapa.sciezka.substring(0, mapa.sciezka.length() - 2);
                            String str2 = mapa.sciezka.substring(str.lastIndexOf('/'), mapa.sciezka.length() - 1);
                            if (!str2.toLowerCase().equals("/maps")
                                    && !str2.toLowerCase().equals("/kamap")) {
                                // File.delete removes a directory only when it is empty, so any
                                // leftover file keeps the folder in place.
                                new File(mapa.sciezka).delete();
                            }
                            Toast.makeText(getApplicationContext(), R.string.mapa_skasuj_skasowana, Toast.LENGTH_LONG).show();
                        } catch (Throwable e) {
                            Log.e("Mapy", "Nie udało się skasować mapy", e);
                            Toast.makeText(getApplicationContext(), "Nie udało się skasować mapy", Toast.LENGTH_LONG).show();
                        }
                        // Reached whether or not the deletions succeeded, since every error above
                        // is reported but not rethrown.
                        Intent zamiar = new Intent();
                        // Unlike the exits in onListItemClick, this one sends wyjdz "nie" along
                        // with result code 1111.
                        zamiar.putExtra("wyjdz", "nie");
                        zamiar.putExtra("funkcja", "zaladuj_mape");
                        setResult(1111, zamiar);
                        finish();

                    }
                });
        builder.setNegativeButton(R.string.anuluj, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1111, from wybierz_mape, is handled; other codes are ignored.
        switch (requestCode) {
            case 1111: {
                try {
                    String odp = data.getStringExtra("wyjdz");
                    if (odp != null) {
                        // Only an explicit "tak" from the child closes this screen too, passing
                        // funkcja through with result code 1 instead of 1111; any other reply
                        // leaves this screen open.
                        if (odp.compareTo("tak") == 0) {
                            Intent zamiar = new Intent();// Tworzymy obiekt intencji
                            zamiar.putExtra("wyjdz", "tak");
                            String odp2 = data.getStringExtra("funkcja");
                            if (odp2 != null) {
                                // Dodajemy do intencji parametry
                                zamiar.putExtra("funkcja", odp2);
                            } else {
                                zamiar.putExtra("funkcja", "nic");
                            }
                            setResult(1, zamiar);
                            finish();
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, such as a null data Intent making getStringExtra throw, exits
                    // the same way with funkcja "nic".
                    Intent zamiar = new Intent();// Tworzymy obiekt intencji
                    zamiar.putExtra("wyjdz", "tak");
                    zamiar.putExtra("funkcja", "nic");
                    setResult(1, zamiar);
                    finish();
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_menu);

        // The instance is not kept; only the constructor call with the application context happens
        // here, before the static c_Opcje members are used.
        new c_Opcje(getApplicationContext());
        // startActivity does not block, so this screen goes on loading beneath the playback view.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent i = new Intent(this.getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }
        options = new c_Opcje();
        // ReadMaps returns 1 on success; -1, -2 and -3 each get their own error dialog and any
        // other value shows nothing. On any failure no adapter is set, so the list stays empty.
        int wynik = options.ReadMaps();
        if (wynik != 1) {
            if (wynik == -1) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Nie znaloziono śladu");
                alertDialogBuilder.setMessage("Nie wykryto w twoim urządzeniu pamięci zewnętrzej.");
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.show();
                errorShown = true;
            }
            if (wynik == -2) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Brak dostępu");
                alertDialogBuilder.setMessage("Aplikacja nie była w stanie przeczytać żadnych plików z pamięci zewnętrznej.");
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.show();
                errorShown = true;
            }
            if (wynik == -3) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Brak plików map");
                alertDialogBuilder.setMessage("Nie odnaleziono żadnej mapy");
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.show();
                Log.e("Mapy", "Nie odnaleziono żadnej mapy");
                errorShown = true;
            }
        } else {
            // maps found, populate list
            String[] titles = options.CzytajDane();
            // Every detail is empty, so getView renders each row as a single centred title.
            details = new String[titles.length];

            for (int i = 0; i < titles.length; i++)
                details[i] = "";

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            data = new Vector<RowData>();
            for (int i = 0; i < titles.length; i++) {
                try {
                    row = new RowData(titles[i], details[i]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Rows are appended in title order, so index i in data matches title i.
                data.add(row);
            }
            CustomAdapter adapter = new CustomAdapter(this, R.layout.list_menutxt,
                    R.id.title, data);
            setListAdapter(adapter);
            // Typing filters the rows and shifts visible positions; onListItemClick maps them back
            // through data.
            getListView().setTextFilterEnabled(true);
        }
    }

    /**
     * Back ends the screen with result 1111 and funkcja "nic" but no wyjdz extra, then still
     * passes the key on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                Intent zamiar = new Intent();
                zamiar.putExtra("funkcja", "nic");
                setResult(1111, zamiar);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One list row; toString joins title and detail with a space, and that text is what the
     * ArrayAdapter filter matches against.
     */
    private class RowData {
        protected String title;
        protected String detail;

        RowData(String t, String d) {
            title = t;
            detail = d;
        }

        @Override
        public String toString() {
            return title + " " + detail;
        }
    }

    /**
     * Binds RowData into the list_menutxt layout through mInflater, which onCreate sets before
     * creating the adapter.
     */
    private class CustomAdapter extends ArrayAdapter<RowData> {

        public CustomAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowData rowData = getItem(position);

            ViewHolder holder = null;

            // A recycled row already carries its ViewHolder in its tag, so only a fresh inflation
            // creates one.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_menutxt, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();

            TextView title = holder.gettitle();
            title.setText(rowData.title);

            if (rowData.detail != "") {
                holder.getdetail().setText(rowData.detail);
            } else {
                // Empty detail: the title gets 10 px vertical padding and vertical centring, and
                // the detail view collapses to zero height.
                TextView detail = holder.getdetail();
                detail.setText(rowData.detail);
                title.setPadding(0, 10, 0, 10);
                title.setGravity(Gravity.CENTER_VERTICAL);
                detail.setHeight(0);
            }

            return convertView;
        }

        /**
         * Caches the row's two TextViews, looking each up with findViewById only on its first
         * request.
         */
        private class ViewHolder {
            private View mRow;
            private TextView title = null;
            private TextView detail = null;

            public ViewHolder(View row) {
                mRow = row;
            }

            public TextView gettitle() {
                if (null == title) {
                    title = (TextView) mRow.findViewById(R.id.title);
                }
                return title;
            }

            public TextView getdetail() {
                if (null == detail) {
                    detail = (TextView) mRow.findViewById(R.id.detail);
                }
                return detail;
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent zamiar = null;
        // getItemAtPosition returns the row shown at the filtered position; indexOf finds that
        // same object in data, since RowData does not override equals.
        position = data.indexOf(l.getItemAtPosition(position));
        // The unfiltered position indexes c_Opcje.Mapy directly, so the list must keep the order of the titles
        // from CzytajDane. The base map and the map in use are never offered for deletion, and the
        // screen closes instead.
        if (c_Opcje.bazowaMapa.plik_mapy.equals(c_Opcje.Mapy.get(position).plik_mapy)) {
            Toast.makeText(getApplicationContext(), R.string.mapa_skasuj_usun_podstawowa, Toast.LENGTH_LONG).show();
            zamiar = new Intent();
        } else if (c_Opcje.wybranaMapa.plik_mapy.equals(c_Opcje.Mapy.get(position).plik_mapy)) {
            Toast.makeText(getApplicationContext(), R.string.mapa_skasuj_usun_uzywana, Toast.LENGTH_LONG).show();
            zamiar = new Intent();
        } else {
            // Stored for the dialog's button handler, which reads it only when the user confirms.
            selectedIndex = position;
            createUsunDialog();
            return;
        }
        // Reached only for the base or in-use map: wyjdz "tak" with funkcja zaladuj_mape and
        // result code 1111.
        zamiar.putExtra("wyjdz", "tak");
        zamiar.putExtra("funkcja", "zaladuj_mape");
        setResult(1111, zamiar);
        finish();
    }

    /**
     * GPS is stopped temporarily while the screen is hidden and restarted in onResume, so the two
     * calls stay paired.
     */
    protected void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
}
