/*
 * Lists the map names read through c_Opcje and lets the user pick one to load. onCreate asks
 * ReadMaps for a status: 1 fills a text-filterable list from CzytajDane, while -1, -2 and -3 each
 * show an alert dialog and set hasError. Tapping a row loads that map only if
 * sprawdz_czy_mozesz_zaladowac allows the position, then finishes with "wyjdz" = "tak" and
 * "funkcja" = "zaladuj_mape", so menus above that forward exit signals close as well. Rows are
 * drawn by a private ArrayAdapter that reuses row views and caches their TextViews in a ViewHolder
 * tag.
 */
package dalvenor.kamap.menu;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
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

import java.util.List;
import java.util.Vector;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_spisMap extends ListActivity {

    /**
     * Set only on the success path of onCreate; CustomAdapter.getView relies on it to inflate
     * rows.
     */
    private LayoutInflater mInflater;
    /**
     * Backing list for CustomAdapter, with one RowData per map name in CzytajDane order.
     */
    private Vector<RowData> data;
    String mapsDirectory = Environment.getExternalStorageDirectory().getPath() + "/";

    c_Opcje options;
    Boolean hasError = false;
    /**
     * Detail texts that run parallel to the map names; every entry is set to "", so rows show the
     * title alone.
     */
    String[] details;
    /**
     * Reused by the loop in onCreate as the RowData appended to data on each pass.
     */
    RowData row;

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent dataout) {

        super.onActivityResult(requestCode, resultCode, dataout);
        // Only request code 1111, as used by wybierz_mape, is handled; a "wyjdz" = "tak" result is
        // passed to this list's caller with code 1.
        switch (requestCode) {
            case 1111:
                try {
                    // A null dataout makes this throw, and the catch then finishes with the exit
                    // signal and "funkcja" = "nic".
                    String wyjscie = dataout.getStringExtra("wyjdz");
                    if (wyjscie != null)
                        if (wyjscie.compareTo("tak") == 0) {
                            Intent data = new Intent();
                            data.putExtra("wyjdz", "tak");
                            String cos = dataout.getStringExtra("funkcja");
                            if (cos != null)
                                data.putExtra("funkcja", cos);
                            else
                                data.putExtra("funkcja", "nic");
                            setResult(1, data);
                            finish();
                        }
                } catch (Throwable r) {
                    Intent data = new Intent();
                    data.putExtra("wyjdz", "tak");
                    data.putExtra("funkcja", "nic");
                    setResult(1, data);
                    finish();
                }

                break;
        }

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.list_menu);

        // This instance is discarded; the separate one stored in options below supplies the map
        // status and names.
        new c_Opcje(getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent activity = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(activity);
        }

        options = new c_Opcje();
        int cos = options.ReadMaps();
        // Status 1 means maps were found. A value other than 1, -1, -2 or -3 shows no dialog and
        // leaves the list without an adapter.
        if (cos != 1) {

            if (cos == -1) {
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Nie znaloziono mapy");
                dialog
                        .setMessage("Nie wykryto w twoim urządzeniu pamięci zewnętrzej.");
                // OK has no listener, so pressing it only closes the dialog and the screen stays
                // on an empty list.
                dialog.setPositiveButton("OK", null);
                dialog.show();
                hasError = true;
            }

            if (cos == -2) {
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Brak dostępu");
                dialog
                        .setMessage("Aplikacja nie była w stanie przeczytać żadnych plików z pamięci zewnętrznej.");
                dialog.setPositiveButton("OK", null);
                dialog.show();
                hasError = true;
            }
            if (cos == -3) {
                AlertDialog.Builder dialog;
                dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Brak plików map");
                dialog.setMessage("Nie odnaleziono żadnej mapy");
                dialog.setPositiveButton("OK", null);
                dialog.show();
                Log.e("Mapy", "Nie odnaleziono żadnej mapy");
                hasError = true;

            }
        }

        else {
            String[] mapy = options.CzytajDane();
            // Sized to match mapy, so details[i] pairs with mapy[i] in the loop below.
            details = new String[mapy.length];
            for (int i = 0; i < mapy.length; i++)
                details[i] = "";
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = new Vector<RowData>();

            for (int i = 0; i < mapy.length; i++) {
                try {
                    row = new RowData(mapy[i], details[i]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                data.add(row);
            }

            CustomAdapter adapter = new CustomAdapter(this,
                    R.layout.list_menutxt, R.id.title, data);
            setListAdapter(adapter);
            // Typing filters rows through ArrayAdapter's default filter, which matches against
            // RowData.toString().
            getListView().setTextFilterEnabled(true);

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes with code 1111 and "funkcja" = "nic", so callers that forward exits do not
        // close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("funkcja", "nic");
            setResult(1111, data);
            finish();
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the adapter's rows. When the check fails, only a long toast is shown
        // (duration 1 is Toast.LENGTH_LONG) and the list stays open.
        if (c_Opcje.sprawdz_czy_mozesz_zaladowac(position)) {
            c_Opcje.zaladujMape(position);
            Intent data = new Intent();
            data.putExtra("wyjdz", "tak");
            data.putExtra("funkcja", "zaladuj_mape");
            // Code 1111 with the exit extras; a caller that forwards "wyjdz" = "tak" passes
            // "zaladuj_mape" up unchanged.
            setResult(1111, data);
            finish();
        } else
            Toast.makeText(getApplicationContext(), R.string.mapa_zaczekaj_na_otwarcie, 1).show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so GPS is suspended while this list is in the background.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    public void pobierz_mape() {

    }

    /**
     * Starts another instance of this list for request code 1111, and onActivityResult forwards
     * that instance's exit result.
     */
    public void wybierz_mape() {
        Intent activity = new Intent(getApplicationContext(), c_act_spisMap.class);
        startActivityForResult(activity, 1111);

    }

    /**
     * Binds each RowData to the list_menutxt layout, using the activity's mInflater for new rows.
     */
    private class CustomAdapter extends ArrayAdapter<RowData> {

        public CustomAdapter(Context context, int resource,
                             int textViewResourceId, List<RowData> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowData rowData = getItem(position);
            // Only new rows are inflated and tagged with a ViewHolder; recycled rows reuse the
            // views cached in their tag.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.list_menutxt, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            TextView title = holder.gettitle();
            title.setText(rowData.title);

            if (rowData.detail != "") {
                holder.getdetail().setText(rowData.detail);

            } else {
                // Without a detail line the title is centred and the detail view collapsed
                TextView detail = holder.getdetail();
                detail.setText(rowData.detail);
                // The padding values are pixels, 10 above and 10 below the title.
                title.setPadding(0, 10, 0, 10);
                title.setGravity(Gravity.CENTER_VERTICAL);
                detail.setHeight(0);
            }
            return convertView;
        }

        /**
         * Holds one row view and looks up its title and detail TextViews with findViewById only on
         * first use, then returns the cached views.
         */
        private class ViewHolder {
            private View mRow;
            private TextView title = null;
            private TextView detail = null;

            public ViewHolder(View row) {
                mRow = row;
            }

            public TextView getdetail() {
                if (null == detail) {
                    detail = mRow.findViewById(R.id.detail);
                }
                return detail;
            }

            public TextView gettitle() {
                if (null == title) {
                    title = mRow.findViewById(R.id.title);
                }
                return title;
            }
        }
    }

    /**
     * One list entry: the map name as title and the detail text shown under it.
     */
    private class RowData {
        protected String title;
        protected String detail;

        RowData(String t, String d) {
            title = t;
            detail = d;
        }

        /**
         * ArrayAdapter's filter matches this string, so with an empty detail a title "north" is
         * matched as "north " with a trailing space.
         */
        @Override
        public String toString() {
            return title + " " + detail;
        }
    }
}
