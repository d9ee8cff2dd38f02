/*
 * Downloads a package index from a URL held in a string resource, saves it under external storage
 * and parses it, then moves on to the package list screen. Clicking the button stores the URL in
 * listUrl and starts an AsyncTask. onPreExecute locks the orientation and shows a progress dialog.
 * doInBackground calls downloadIndex and then OtworzPlikListyMap on
 * c_Opcje.pobierz_Opcje_wysokosci. onPostExecute unlocks the orientation, dismisses the dialog,
 * and either opens c_act_pobierz_lista_map or shows errorMessage as a toast. The directory and
 * list-file paths are written into that shared object before the download, so the parser reads the
 * file just written.
 */
package dalvenor.kamap.d3.pobierz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_start extends Activity {
    /**
     * Assigned in onPreExecute and dismissed in onPostExecute, which both run on the UI thread for
     * the same task.
     */
    public ProgressDialog progressDialog;

    // locks the current screen orientation while the download runs
    private void stopOrientation ()
    {
        int o = getResources ().getConfiguration ().orientation;
        int ro = getWindowManager ().getDefaultDisplay ().getOrientation ();
        // In portrait, rotation 0 or 270 pins normal portrait and anything else pins reverse
        // portrait. In landscape, rotation 90 or 0 pins normal landscape and anything else pins
        // reverse. For example, a landscape configuration reported at ROTATION_270 pins
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        if (o == Configuration.ORIENTATION_PORTRAIT)
            if (ro == Surface.ROTATION_0 || ro == Surface.ROTATION_270)
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        else if (ro == Surface.ROTATION_90 || ro == Surface.ROTATION_0)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /**
     * Returns RESULT_FIRST_USER with "wyjdz"="nie" and "funkcja"="nic" to the caller, then closes;
     * the back key triggers it.
     */
    void finishWithCancel ()
    {
        Intent wynik = new Intent ();
        wynik.putExtra ("wyjdz","nie");
        wynik.putExtra ("funkcja","nic");
        setResult (RESULT_FIRST_USER,wynik);
        finish ();
    }

    /**
     * Set by the button handler just before the task starts and read by downloadIndex on the
     * background thread.
     */
    String listUrl="";
    /**
     * Returns true only when a 200 response body was written to plik_listy and the file is at
     * least 10 bytes long. Only an exception reaching the outer catch sets errorMessage; the other
     * false paths leave it as it was.
     */
    boolean downloadIndex ()
    {
        try
        {
            String adres = listUrl;
            // These are stored on the shared options object because OtworzPlikListyMap later reads
            // plik_listy from there.
            c_Opcje.pobierz_Opcje_wysokosci.katalog_pobieranie= Environment.getExternalStorageDirectory ().toString ()+"/Kamap/download";
            c_Opcje.pobierz_Opcje_wysokosci.plik_listy=c_Opcje.pobierz_Opcje_wysokosci.katalog_pobieranie+"/wysokosci_list.xml";
            File folder = new File (c_Opcje.pobierz_Opcje_wysokosci.katalog_pobieranie+"/");
            // mkdir creates only the last path segment and its result is ignored; if the directory
            // still does not exist, opening the output file throws and the outer catch reports the
            // index error.
            if (!folder.isDirectory ())
                folder.mkdir ();
            HttpParams httpParameters = new BasicHttpParams ();
            // Each attempt waits at most 5000 ms to connect and 5000 ms for each read.
            HttpConnectionParams.setConnectionTimeout (httpParameters, 5000);
            HttpConnectionParams.setSoTimeout (httpParameters, 5000);
            DefaultHttpClient httpclient = new DefaultHttpClient (httpParameters);
            HttpGet request = new HttpGet (adres);
            InputStream content = null;
            boolean ok = false;
            // up to 5 attempts until the server answers with 200
            for (int i = 0;i<5;i++)
            {
                try
                {
                    HttpResponse response = httpclient.execute (request);
                    // The body stream is fetched before the status check; on a non-200 status it
                    // is closed before the next attempt, and any exception, including a timeout,
                    // just counts as a failed attempt.
                    content = response.getEntity ().getContent ();
                    int status = response.getStatusLine ().getStatusCode ();
                    if (status == 200)
                    {
                        ok = true;
                        break;
                    }
                    content.close ();
                } catch (Throwable t)
                {
                }
            }
            // When ok is true, content is non-null, because ok is set only after getContent
            // returned.
            if (!ok) return false;

            // The nested finally blocks close the file stream first and then the network stream,
            // even when a read or write throws.
            try
            {
                FileOutputStream fos = new FileOutputStream (new File (c_Opcje.pobierz_Opcje_wysokosci.plik_listy));
                try
                {
                byte[] buffer = new byte[1024];
                int r;
                while ((r = content.read (buffer)) > 0) {
                    fos.write (buffer,0,r);
                }
                } finally
                {
                fos.close ();
                }
            } finally
            {
                content.close ();
            }
                // A body under 10 bytes counts as unusable.
                if (new File(c_Opcje.pobierz_Opcje_wysokosci.plik_listy).length () < 10) return false;
            return true;
        } catch (Throwable t)
        {
        }
        errorMessage = getString(R.string.pobierz_blad_pobrania_indeksu);
        return false;
    }

    /**
     * The ok field is written in doInBackground and read in onPostExecute, which AsyncTask runs
     * only after the background work has returned.
     */
    private class Watek_asynchroniczny extends AsyncTask {
        boolean ok = false;

        @Override
        protected String doInBackground (Object[] params) {
            String[] v = (String[])params;
            ok = false;
            if (downloadIndex ())
            {
                // ok becomes true only when both the download and the parse succeed.
                ok = c_Opcje.pobierz_Opcje_wysokosci.OtworzPlikListyMap ();
            }
            return null;
        }

        @Override protected void onPostExecute (Object o) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            progressDialog.dismiss ();
            if (ok)
            {
                // Finishing before starting the list screen keeps this activity off the back
                // stack.
                finish ();
                startActivity (new Intent (getApplicationContext (), c_act_pobierz_lista_map.class));
            }
            else if (errorMessage != null)
            {
                Toast.makeText (getApplicationContext (), errorMessage, Toast.LENGTH_LONG).show ();
            }
        }

        @Override protected void onPreExecute () {
            stopOrientation ();
            progressDialog = ProgressDialog.show (c_act_pobierz_start.this, "", "Pobieram informacje z Internetu. Proszę czekać...");
        }

        @Override protected void onProgressUpdate (Object[] values) {
            Void[] v = (Void[])values;
        }
    }

    /**
     * Never cleared within this activity instance, so once set it is shown again after any later
     * failed attempt.
     */
    String errorMessage;
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.pobierz_start_wysokosci);
        // The new instance is not kept; the lines below reach c_Opcje only through static members.
        new c_Opcje (getApplicationContext ());
        // When this returns true, the playback view opens on top while setup here continues.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac ())
            startActivity (new Intent (getApplicationContext (), c_act_odtwarzanie_widok.class));
        TextView opis = (TextView)findViewById (R.id.label_opis);

        if (c_Opcje.pobierz_Opcje_wysokosci.pobieraj_trasa)
            opis.setText (R.string.d3_pobierz_start_info_wysokosci);
        Button b = (Button)findViewById (R.id.button_pobierz_liste);
        b.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                try
                {

                    listUrl = getString (R.string.kamap_lista_wysokosci);
                    Watek_asynchroniczny watek = new Watek_asynchroniczny ();
                    String param1[] = new String[1];
                    param1[0] = "";
                    // execute runs onPreExecute on the UI thread before the background work
                    // begins.
                    watek.execute (param1);
                } catch (Throwable t) {
                    Toast.makeText (getApplicationContext (),R.string.pobierz_blad_pobrania_indeksu , Toast.LENGTH_LONG).show ();

                }
            }
        });
        // When a download is already flagged as running, this screen is replaced by the progress
        // screen.
        if (c_Opcje.pobierz_Opcje_wysokosci.pobieranie_trwa)
        {
            finish ();
            startActivity (new Intent (getApplicationContext (), c_act_pobierz_stan_pobierania.class));
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // After the result is set, the event still goes to the superclass handler.
                finishWithCancel ();
                break;
        }
        return super.onKeyDown (keyCode,event);
    }

    @Override
    protected void onPause () {
        super.onPause ();
        // GPS is paused while the screen is in the background and restarted in onResume.
        c_Opcje.gpsOpcje.stopGPSTymczasowo ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
        c_Opcje.gpsOpcje.startGPSTymczasowo ();
    }
}
