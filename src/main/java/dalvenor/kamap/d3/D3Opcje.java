/*
 * Options screen for the 3D view. It lists three setting groups, and tapping any row opens
 * MyPreferenceList. Back, or the action bar's up arrow, clears c_Opcje.widok3Daktywny and finishes
 * with result code 3333. On creation it builds c_Opcje from the application context and, when
 * c_Opcje reports that playback should run, starts c_act_odtwarzanie_widok on top. GPS updates
 * pause and resume with this activity through c_Opcje.gpsOpcje.
 */
package dalvenor.kamap.d3;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class D3Opcje extends AppCompatActivity {
    /**
     * The three titles, nine option names and three codes all go to WlasnyAdapter, which decides
     * how they pair with the list rows.
     */
    String[] menuTitles = { "Widoczny fragment terenu", "Jakość textury terenu", "Wskaźnik aktualnej pozycji" };
    String[] optionNames = { "Bardzo duży", "Duży", "Standardowy", "Mały", "Wysoka", "Standardowa", "Niska", "Stożek", "Chorągiewka" };
    byte optionCodes[] = { 2, 5, 8 };

    @Override
    public void onBackPressed() {
        c_Opcje.widok3Daktywny = false;
        // The caller receives result 3333 with "funkcja" set to "nic". setResult must come before
        // super.onBackPressed(), because that call finishes the activity and fixes the result.
        Intent data = new Intent();
        data.putExtra("funkcja", "nic");
// Activity finished ok, return the data
        setResult(3333, data); /* 3333 kod zamkniecia aktywnosci - rysowanie 3D */
        super.onBackPressed();
        finish();
    }
    @Override //zainicjuj danymi
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu3d);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        new c_Opcje(getApplicationContext());
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true) {
            Intent i=new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);
            startActivity(i);
        }

        ListView listView = (ListView)findViewById(R.id.menu_3d);
        listView.setAdapter(new WlasnyAdapter(D3Opcje.this, menuTitles, optionNames, optionCodes));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Every row opens the same preference screen whatever its position; the toast only
                // reports the tapped index.
                startActivity(new Intent(getApplicationContext(), MyPreferenceList.class));
                Toast.makeText(c_Opcje.context, "Wybrano element" + position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_c_act_wymiana, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow takes the same path as back, so it also clears the 3D flag and
                // returns result 3333.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //ustaw wylaczenie gps dla trybu 3d


    protected void onPause() {
        super.onPause();
        // Paired with onResume: GPS is stopped while this screen is hidden and restarted when it
        // comes back.
        c_Opcje.gpsOpcje.stopGPSTymczasowo();

    }

    protected void onResume() {

        super.onResume();
        c_Opcje.gpsOpcje.startGPSTymczasowo();
    }
}
