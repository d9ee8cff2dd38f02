/*
 * Shows one trip, the one held in c_Opcje.wycieczkiOpcje.wycieczkaOgladana, either as an HTML
 * description in a WebView or as a tabbed pager with one page per trip point. onCreate chooses
 * that trip, measures each point's distance from the map centre stored in c_Opcje, sorts the
 * points, and then builds the pager; the pager adapter and its fragments read the same static
 * trip. The "show on map" button copies the viewed trip into wycieczka and, when needed, loads its
 * route on a background task. It then picks a coordinate and finishes with "wyjdz"/"funkcja"
 * extras under result code 1, as the back and home exits also do.
 */
package dalvenor.kamap.wycieczki.galeria;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.sciezka.c_sciezka;
import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wycieczki_galeria extends AppCompatActivity {

	
	/**
	 * Assigned in the loading task's onPreExecute and dismissed in its onPostExecute.
	 */
	public ProgressDialog progressDialog;
	c_act_wycieczki_galeria activity;

    PagerSlidingTabStrip tabStrip;
    LinearLayout opisLayout;
    ViewPager viewPager;
	Button opisButton;
    Button zdjeciaButton;
    Button pokazButton;
    c_wycieczkiOpcje.c_wycieczka trip;
    /**
     * Index of the selected gallery tab, kept up to date by the page listener; in gallery mode
     * pokazNaMapieZakonczenie uses it to choose the point.
     */
    int currentPage = 0;


    /**
     * Coordinates offered by the visibility dialog; pokazNaMapieZakonczenie overwrites these
     * defaults before it opens the dialog.
     */
    double latitude = 50;
    double longitude = 19;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.wycieczki_galeria);
	    

	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
	
	    activity = this;
	    // The instance is not kept; everything after this reads static members of c_Opcje.
	    new c_Opcje(getApplicationContext());
	    
	    // When this check is true, the playback view is started on top of this activity, and
	    // onCreate still goes on to build this screen.
	    if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac())
	    {
		    Intent i = new Intent(this.getApplicationContext(), c_act_odtwarzanie_widok.class);
		    this.startActivity(i);
	    }
	    
		// A tap on the map names a point of the trip drawn there (wycieczka) by its index before the
		// sort below, so that trip is the one shown and the point is found again after sorting.
		c_wycieczkiOpcje.c_punkt_wycieczki punktMapy = null;
		// -1 is the default when no "punkt" extra is present, so the bounds check below leaves
		// punktMapy null.
		int indeksPunktu = getIntent().getIntExtra("punkt", -1);
		if (indeksPunktu >= 0 && c_Opcje.wycieczkiOpcje.wycieczka != null && indeksPunktu < c_Opcje.wycieczkiOpcje.wycieczka.punkty.size()) {
			c_Opcje.wycieczkiOpcje.wycieczkaOgladana = c_Opcje.wycieczkiOpcje.wycieczka;
			punktMapy = c_Opcje.wycieczkiOpcje.wycieczka.punkty.get(indeksPunktu);
		}
	    trip = c_Opcje.wycieczkiOpcje.wycieczkaOgladana;

		// Distances are measured from the stored map centre before the sort; the tab fragments
		// later display them as each point's distance.
		c_Opcje.wycieczkiOpcje.wycieczkaOgladana.licz_odleglosc_punktow(c_Opcje.mapaSzerokosc, c_Opcje.mapaDlugosc);
		c_Opcje.wycieczkiOpcje.wycieczkaOgladana.sortuj_punkty_do_galerii();

        opisLayout = findViewById(R.id.linearLayoutOpis);

        // Initiate the adapter
        viewPager = findViewById(R.id.viewpager);
        // The adapter reads wycieczkaOgladana statically, so it must be set only after the trip
        // has been chosen and sorted above.
        viewPager.setAdapter(new c_wycieczki_galeria_PagerAdapter(getSupportFragmentManager()));
        tabStrip = findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

            }
        });

        // The screen opens in description mode, which matches opisButton being selected below.
        viewPager.setVisibility(View.GONE);
        tabStrip.setVisibility(View.GONE);
        currentPage = 0;

        opisButton = findViewById(R.id.button_opis);
        opisButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showDescription();
            }
        });
        // pokazNaMapieZakonczenie decides between description mode and gallery mode from this
        // selection state, not from view visibility.
        opisButton.setSelected(true);

        zdjeciaButton = findViewById(R.id.button_zdjecia);
        zdjeciaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                showGallery();
            }
        });

        pokazButton = findViewById(R.id.button_pokaz);
        pokazButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                pokazNaMapie();
            }
        });

		WebView wewOpis = findViewById(R.id.WebViewOpis);
		// If to_html fails it returns "", and the description view stays blank.
		wewOpis.loadDataWithBaseURL("", to_html(trip), "text/html" , "utf-8", "");

		try
		{
			// Finds where the tapped point ended up after sorting; when no point was given there
			// is no match, and the screen stays in description mode. Any exception here is
			// swallowed.
			int t = trip.punkty.indexOf(punktMapy);
			if(t>=0)
			{
				viewPager.setCurrentItem(t);
                showGallery();
			}
		}
		catch(Throwable ex){}
		
		// A trip without points would give the gallery no pages, so the top layout is hidden.
		if(c_Opcje.wycieczkiOpcje.wycieczkaOgladana.punkty.size()==0)
		{
			LinearLayout llb = findViewById(R.id.linearLayoutTop);
			llb.setVisibility(View.GONE);
		}
	    
	}
	// Locks the screen in its current orientation
	private void stopOrientation()
	{
      	// Maps the current orientation plus the display rotation to a fixed orientation. For
      	// example, portrait at ROTATION_180 gives reverse portrait, and landscape at ROTATION_270
      	// gives reverse landscape.
      	int actualOrientation=getResources().getConfiguration().orientation;
      	int displayOrientation = getWindowManager().getDefaultDisplay().getOrientation();
      	if (actualOrientation==Configuration.ORIENTATION_PORTRAIT)
      	{
	        if (displayOrientation==Surface.ROTATION_0||displayOrientation==Surface.ROTATION_270) 
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	        	else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); 
        }
        else
        {
        	if (displayOrientation==Surface.ROTATION_90||displayOrientation==Surface.ROTATION_0)  
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        		else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); 
        } 
	}
	
	/**
	 * polska=false sends "pokaz_punkt", and polska=true sends "pokaz_punkt_mapa_polski";
	 * "wyjdz"="tak" in both cases.
	 */
	void finishWithResult(boolean polska)
	{
		Intent i = new Intent();
	    i.putExtra("wyjdz", "tak");	 
	    i.putExtra("funkcja", (!polska)?"pokaz_punkt":"pokaz_punkt_mapa_polski"); 
	    setResult(1, i);
	    finish();
	}

	void showGallery()
	{
        viewPager.setVisibility(View.VISIBLE);
        tabStrip.setVisibility(View.VISIBLE);
        opisLayout.setVisibility(View.GONE);

        opisButton.setSelected(false);
        zdjeciaButton.setSelected(true);
    }

	void showDescription()
	{
        viewPager.setVisibility(View.GONE);
        tabStrip.setVisibility(View.GONE);
        opisLayout.setVisibility(View.VISIBLE);

        opisButton.setSelected(true);
        zdjeciaButton.setSelected(false);
    }


   /**
    * Asks whether to jump anyway. OK writes latitude/longitude into the map centre and finishes
    * with polska=true, while Cancel only closes the dialog and the user stays on this screen.
    */
   void showVisibilityDialog()
   {
       final Dialog dialog = new Dialog(this, R.style.KZAlertDialogTheme);

       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));

       dialog.setContentView(R.layout.dialog_2b);
       dialog.setCancelable(true);

       final LinearLayout linearLayoutTemat = dialog.findViewById(R.id.LinearLayout_temat);
       TextView linearLayoutTekst = dialog.findViewById(R.id.TextView_wiadomosc);
       linearLayoutTekst.setText(R.string.wycieczki_galeria_widocznosc_elementu);

       ImageView imageViewIcon = dialog.findViewById(R.id.ImageView_icon);

       Button dialogButtonOK = dialog.findViewById(R.id.button_left);
       dialogButtonOK.setText(R.string.ok);
       dialogButtonOK.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               dialog.dismiss();
               c_Opcje.mapaSzerokosc = latitude;
               c_Opcje.mapaDlugosc = longitude;
               finishWithResult(true);
           }
       });

       Button dialogButtonCancel =  dialog.findViewById(R.id.button_right);
       dialogButtonCancel.setText(R.string.anuluj);
       dialogButtonCancel.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
               dialog.dismiss();
           }
       });
       dialog.show();

       // The icon and title row of the shared dialog layout are hidden because this message uses
       // neither.
       imageViewIcon.setVisibility(View.GONE);
       linearLayoutTemat.setVisibility(View.GONE);

   }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId()) 
        {
            case android.R.id.home:
    	        cancelAndFinish();
    	        return true;
    	    default:
        return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
       // Sets the "nie"/"nic" result before the superclass handles the back key.
       if (keyCode == KeyEvent.KEYCODE_BACK) 
       {
    	    cancelAndFinish();
       }
	   return super.onKeyDown(keyCode, event); 
    }
	/**
	 * Result for leaving without choosing anything: "wyjdz"="nie" and "funkcja"="nic".
	 */
	void cancelAndFinish()
	{
		Intent i = new Intent();
	    i.putExtra("wyjdz", "nie");	    	  
	    i.putExtra("funkcja", "nic");
	    setResult(1, i);
	    finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
        // For request 1111, a child's "wyjdz"="tak" is passed on with its "funkcja", or "nic" if
        // it has none. Other values leave this activity open. Any exception, such as null data,
        // also finishes with "tak"/"nic".
        if(requestCode == 1111)
        {
			try
			{
            String t_wyjdz = data.getStringExtra("wyjdz");
            if(t_wyjdz != null)if(t_wyjdz.compareTo("tak") == 0)
            {
            	Intent i = new Intent();
    		    i.putExtra("wyjdz", "tak");	    	    
    		    String t_f = data.getStringExtra("funkcja");
    		    if(t_f!=null)i.putExtra("funkcja",t_f);
    		    else i.putExtra("funkcja","nic");
    		    setResult(1, i);
    		    finish();
            }
			}
			catch(Throwable e)
			{

            	Intent i = new Intent();
    		    i.putExtra("wyjdz", "tak");
    		    i.putExtra("funkcja","nic");

    		    setResult(1, i);
    		    finish();

			}
			
        }
    }
	
	@Override
	protected void onPause() 
	{
	    // GPS is stopped only while this screen is paused and restarted in onResume.
	    c_Opcje.gpsOpcje.stopGPSTymczasowo();
	    super.onPause();
	}

	@Override
	protected void onResume() 
	{
	    c_Opcje.gpsOpcje.startGPSTymczasowo();
	    super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_c_act_wycieczki, menu);
	    return true;
	}
	public void pokazNaMapie()
	{
		// The viewed trip becomes the active one before its points are recalculated and its route
		// is checked.
		c_Opcje.wycieczkiOpcje.wycieczka = c_Opcje.wycieczkiOpcje.wycieczkaOgladana;
		c_Opcje.wycieczkiOpcje.wycieczka.przeliczPunkty();
		// No loading is needed when the trip has no route file, or when its route is already
		// loaded with at least one point. Otherwise the route is read on a background task, which
		// then calls pokazNaMapieZakonczenie.
		if((c_Opcje.wycieczkiOpcje.wycieczka.plikSciezki.length()<1)||((c_Opcje.wycieczkiOpcje.wycieczka.sciezka!=null)&&(c_Opcje.wycieczkiOpcje.wycieczka.sciezka.sciezka.size()!=0)))
		{
			pokazNaMapieZakonczenie();
		}
		else 
		{
	    	Watek_asynchroniczny_zaladujtrase w = new Watek_asynchroniczny_zaladujtrase();
			// doInBackground ignores this argument.
			w.execute(new String[]{""});
		}
	}
	public void pokazNaMapieZakonczenie()
	{
        boolean gotoPoint = false;
        double szer = 0;
        double dl = 0;
        // In description mode, the first point visible on the current map is taken. Route points
        // are used when the route is shown on the map, and trip points otherwise.
        if(opisButton.isSelected())
        {
            if((c_Opcje.wycieczkiOpcje.wycieczka.sciezka!=null)&&(c_Opcje.wycieczkiOpcje.wycieczka.sciezka.widocznaNaMapie))
            {
                for(c_sciezka.punkt_sciezki punkt : c_Opcje.wycieczkiOpcje.wycieczka.sciezka.sciezka)
                {
                    // The coordinates are copied before the visibility test, so if nothing is
                    // visible they end as the last point examined. With no points at all they stay
                    // at 0,0.
                    szer = punkt.szerokosc;
                    dl = punkt.dlugosc;
                    if(punkt.widoczny_na_danej_mapie)
                    {
                        gotoPoint = true;
                        break;
                    }
                }
            }
            else
            {
                for(c_wycieczkiOpcje.c_punkt_wycieczki punkt : c_Opcje.wycieczkiOpcje.wycieczka.punkty)
                {
                    szer = punkt.szerokosc;
                    dl = punkt.dlugosc;
                    if(punkt.widocznyNaMapie)
                    {
                        gotoPoint = true;
                        break;
                    }
                }
            }
        }
        else
        {
            // Guards against currentPage lying past the end of the point list; in that case
            // gotoPoint stays false and the coordinates stay at 0,0.
            if(c_Opcje.wycieczkiOpcje.wycieczka.punkty.size() > currentPage)
            {
                c_wycieczkiOpcje.c_punkt_wycieczki punkt = c_Opcje.wycieczkiOpcje.wycieczka.punkty.get(currentPage);
                szer = punkt.szerokosc;
                dl = punkt.dlugosc;
                if(punkt.widocznyNaMapie)
                {
                    gotoPoint = true;
                }
            }

        }
        if(gotoPoint)
        {
            c_Opcje.mapaSzerokosc = szer;
            c_Opcje.mapaDlugosc = dl;
            finishWithResult(false);
        }
        else
		{
			// The coordinates are saved so the dialog's OK button can centre the map on them.
			latitude = szer;
			longitude = dl;
			// Outside the bounds of the map of Poland
			if((latitude>55.1145)||(latitude<48.81209)||(longitude<14.01)||(longitude>24.8283))
            {
            	Toast.makeText(getApplicationContext(), R.string.wycieczki_galeria_widocznosc, Toast.LENGTH_LONG).show();
            }
	    	else
	    	{
	    		showVisibilityDialog();
	    		
	    	}

		}
	}	
	/**
	 * Loads the route off the UI thread. The orientation is locked while it runs, so a rotation
	 * does not recreate the activity while the task and its progress dialog belong to this
	 * instance.
	 */
	private class Watek_asynchroniczny_zaladujtrase extends AsyncTask<String, Integer, String> {

		boolean czyNaprawde = false;
		
		
		protected String doInBackground(String... args)
		{
			czyNaprawde = true;
			// Writes the loaded route into the shared wycieczka object, which
			// pokazNaMapieZakonczenie then reads on the UI thread.
			c_Opcje.wycieczkiOpcje.wycieczka.zaladujTrase();
			return null;
		}
		
		@Override
		protected void onPostExecute(String arg0) 
		{
			// Releases the lock set by stopOrientation before going on.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			pokazNaMapieZakonczenie();
		}
		@Override
		protected void onPreExecute() 
		{
			stopOrientation();
			progressDialog = ProgressDialog.show(activity, "", "Wczytuję...");
		}
	}

	/**
	 * Builds the description page by string concatenation. Any exception, for example from a null
	 * field, makes it return "".
	 */
	public String to_html(c_wycieczkiOpcje.c_wycieczka trip)
	{
		try
		{
			String zwrot = "";

			zwrot+="<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-16LE\">\n<meta name=\"viewport\" content=\"width=100%, initial-scale=1\" />\n</head>\n";
			zwrot+="<body bgcolor=\"#e0e8e7\" >";
			// The name bar is position-fixed, so the 23px empty div after it keeps the page
			// content from starting underneath it.
			zwrot+="\n<div style=\"margin-left: 0px; margin-right: 0px; margin-top: 0px;margin-bottom: 0px; padding: 8px; height: 23px; width: 97%; color: #efefef;position: fixed; top: 0px; left: 0px; background-color:#114e00;font-family: Calibri ;overflow:auto; text-align: center; font-size: large; \" ><b><center>" + TextUtils.htmlEncode(String.valueOf(trip.nazwa)) + "</center></b></div><div style=\"height: 23px;\"></div>";

			// The title photo is added only when its file exists on disk.
			if((new File(trip.zdjecieTytulowe).exists()))
			{
				zwrot+="\n<div style=\"margin_top: 0px; background-color:#e0e8e7;font-family: Calibri ; display:inline-block; padding-left: 0px; padding-right: 0px; padding-top:0px; padding-bottom:0px\" >";
				zwrot+="\n<center><img src=\"file://" + trip.zdjecieTytulowe + "\" style=\"width: auto;max-width: 100%; height: auto;\"  /></center></div>";
			}
			String info = "<b>Wycieczka " + TextUtils.htmlEncode(String.valueOf(trip.typ)) + " </b> ";

			if(trip.tagi.size()>0)
			{
				info+=" (";
				for(Iterator itel = trip.tagi.iterator();itel.hasNext();)
				{
					info += TextUtils.htmlEncode(String.valueOf((String) itel.next())) + ", ";
				}
				// Drops the trailing ", " from the tag list: tags a and b give " (a, b, ", which
				// becomes " (a, b)".
				info = info.substring(0, info.length()-2) + ")";
			}
			// The rating is appended unescaped and shown out of 5.
			info+="<br><b>Ocena:</b> " + trip.ocena +"/5";
			info+=" ,<b>Trudność:</b> " + TextUtils.htmlEncode(String.valueOf(trip.trudnosc));
			if(trip.sciezkaDostepna)
			{
				// "#.#" keeps at most one decimal place: 12.34 becomes "12.3", and 5.0 becomes
				// "5".
				DecimalFormat d = new DecimalFormat("#.#");
				info += ",<br><b>Długość:</b> " + d.format(trip.dlugoscSciezki) + " km";
			}

			zwrot+="\n<div style=\"margin-top: 1px;margin-bottom: 5px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri;font-size: medium; overflow:auto; border-style:solid; border-width: thin; border-color:#004f43;\" >"+info+"</div>";
			zwrot+="\n<div style=\"margin-top: 5px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#ccedcc;font-family: Calibri ;overflow:auto; border-style:solid; border-width: thin; border-color:#004f43; text-align: center;\" ><b>Opis</b></div>";
			// The description is inserted without escaping, so any HTML markup in it is rendered.
			zwrot+="\n<div style=\"margin-top: -1px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri ;overflow:auto; border-style: solid; border-width: thin; border-color:#004f43;\" >" + trip.opis;
			zwrot+="<br><br><b>Data utworzenia: </b>" + TextUtils.htmlEncode(String.valueOf(trip.dataWydania)) + "<br><b>Autor: </b>" + TextUtils.htmlEncode(String.valueOf(trip.autor));
			zwrot+="</div>";

			// The file name is appended directly, so sciezkaWycieczki must end with a path
			// separator for the chart to be found.
			String nazwa = trip.sciezkaWycieczki + "wykres.png";
			if(new File(nazwa).exists() == true)
			{
				String wykres = "\n<div style=\"margin_top: 10px; background-color:#ffffff;font-family: Calibri ; display:inline-block; padding-left: 0px; padding-right: 0px; padding-top:0px; padding-bottom:0px\" >\n<center><img src=\"file://" + nazwa + "\" style=\"width: auto;max-width: 100%; height: auto;\"  /></center></div>";
				zwrot+= "\n<div style=\"margin-top: 5px;margin-bottom: 5px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri;font-size: medium; overflow:auto; border-style:solid; border-width: thin; border-color:#004f43;\" >" + wykres + "</div>";
			}

			zwrot+="\n</body>\n</html>";

			return zwrot;
		}
		catch(Throwable e)
		{
			return "";
		}
	}
	
}
