/*
 * Shows the legend image of the selected map in a WebView. showLegend runs from onCreate after the
 * layout is set. It needs legenda.png in the map folder c_Opcje.wybranaMapa.sciezka, writes a
 * legenda.html page that embeds that image when the page does not exist yet, and loads the page
 * with zoom enabled. Leaving by back or Up returns result code 1 with wyjdz=nie and funkcja=nic.
 * Temporary GPS is started on resume and stopped on pause.
 */
package dalvenor.kamap;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * wyswietla legende wybranej mapy
 */
public class c_act_legenda extends AppCompatActivity {

    void showLegend()
    {
        // Without legenda.png nothing is loaded and the WebView stays blank.
        String plik=c_Opcje.wybranaMapa.sciezka+"/legenda.png";
        File checkLegenda = new File(plik);

        if (checkLegenda.exists()==false)
            return;

        plik=c_Opcje.wybranaMapa.sciezka+"/legenda.html";
        checkLegenda = new File(plik);

        // An existing legenda.html is reused as it is, so the page is generated once per map
        // folder and kept afterwards.
        if (checkLegenda.exists()==false) writeLegendHtml();

        final WebView webView;
        webView = (WebView) findViewById(R.id.webView);
        // The file URL uses the folder path directly, so the page's relative ./legenda.png
        // resolves to the image beside it.
        webView.loadUrl("file:///" + c_Opcje.wybranaMapa.sciezka+"/legenda.html");

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
    }

    void writeLegendHtml()
    {
        try {
            String html = "";

            String html_plik=c_Opcje.wybranaMapa.sciezka+"/legenda.html";

            // The page is a title bar followed by the image, scaled to at most the screen width
            // while keeping its aspect ratio.
            html = "<!DOCTYPE html>\n";
            html += "<html>\n<head>\n<meta charset=\"utf-16LE\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n</head>\n";
            html += "<body bgcolor=\"#fffbf0\" >";

            html += "\n<div style=" + "\"margin-top: 0px;margin-bottom: 0px; padding: 0px; color: #efefef; background-color:#003f6f;font-family: Calibri ;overflow:auto; text-align: center; font-size: large; " + "\" ><b>Legenda</b></div>";

            html +="\n<div style="+"\"margin_top: 5px; background-color:#ededed;font-family: Calibri ; padding-left: 0px; padding-right: 0px; padding-top:3px; padding-bottom:3px"+"\" >";
            html+="\n<center><img src='./legenda.png 'style=\"width: auto;max-width: 100%; height: auto;\"  /></center></div>";

            html += "\n</body>\n</html>";

            html_plik=html_plik.replace(".png",".html");

            File html_file = new File(html_plik);

            // Any previous file is removed before the new one is created and written.
            html_file.delete();
            html_file.createNewFile();

            FileOutputStream html_FileOutputStream = new FileOutputStream(html_file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(html_FileOutputStream);

            // The writer uses the default charset. Any exception is swallowed, so showLegend then
            // loads whatever file exists, if any.
            myOutWriter.append(html);
            myOutWriter.close();

            html_FileOutputStream.close();
        }
        catch (Throwable t)
        {
        }
    }

    void closeLegend() {

        // Unlike the compass screen, wyjdz is nie here.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");

        setResult(1, returnIntent);
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legenda);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        new c_Opcje(getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true)
        {
            Intent myIntent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(myIntent);
        }

        showLegend();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_c_act_wycieczki, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeLegend();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                closeLegend();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
		
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
	    super.onWindowFocusChanged(hasFocus);
    }	

}
