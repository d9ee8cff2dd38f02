/*
 * Main menu screen: onCreate loads options, opens the playback screen when a saved session waits,
 * fills a RecyclerView with twenty entries and shows a one-time hint. A tapped row starts the
 * screen at the same index of ekrany. Answers from those screens go through onActivityResult,
 * which either passes an exit request up or keeps the menu open. Back and the action-bar home
 * button leave with "nic". onPause and onResume pause and resume GPS while the menu is hidden or
 * shown.
 */
package dalvenor.kamap.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalvenor.kamap.c_act_info;
import dalvenor.kamap.c_act_kompas;
import dalvenor.kamap.c_act_kompas_kalibracja;
import dalvenor.kamap.d3.D3Opcje;
import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_info;
import dalvenor.kamap.pobieranie_map.c_act_pobierz_start;
import dalvenor.kamap.sciezka.c_act_punkty_otworz;
import dalvenor.kamap.sciezka.c_act_punkty_przegladaj;
import dalvenor.kamap.sciezka.c_act_punkty_skasuj;
import dalvenor.kamap.sciezka.c_act_sciezka_nowa;
import dalvenor.kamap.spolecznosciowe.FacebookActivity;
import dalvenor.kamap.spolecznosciowe.GooglePlusActivity;
import dalvenor.kamap.spolecznosciowe.SocialMenuAdapter;
import dalvenor.kamap.spolecznosciowe.SocialMenuItem;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

/**
 * Main menu of the map screen, grouped like c_Opcje's pokazInfoMenu* flags: map, social, trips,
 * routes, track, points, exchange, then compass, settings and info (and last the
 * bare track-file screen). Every entry is started with
 * request code 1111; a child answer with "wyjdz"="tak" is passed up with result code 1 and its
 * "funkcja", as in the submenus.
 */
public class c_act_menuGlowne extends AppCompatActivity implements SocialMenuAdapter.OnItemClickListener {

    /**
     * Set in onCreate; the delayed hint Runnable uses it as the dialog's activity, because inside
     * the Runnable this is the Runnable.
     */
    c_act_menuGlowne activity;

    // Position in this array = row of the menu; keep it in step with the items in onCreate.
    static final Class<?>[] ekrany = {
            c_act_spisMap.class, c_act_usunMapa.class, c_act_pobierz_start.class, c_act_pobierz_info.class,
            FacebookActivity.class, GooglePlusActivity.class,
            c_act_menuWycieczki.class, c_act_menuTrasy.class, c_act_menuSciezki.class,
            c_act_punkty_otworz.class, c_act_punkty_przegladaj.class, c_act_punkty_skasuj.class,
            c_act_menuWymiana.class,
            c_act_kompas.class, c_act_kompas_kalibracja.class, c_MenuOpcje.class, D3Opcje.class,
            dalvenor.kamap.d3.pobierz.c_act_pobierz_info.class, c_act_info.class, c_act_sciezka_nowa.class};

    /**
     * Leaves without an action: result code 1111 and funkcja "nic", with no wyjdz extra, unlike
     * the pass-up path that uses result code 1.
     */
    void finishWithoutResult() {
        Intent intent = new Intent();
        intent.putExtra("funkcja", "nic");
        setResult(1111, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataout) {
        super.onActivityResult(requestCode, resultCode, dataout);
        // The child's result code is not checked; only its extras decide whether the menu closes.
        if (requestCode == 1111) {
            // If reading the extras throws, for example when dataout is null, the catch answers as
            // if the child had asked to exit, with funkcja "nic".
            try {
                String wyjscie = dataout.getStringExtra("wyjdz");
                // Only the exact string "tak" closes the menu; a missing or different value keeps
                // it open.
                if (wyjscie != null && wyjscie.compareTo("tak") == 0) {
                    Intent data = new Intent();
                    data.putExtra("wyjdz", "tak");
                    String cos = dataout.getStringExtra("funkcja");
                    // A missing funkcja becomes "nic", so the answer sent up always carries that
                    // extra.
                    data.putExtra("funkcja", cos != null ? cos : "nic");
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
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity);
        activity = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The new instance is not kept, so only its effect on c_Opcje's static state matters; it
        // comes before the static fields are read below.
        new c_Opcje(getApplicationContext());

        // The playback screen is started on top of the menu, and the menu is still built
        // underneath it.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent intent = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(intent);
        }

        // The order must match ekrany: for example row 17, the heights info, starts
        // dalvenor.kamap.d3.pobierz.c_act_pobierz_info, and row 4 starts FacebookActivity.
        SocialMenuItem[] items = {
                new SocialMenuItem(getString(R.string.menu_wybierz_mape), getString(R.string.menu_wybierz_mape_opis)),
                new SocialMenuItem(getString(R.string.menu_usun_mape), getString(R.string.menu_usun_mape_opis)),
                new SocialMenuItem(getString(R.string.menu_pobierz_mape), getString(R.string.menu_pobierz_mape_opis)),
                new SocialMenuItem(getString(R.string.menu_mapy_info), getString(R.string.menu_mapy_info_opis)),
                new SocialMenuItem(getString(R.string.menu_facebook), getString(R.string.menu_facebook_opis)),
                new SocialMenuItem(getString(R.string.menu_googleplus), getString(R.string.menu_googleplus_opis)),
                new SocialMenuItem(getString(R.string.menu_wycieczki), getString(R.string.menu_wycieczki_opis)),
                new SocialMenuItem(getString(R.string.menu_trasa), getString(R.string.menu_trasa_opis)),
                new SocialMenuItem(getString(R.string.menu_slad), getString(R.string.menu_slad_opis)),
                new SocialMenuItem(getString(R.string.menu_punkty_otworz), getString(R.string.menu_punkty_otworz_opis)),
                new SocialMenuItem(getString(R.string.menu_punkty_przegladaj), getString(R.string.menu_punkty_przegladaj_opis)),
                new SocialMenuItem(getString(R.string.menu_punkty_skasuj), getString(R.string.menu_punkty_skasuj_opis)),
                new SocialMenuItem(getString(R.string.menu_wymiana), getString(R.string.menu_wymiana_opis)),
                new SocialMenuItem(getString(R.string.menu_kompas), getString(R.string.menu_kompas_opis)),
                new SocialMenuItem(getString(R.string.menu_kompas_kalibracja), getString(R.string.menu_kompas_kalibracja_opis)),
                new SocialMenuItem(getString(R.string.menu_opcje), getString(R.string.menu_opcje_opis)),
                new SocialMenuItem(getString(R.string.menu_opcje_3d), getString(R.string.menu_opcje_3d_opis)),
                new SocialMenuItem(getString(R.string.menu_wysokosci_info), getString(R.string.menu_wysokosci_info_opis)),
                new SocialMenuItem(getString(R.string.menu_info), getString(R.string.menu_info_opis)),
                new SocialMenuItem(getString(R.string.menu_plik_sladu), getString(R.string.menu_plik_sladu_opis))
        };

        SocialMenuAdapter adapter = new SocialMenuAdapter(items);
        adapter.setOnItemClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.socialImageMenu);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // 1 is the vertical orientation, drawing a line between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Runs 500 ms after onCreate; the flag is cleared before the dialog is built, so later
        // onCreate calls skip the hint, and its name is passed to the dialog as the key.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!c_Opcje.pokazInfoMenuMapa)
                    return;
                c_Opcje.pokazInfoMenuMapa = false;
                c_dialog.dialogInformacyjnyTytulNiePokazuj(activity, getString(R.string.podpowiedz_tytul),
                        getString(R.string.podpowiedz_InfoMenuMapa), "pokazInfoMenuMapa");
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_c_act_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position indexes ekrany directly; both lists hold twenty entries, and a longer menu
        // would throw ArrayIndexOutOfBoundsException here.
        startActivityForResult(new Intent(getApplicationContext(), ekrany[position]), 1111);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finishWithoutResult sets the result and finishes, and the default key handling still
        // runs after it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithoutResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow leaves the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            finishWithoutResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GPS is paused while the menu is hidden; onResume starts it again, so the two calls stay
        // paired.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
}
