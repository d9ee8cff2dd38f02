/*
 * Shows a trip menu in a RecyclerView and, on a tap, runs the method that matches the row
 * position. Some of those methods first check connectivity with InternetUtils, others check for
 * saved trips, and zakoncz_wyswietlanie only clears the trip being shown; the rest start another
 * screen for a result. Results come back through onActivityResult, which passes a child's "wyjdz"
 * = "tak" exit signal on to this activity's own caller by finishing with result code 1. It also
 * opens the trip web view when a child returns code 1122 with "funkcja" = "wycieczka". Back and Up
 * instead finish with code 1111 and "funkcja" = "nic", and GPS is paused and resumed with the
 * foreground.
 */
package dalvenor.kamap.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.spolecznosciowe.SocialMenuAdapter;
import dalvenor.kamap.spolecznosciowe.SocialMenuItem;
import dalvenor.kamap.wycieczki.c_act_wycieczki_utworz;
import dalvenor.kamap.wycieczki.c_act_wycieczki_web;
import dalvenor.kamap.wycieczki.galeria.c_act_wycieczki_galeria;
import dalvenor.kamap.wycieczki.lista_wycieczek.GalleryActivity;
import dalvenor.kamap.spolecznosciowe.InternetUtils;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_menuWycieczki extends AppCompatActivity implements SocialMenuAdapter.OnItemClickListener {

    /**
     * Set to this in onCreate, so the delayed hint Runnable can hand the activity to c_dialog.
     */
    c_act_menuWycieczki activity;

    /**
     * Finishes with code 1111 carrying "funkcja" = "nic" but no "wyjdz" extra, so a caller that
     * reads results the way onActivityResult below does finds no exit signal to forward.
     */
    void finishWithoutResult() {
        Intent intent = new Intent();
        intent.putExtra("funkcja", "nic");
        setResult(1111, intent);
        finish();
    }

    public void informacje_o_wycieczkach() {
        // With no network only a long toast is shown and nothing is started; the other online
        // launches here begin with the same check.
        if (!InternetUtils.isOnline(this)) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
            return;
        }

        Intent activity = new Intent(getApplicationContext(), c_act_wycieczki_web.class);
        Bundle b = new Bundle();
        // The four c_act_wycieczki_web launches in this class differ only in the
        // c_Opcje.wycieczkiOpcje constant put under "funkcja" and in the request code, 1111 or
        // 1123.
        b.putInt("funkcja", c_Opcje.wycieczkiOpcje.OTWORZ_INFO_WYCIECZKI);
        activity.putExtras(b);
        // onActivityResult here never branches on requestCode, so results for 1111, 1123 and 20
        // are handled alike.
        startActivityForResult(activity, 1111);
    }


    public void moje_wycieczki() {
        if (!InternetUtils.isOnline(this)) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
            return;
        }

        Intent activity = new Intent(getApplicationContext(), c_act_wycieczki_web.class);
        Bundle b = new Bundle();
        b.putInt("funkcja", c_Opcje.wycieczkiOpcje.OTWORZ_MOJE_WYCIECZKI);
        activity.putExtras(b);
        startActivityForResult(activity, 1111);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent dataout) {

        super.onActivityResult(requestCode, resultCode, dataout);

        try {

            // A null dataout, as the framework delivers when a child finishes without setting a
            // result, makes this call throw, and the catch below then ends this menu too.
            String wyjscie = dataout.getStringExtra("wyjdz");

            // compareTo == 0 is a plain equality test. On "tak" the exit is forwarded with result
            // code 1 and the child's "funkcja" is kept or defaulted. For example, a child
            // returning "funkcja" = "zaladuj_mape" makes this menu finish with "wyjdz" = "tak" and
            // "funkcja" = "zaladuj_mape".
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

            // Only code 1122 together with "funkcja" = "wycieczka" opens the trip view; any other
            // "funkcja" under 1122 is ignored.
            if (resultCode == 1122) {
               String cos = dataout.getStringExtra("funkcja");
                if (cos != null)
                    if (cos.compareTo("wycieczka") == 0) {
                        otworzOknoWyslanejWycieczki();
                    }


            }
        } catch (Throwable r) {
            // Any Throwable above, including the null-dataout case, finishes with the exit signal
            // and "funkcja" = "nic".
            Intent data = new Intent();
            data.putExtra("wyjdz", "tak");
            data.putExtra("funkcja", "nic");
            setResult(1, data);
            finish();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity);
        activity = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The new c_Opcje is not stored; it is built before the static c_Opcje calls that follow.
        new c_Opcje(getApplicationContext());

        // When odtwazanie_sprawdz_czy_odtwarzac() returns true, c_act_odtwarzanie_widok is started
        // on top of this menu, not for a result.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent activity = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(activity);
        }

        // Array order fixes the positions onItemClick switches on: 0 wyszukaj_wycieczki, 1
        // zapisane_wycieczki, 2 tworz_wycieczke, 3 moje_wycieczki, 4 ostatnio_wyswietlana, 5
        // zakoncz_wyswietlanie. Reordering entries here needs the same change there.
        SocialMenuItem[] items = new SocialMenuItem[6];
        items[0] = new SocialMenuItem(getString(R.string.wycieczki_menu_wyszukaj_tytul), getString(R.string.wycieczki_menu_wyszukaj_opis));
        items[1] = new SocialMenuItem(getString(R.string.wycieczki_menu_zapisane_tytul), getString(R.string.wycieczki_menu_zapisane_opis));
        items[2] = new SocialMenuItem(getString(R.string.wycieczki_menu_utworz_tytul), getString(R.string.wycieczki_menu_utworz_opis));
        items[3] = new SocialMenuItem(getString(R.string.wycieczki_menu_mojewycieczki_tytul), getString(R.string.wycieczki_menu_mojewycieczki_opis));
        items[4] = new SocialMenuItem(getString(R.string.wycieczki_menu_ostatnie_tytul), getString(R.string.wycieczki_menu_ostatnie_opis));
        items[5] = new SocialMenuItem(getString(R.string.wycieczki_menu_zakoncz_tytul), getString(R.string.wycieczki_menu_zakoncz_opis));

        SocialMenuAdapter adapter = new SocialMenuAdapter(items);
        adapter.setOnItemClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.socialImageMenu);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The 1 is the vertical orientation constant shared by DividerItemDecoration and
        // LinearLayout, which matches the vertical LinearLayoutManager set next.
        recyclerView.addItemDecoration(new DividerItemDecoration(c_act_menuWycieczki.this, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The static flag is cleared before the dialog appears, so menus created later in the same
        // process skip the hint unless something sets c_Opcje.pokazInfoMenuWycieczka again.
        Runnable dodajNaWycieczce = new Runnable() {
            @Override
            public void run() {
                if (!c_Opcje.pokazInfoMenuWycieczka)
                    return;
                c_Opcje.pokazInfoMenuWycieczka = false;
                c_dialog.dialogInformacyjnyTytulNiePokazuj(activity, getString(R.string.podpowiedz_tytul),
                        getString(R.string.podpowiedz_InfoMenuWycieczka),
                        "pokazInfoMenuWycieczka");
            }
        };
        // new Handler() binds to the creating thread's Looper, here the main thread, so the hint
        // runs on the UI thread 500 ms after onCreate.
        Handler pokazRadeAppKtoraz = new Handler();
        pokazRadeAppKtoraz.postDelayed(dodajNaWycieczce, 500);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_c_act_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        switch (position) {
            case 0: {
                wyszukaj_wycieczki();
                break;
            }
            case 1: {
                zapisane_wycieczki();
                break;
            }
            case 2: {
                tworz_wycieczke();
                break;
            }
            case 3: {
                moje_wycieczki();
                break;
            }
            case 4: {
                ostatnio_wyswietlana();
                break;
            }
            case 5: {
                zakoncz_wyswietlanie();
                break;
            }
            case 6: {
                informacje_o_wycieczkach();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Sets the same code-1111, "funkcja" = "nic" result as finishWithoutResult, then still
        // returns super's value so the framework's own key handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.putExtra("funkcja", "nic");
            setResult(1111, data);
            finish();
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button enabled in onCreate leaves without an exit signal.
            case android.R.id.home: {
                finishWithoutResult();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: GPS use is suspended while this screen is not in the foreground
        // and restarted when it returns.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    public void ostatnio_wyswietlana() {
        // This needs both saved trips and a non-null wycieczkaOgladana; whichever is missing gets
        // its own toast, and nothing opens.
        if (!c_Opcje.wycieczkiOpcje.sprawdzCzySaZapisaneWycieczki()) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_lista_brak_wycieczki, 2000).show();
            return;
        }

        if (c_Opcje.wycieczkiOpcje.wycieczkaOgladana == null) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_brak_wycieczki, 2000).show();
            return;
        }

        Intent activity = new Intent(getApplicationContext(), c_act_wycieczki_galeria.class);
        startActivityForResult(activity, 1111);
    }

    /**
     * Reached from onActivityResult on a 1122 result; it uses request code 1123, which that
     * handler treats like any other.
     */
    public void otworzOknoWyslanejWycieczki() {
        Intent activity = new Intent(getApplicationContext(), c_act_wycieczki_web.class);
        Bundle b = new Bundle();
        b.putInt("funkcja", c_Opcje.wycieczkiOpcje.OTWORZ_KONKRETNA_WYCIECZKE);
        activity.putExtras(b);
        startActivityForResult(activity, 1123);
    }

    public void tworz_wycieczke() {
        if (!InternetUtils.isOnline(this)) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
            return;
        }

        Intent activity = new Intent(getApplicationContext(), c_act_wycieczki_utworz.class);
        startActivityForResult(activity, 1111);
    }

    public void wyszukaj_wycieczki() {

        if (!InternetUtils.isOnline(this)) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_serwis_polaczenie, Toast.LENGTH_LONG).show();
            return;
        }
        Intent activity = new Intent(getApplicationContext(), c_act_wycieczki_web.class);
        Bundle b = new Bundle();
        b.putInt("funkcja", c_Opcje.wycieczkiOpcje.OTWORZ_SZUKANIE_WYCIECZKI);
        activity.putExtras(b);
        startActivityForResult(activity, 1123);
    }

    public void zakoncz_wyswietlanie() {
        // Clearing the static c_Opcje.wycieczkiOpcje.wycieczka is the only action taken; a
        // different toast string is shown when it was already null.
        if (c_Opcje.wycieczkiOpcje.wycieczka != null) {
            c_Opcje.wycieczkiOpcje.wycieczka = null;
            Toast.makeText(getApplicationContext(), R.string.wycieczki_koniec_wyswietlania, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_koniec_wyswietlania_brak_wycieczki, Toast.LENGTH_LONG).show();
        }
    }

    public void zapisane_wycieczki() {
        if (!c_Opcje.wycieczkiOpcje.sprawdzCzySaZapisaneWycieczki()) {
            Toast.makeText(getApplicationContext(), R.string.wycieczki_lista_brak_wycieczki, 2000).show();
            return;
        }

        // Unlike the other launches, this one uses request code 20 and the activity itself as
        // Context; its result still goes through onActivityResult.
        Intent in = new Intent(this, GalleryActivity.class);
        startActivityForResult(in, 20);

    }

}
