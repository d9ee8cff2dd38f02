/*
 * Lets the user pick a route, trace or points file in GPX or KML format and returns its path and
 * type to the caller. Changing either the format buttons or the kind buttons calls
 * populateSpinner. populateSpinner asks the matching c_Opcje.gpsOpcje object for files with that
 * extension, records chosenType, and lists the bare file names in the spinner. Picking an item in
 * the spinner updates chosenFilePath, and the select button returns it as the activity result.
 */
package dalvenor.kamap.spolecznosciowe;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * The activity to choose a route to be send to social networking portal.
 */
public class RouteActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private RadioButton kml;
    private RadioButton gpx;
    private RadioButton rbtrasy;
    private RadioButton rbsciezki;
    private RadioButton rbpunkty;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private String chosenFilePath;
    private String[] filePaths;
    private int chosenType;

    /**
     * Type codes returned to the caller in the "SelectedType" extra.
     */
    public static final int ROADS = 0;
    public static final int TRACES = 1;
    public static final int POINTS = 2;

    /**
     * Keeps only the part between the last slash and the last dot, so "/maps/walk.gpx" becomes
     * "walk", in the same order as filePaths.
     */
    private String[] getFileNames(String[] filePaths) {
        String[] files = new String[filePaths.length];
        String filePath;

        for (int i = 0; i < filePaths.length; i++) {
            filePath = filePaths[i];
            files[i] = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
        }

        return files;
    }

    /**
     * The kind buttons are checked in order, and chosenType is set as a side effect; the extension
     * is "kml" unless GPX is checked.
     */
    private String[] getFilePaths() {
        c_sciezka object;
        String extension;

        if (rbtrasy.isChecked()) {
            chosenType = ROADS;
            object = c_Opcje.gpsOpcje.trasa;
            extension = (!gpx.isChecked()) ? "kml" : "gpx";
        } else if (rbsciezki.isChecked()) {
            chosenType = TRACES;
            object = c_Opcje.gpsOpcje.sciezka;
            extension = (!gpx.isChecked()) ? "kml" : "gpx";
        } else if (rbpunkty.isChecked()) {
            chosenType = POINTS;
            // Points use their own search method on punkty rather than wyszukaj_sciezki.
            return c_Opcje.gpsOpcje.punkty.wyszukaj_punkty((gpx.isChecked()) ? "gpx" : "kml");
        } else {
            return null;
        }

        return object.wyszukaj_sciezki(extension);
    }

    private void onHomeClicked() {
        finish();
    }

    private void populateSpinner() {
        filePaths = getFilePaths();
        // The spinner shows the first entry; an empty list leaves nothing chosen.
        chosenFilePath = filePaths.length > 0 ? filePaths[0] : null;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getFileNames(filePaths));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change of a format or kind button reloads the file list and resets the choice to
        // its first entry.
        populateSpinner();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.selectButton) {
            onSelectClicked();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_activity);

        ActionBar ab = getSupportActionBar();
        // The home/up button is hidden, though onOptionsItemSelected still handles
        // android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(false);

        kml = (RadioButton) findViewById(R.id.kml);
        gpx = (RadioButton) findViewById(R.id.gpx);
        // The defaults are set before the listeners are attached, so they do not trigger
        // populateSpinner; the single call below fills the spinner.
        gpx.setChecked(true);
        kml.setOnCheckedChangeListener(this);
        gpx.setOnCheckedChangeListener(this);

        rbtrasy = (RadioButton) findViewById(R.id.rbtrasy);
        rbsciezki = (RadioButton) findViewById(R.id.rbsciezki);
        rbpunkty = (RadioButton) findViewById(R.id.rbpunkty);
        rbtrasy.setChecked(true);
        rbtrasy.setOnCheckedChangeListener(this);
        rbsciezki.setOnCheckedChangeListener(this);
        rbpunkty.setOnCheckedChangeListener(this);

        spinner = (Spinner) findViewById(R.id.routeSpinner);
        spinner.setOnItemSelectedListener(this);

        populateSpinner();
        findViewById(R.id.selectButton).setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes filePaths directly, because the adapter was built from
        // getFileNames(filePaths) in the same order.
        chosenFilePath = filePaths[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            onHomeClicked();
            return true;
        }
    }

    public void onSelectClicked() {

        Intent intent = new Intent();
        // The caller reads the "SelectedRoute" path and the "SelectedType" code, one of ROADS,
        // TRACES or POINTS.
        intent.putExtra("SelectedRoute", chosenFilePath);
        intent.putExtra("SelectedType", chosenType);

        // With no file of the chosen type and extension nothing is returned.
        setResult(chosenFilePath != null ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, intent);
        finish();
    }
}
