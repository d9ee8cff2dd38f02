/*
 * Shows the trip web service inside a WebView and reacts to what its pages contain. The integer
 * extra "funkcja", read into openAction in onCreate, picks the page: loadWhenOnline first shows a
 * local loading page and then calls startLadowanie, which adds location, login and checksum query
 * parameters to the chosen URL and loads it. Without a connection it shows a local notice instead.
 * After each resource load and page finish, injected JavaScript sends the page HTML back through
 * the HtmlViewer bridge, and handleHtml looks for marker ids that log the user in or out or start
 * a trip download. Login and download state live in the static c_Opcje.wycieczkiOpcje, and results
 * go back to the caller through the "wyjdz" and "funkcja" extras.
 */
package dalvenor.kamap.wycieczki;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.rejestraca.c_szyfruj;
import dalvenor.kamap.wycieczki.galeria.c_act_wycieczki_galeria;
import dalvenor.kamap.spolecznosciowe.InternetUtils;
import dalvenor.kamap.wycieczki.wysli_odbierz.c_act_wycieczki_stan_pobierania;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_wycieczki_web extends AppCompatActivity {
    /**
     * URL picked by startLadowanie for the current openAction, before session parameters are
     * appended; empty until the first pick.
     */
    String currentUrl = "";
    /**
     * Set to this in onCreate and used as the Context for dialogs, toasts and the JavaScript
     * bridge, so it is null before onCreate runs.
     */
    c_act_wycieczki_web activity = null;
    WebView webView;
    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from the
     * JavaScript bridge run on the UI thread.
     */
    Handler uiHandler = new Handler();
    private Handler mHandler    = new android.os.Handler();

    /**
     * Compared against the c_Opcje.wycieczkiOpcje.OTWORZ_* constants; set from the launching
     * intent in onCreate and reassigned by the menu actions before loadWhenOnline.
     */
    int openAction = 1;
    Boolean touched = false;
    Boolean pageStarted = false;
    int pageStartCount = 0;
    /**
     * Time of the last click sound in milliseconds; onPageStarted uses it with pageLoadCount to
     * space out the sounds.
     */
    long lastSoundTime = 0;
    int pageLoadCount = 0;
    /**
     * Length of the last HTML that handleHtml processed; any later HTML of exactly this length is
     * skipped, even if it comes from a different page.
     */
    int lastHtmlLength = 0;

    /**
     * Deletes every WebView cookie, which ends any web session held in cookies. On API 22 and
     * above the removal is asynchronous with no callback, and flush writes the change to storage.
     */
    public static void ClearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

        }else{
            // Before API 22 the cookie store is changed inside a CookieSyncManager start/stop
            // pair, and sync pushes the removal to storage.
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

    }

    // dodawanie danych użytkownik do wywołania strony
    private String daneLogowania(){
        // Seven decimals with any comma turned into a dot, because String.format follows the
        // default locale; in Polish 52.2297 formats as "52,2297000" and is sent as "52.2297000".
        String lat= String.format("%.7f", c_Opcje.mapaSzerokosc).replace(",",".");
        String lon= String.format("%.7f", c_Opcje.mapaDlugosc).replace(",",".");

        c_szyfruj.c_KR_szyfr KR_szyfr = new c_szyfruj(c_Opcje.context).KR_szyfr;
        c_szyfruj szyfruj = new c_szyfruj(getApplicationContext());
        String email = szyfruj.googleAccount.pobierz_email();
        String sum;

        // The sum is an MD5 over the same values sent in the query, in order, followed by a fixed
        // suffix, so it changes whenever the position or the identity changes.
        if (c_Opcje.wycieczkiOpcje.uzytkownik.zalogowany) {
            String skrot_logowania = c_Opcje.wycieczkiOpcje.uzytkownik.skrut;
            sum = KR_szyfr.Md5Str(skrot_logowania+lat+lon+"SUM_SALT_PLACEHOLDER");
            // Example: "mob=y&userCode=ABC&lat=52.2297000&lon=21.0122000&sum=" followed by the
            // hash.
            return "mob=y"+"&userCode="+skrot_logowania+"&lat="+lat+"&lon="+lon+"&sum="+sum;
        } else {
            sum = KR_szyfr.Md5Str(lat+lon+email+"SUM_SALT_PLACEHOLDER");
            // A user who is not logged in is identified by the e-mail instead of userCode, and the
            // e-mail is also part of the hash.
            return "mob=y"+"&lat="+lat+"&lon="+lon+"&email="+email+"&sum="+sum;
        }
    }

    /***
     * Dodanie do adresu danych logowania
     */
    String appendSessionData(String address ){
        // Recomputed on every call, so each load carries the current map position. It is joined
        // with "&" when the address already has a query, so "a?x=1" becomes "a?x=1&mob=y&...", and
        // with "?" otherwise.
        String dane_logowania = daneLogowania();
        if(address.contains("?")) return address+"&"+dane_logowania;
        else return address+"?"+dane_logowania;
    }

    // ładowanie adresu wybranej funkcji
    private void startLadowanie() {
        if(openAction == c_Opcje.wycieczkiOpcje.OTWORZ_LOGOWANIE) {
            currentUrl = getString(R.string.kamap_wycieczki_logowanie);
        }
        if(openAction == c_Opcje.wycieczkiOpcje.OTWORZ_SZUKANIE_WYCIECZKI){
            currentUrl = getString(R.string.kamap_wycieczki_wyszukaj);
            final Runnable timerRun = new Runnable() {
                @Override
                public void run() {
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(timerRun, 1000);
        }
        if(openAction == c_Opcje.wycieczkiOpcje.OTWORZ_MOJE_WYCIECZKI) {
            currentUrl = getString(R.string.kamap_wycieczki_moje_wycieczki);

            // The hint dialog opens over the page, and the "my trips" URL is still loaded below
            // it.
            if( ! c_Opcje.wycieczkiOpcje.uzytkownik.zalogowany){
                showLoginHint();
            }
        }
         if(openAction == c_Opcje.wycieczkiOpcje.OTWORZ_KONKRETNA_WYCIECZKE){
            currentUrl = c_Opcje.wycieczkiOpcje.adresWyslanejWycieczki;
        }
        // The info page is local HTML, so the return skips the session parameters and the network
        // load.
        if(openAction == c_Opcje.wycieczkiOpcje.OTWORZ_INFO_WYCIECZKI) {  showInfoPage(); return;}
        if(openAction == c_Opcje.wycieczkiOpcje.OTWORZ_TWORZENIE) { tworz_wycieczke(); }

        String url = appendSessionData(currentUrl);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, or the "javascript:HtmlViewer.showHTML" calls injected by the
        // WebViewClient would not run and handleHtml would never see the pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // załadowanie adresu
        webView.loadUrl(url);
    }

    // zablokowanie zmiany ekranu
    private void stopOrientation(){
        int ekran_orientacja;
        int display_rotation;
        int biezaca_orientacja = getResources().getConfiguration().orientation;
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display_rotation = display.getOrientation();
        // zablokowanie na bieżącą orientację
        if(biezaca_orientacja == Configuration.ORIENTATION_PORTRAIT) {
            if (display_rotation == Surface.ROTATION_0 || display_rotation == Surface.ROTATION_270) {
                ekran_orientacja = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                ekran_orientacja = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        else {
            if(display_rotation == Surface.ROTATION_90 || display_rotation == Surface.ROTATION_0){
                ekran_orientacja = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                ekran_orientacja = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }
        setRequestedOrientation(ekran_orientacja);
    }

    // odczytywanie wartości z pobranej strony
    String extractFormValue(String key, String dane){
        try {
            if (!dane.contains(key)) return null;
            int textPosition;
            textPosition = dane.indexOf(key);
            textPosition = dane.indexOf("value=\"", textPosition);
            textPosition = dane.indexOf("\"",textPosition) + 1;
            int textPositionEnd = dane.indexOf("\"",textPosition);
            String val = dane.substring(textPosition,textPositionEnd);
            if(val == null) return null;
            if(val.length() > 0) return val;
        } catch(Throwable e1){}
        return null;
    }

    // logowanie użytkownika
    void loginUser(String log, String nazwisko, String imie, String skrut, boolean zamknijStrone){
        c_Opcje.wycieczkiOpcje.uzytkownik.zaloguj(log,nazwisko,imie,skrut);
        if(zamknijStrone) closeActivity();
    }

    /***
     * Rozpoczęcie pobierania wycieczki
     * @param plik do pobrania
     * @param wielkosc do pobrania
     */
    boolean startDownload(String plik, int wielkosc){
        if(plik.length() > 0 && wielkosc > 0) {
            if(c_Opcje.wycieczkiOpcje.pobieranie_trwa){
                Intent intent = new Intent(getApplicationContext(), c_act_wycieczki_stan_pobierania.class);
                startActivity(intent);
                return true;
            }
            // The result of wyznacz_katalogi_pobierania decides the case: 0 starts a new download,
            // 2 means it was already saved and shows a toast, and any other value returns false
            // without a message.
            int jest_pobrana = c_Opcje.wycieczkiOpcje.wyznacz_katalogi_pobierania(plik);
            if(jest_pobrana == 0){
                c_Opcje.wycieczkiOpcje.wielkosc_do_pobrania = wielkosc;
                c_Opcje.wycieczkiOpcje.wlacz_pobieranie_wycieczki();
                Intent intent = new Intent(getApplicationContext(), c_act_wycieczki_stan_pobierania.class);
                // Request code 1111; its result comes back through onActivityResult.
                startActivityForResult(intent, 1111);
                return true;
            }
            if(jest_pobrana == 2){
                Toast.makeText(getApplicationContext(),"Wycieczka została już pobrana wcześniej",Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Shows the local loading page at once, then calls startLadowanie 50 ms later on the main
     * looper, so the loading page is requested before the real URL replaces it. When offline it
     * only shows the notice page and does not retry.
     */
    void loadWhenOnline(){
        final Handler handler = new Handler();
        if(InternetUtils.isOnline(activity)){
            showLoadingPage();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLadowanie();
                }
            }, 50);
        } else {
            showOfflinePage();
        }
    }

    // obsługa aktualnie wyświetloneej strony
    void handleHtml(String html){
        // Text without a closing html tag is ignored, and the length check below keeps the
        // repeated callbacks for one page from running the same actions twice.
        if(!html.contains("</html>")) return;

        if(html.length() == lastHtmlLength) return;
        lastHtmlLength = html.length();
        // logowanie się do serwisu, zapisanie loginu i skrótu logowania
        if(html.contains("\"kamap_login_log\"")){
            // Fields the page does not contain arrive as null.
            loginUser(
                    extractFormValue("kamap_login_log",html),
                    extractFormValue("kamap_login_Nazwisko",html),
                    extractFormValue("kamap_login_Imie",html),
                    extractFormValue("kamap_login_SKR",html),
                    openAction == c_Opcje.wycieczkiOpcje.OTWORZ_LOGOWANIE
                    );
        }

        // wylogowanie z serwisu
        if(html.contains("\"kamap_logout_wyjsce\"")){
            c_Opcje.wycieczkiOpcje.uzytkownik.wyloguj();
        }

        // przejście przez pobieranie pliku wycieczki
        if(html.contains("\"kamap_pobierz_wycieczke\"")) {
            // adres pobierania wycieczki
            String plikDoPobrania = extractFormValue("kamap_pobierz_plik", html);
            int wielkoscDoPobrania = 0;
            try {
                // parseInt throws on a null or non-numeric size; the empty catch swallows it, so
                // such a page starts nothing, but the step back below still happens.
                wielkoscDoPobrania = Integer.parseInt(extractFormValue("kamap_pobierz_wielkosc", html));
                if (plikDoPobrania.length() > 0 && wielkoscDoPobrania > 0) {
                    if (c_Opcje.wycieczkiOpcje.uzytkownik.zalogowany) {
                       startDownload(plikDoPobrania, wielkoscDoPobrania);
                    } else {
                        showDownloadDialog(plikDoPobrania, wielkoscDoPobrania);
                    }
                }
            } catch (Throwable e1) {
            }

            // powrót ze strony pobierania wycieczki
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }

    }

    // okno zgody na pobieranie wycieczki
    void showDownloadDialog(String plikDoPobrania, int wielkoscDoPobrania){
        final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);
        final String plik = plikDoPobrania;
        final int wielkosc = wielkoscDoPobrania;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));

        dialog.setContentView(R.layout.dialog_2b);
        dialog.setCancelable(true);

        LinearLayout llTemat = (LinearLayout)dialog.findViewById(R.id.LinearLayout_temat);
        TextView tvTemat = (TextView)dialog.findViewById(R.id.TextView_temat);
        tvTemat.setText(R.string.wycieczki_pobierania_regulamin_tytul);
        TextView tvWiadomosc = (TextView)dialog.findViewById(R.id.TextView_wiadomosc);
        tvWiadomosc.setText(R.string.wycieczki_pobierania_regulamin);

        ImageView img = (ImageView)dialog.findViewById(R.id.ImageView_icon);

        final Button button_anuluj = (Button)dialog.findViewById(R.id.button_left);
        button_anuluj.setText(R.string.anuluj);
        button_anuluj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button button_zgoda = (Button)dialog.findViewById(R.id.button_right);
        button_zgoda.setText(R.string.wycieczki_pobierania_zgoda);
        button_zgoda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startDownload(plik, wielkosc);
            }
        });

        dialog.show();
        img.setVisibility(View.GONE);
    }

    // ładowanie ze stringa danych
    void showLoadingPage(){
        String page = "<html><body>"+
                      "<div style=\"width:100%; height:100%; text-align:center\">"+
                        "<table width=\"100%\" height=\"100%\" align=\"center\" valign=\"center\">"+
                          "<tr>"+
                            "<td align=\"center\">"+
                              " <img src=\"loading.gif\" />"+
                            "</td>"+
                          "</tr>"+
                        "</table>"+
                      "</div>"+
                    "</body></html>";

        // No history URL is given, and the base URL has no host, so isServiceUrl rejects this page
        // and its HTML is never handled.
        webView.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
    }

    // strona wyświtlana gdy nie ma dostępu do Internetu
    void showOfflinePage() {
        String text1 = "<br><center><b>W celu wyszukania wycieczek wymagane jest połączenie z internetem. " +
                "Włącz dane komórkowe lub WiFi.<br><br>Możesz również obejrzeć zapisane w urządzeniu " +
                "wycieczki po wejściu do menu w prawym górnym rogu.</b></center><br>";

        String page = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<meta charset=\"utf-16LE\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
                "</head>\n" +
                "<body bgcolor=\"#e0e8e7\" >" +
                "\n<div style=\"margin_top: -5px; background-color:#e0e8e7;font-family: Calibri ; padding-left: 0px; padding-right: 0px; padding-top:0px; padding-bottom:0px\" >"+
                "\n<div style=\"margin-top: 2px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#ccedcc;font-family: Calibri ;overflow:auto; border-style:solid; border-width: thin; border-color:#004f43; text-align: center;\"><b>Uwaga</b></div>"+
                "\n<div style=\"margin-top: 0px; height:100%;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri ;overflow:auto; border-style:none solid solid solid; border-width: thin; border-color:#004f43;\"><table width=\"100%\" height=\"100%\" align=\"center\" valign=\"center\"><tr><td align=\"center\">"+text1+"</td></tr></table></div>" +
                "\n</body>\n" +
                "</html>";

        webView.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
    }
    // zamykanie aktywności
    void closeActivity() {
        webView.loadDataWithBaseURL("", "<html><body></body></html>", "text/html", "utf-8", "");

        Intent wynikDzialania = new Intent();
        wynikDzialania.putExtra("wyjdz", "nie");
        wynikDzialania.putExtra("funkcja", "nic");
        setResult(333, wynikDzialania);
        finish();
    }


    // podpowiedź do logowania
    void showLoginHint(){
        final Dialog dialog = new Dialog(activity, R.style.KZAlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));

        dialog.setContentView(R.layout.dialog_2b);
        dialog.setCancelable(true);

        LinearLayout llTemat = (LinearLayout)dialog.findViewById(R.id.LinearLayout_temat);
        TextView tvTemat = (TextView)dialog.findViewById(R.id.TextView_temat);
        tvTemat.setText("Podpowiedź");
        TextView tvWiadomosc = (TextView)dialog.findViewById(R.id.TextView_wiadomosc);
        tvWiadomosc.setText("Żeby obejrzeć swoje wycieczki w serwisie SerwisTras.example należy się zalogować lub zarejestrować.");

        ImageView img = (ImageView)dialog.findViewById(R.id.ImageView_icon);

        final Button button_anuluj = (Button)dialog.findViewById(R.id.button_left);
        button_anuluj.setText("Dalej");
        button_anuluj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openAction = c_Opcje.wycieczkiOpcje.OTWORZ_LOGOWANIE;
                loadWhenOnline();
            }
        });

        final Button button_zgoda = (Button)dialog.findViewById(R.id.button_right);
        button_zgoda.setText(R.string.dalej);
        button_zgoda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        img.setVisibility(View.GONE);
        // The title row is hidden after show, so only the message and one button stay visible.
        llTemat.setVisibility(View.GONE);
        button_anuluj.setVisibility(View.GONE);

    }

    /**
     * Local page describing the trips feature; startLadowanie shows it for OTWORZ_INFO_WYCIECZKI
     * without any network call.
     */
    void showInfoPage() {
        String text1 = "<br>W części programu o wycieczkach mogą Państwo wyszukiwać " +
                "informacje o ciekawych wycieczkach znajdujących w okolicy.<br><br>" +
                "W celu pobrania danych o wycieczkach program łączy się przez Internet z " +
                "serwisem SerwisTras.example<br><br>" +
                "Wyszukane wycieczki można zapisać na urzadzeniu w celu skorzystania z nich offline i wyświetlenia na mapie." +
                "<br><br>"+
                "Można również tworzyć i publikować własne wycieczki." +
                " Zachęcamy bardzo to dzielenia się informacjami o wycieczkach i ciekawych miejscach, " +
                "które Państwo odwiedziliście.<br><br>" +
                "";

        String page = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "<meta charset=\"utf-16LE\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
                "</head>\n" +
                "<body bgcolor=\"#e0e8e7\" >" +
                "\n<div style=\"margin_top: -5px; background-color:#e0e8e7;font-family: Calibri ; padding-left: 0px; padding-right: 0px; padding-top:0px; padding-bottom:0px\" >"+
                "\n<div style=\"margin-top: 2px;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#ccedcc;font-family: Calibri ;overflow:auto; border-style:solid; border-width: thin; border-color:#004f43; text-align: center;\"><b>Informacje o wycieczkach</b></div>"+
                "\n<div style=\"margin-top: 0px; height:100%;margin-bottom: 0px; padding: 5px; color: #222222; background-color:#fefefe;font-family: Calibri ;overflow:auto; border-style:none solid solid solid; border-width: thin; border-color:#004f43;\"><table width=\"100%\" height=\"100%\" align=\"center\" valign=\"center\"><tr><td align=\"center\">"+text1+"</td></tr></table></div>" +
                "\n</body>\n" +
                "</html>";

        webView.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);

    }

    /**
     * Checks for a connection first and otherwise shows a toast; a logged-in user gets the "my
     * trips" page, and anyone else gets only the login hint.
     */
    public void moje_wycieczki(){
        if (!InternetUtils.isOnline(this)) {
            Toast.makeText(activity, R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
            return;
        }
        if( c_Opcje.wycieczkiOpcje.uzytkownik.zalogowany ) {
            openAction = c_Opcje.wycieczkiOpcje.OTWORZ_MOJE_WYCIECZKI;
            loadWhenOnline();
        } else {
            showLoginHint();
        }
    }

    // tworzenie nowej wycieczki, wymaga zalogowania
    public void tworz_wycieczke(){
        if (!InternetUtils.isOnline(this)) {
            Toast.makeText(activity, R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
            return;
        }
        if( c_Opcje.wycieczkiOpcje.uzytkownik.zalogowany ) {
            Intent i = new Intent(activity, c_act_wycieczki_utworz.class);
            startActivityForResult(i, 1111);

        } else {
            showLoginHint();
        }
    }

    /**
     * Opens the gallery for the trip currently being viewed; a toast and no navigation when
     * nothing is saved or no trip is set as viewed.
     */
    public void ostatnio_wyswietlana(){
        if (!c_Opcje.wycieczkiOpcje.sprawdzCzySaZapisaneWycieczki()) {
            Toast.makeText(activity, R.string.wycieczki_lista_brak_wycieczki, 2000).show();
            return;
        }
        if(c_Opcje.wycieczkiOpcje.wycieczkaOgladana == null){
            Toast.makeText(activity, R.string.wycieczki_brak_wycieczki, 2000).show();
            return;
        }
        Intent i = new Intent(activity, c_act_wycieczki_galeria.class);
        startActivityForResult(i, 1111);
    }
    /**
     * Opens the list of saved trips with request code 20; with none saved it only shows a toast.
     */
    public void zapisane_wycieczki(){
        if (! c_Opcje.wycieczkiOpcje.sprawdzCzySaZapisaneWycieczki()){
            Toast.makeText(activity, R.string.wycieczki_lista_brak_wycieczki, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this,dalvenor.kamap.wycieczki.lista_wycieczek.GalleryActivity.class);
        startActivityForResult(i, 20);
    }

    /**
     * Order matters: c_Opcje is initialised before its static options are read, the WebView bridge
     * and client are set up before any load, and only then is the first page loaded or the saved
     * state restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wycieczki_web);
        // dodanie paska aplikacji
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        // ustawienie wskaźnika aktywności
        activity = this;

        // ustawienie dostępu do zasobów
        new c_Opcje(getApplicationContext());

        // sprawdzenie czy trzeba przejść do odtwarzania
        if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
            Intent i = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        webView = (WebView) findViewById(R.id.webview);

        // Notes that a finger was lifted and returns false, so the WebView still gets every touch
        // for scrolling and links.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) touched = true;
                return false;
            }
        });
        // The bridge name "HtmlViewer" must match the name used in the injected JavaScript strings
        // below.
        webView.addJavascriptInterface(new MyJavaScriptInterface(activity), "HtmlViewer");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource (WebView view, String url){
                // onLoadResource fires once per image, script or other resource, so the same HTML
                // can arrive many times; lastHtmlLength keeps repeats from being handled again.
                webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }

            @Override
            public void onPageCommitVisible(WebView view, String url){
            }
            @Override
            public void onPageFinished (WebView view, String url){
                webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // dźwięk kliknięcia przy przejściu na kolejną stronę, nie częściej niż co 2 sekundy
                long newTime = System.currentTimeMillis();

                // pageLoadCount is checked before it is increased, so the first three page starts
                // are silent. Example: with lastSoundTime 0, a fourth start at 10000 ms clicks, a
                // start at 11000 ms does not (1000 is not over 2000), and one at 12500 ms does.
                if ((newTime - lastSoundTime) > 2000 && pageLoadCount > 2) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    lastSoundTime = newTime;
                }
                pageLoadCount++;
                pageStartCount++;
                pageStarted = true;
                if(touched) touched = true;
            }
        });

        // On recreation the WebView's history and page come back from the bundle saved in
        // onSaveInstanceState, and no new load or openAction read happens; an empty bundle
        // restores nothing.
        if (savedInstanceState != null) {
            if (!savedInstanceState.isEmpty()) {
                webView.restoreState(savedInstanceState);
            }
        } else {
            Bundle inBundle = getIntent().getExtras();
            // getInt gives 0 when the intent has no "funkcja" key.
            openAction = inBundle.getInt("funkcja");
            loadWhenOnline();
        }
    }

    // sprawdzenie czy adres należy do serwisu wycieczek
    private boolean isServiceUrl(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        String[] addresses = {
                getString(R.string.kamap_wycieczki_logowanie),
                getString(R.string.kamap_wycieczki_wyszukaj),
                getString(R.string.kamap_wycieczki_moje_wycieczki),
                c_Opcje.wycieczkiOpcje.adresWyslanejWycieczki
        };
        for (String address : addresses) {
            if (address == null) continue;
            String serviceHost = Uri.parse(address).getHost();
            if (serviceHost != null && serviceHost.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    // wczytanie strony
    class MyJavaScriptInterface {
        private Context ctx;
        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }
        @JavascriptInterface
        public void showHTML(final String html) {
            // Bridge calls arrive on a WebView background thread, and webView.getUrl and the views
            // must be used on the UI thread, so the work is posted to uiHandler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The host check uses the URL current when the Runnable runs, so HTML from
                    // local pages or other sites never reaches handleHtml.
                    if (isServiceUrl(webView.getUrl())) handleHtml(html);
                }
            });
        }
    }

    // obsługa wyników wywołanych aktywności
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            String dane = intent.getStringExtra("wyjdz");

            if( dane != null && (dane.compareTo("tak") == 0)) {
                Intent wynikDzialania = new Intent();
                wynikDzialania.putExtra("wyjdz", "tak");
                String funkcja = intent.getStringExtra("funkcja");
                if(funkcja != null) wynikDzialania.putExtra("funkcja", funkcja);
                else wynikDzialania.putExtra("funkcja", "nic");

                setResult(1, wynikDzialania);
                finish();
            }
            if( resultCode == 1122 ) {
                String funkcja = intent.getStringExtra("funkcja");
                if(funkcja != null && (funkcja.compareTo("wycieczka") == 0)){
                    otworzOknoWyslanejWycieczki();
                 }
            }
        } catch( Throwable e) {
            Intent wynikDzialania = new Intent();
            wynikDzialania.putExtra("wyjdz", "tak");
            wynikDzialania.putExtra("funkcja", "nic");
            setResult(1, wynikDzialania);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Going back needs at least two steps of history, not one; with fewer, Back closes the
            // activity through closeActivity and result 333.
            if (webView.canGoBackOrForward(-2)) {
                webView.goBack();
            } else {
                closeActivity();
            }
            return true;
        }
        // Only Back is consumed here; other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public  boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_c_act_wycieczki_web, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        switch (item.getItemId()) {

            // The toolbar Up arrow leaves the same way as Back with no history, with result 333.
            case android.R.id.home:
                closeActivity();
                return true;
            case R.id.item_web_back:
                // Uses the same two-step rule as the Back key but does nothing when it fails, so
                // the menu item never closes the activity.
                if (webView.canGoBackOrForward(-2)) {
                    webView.goBack();
                }
                return true;
            case R.id.item_web_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Location updates are paused while the activity is not visible, and the orientation lock is
     * applied again.
     */
    @Override
    protected void onPause() {
        c_Opcje.gpsOpcje.stopGPSTymczasowo(); // zawsze wyłączenie odbioru lokalizacji
        stopOrientation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Location updates resume before the activity becomes visible again, and the orientation
        // lock is reapplied for the current rotation.
        c_Opcje.gpsOpcje.startGPSTymczasowo(); // zawsze włączenie odbioru lokalizacji
        stopOrientation();
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history so onCreate can restore it instead of loading the start page
        // again.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    // wyświetlanie wycieczek
    public void otworzOknoWyslanejWycieczki(){
        openAction = c_Opcje.wycieczkiOpcje.OTWORZ_KONKRETNA_WYCIECZKE;
        loadWhenOnline();
    }

}
