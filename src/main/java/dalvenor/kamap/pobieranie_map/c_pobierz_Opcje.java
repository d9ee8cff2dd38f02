package dalvenor.kamap.pobieranie_map;

import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalvenor.kamap_pro.c_Opcje;

/**
 * Shared download state and the parsed map list, reached through c_Opcje.pobierz_Opcje by the
 * download screens and the download service.
 */
public class c_pobierz_Opcje {

    
	 public int wybrany_pakiet;				// wybrany pakiet z listy do pobrania
	  
	  public String katalog_pobieranie="";	// katalog docelowy pobieranych map
	  public String plik_listy="";
	  
	  public class c_file
	  {
		  public String FileName = "";
		  public long Size = 0;
	  }
	  
	  public class c_pakiet
	  {
		  public String Name = "";
		  public String Description = "";
		  public String Size = "";
		  public String Version = "";
		  public String Publisher = "";
		  public String PackagePath = "";
		  /**
		   * Sum of the Size values of the files in pliki, computed by OtworzPlikListyMap. The Size
		   * field above keeps the text from the list.
		   */
		  public long wielkosc = 0;
		  
		  public ArrayList <c_file> pliki = new ArrayList <c_file>();
	  }
	  
	 public c_pakiet pakiet_do_pobrania = null;	// pakiet do pobrania 
	 
	 /**
	  * Changed only by wlacz_pobieranie and wylacz_pobieranie. It keeps the service from being
	  * started or stopped twice.
	  */
	 public boolean serwis_dziala = false;		// flaga informuje czy serwis dziala, czy nie jest uruchomiony
	 
	 public String adres_serwisu_z_mapami = "";		// adres serwisu z mapami 
	 
	  // parametry pobierania
	  public long wielkosc_do_pobrania = 0;	// wielkosc danych do pobrania
	  public long wielkosc_pobrana = 0;	// wielkosc danych ktore juz zostaly pobrane
	  public double start_czasu_pobierania = 0.0;	// czas uruchomienia pobierania 
	  
	  public boolean przerwij_pobieranie = false;	// jesli jest ustawiona flaga, przerwij pobieranie
	  public boolean pobieranie_zakonczone = false;		// jesli mapa zostala juz w calosci pobrana
	  public boolean pobieranie_trwa = false;
	  
	// lista pozycji map do pobrania
    ArrayList <c_pakiet> packages = new ArrayList <c_pakiet>();

    // odczytaj plik XML z lista map
    public boolean OtworzPlikListyMap()
    {
    	try
    	{
	    	// Cleared first. If parsing fails midway, packages keeps the entries parsed so far and
	    	// the method returns false.
	    	packages.clear();
	    	
	    	String path = plik_listy;
	        NodeList nodeListPath, nodeList;
	    	Document document;
	       	DocumentBuilderFactory factory;
	      	DocumentBuilder builder;
	    
	       	// przetworzenie drzewa wezlow DOM
	       	// sciezka do pliku
	       	File file2read = new File(path);
	       	// parser wejsciowy
	       	factory = DocumentBuilderFactory.newInstance();
	       	try
	       	{
	       		// External entities are turned off so the list file cannot pull in other files or
	       		// URLs. A parser without these features continues with its defaults.
	       		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	       		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	       	}
	       	catch (Throwable ex)
	       	{
	       		// parser nie obsluguje tych ustawien
	       	}
	       	builder = factory.newDocumentBuilder();
	       	document = builder.parse(file2read);
	       	Node node, packNode;
	       	
    		// pobierz adres serwisu z mapami
    		nodeListPath = document.getElementsByTagName("Path");
    		Node n1;

    		// A list without a Path element makes item(0) null, the next line throws, and the
    		// whole file is rejected.
    		n1 = nodeListPath.item(0);
    		
    		if (n1.getNodeName().contains("Path"))
    		{
	    		if (n1.getTextContent() != null)
					adres_serwisu_z_mapami = n1.getTextContent();
    		}
	        
	    	// pobierz liste pakietow
	      	nodeList = document.getElementsByTagName("Package");

	      	// dla wszystkich
	      	NodeList packageChildren;
	      	for (int i = 0; i < nodeList.getLength(); i++)
	      	{
	      		packNode = nodeList.item(i);
	      		// pobiera dzieci
	      		packageChildren = packNode.getChildNodes();

	      		// tworz obiekt pakietu
	            c_pakiet pak = new c_pakiet();
	            
	      		// dla dzieci
	      		for (int j = 0; j < packageChildren.getLength(); j++)
	      		{
	      			node = packageChildren.item(j);
	  			
	      			if (node.getNodeName() != null && !node.getNodeName().equals(""))
	      			{
	      				// Names are matched by substring and the first match wins, so the order of
	      				// these checks matters. A child named "FileName" at this level would be
	      				// stored as Name.
	      				if (node.getNodeName().contains("Name"))
		      			{
		      				if (node.getTextContent() != null)
	      						pak.Name = node.getTextContent();
		      			}
	      				else if (node.getNodeName().contains("Description"))
		      			{
		      				if (node.getTextContent() != null)
	      						pak.Description = node.getTextContent();
		      			}
	      				else if (node.getNodeName().contains("Version"))
		      			{
		      				if (node.getTextContent() != null)
	      						pak.Version = node.getTextContent();
		      			}
	      				else if (node.getNodeName().contains("Size"))
		      			{
		      				if (node.getTextContent() != null)
	      						pak.Size = node.getTextContent();
		      			}
	      				else if (node.getNodeName().contains("Publisher"))
		      			{
		      				if (node.getTextContent() != null)
	      						pak.Publisher = node.getTextContent();
		      			}
	      				else if (node.getNodeName().contains("PackagePath"))
		      			{
		      				if (node.getTextContent() != null)
	      						pak.PackagePath = node.getTextContent();
		      			}
	      				else if (node.getNodeName().contains("File"))
		      			{
	      					// dane o plikach przychodzacych z pakietem
	      					
	      					// tworz obiekt
	      					c_file file = new c_file();
	      					
	      					NodeList filePackageChildren;
	      					
	      					Node zn;
	      					filePackageChildren = node.getChildNodes();
	      					
	      					// wykonaj dla wszystkich dzieci taga File
	      					for (int k = 0; k < filePackageChildren.getLength(); k++)
	      					{
	      						// dzieci taga File
	      						zn = filePackageChildren.item(k);

	      						if (zn.getNodeName() != null && !zn.getNodeName().equals(""))
	      						{
	      							long d;
	      							String s;
	      							
	      							// FileName is checked before Size for the same reason.
	      							if (zn.getNodeName().contains("FileName"))
	      							{
	      								if (zn.getTextContent() != null)
	      									file.FileName = zn.getTextContent();
	      							}
	      							else if (zn.getNodeName().contains("Size"))
	      							{
	      								if (zn.getTextContent() != null)
	      								{
	      									s = zn.getTextContent();
	      									
	      									try
	      									{
	      										// An unparsable size counts as 0, so one bad entry
	      										// does not reject the package.
	      										d = Long.parseLong(s.trim());
	      										file.Size = d;
	      									}
	      									catch(Throwable ex)
	      									{
	      										file.Size = 0;
	      									}
	      								}
	      							}
	      						}
	      					}
	      					
	      					// dodaj plik do listy plikow pakietu
	      					pak.pliki.add(file);
		      			}
	      			}
	      		}
	      		
	      		// policz sume wielkosci plikow pakietu
	      		pak.wielkosc = 0;
	      		// For example, files with Size 100 and 250 give wielkosc 350.
	      		for (int p = 0; p < pak.pliki.size(); p++)
	      		{
	      			pak.wielkosc += pak.pliki.get(p).Size;
	      		}
	      		
	      		// pakiet gotowy, dodaj go do listy
	      		packages.add(pak);
      		}
	      	
	      	return true;
    	}
    	catch (Throwable ex)
    	{
    		// jesli sa blendne dane, zwroc false
    		return false;	
    	}
    }
    
    // usun z listy wszystkie nie compass, aby powstala lista compass
    void removeNonCompassPackages()
    {
    	// Packages are collected first and removed afterwards, because removing inside the
    	// for-each would throw ConcurrentModificationException.
    	ArrayList <c_pakiet> packagesToRemove = new ArrayList <c_pakiet>();
    	for (c_pakiet pak : packages)
    	{
    		// This is an exact, case-sensitive match. A package without a Publisher element has ""
    		// and counts as non-Compass.
    		if (!pak.Publisher.equals("Compass"))
    			packagesToRemove.add(pak);
    	}
    	
    	for (c_pakiet pak : packagesToRemove)
    	{
    		packages.remove(pak);
    	}
    }
    
    // usun z listy compass, aby powstala lista innych
    void removeCompassPackages()
    {
    	ArrayList <c_pakiet> packagesToRemove = new ArrayList <c_pakiet>();
    	for (c_pakiet pak : packages)
    	{
    		if (pak.Publisher.equals("Compass"))
    			packagesToRemove.add(pak);
    	}
    	
    	for (c_pakiet pak : packagesToRemove)
    	{
    		packages.remove(pak);
    	}
    }
    
    // wlacz pobieranie map - uruchom serwis
    public void wlacz_pobieranie()
    {
    	if (serwis_dziala)
    		return;
    	
    	try
    	{
        	Intent serviceIntent = new Intent(c_Opcje.context, c_pobierz_serwis.class);
        	serviceIntent.putExtra("org.me.mapa.string_desc", "pobieranie");
        	// From Android O on, a service started while the app may be in the background must go
        	// through startForegroundService, and the service must then call startForeground.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				c_Opcje.context.startService(serviceIntent);
			} else {
        		c_Opcje.context.startForegroundService(serviceIntent);
        	}
        	// The flags change only when the start call did not throw; on failure they stay as
        	// they were.
        	serwis_dziala = true;
        	pobieranie_zakonczone = false;
 			pobieranie_trwa = true;
    	}
    	catch (Throwable ex)
    	{
     	}
    }

    // wylacz pobieranie map - zatrzymaj serwis
    public void wylacz_pobieranie()
    {
    	if (!serwis_dziala)
    		return;
    	
    	try
    	{
    		// The flags change only if stopService did not throw.
    		Intent serviceIntent = new Intent(c_Opcje.context, c_pobierz_serwis.class);
    		c_Opcje.context.stopService(serviceIntent);
    		serwis_dziala = false;
    		pobieranie_zakonczone = true;
    		pobieranie_trwa = false;
    	}
    	catch (Throwable ex)
    	{
     	}
    }    
}
