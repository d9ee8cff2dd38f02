/*
 * Lets the user pick a GPX or KML file of routes, tracks or points and upload it to a server, then
 * shows the text the server returns. onStart fills the spinner through loadFileList, and picking
 * an entry sets selectedFile. The send button locks the screen orientation and builds uploadUrl
 * with a type code and checksum from przygotuj_argumenty. It then runs Watek_asynchroniczny, which
 * uploads with c_Httpwyslij and checks the reply with analizuj_wyniki. The cancel button, the home
 * arrow, the back key and the result dialog all close the screen through finishWithCancel.
 */
package dalvenor.kamap.wymiana;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.kamap.sciezka.c_punkty;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wymiana_wyslij extends AppCompatActivity {

    /**
     * Replaced by a fresh instance at the start of each background upload.
     */
    c_Httpwyslij uploader=new c_Httpwyslij();
    public ProgressDialog progressDialog;
    /**
     * Full path taken from foundFiles; set to null when the current search finds no files.
     */
    String selectedFile;
    /**
     * Written on the UI thread before the task starts and read by the background upload.
     */
    String uploadUrl="";
    /**
     * Full paths, in the same order as the names shown in the spinner, so a spinner position
     * indexes straight into this array.
     */
    String[] foundFiles;
    RadioButton radioKml;
    RadioButton radioGpx;
    RadioButton radioRoutes;
    RadioButton radioTracks;
    RadioButton radioPoints;
    Spinner spinner;
    /**
     * Kept as the context for the result dialog.
     */
    c_act_wymiana_wyslij activity;
    c_punkty punkty;
    c_sciezka sciezka;

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            // A spinner selection sets selectedFile; loadFileList clears it when it finds nothing.
            selectedFile=foundFiles[pos];
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
    Handler handler = new Handler();
    String message = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wymiana_wyslij);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        activity=this;

        // The instance is discarded; the static playback check right after is what decides whether
        // the playback view is opened on top of this screen.
        new c_Opcje(getApplicationContext());
        boolean uruchom_odtwarzacz=c_Opcje.odtwazanie_sprawdz_czy_odtwarzac();
        if (uruchom_odtwarzacz)
        {
            Intent intent=new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
            startActivity(intent);
        }
        radioKml = (RadioButton) findViewById(R.id.kml);
        radioGpx = (RadioButton) findViewById(R.id.gpx);
        radioRoutes = (RadioButton) findViewById(R.id.rbtrasy);
        radioTracks = (RadioButton) findViewById(R.id.rbsciezki);
        radioPoints = (RadioButton) findViewById(R.id.rbpunkty);
        // GPX and routes are the starting choice; every radio button reloads the file list on
        // click.
        radioGpx.setChecked(true);
        radioKml.setOnClickListener(refreshClickListener);
        radioGpx.setOnClickListener(refreshClickListener);
        radioRoutes.setChecked(true);
        radioRoutes.setOnClickListener(refreshClickListener);
        radioTracks.setOnClickListener(refreshClickListener);
        radioPoints.setOnClickListener(refreshClickListener);

        // Starts with an empty list; onStart fills the real one.
        String[] values = { };

        spinner=(Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_list_item_1,values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        Button b = (Button) findViewById(R.id.Button_wyslij);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Locking the orientation keeps a rotation from recreating the activity while the
                // upload runs.
                stopOrientation();
                try {
                    // If preparing the arguments fails, the upload is not started and an error is
                    // shown.
                    uploadUrl="http://files.example/upload.php"+przygotuj_argumenty();
                    new Watek_asynchroniczny().execute("");
                }
                catch (Throwable e)
                {
                    // Undo the orientation lock, because the task that would normally release it
                    // never started.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    showUploadError();
                }
            }
        });
        Button anuluj = (Button) findViewById(R.id.anuluj);
        anuluj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithCancel();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithCancel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_c_act_wymiana, menu);
        return true;
    }
    View.OnClickListener refreshClickListener=new View.OnClickListener() {
        public void onClick(View v) {
            loadFileList();
        }
    };
    /**
     * Returns "?Typ=<code>&Sum=<md5>", where the code is r, p or w and the MD5 covers a fixed
     * prefix, the code and the normalized file name. For "/maps/Morning Walk Along The River.gpx",
     * the base name is cut to "Morning Walk Along T", the extension is added back, and the result
     * is lowercased with spaces removed, giving "morningwalkalongt.gpx".
     */
    private String przygotuj_argumenty() {
        String r = "" ;
        try {
            String typ = "";
            if (radioRoutes.isChecked()) typ = "r";
            else if (radioTracks.isChecked()) typ = "p";
            else if (radioPoints.isChecked()) typ = "w";
            // A name without a dot, or a null selection, throws here; the catch below then passes
            // the failure on to the caller.
            String plik=new File(selectedFile).getName();
            // base name is cut to 20 characters, the extension is kept
            String nazwa=plik.substring(0,plik.lastIndexOf("."));
            if (nazwa.length()>20)
            {
                nazwa=nazwa.substring(0,20);
            }
            plik=nazwa+plik.substring(plik.lastIndexOf("."));
            // Cutting happens before spaces are removed, so the final base name can be shorter
            // than 20 characters.
            plik = plik.toLowerCase().replace(" ", "");
            c_szyfruj szyfruj = new c_szyfruj(getApplicationContext());
            r = "?Typ=" + typ + "&Sum=" + szyfruj.KR_szyfr.Md5Str("SUM_SALT_PLACEHOLDER" + typ + plik);
        }
        catch (Throwable e)
        {
            // Rethrown unchecked so the send button's catch shows the error toast instead of
            // uploading.
            throw new RuntimeException(e);
        }
        return r ;
    }
    /**
     * Fixes the screen to its current orientation by combining the configuration orientation with
     * the display rotation. For example, portrait at ROTATION_180 becomes reverse portrait, and
     * landscape at ROTATION_270 becomes reverse landscape.
     */
    private void stopOrientation()
    {
        int currentOrientation = getResources().getConfiguration().orientation;
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getOrientation();
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (rotation == Surface.ROTATION_0 ||
                    rotation == Surface.ROTATION_270)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            }
        }
        else
        {
            if (rotation == Surface.ROTATION_90 ||
                    rotation == Surface.ROTATION_0)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
    }
    void showUploadError()
    {
        Toast toast = Toast.makeText(getApplicationContext(),R.string.wysylanie_blad, Toast.LENGTH_LONG);
        toast.show();

    }
    /**
     * Shows a non-cancelable message dialog with a single continue button. Both that button and
     * the back key dismiss the dialog and close the activity.
     */
    void showInfoDialog(final String msg)
    {
        Dialog dialog;
        dialog= new Dialog(activity, R.style.KZAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
        dialog.setContentView(R.layout.dialog_2b);
        dialog.setCancelable(false);
        LinearLayout temat=(LinearLayout) dialog.findViewById(R.id.LinearLayout_temat);

        TextView tekst=(TextView) dialog.findViewById(R.id.TextView_wiadomosc);
        tekst.setText(msg);
        ImageView ikona=(ImageView) dialog.findViewById(R.id.ImageView_icon);
        Button lewy=(Button) dialog.findViewById(R.id.button_left);
        lewy.setText(R.string.dalej);
        lewy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishWithCancel();
            }
        });
        Button prawy=(Button) dialog.findViewById(R.id.button_right);
        prawy.setText(R.string.d3_act_nie_pokazuj);
        prawy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        arg0.dismiss();
                        finishWithCancel();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        dialog.show();
        // Hidden after show(), so only the continue button and the message stay visible.
        prawy.setVisibility(View.GONE);
        temat.setVisibility(View.GONE);
        ikona.setVisibility(View.GONE);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCancel();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Every close reports result code 1 with the extras "wyjdz"="nie" and "funkcja"="nic" for the
     * calling activity.
     */
    void finishWithCancel()
    {
        Intent intent_data=new Intent();
        intent_data.putExtra("wyjdz","nie");
        intent_data.putExtra("funkcja","nic");
        setResult(1,intent_data);
        finish();
    }
    /**
     * Accepts only a reply of exactly two ";"-separated parts: a first part of "200" and a second
     * part longer than 2 characters. "200;ABC123" gives "ABC123", while "200;ok", "500;x",
     * "200;a;b" and null give "". Any exception also gives "".
     */
    public String analizuj_wyniki(String wiadomosc)
    {
        String r="" ;
        try
        {
            Boolean powodzenie=true;
            if (wiadomosc==null) powodzenie=false;
            if (powodzenie)
            {
                String[] blok = wiadomosc.split(";");
                if ((blok.length == 2) && (blok[0].equals("200")) && (blok[1].length() > 2)) {
                    r = blok[1];
                } else {
                    powodzenie=false;
                }
            }
            if (powodzenie) return r ;
        }
        catch (Throwable e)
        {
        }
        return "" ;
    }
    /**
     * Picks the routes, tracks or points source from c_Opcje.gpsOpcje and the gpx or kml extension
     * from the radio buttons, then shows names without folder or extension. For example,
     * "/data/trasy/Lake.gpx" is shown as "Lake".
     */
    void loadFileList()
    {
        if (radioRoutes.isChecked()) {
            sciezka =c_Opcje.gpsOpcje.trasa;
            if (radioGpx.isChecked()) {
                foundFiles = sciezka.wyszukaj_sciezki("gpx");
            } else {
                foundFiles = sciezka.wyszukaj_sciezki("kml");
            }
        } else if (radioTracks.isChecked()) {
            // sciezki
            sciezka = c_Opcje.gpsOpcje.sciezka;
            if (radioGpx.isChecked()) {
                foundFiles = sciezka.wyszukaj_sciezki("gpx");
            } else {

                foundFiles = sciezka.wyszukaj_sciezki("kml");
            }
        } else if (radioPoints.isChecked()) {
            punkty=c_Opcje.gpsOpcje.punkty;
            if (radioGpx.isChecked()) {

                foundFiles = punkty.wyszukaj_punkty("gpx");
            } else {

                foundFiles = punkty.wyszukaj_punkty("kml");
            }
        }
        // A non-empty list instead gets selectedFile through the spinner's selection listener once
        // the new adapter is set.
        if (foundFiles.length==0) selectedFile=null;
        // Cloned so that foundFiles keeps the full paths needed for upload while values is
        // rewritten with display names.
        String[] values = foundFiles.clone();
        int i=0;
        for (String s : values)
        {
            values[i]=s.substring(s.lastIndexOf("/")+1,s.lastIndexOf("."));
            i++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_list_item_1,values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt each time the screen becomes visible, so files added meanwhile appear.
        loadFileList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GPS is paused while this screen is not in front and resumed in onResume.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }
    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
    /**
     * The upload runs off the UI thread; the powodzenie and r fields carry the outcome from
     * doInBackground to onPostExecute.
     */
    private class Watek_asynchroniczny extends AsyncTask<String, Void, String>
    {
        boolean powodzenie=false;
        String r="";
        // Uploads the selected file and checks the server's answer
        protected String uploadInBackground(String... params)
        {
            uploader = new c_Httpwyslij() ;
            uploader.uploadFile(selectedFile,uploadUrl);
            // A transfer failure skips parsing and leaves r empty.
            powodzenie=uploader.success;
            if (powodzenie)
            {
                r = analizuj_wyniki(uploader.response);
                // analizuj_wyniki returns "" on any bad reply, so a short result marks the upload
                // as failed.
                if (r.length() < 2) {
                    powodzenie = false;
                }
            }
            // The return value is unused; the outcome travels in the fields.
            return null;
        }

        protected void publishStep(Void... values) {
        }

        // Get called with the final result after all steps have completed
        protected void showUploadResult(String results)
        {
            // Releases the orientation lock set on the send click and in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            progressDialog.dismiss();
            if (powodzenie) {
                // The server's text sits between two message strings; the dialog's button then
                // closes the activity.
                showInfoDialog(getString(R.string.wysylanie_powodzenie1)+"\n\n"+r+"\n\n"+getString(R.string.wysylanie_powodzenie2));
            }
            else
            {
                showUploadError();
            }
        }
        @Override
        protected String doInBackground(String... data) { return uploadInBackground(data); }
        @Override
        protected void onPreExecute() {
            stopOrientation();
            // Runs on the UI thread before the background work starts; showUploadResult dismisses
            // it.
            progressDialog = ProgressDialog.show(c_act_wymiana_wyslij.this, "", "Wysyłam dane na serwer. Proszę czekać...");
        }
        @Override
        protected void onProgressUpdate(Void... values) { publishStep(values); }
        @Override
        protected void onPostExecute(String result) { showUploadResult(result); }
    }
}
