/*
 * Shows one trip point as an HTML page in a WebView: its photo, or a placeholder image, then its
 * name, distance, position and description. Only the point's index is passed in, through the
 * arguments bundle. The point itself is looked up in the shared
 * c_Opcje.wycieczkiOpcje.wycieczkaOgladana each time the view is created, so the index must match
 * the current order of that list.
 */
package dalvenor.kamap.wycieczki.galeria;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;

import dalvenor.kamap.wycieczki.c_wycieczkiOpcje;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public final class c_wycieczki_galeria_TabFragment extends Fragment {

    public static final String ARG_PAGE = "ARG_PAGE";

    public int page = 0;

    /**
     * The index goes into the arguments bundle rather than a field set from outside, so it is
     * restored when the framework recreates the fragment.
     */
    public static c_wycieczki_galeria_TabFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        c_wycieczki_galeria_TabFragment fragment = new c_wycieczki_galeria_TabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the index stored by newInstance; onCreateView later reads the point through it.
        page = getArguments().getInt(ARG_PAGE);
		
		
    }


    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	// Throws if page is no longer inside punkty, for example if the shared trip was replaced
    	// with a shorter one.
    	c_wycieczkiOpcje.c_punkt_wycieczki punkt = c_Opcje.wycieczkiOpcje.wycieczkaOgladana.punkty.get(page);


        View rootView = inflater.inflate(R.layout.wycieczki_galeria_tabfragment, container, false);

        CookieManager.getInstance();

        WebView myWebView = rootView.findViewById(R.id.photoWebView);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        // The asset base URL lets the relative placeholder "zdjecie_przyklad.jpg" resolve to an
        // asset of the app.
        myWebView.loadDataWithBaseURL("file:///android_asset/", to_html(punkt) , "text/html" , "utf-8", null);


    	
		return rootView; 
	}


	public String to_html(c_wycieczkiOpcje.c_punkt_wycieczki punkt)
	{
		try
		{
			String zwrot = "";
			zwrot+="<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-16LE\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n</head>\n<body bgcolor=\"#e0e8e7\" >";
			zwrot+="\n<div style=\"margin_top: -5px; background-color:#e0e8e7;font-family: Calibri ; padding-left: 0px; padding-right: 0px; padding-top:0px; padding-bottom:0px\" >";
			// When the photo file is missing, the placeholder image is shown instead.
			if((new File(punkt.plikZdjecia).exists()))zwrot+="\n<center><img src=\"file://" + punkt.plikZdjecia + "\" style=\"width: auto;width: 100%; height: auto;\"  /></center></div>";
			else zwrot+="\n<center><img src=\"zdjecie_przyklad.jpg\" style=\"width: auto;width: 100%; height: auto;\"  /></center></div>";

			// The N and E suffixes are fixed text and do not depend on the sign of the
			// coordinates.
			String tytul = "<b>Odległość:</b> " + c_Opcje.wycieczkiOpcje.odledlosc_string(punkt.odleglosc) + "<br><b>Położenie:</b> " + c_Opcje.zwroc_polozenie_string(punkt.szerokosc) + "N " + c_Opcje.zwroc_polozenie_string(punkt.dlugosc) + "E";

			// The description is escaped and shown in italics, and only when it is not empty.
			if(punkt.opis.length()>0)tytul+="<br><br><i>"+TextUtils.htmlEncode(punkt.opis)+"</i>";

			zwrot+="\n<div style=\"margin-top: 2px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#ccedcc;font-family: Calibri ;overflow:auto; border-style:solid; border-width: thin; border-color:#004f43; text-align: center;\"><b>"+TextUtils.htmlEncode(String.valueOf(punkt.nazwa))+"</b></div>";

			// No top border here, so this box joins the name header above it.
			zwrot+="\n<div style=\"margin-top: 0px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri ;overflow:auto; border-style:none solid solid solid; border-width: thin; border-color:#004f43;\">"+tytul+"</div>";

			zwrot+= "\n</body>\n</html>";

			return zwrot;
		}
		catch(Throwable e)
		{
			// On any exception the page loads empty.
			return "";
		}
	}

	
}
