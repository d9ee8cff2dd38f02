/*
 * Shows a two-row menu whose rows start c_act_wymiana_wyslij (position 0) or c_act_wymiana_pobierz
 * (position 1), both for request code 1111. onActivityResult forwards a child's "wyjdz" = "tak" to
 * this activity's caller with result code 1, so an exit can travel up through stacked menus. Back
 * and Up finish with code 1111 and "funkcja" = "nic" instead. onCreate also runs the c_Opcje
 * playback check, schedules a hint shown at most once per process while its static flag stays
 * cleared, and GPS follows the foreground through onPause and onResume.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalvenor.kamap.dialog.c_dialog;
import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import androidx.recyclerview.widget.DividerItemDecoration;
import dalvenor.kamap.spolecznosciowe.SocialMenuAdapter;
import dalvenor.kamap.spolecznosciowe.SocialMenuItem;
import dalvenor.kamap.wymiana.c_act_wymiana_pobierz;
import dalvenor.kamap.wymiana.c_act_wymiana_wyslij;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_menuWymiana extends AppCompatActivity implements SocialMenuAdapter.OnItemClickListener {

    /**
     * Set in onCreate so the delayed hint Runnable can pass this activity to c_dialog.
     */
    c_act_menuWymiana activity;

    /**
     * Code 1111 with "funkcja" = "nic" and no "wyjdz" extra, so a caller that forwards exits finds
     * nothing to forward.
     */
    void finishWithoutResult() {
        Intent intent = new Intent();
        intent.putExtra("funkcja", "nic");
        setResult(1111, intent);
        finish();
    }

    public void odbieranie() {
        Intent activity = new Intent(getApplicationContext(), c_act_wymiana_pobierz.class);
        startActivityForResult(activity, 1111);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent dataout) {

        super.onActivityResult(requestCode, resultCode, dataout);
        // Both launches here use 1111, so every child result reaches this case; any other request
        // code is ignored.
        switch (requestCode) {
            case 1111:
                try {
                    // A null dataout makes this call throw, and the catch then finishes this menu
                    // with the exit signal and "funkcja" = "nic".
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity);
        activity = this;
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() returns null when the theme has no action bar, and then the Up
        // setup is skipped.
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The instance is not stored; it is built before the static c_Opcje calls below.
        new c_Opcje(getApplicationContext());

        // When this returns true, c_act_odtwarzanie_widok is started on top of the menu, not for a
        // result.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent activity = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(activity);
        }



        // Array order fixes the positions onItemClick uses: 0 wysylanie, 1 odbieranie.
        SocialMenuItem[] items = new SocialMenuItem[2];
        items[0] = new SocialMenuItem(getString(R.string.wymiana_wyslij), getString(R.string.wymiana_wyslij_opis));
        items[1] = new SocialMenuItem(getString(R.string.wymiana_pobierz),getString(R.string.wymiana_pobierz_opis));

        SocialMenuAdapter adapter = new SocialMenuAdapter(items);
        adapter.setOnItemClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.socialImageMenu);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(c_act_menuWymiana.this, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // Clearing the static c_Opcje.pokazInfoMenuWymiana before showing the dialog stops later
        // instances in the same process from showing the hint again.
        Runnable dodajNaWycieczce = new Runnable() {
            @Override
            public void run() {
                if (!c_Opcje.pokazInfoMenuWymiana)
                    return;
                c_Opcje.pokazInfoMenuWymiana = false;
                c_dialog.dialogInformacyjnyTytulNiePokazuj(activity,
                        getString(R.string.podpowiedz_tytul),
                        getString(R.string.podpowiedz_InfoMenuWymiana),
                        "pokazInfoMenuWymiana");
            }
        };
        // The Handler uses the main thread's Looper, so the Runnable runs on the UI thread 500 ms
        // after onCreate.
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
                wysylanie();
                break;
            }
            case 1: {
                odbieranie();
                break;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Finishes with the no-exit result, yet still returns super's value so default key
        // handling runs.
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
        // Paired with onResume, so GPS is suspended only while this menu is in the background.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }

    public void wysylanie() {
        Intent activity = new Intent(getApplicationContext(), c_act_wymiana_wyslij.class);
        startActivityForResult(activity, 1111);
    }
}
