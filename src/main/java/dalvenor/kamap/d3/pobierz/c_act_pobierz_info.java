/*
 * Shows an informational screen for the download section. onCreate constructs c_Opcje with the
 * application context before reading its static state, and may open c_act_odtwarzanie_widok on
 * top. GPS is paused in onPause and restarted in onResume.
 */
package dalvenor.kamap.d3.pobierz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_info extends Activity {

    /**
     * Reports result code 1 with wyjdz=nie and funkcja=nic, then closes; only the back key calls
     * it.
     */
    void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("wyjdz", "nie");
        returnIntent.putExtra("funkcja", "nic");
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pobierz_info);

        new c_Opcje(getApplicationContext());

        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()){
            Intent odtwarzac_nagrane = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(odtwarzac_nagrane);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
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


}
