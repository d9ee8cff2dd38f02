/*
 * Lists the downloadable packages in c_Opcje.pobierz_Opcje_wysokosci.pakiety, lets the user filter
 * them by name, and hands a chosen package to the download-status screen. onCreate copies every
 * package into packages and builds matching title and detail strings that become RowData rows in
 * data. The search button rebuilds both from the matching subset, so packages and data keep the
 * same order and size. A tap, and also each onResume, checks free space and stores the choice on
 * the shared options object before starting the status activity.
 */
package dalvenor.kamap.d3.pobierz;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_lista_map extends ListActivity {
	private LayoutInflater mInflater;
	/**
	 * Rows shown by the adapter; the row at index i describes packages.get(i), which
	 * onListItemClick relies on.
	 */
	private Vector<RowData> data;
	RowData row;
	String[] titles; 
	String[] details;
	CustomAdapter adapter;
	EditText searchField;
	
	ArrayList<c_pobierz_Opcje.c_pakiet> packages;

	/**
	 * One list row; toString joins title and detail with a space, and that is the text
	 * ArrayAdapter's filter matches against.
	 */
	private class RowData {
		protected String title;
		protected String detail;

		 RowData(String td,String d) { 
			title=td;
			detail=d;
	}   

		@Override
		public String toString() {
			return title+" "+detail;
		}
	}
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1111 is handled. When the child returns wyjdz=tak, this screen passes the
        // exit request upward with result code 1, copying funkcja or defaulting it to nic; any
        // other answer leaves the list open.
        switch (requestCode) {
            case 1111:
                try {
                    String wyjdz = data.getStringExtra("wyjdz");
                    if (wyjdz!=null && wyjdz.compareTo("tak")==0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("wyjdz", "tak");
                        String funkcja = data.getStringExtra("funkcja");
                        if (funkcja != null)
                            returnIntent.putExtra("funkcja", funkcja);
                        else
                            returnIntent.putExtra("funkcja", "nic");
                        setResult(1, returnIntent);
                        finish();
                    }
                } catch (Throwable e) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("wyjdz", "tak");
                    returnIntent.putExtra("funkcja", "nic");
                    setResult(1, returnIntent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_mapy_pobierz);
        new c_Opcje(getApplicationContext());

        // When odtwazanie_sprawdz_czy_odtwarzac returns true, c_act_odtwarzanie_widok is started
        // on top; the setup below runs either way.
        if (c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()) {
            Intent odtwarzac_nagrane = new Intent(getApplicationContext(), c_act_odtwarzanie_widok.class);
            startActivity(odtwarzac_nagrane);
        }

        //create packages list
        packages = new ArrayList<>();
        for (c_pobierz_Opcje.c_pakiet pakietn: c_Opcje.pobierz_Opcje_wysokosci.pakiety)
            packages.add(pakietn);

        titles=new String[c_Opcje.pobierz_Opcje_wysokosci.pakiety.size()];
        details=new String[c_Opcje.pobierz_Opcje_wysokosci.pakiety.size()];
        int i=0;
        for (c_pobierz_Opcje.c_pakiet pakiet:c_Opcje.pobierz_Opcje_wysokosci.pakiety) {
            titles[i]=pakiet.Name+" "+pakiet.Version+" "+pakiet.Publisher;
            // Size is shown in decimal megabytes with one decimal in the default locale, e.g.
            // wielkosc 25,340,000 gives 25.3MB, or 25,3MB where the locale uses a comma.
            String wielkoscmb=String.format("%.1f",(double)pakiet.wielkosc/1000000d)+"MB";

            // The map count is the file count divided by three with integer division, e.g. 9 files
            // give 3 and 7 files give 2.
            details[i]="Liczba map w pakiecie: "+Integer.toString(pakiet.pliki.size()/3)+
                    ", wielkość pakietu: "+wielkoscmb;
            i++;
        }

        mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE); 
        data= new Vector<RowData>();
        
        for (int i2 = 0; i2 < titles.length; i2++) {
            try {
                row = new RowData(titles[i2],details[i2]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            data.add(row);
        }

        // The title view is looked up as R.id.title here and in ViewHolder. Both
        // must name the same id as the row layout.
        adapter = new CustomAdapter(this, R.layout.list_menutxt_mapy_pobierz,R.id.title,data);
        
        setListAdapter(adapter);

        getListView().setTextFilterEnabled(true); 

        searchField = (EditText)findViewById(R.id.edit_szukaj);
        
        Button btn = (Button)findViewById(R.id.button_szukaj);
        
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pobierz_string=searchField.getText().toString();
                // An empty query becomes a single space, so only names containing a space are
                // listed.
                if (pobierz_string==null || pobierz_string.contentEquals("")) {
                	pobierz_string=" ";
                }
                
                // packages is emptied before filtering; if anything in the try block throws, the
                // list shows whatever matched up to that point.
                packages.clear();

                try{
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                	for (c_pobierz_Opcje.c_pakiet pakiet:c_Opcje.pobierz_Opcje_wysokosci.pakiety) {
                		// Case-insensitive substring match on Name only; Version and Publisher are
                		// not searched.
                		if (pakiet.Name.toLowerCase().contains(pobierz_string.toLowerCase()))
                			packages.add(pakiet);
                	}
                }catch(Throwable e){}
                
                titles=new String[packages.size()];
                details=new String[packages.size()];
                int i=0;
                for (c_pobierz_Opcje.c_pakiet pakiet:packages) {
                     titles[i]=pakiet.Name+" "+pakiet.Version+" "+pakiet.Publisher;
                     double wielkoscmb=pakiet.wielkosc;
                     wielkoscmb = wielkoscmb/1000000d;
                     String wielkoscmbs = String.format("%.1f",wielkoscmb)+"MB";
                    details[i]="Liczba map w pakiecie: "+Integer.toString(pakiet.pliki.size()/3)+
                            ", wielkość pakietu: "+wielkoscmbs;
                    i++;
                }
            
        		// Rows and adapter are rebuilt from scratch, so positions in the new adapter map
        		// one-to-one onto the filtered packages list.
        		mInflater = (LayoutInflater) getSystemService(
            		Context.LAYOUT_INFLATER_SERVICE); 
        		data= new Vector<RowData>();
        
        		for (int i2 = 0; i2 < titles.length; i2++) {
            		try {
            			row = new RowData(titles[i2],details[i2]);
            		} catch (ParseException e) {
            			e.printStackTrace();
            		}
               		data.add(row);
        		}

        		adapter = new CustomAdapter(c_act_pobierz_lista_map.this, R.layout.list_menutxt_mapy_pobierz,R.id.title,data);
        
        		setListAdapter(adapter);
        		getListView().setTextFilterEnabled(true); 

            }
        });
        
        
    }   


    /**
     * finish only marks this activity to close, so the method goes on. It turns downloading on and
     * starts the status screen, which reads the pakiet_do_pobrania set by the caller.
     */
    private void createPobirzDialog() {

        finish();

        c_Opcje.pobierz_Opcje_wysokosci.wlacz_pobieranie();

        Intent pobierz = new Intent(getApplicationContext(), c_act_pobierz_stan_pobierania.class);
        startActivity(pobierz);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back answers with result code 1111 and wyjdz=nie, while the other exits here use code 1.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("funkcja", "nic");
            returnIntent.putExtra("wyjdz", "nie");
            setResult(1111, returnIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
   }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked item is found in data by identity, because RowData does not override equals.
        // That index then selects from packages, since both lists are built in the same order; a
        // missing item gives -1 and packages.get throws into the empty catch.
        position = data.indexOf(l.getItemAtPosition(position));
        try {

        	c_pobierz_Opcje.c_pakiet pakiet= packages.get(position);

            boolean juz_zainstalowana = false;
            // Only the package's first file is checked, with its first character dropped. A match
            // against plik_kalibracji, plik_mapy or plik_opisu of any entry in c_Opcje.Mapy counts
            // as already installed.
            String nazwaplikuMapyLocal=pakiet.pliki.get(0).FileName;
            nazwaplikuMapyLocal=nazwaplikuMapyLocal.substring(1);
            for (c_Opcje.Mapa mapa:c_Opcje.Mapy) {
				if (mapa.plik_kalibracji.equals(nazwaplikuMapyLocal)) {
                    juz_zainstalowana=true;
                    break;
                }
				if (mapa.plik_mapy.equals(nazwaplikuMapyLocal)) {
                    juz_zainstalowana=true;
                    break;
                }
				if (mapa.plik_opisu.equals(nazwaplikuMapyLocal)) {
                    juz_zainstalowana=true;
                    break;
                }
			}
            // Free bytes are available blocks times block size, multiplied in double so the
            // product cannot overflow int, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double bytesAvailable = (double)stat.getAvailableBlocks() *
                    (double)stat.getBlockSize();
            long malo_miejsca = (long)bytesAvailable;

            if (juz_zainstalowana){
                Toast toast=Toast.makeText(getApplicationContext(),R.string.pobierz_mapa_juz_zainstalowana,Toast.LENGTH_SHORT);
                toast.show();
            }
            else {
                if (malo_miejsca < pakiet.wielkosc) {
                    Toast toast=Toast.makeText(getApplicationContext(),R.string.pobierz_malo_miejsca,Toast.LENGTH_SHORT);
                    toast.show();

                } else {
                    // falls back to the first package when no path matches
                    c_Opcje.pobierz_Opcje_wysokosci.wybrany_pakiet = 0;
                    int l2 = 0;
                    // wybrany_pakiet must index the full pakiety list, not the possibly filtered
                    // packages, so the chosen package is located again by PackagePath.
                    for (c_pobierz_Opcje.c_pakiet pakiet2 : c_Opcje.pobierz_Opcje_wysokosci.pakiety) {
                        if (pakiet2.PackagePath.equals(pakiet.PackagePath)) {
                            c_Opcje.pobierz_Opcje_wysokosci.wybrany_pakiet = l2;
                            break;
                        }
                        l2++;
                    }
                    // The package and its size are published on the shared options for
                    // c_act_pobierz_stan_pobierania to read.
                    c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania = packages.get(position);
                    c_Opcje.pobierz_Opcje_wysokosci.wielkosc_do_pobrania = c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania.wielkosc;

                    createPobirzDialog();

                }
            }
        }
        catch (Throwable t) {}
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

        // Runs on every resume, including the first one right after onCreate, so the first listed
        // package is started without a tap.
        pobierz_pierwsza_mape();
    }

    /**
     * Starts downloading packages.get(0) with the same space check and index lookup as
     * onListItemClick, but without the installed-map check. Every outcome closes this activity: an
     * empty list throws into the catch, no files or too little space shows a toast, and success
     * goes through createPobirzDialog.
     */
    public void pobierz_pierwsza_mape() {
        try {

            c_pobierz_Opcje.c_pakiet pakiet = packages.get(0);
            // True here only when the package lists no files.
            boolean juz_zainstalowana = pakiet.pliki.size() == 0;



            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double bytesAvailable = (double) stat.getAvailableBlocks() *
                    (double) stat.getBlockSize();
            long malo_miejsca = (long) bytesAvailable;

            if (juz_zainstalowana) {
                Toast toast = Toast.makeText(getApplicationContext(), "Brak plików punktów do pobrania", Toast.LENGTH_SHORT);
                toast.show();
                finish();
            } else {
                if (malo_miejsca < pakiet.wielkosc) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.pobierz_malo_miejsca, Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                } else {
                    // falls back to the first package when no path matches
                    c_Opcje.pobierz_Opcje_wysokosci.wybrany_pakiet = 0;
                    int l2 = 0;
                    for (c_pobierz_Opcje.c_pakiet pakiet2 : c_Opcje.pobierz_Opcje_wysokosci.pakiety) {
                        if (pakiet2.PackagePath.equals(pakiet.PackagePath)) {
                            c_Opcje.pobierz_Opcje_wysokosci.wybrany_pakiet = l2;
                            break;
                        }
                        l2++;
                    }
                    c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania = packages.get(0);
                    c_Opcje.pobierz_Opcje_wysokosci.wielkosc_do_pobrania =
                        c_Opcje.pobierz_Opcje_wysokosci.pakiet_do_pobrania.wielkosc;

                    createPobirzDialog();

                }
            }
        }catch(Throwable t){
            // Any exception, such as get(0) on an empty list, closes the screen without setting a
            // result.
            finish();
        }

    }

    /**
     * ArrayAdapter over RowData that inflates list_menutxt_mapy_pobierz and fills the title and
     * detail views itself.
     */
    private class CustomAdapter extends ArrayAdapter<RowData> {
		public CustomAdapter(Context context, int textViewResourceId,int textViewId, List<RowData> objects) {
			super(context, textViewResourceId,textViewId, objects);
		}
		
		/**
		 * Looks up each view only on first use and caches it; getView stores the holder as the
		 * row's tag.
		 */
		private class ViewHolder {
			private TextView title = null;
			private TextView detail = null;
			private View mRow;

			public ViewHolder(View row) {
				mRow = row;
			}

            public TextView gettitle() {
			    if (title == null) 
				   title = (TextView) mRow.findViewById(R.id.title); 
                return title;
            }

			public TextView getdetail() {
			      if (detail == null) 
			    	  detail = (TextView) mRow.findViewById(R.id.detail); 
			      return detail;
			}
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		RowData rowData = getItem(position);
    		
    		ViewHolder holder = null;       
            if(convertView == null)
            {
            	
            	// A recycled convertView already carries its holder in the tag, so only new rows
            	// are inflated, with no parent.
            	convertView = mInflater.inflate(R.layout.list_menutxt_mapy_pobierz,null);
            	holder = new ViewHolder(convertView);
            	convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            
            TextView txtTitle = holder.gettitle();
            txtTitle.setText(rowData.title);
            
            // Every row built in this activity has a non-empty detail, so the first branch runs.
            // The second would collapse the detail view to zero height and centre the title with
            // 10px vertical padding.
            if (rowData.detail != "") {
	            holder.getdetail().setText(rowData.detail);
            } else {
	            TextView holdertxt = holder.getdetail();
	            holdertxt.setText(rowData.detail);
	            txtTitle.setPadding(0, 10, 0, 10);
	            txtTitle.setGravity(Gravity.CENTER_VERTICAL);
	            holdertxt.setHeight(0);
            }

		    return convertView;
		}
	}
}
