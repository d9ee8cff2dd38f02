/*
 * Lists the download packages in c_Opcje.pobierz_Opcje.packages and filters them by name from a
 * search box. filtered_packet holds the packages currently shown, in the same order as the data
 * vector behind the adapter, and onListItemClick relies on that order to map a row back to a
 * package. A click skips packages that are already installed or larger than the free external
 * storage. Otherwise it stores the choice in the shared download options and shows a dialog with
 * download-time estimates. Confirming finishes this screen, enables the download and opens
 * c_act_pobierz_stan_pobierania. Child results with request code 1111 whose "wyjdz" is "tak" are
 * passed on upward.
 */
package dalvenor.kamap.pobieranie_map;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import dalvenor.kamap.odtwazanie.c_act_odtwarzanie_widok;
import dalvenor.kamap_pro.c_Opcje;
import dalvenor.seemap.R;

public class c_act_pobierz_lista_map extends ListActivity
	{
	/**
	 * Parallel arrays: entry i of each becomes RowData i. Both are rebuilt on every search.
	 */
	String [] titleTexts;
	String [] detailTexts;	
	private LayoutInflater mInflater;
    /**
     * Replaced on each search; its order must match filtered_packet.
     */
    private Vector<RowData> data;
    RowData rd;
    
    EditText edit_szukaj;
    
    /**
     * toString is what ArrayAdapter's built-in filter compares, so filtering typed into the list
     * matches title and detail together.
     */
    private class RowData 
	    {
	    protected String title;
	    protected String detail;
	
	    RowData(String t,String d)
		    {
		    title=t;
		    detail=d;
		    }
	    public String toString()
		    {
		    return title +" "+ detail;
		    }
	    }	
   
    private class CustomAdapter extends ArrayAdapter<RowData> 
	    {
	    public CustomAdapter(Context context, int resource, int textViewResourceId,List<RowData> objects) 
		    {
		    super(context, resource, textViewResourceId, objects);
		    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
		    {
		    // A new row is inflated only when no recycled view is passed in; its ViewHolder is
		    // kept in the view tag for reuse.
		    RowData rowData= getItem(position);  	
		    ViewHolder holder = null; 
		    TextView title = null;
		    TextView detail = null; 
		    
		    if(null == convertView)
			    {    	
			    convertView = mInflater.inflate(R.layout.list_menutxt_mapy_pobierz, null);
			    holder= new ViewHolder(convertView);
			    convertView.setTag(holder);
			    }
		    
		    holder= (ViewHolder)convertView.getTag();
		    title= holder.gettitle(); 
		    title.setText(rowData.title);
			    	    
		    // A row with an empty detail has the detail collapsed to zero height, with the title
		    // padded and centred vertically.
		    if(rowData.detail!="")
			    {
			    detail= holder.getdetail();
			    detail.setText(rowData.detail); 
			    }
		    else
			    {
			    detail= holder.getdetail();
			    detail.setText(rowData.detail);
			    title.setPadding(0, 10, 0, 10);
			    title.setGravity(Gravity.CENTER_VERTICAL);
			    detail.setHeight(0);
			    }
		    return convertView;
		    }
	
	      /**
	       * Looks up each TextView at most once per row view and caches it.
	       */
	      private class ViewHolder 
		      {
		      private TextView title= null;
		      private TextView detail= null; 
		      private View mRow;
	
		      public ViewHolder(View row)
			      {
			      mRow= row;
			      }
	
		      public TextView gettitle()
			      {
			      if(null == title)
				      {
				      title= (TextView)mRow.findViewById(R.id.title);
				      }    
			      return title;
			      }
	
		      public TextView getdetail()
			      {
			      if(null == detail)
				      {
				      detail= (TextView)mRow.findViewById(R.id.detail);
				      }    
			      return detail;
			      }
		      }	
	
	    }
    

	
	
	CustomAdapter adapter; 
	ArrayList<c_pobierz_Opcje.c_pakiet> filtered_packet;
	
	/**
	 * Builds and shows the confirmation dialog for c_Opcje.pobierz_Opcje.pakiet_do_pobrania, which
	 * onListItemClick must have set before this is called.
	 */
	private void createPobirzDialog()
		{    		
		double czas_pobierania_1Mbit_m=0;
		double czas_pobierania_7Mbit_m=0;
		double czas_pobierania_10Mbit_m=0;
		
		int czas_sek_1Mbit_m;
		int czas_min_1Mbit_m;
		String czas_pobierania_1Mbit_str;
		int czas_sek_7Mbit_m;
		int czas_min_7Mbit_m;
		String czas_pobierania_7Mbit_str;
		int czas_sek_10Mbit_m;
		int czas_min_10Mbit_m;
		String czas_pobierania_10Mbit_str;
        
        double wielkosc_MB;
        String wielkosc_MB_str;
        
        String info_mapa_str;
        
        // wielkosc*8/1e6 gives seconds at 1 Mbit/s. For 150,000,000 bytes that is 1200 s; at 7
        // Mbit/s it is 171.4 s, and at 10 Mbit/s 120 s.
        czas_pobierania_1Mbit_m=(c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc*8)/1000000.0;
        czas_pobierania_7Mbit_m=(c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc*8)/(1000000.0*7);
        czas_pobierania_10Mbit_m=(c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc*8)/(1000000.0*10);
		
		czas_min_1Mbit_m=(int)(czas_pobierania_1Mbit_m/60);					//zmiana sekund na minuty
		// Seconds are truncated, so 171.4 s becomes 2 min 51 s and 1200 s becomes 20 min 0 s.
		czas_sek_1Mbit_m=(int)(czas_pobierania_1Mbit_m-czas_min_1Mbit_m*60);
		czas_pobierania_1Mbit_str=Integer.toString(czas_min_1Mbit_m)+"min " + Integer.toString(czas_sek_1Mbit_m)+" s";
		
		
		czas_min_7Mbit_m=(int)(czas_pobierania_7Mbit_m/60);					//zmiana sekund na minuty
		czas_sek_7Mbit_m=(int)(czas_pobierania_7Mbit_m-czas_min_7Mbit_m*60);
		czas_pobierania_7Mbit_str=Integer.toString(czas_min_7Mbit_m)+"min " + Integer.toString(czas_sek_7Mbit_m)+" s";
		
		
		czas_min_10Mbit_m=(int)(czas_pobierania_10Mbit_m/60);					//zmiana sekund na minuty
		czas_sek_10Mbit_m=(int)(czas_pobierania_10Mbit_m-czas_min_10Mbit_m*60);
		czas_pobierania_10Mbit_str=Integer.toString(czas_min_10Mbit_m)+"min " + Integer.toString(czas_sek_10Mbit_m)+" s";       
        
        wielkosc_MB=c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc/1000000.0;
		// String.format without a locale uses the device default, so the decimal separator follows
		// the device settings.
		wielkosc_MB_str=String.format("%.1f",wielkosc_MB);		        
        
        info_mapa_str= 	c_Opcje.pobierz_Opcje.pakiet_do_pobrania.Name+
        				" "+
        				c_Opcje.pobierz_Opcje.pakiet_do_pobrania.Version +
        				" "+
        				c_Opcje.pobierz_Opcje.pakiet_do_pobrania.Publisher;
        
      //Start Custom Dialog
		final Dialog Alert_Dialog = new Dialog(c_act_pobierz_lista_map.this,R.style.KZAlertDialogTheme);			//stworz dialog
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		Alert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Alert_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dialog_becgroud)));
		Alert_Dialog.setContentView(R.layout.dialog_2b);
		Alert_Dialog.setCancelable(true);
		
		LinearLayout _title_layout=(LinearLayout)Alert_Dialog.findViewById(R.id.LinearLayout_temat);
		
		TextView _text=(TextView)Alert_Dialog.findViewById(R.id.TextView_wiadomosc);
		_text.setText(	"Pobierz map\u0119:"+"\n"+
						info_mapa_str+" "+"o wielko\u015bci "+
						wielkosc_MB_str+"MB."+"\n"+
						"Czas pobierania dla pr\u0119dko\u015bci:"+"\n"+
						" 1Mb/s: "+czas_pobierania_1Mbit_str+","+"\n"+
						" 7Mb/s: "+czas_pobierania_7Mbit_str+","+"\n"+
						" 10Mb/s: "+czas_pobierania_10Mbit_str+" ."
                    	);
        
      		    
        ImageView button_icon=(ImageView)Alert_Dialog.findViewById(R.id.ImageView_icon);
        
        Button button_left=(Button)Alert_Dialog.findViewById(R.id.button_left); 
        button_left.setText(R.string.pobierz_guzik);						
        button_left.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
	        	{       		
				// The listener reads the selection from the shared options, which stay set after
				// this activity finishes.
				c_act_pobierz_lista_map.this.finish();
				c_Opcje.pobierz_Opcje.wlacz_pobieranie();
				Intent intent=new Intent(getApplicationContext(),c_act_pobierz_stan_pobierania.class);			
				startActivity(intent);						
	        	}

										});
        
        Button button_right=(Button)Alert_Dialog.findViewById(R.id.button_right); 
		button_right.setText(R.string.text_anuluj);						
        button_right.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
				{
				// Cancelling only closes the dialog; the selection saved in the shared options
				// stays in place.
				Alert_Dialog.cancel();
				}
				
										});          
              
      //pokaz dialog		 
		Alert_Dialog.show();		
		// Hides the icon and title of the shared dialog_2b layout, which this dialog does not use.
		button_icon.setVisibility(View.GONE);	 		//ukrycie ikony i tytulu
		_title_layout.setVisibility(View.GONE);
	    	    	
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    	{
        super.onActivityResult(requestCode, resultCode, data); 
        // If data is null, getStringExtra throws, and the catch below still exits with
        // "wyjdz"="tak" and "funkcja"="nic".
        if(requestCode==1111)
		    {
		    try
			    {
			    String msg=data.getStringExtra("wyjdz");
			    if(msg!=null)        
				    {
				    if(msg.compareTo("tak")==0)
					    {
					    Intent intent=new Intent();
						intent.putExtra("wyjdz", "tak");
						// Passes on the child's "funkcja" value, or "nic" when the child sent
						// none.
						msg=data.getStringExtra("funkcja");	
						if(msg!=null)
							intent.putExtra("funkcja", msg); 
							else
							intent.putExtra("funkcja", "nic"); 
	
						setResult(1, intent);			
						finish();						    
					   }
				    }	
			    }
			    catch(Throwable ignored)
			    {
			    Intent intent=new Intent();
				intent.putExtra("wyjdz", "tak");
				intent.putExtra("funkcja", "nic"); 
	
				setResult(1, intent);			
				finish();						    
			    }
		    }		 
    	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_mapy_pobierz);		
	
		new c_Opcje(getApplicationContext());
	                
		 		if(c_Opcje.odtwazanie_sprawdz_czy_odtwarzac()==true)							//sprawdza czy trzeba odtworzyc
		 			{
		 			Intent intent=new Intent(getApplicationContext(),c_act_odtwarzanie_widok.class);			
					startActivity(intent); 		
		 			}		
	    //tworzy robocza liste pakietow, do filtrowania 
	    filtered_packet=new ArrayList<c_pobierz_Opcje.c_pakiet>();
	    int index=0;
	    for(c_pobierz_Opcje.c_pakiet pkt:c_Opcje.pobierz_Opcje.packages)
	    	{
	    	filtered_packet.add(pkt);
	    	}  	
	    

	    
	    titleTexts=new String [c_Opcje.pobierz_Opcje.packages.size()];		//tworzy zbiorcz¹ listê - tak¹ sam¹ - tytu³ów
	    detailTexts=new String [c_Opcje.pobierz_Opcje.packages.size()];  	//tworzy zbiorcz¹ listê - tak¹ sam¹ - detali
	    
	    index=0;
	    	    
    	String wielkosc_pakietu_str;
    	
	    for(c_pobierz_Opcje.c_pakiet pkt:c_Opcje.pobierz_Opcje.packages)
	    	{
	    	titleTexts[index]=pkt.Name+" "+pkt.Version +" "+pkt.Publisher;
	    	wielkosc_pakietu_str=String.format("%.1f",(double)pkt.wielkosc/1000000.0)+"MB"; 		//bytes,kb,MB,GB
	    	// The map count is the file count divided by three with integer division, so 7 files
	    	// show as 2.
	    	detailTexts[index]="Liczba map w pakiecie: "+Integer.toString(pkt.pliki.size()/3)+", wielko\u015b\u0107 pakietu: "+wielkosc_pakietu_str;
	        index++;
        	}
	    	
		//dynamicznie tworzy liste z adapterem
		mInflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		data= new Vector<RowData>();					
		for(index=0;index<titleTexts.length;index++)
			{
			try 
				{            
				rd= new RowData(titleTexts[index],detailTexts[index]);
				} 
			catch (ParseException e) 
				{
				e.printStackTrace();
				}
		    data.add(rd);
			}               
		adapter= new CustomAdapter(c_act_pobierz_lista_map.this, R.layout.list_menutxt_mapy_pobierz, R.id.title, data);
		setListAdapter(adapter);
		// Turns on the ListView's type-to-filter, which narrows rows through the adapter filter
		// without touching filtered_packet.
		getListView().setTextFilterEnabled(true);
		
		//utworz button i ustaw listenera
		edit_szukaj=(EditText)findViewById(R.id.edit_szukaj);
		
		Button button_szukaj=(Button)findViewById(R.id.button_szukaj); 						
		button_szukaj.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v) 
				{
				String edit_szukaj_text_str;
				edit_szukaj_text_str=edit_szukaj.getText().toString();				//wez tekst wpisany przez uzytkownika
				
				// Empty input becomes a single space, so only package names that contain a space
				// match.
				if(edit_szukaj_text_str==null || edit_szukaj_text_str.contentEquals("")==true)		//jesli jest tekst to wez tekst wpisany przez uzytkownika jesli nie to wpisz w jego miejsce pow. znak
					{
					edit_szukaj_text_str=" ";
					}				
			
				// Cleared before refilling so it matches the data vector rebuilt below.
				filtered_packet.clear();			//wyczysc liste wyfiltrowanych pakietów		
				
				int index=0;								
				
				
				try
		        	{
					InputMethodManager inputManager;
					inputManager=(InputMethodManager)c_act_pobierz_lista_map.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(edit_szukaj.getWindowToken(),0); 	//schowaj klawiature systemow¹
					
					for(c_pobierz_Opcje.c_pakiet pkt:c_Opcje.pobierz_Opcje.packages)		//dodawaj do nowej listy pakietów tylko te które zawieraj¹ wyszukiwan¹ frazê
						{
					    // Matching is case-insensitive and checks only Name, even though the row
					    // title also shows Version and Publisher.
					    if(pkt.Name.toLowerCase().contains(edit_szukaj_text_str.toLowerCase()) )
					    	{
							filtered_packet.add(pkt);
					    	}
						}		  		        	
					}
				catch(Throwable ignored)
		    		{
		    		
		    		}		
				
				
				   titleTexts=new String [filtered_packet.size()];		//tworzy zbiorcz¹ listê - tak¹ sam¹ - tytu³ów
				    detailTexts=new String [filtered_packet.size()];  	//tworzy zbiorcz¹ listê - tak¹ sam¹ - detali
				    
				    index=0;
				    	    
			    	String wielkosc_pakietu_str;
			    	
				    for(c_pobierz_Opcje.c_pakiet pkt:filtered_packet)
				    	{
				    	titleTexts[index]=pkt.Name+" "+pkt.Version +" "+pkt.Publisher;
				    	wielkosc_pakietu_str=String.format("%.1f",(double)pkt.wielkosc/1000000.0)+"MB"; 		//bytes,kb,MB,GB
				    	detailTexts[index]="Liczba map w pakiecie: "+Integer.toString(pkt.pliki.size()/3)+", wielko\u015b\u0107 pakietu: "+wielkosc_pakietu_str;
				        index++;
			        	}
				    	
					//dynamicznie tworzy liste z adapterem
					mInflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					data= new Vector<RowData>();					
					for(index=0;index<titleTexts.length;index++)
						{
						try 
							{            
							rd= new RowData(titleTexts[index],detailTexts[index]);
							} 
						catch (ParseException e) 
							{
							e.printStackTrace();
							}
					    data.add(rd);
						}               
					// A new adapter replaces the old one, which also drops any text filter typed
					// into the list.
					adapter= new CustomAdapter(c_act_pobierz_lista_map.this, R.layout.list_menutxt_mapy_pobierz, R.id.title, data);
					setListAdapter(adapter);
					getListView().setTextFilterEnabled(true);
				

				}
			});		
		}	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
		 if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
			 Intent intent=new Intent();
			 intent.putExtra("funkcja","nic");
			 intent.putExtra("wyjdz","nie");
			 // Result code 1111 with "wyjdz"="nie" lets the caller tell this back press apart from
			 // a forwarded exit.
			 setResult(1111, intent);
			 finish();
			}	
		 
		return super.onKeyDown(keyCode, event);
		}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
		{
		int wybrany_pakiet=0;
		// The visible position may differ from the index in data when the list's text filter is
		// active. indexOf finds the same RowData object, which gives the index in filtered_packet.
		position=data.indexOf(l.getItemAtPosition(position));

		
		try 
			{
			//sprawdz czy na karcie jest miejsce na pobrane mapy
			//StatFs zwraca bloki i rozmiary w bajtach
			
			boolean mapka_juz_zainstalowana=false;
			for(c_Opcje.Mapa mapa:c_Opcje.Mapy)
				{
				// A package counts as installed when its first file name, minus its first
				// character, equals the calibration, map or description file of any map in
				// c_Opcje.Mapy.
				if(mapa.plik_kalibracji.equals(filtered_packet.get(position).pliki.get(0).FileName.substring(1))==true || 
				   mapa.plik_mapy.equals(filtered_packet.get(position).pliki.get(0).FileName.substring(1))==true ||
				   mapa.plik_opisu.equals(filtered_packet.get(position).pliki.get(0).FileName.substring(1))==true)
					{
					mapka_juz_zainstalowana=true;
					break;
					}
				}
			
			int wolne_bloki;
			int wielkosc_bloku;			
			long wolne_bajty;

			StatFs stat; 
			stat = new StatFs(Environment.getExternalStorageDirectory().getPath());	//wybierz struktkurê z wybran¹ œcie¿k¹
			wolne_bloki=stat.getAvailableBlocks();															//wolne bloki
			wielkosc_bloku=stat.getBlockSize();
			// Casting before multiplying keeps the product in long: 2,000,000 blocks of 4096 bytes
			// is 8,192,000,000 bytes, more than int can hold.
			wolne_bajty=(long)wolne_bloki*wielkosc_bloku;
			
			Toast komunikat;
			if(mapka_juz_zainstalowana==true)
				{
				komunikat=Toast.makeText(getApplicationContext(),R.string.pobierz_mapa_juz_zainstalowana,Toast.LENGTH_SHORT);
				komunikat.show();
				}
			else
			if(wolne_bajty>=filtered_packet.get(position).wielkosc)						//jesli jest miejsce
				{						
				int index=0;
			    // Finds the package's index in the full list by PackagePath, since filtered
			    // indices differ. If nothing matches, the index stays 0.
			    for(c_pobierz_Opcje.c_pakiet pkt:c_Opcje.pobierz_Opcje.packages)		//szukaj indeksu wybranego pakietu na pelnej liscie pakietow
					{
				    if(pkt.PackagePath.equals(filtered_packet.get(position).PackagePath)==true)	//porownanie sciezki do paczki, patrzy na ktory pakiet kliknal uzytkownik
				    	{
						wybrany_pakiet=index;
						break;
				    	}
					index++; 	
					}
				
				// The dialog and the download read these shared fields, so they must be set before
				// createPobirzDialog.
				c_Opcje.pobierz_Opcje.wybrany_pakiet=wybrany_pakiet;														//saving option
				c_Opcje.pobierz_Opcje.pakiet_do_pobrania=filtered_packet.get(position);								//saving option
				c_Opcje.pobierz_Opcje.wielkosc_do_pobrania=c_Opcje.pobierz_Opcje.pakiet_do_pobrania.wielkosc;				//lokalna kopia wielkoœci pobieranego pakietu
				
				
				createPobirzDialog();
				}
			else
				{
				komunikat=Toast.makeText(getApplicationContext(),R.string.pobierz_malo_miejsca,Toast.LENGTH_SHORT);
				komunikat.show();
				}
				
			} 
		catch (Throwable ignored) 
			{
			}
		

		}
	
	@Override
	protected void onPause() 
		{
	    super.onPause(); 	    
	    c_Opcje.gpsOpcje.stopGPSTymczasowo();
		}

	@Override
	protected void onResume() 
		{
	    super.onResume();	    
	    c_Opcje.gpsOpcje.startGPSTymczasowo();	    
		}

	
	}
