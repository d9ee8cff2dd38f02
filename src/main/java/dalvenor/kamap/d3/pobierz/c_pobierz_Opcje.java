/*
 * Holds the download settings and state, parses the package list XML into c_pakiet entries with
 * their c_file children, and starts or stops c_pobierz_serwis. OtworzPlikListyMap needs plik_listy
 * to be set first; it clears and refills pakiety, reads Path into adres_serwisu_z_mapami and
 * totals each package's file sizes. wlacz_pobieranie and wylacz_pobieranie switch the service and
 * keep serwis_dziala, pobieranie_trwa and pobieranie_zakonczone in step. Each returns early when
 * the service is already in the requested state. The size, time and cancel fields are plain public
 * fields with no logic here.
 */
package dalvenor.kamap.d3.pobierz;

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

public class c_pobierz_Opcje
{

    public c_pakiet pakiet_do_pobrania=null;
    /**
     * Changed only after the start or stop call returns without throwing; both toggles test it
     * first.
     */
    public boolean serwis_dziala=false;
    // pobieranie danych wysokosci dla trasy (zmienia opis na ekranie startowym); nic go nie ustawia
    public boolean pobieraj_trasa=false;
    public c_pobierz_Opcje ()
    {
    }

    public String katalog_pobieranie="";

    public String plik_listy = "";
    /**
     * Returns true when the whole file parses. Any exception returns false, and pakiety then keeps
     * only the packages added before the failure.
     */
    public boolean OtworzPlikListyMap()
    {
        try
        {
            // Cleared first so that repeated calls do not duplicate entries.
            pakiety.clear ();
            //wczytaj xml
            File fmdo = new File (plik_listy);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
            try
            {
                // Rejects documents that carry a DOCTYPE; a parser that does not support this
                // feature throws, and the setting is then skipped.
                dbf.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e)
            {
            }
            dbf.setExpandEntityReferences (false);
            DocumentBuilder db = dbf.newDocumentBuilder ();
            Document doc = db.parse (fmdo);
            Node n;
            // Only the first Path element in the document is used; if there is none, item(0) is
            // null, the call throws and the method returns false.
            n = doc.getElementsByTagName ("Path").item (0);
            if (n.getNodeName ().contains ("Path"))
            {
                if (n.getTextContent () != null)
                    adres_serwisu_z_mapami = n.getTextContent ();
            }

            NodeList np = doc.getElementsByTagName ("Package");
            for (int i=0;i<np.getLength ();i++)
            {
                Node nn = np.item (i);
                NodeList nl = nn.getChildNodes ();
                c_pakiet pk = new c_pakiet ();
                for (int j=0;j<nl.getLength ();j++)
                {
                    n = nl.item (j);
                    // Names are tested with contains in this fixed order, so an element named
                    // FileSize would be taken as the package Size. Whitespace text nodes, named
                    // #text, match no branch and are skipped.
                    if (n.getNodeName ()==null || n.getNodeName ().equals (""))
                        continue;
                    else if (n.getNodeName ().contains ("Name"))
                    {
                        if (n.getTextContent () != null)
                            pk.Name = n.getTextContent ();
                    }
                    else if (n.getNodeName ().contains ("Description"))
                    {
                        if (n.getTextContent () != null)
                            pk.Description = n.getTextContent ();
                    }
                    else if (n.getNodeName ().contains ("Version"))
                    {
                        if (n.getTextContent () != null)
                            pk.Version = n.getTextContent ();
                    }
                    else if (n.getNodeName ().contains ("Size"))
                    {
                        if (n.getTextContent () != null)
                            pk.Size = n.getTextContent ();
                    }
                    else if (n.getNodeName ().contains ("Publisher"))
                    {
                        if (n.getTextContent () != null)
                            pk.Publisher = n.getTextContent ();
                    }
                    else if (n.getNodeName ().contains ("PackagePath"))
                    {
                        if (n.getTextContent () != null)
                            pk.PackagePath = n.getTextContent ();
                    }
                    else if (n.getNodeName ().contains ("File"))
                    {
                        // Each File element becomes one c_file, filled from its FileName and Size
                        // children.
                        c_file pl = new c_file ();
                        NodeList nfiles = n.getChildNodes ();
                        for (int k=0;k<nfiles.getLength ();k++)
                        {
                            // Reusing n is harmless because the outer loop reassigns it from
                            // nl.item(j) on every pass.
                            n = nfiles.item (k);
                            if (n.getNodeName ()==null || n.getNodeName ().equals (""))
                                continue;
                            else if (n.getNodeName ().contains ("FileName"))
                            {
                                if (n.getTextContent () != null)
                                    pl.FileName = n.getTextContent ();
                            }
                            else if (n.getNodeName ().contains ("Size"))
                            {
                                if (n.getTextContent () != null)
                                {
                                    String x = n.getTextContent ();
                                    try
                                    {
                                        // " 2048 " trims to 2048, while "2 KB" fails to parse and
                                        // gives 0, which then adds nothing to wielkosc.
                                        pl.Size=Long.parseLong (x.trim ());
                                    } catch (Throwable t)
                                    {
                                        pl.Size=0;
                                    }
                                }
                            }
                        }
                        pk.pliki.add (pl);
                    }
                }
                // The total comes from the numeric file sizes, not from the package's Size text;
                // files of 1000 and 2500 give 3500.
                pk.wielkosc=0;
                for (int k=0;k<pk.pliki.size ();k++)
                    pk.wielkosc+=pk.pliki.get (k).Size;
                pakiety.add (pk);
            }
            return true;
        } catch (Throwable t)
        {

        }
        return false;
    }

    public String adres_serwisu_z_mapami = "";

    public long wielkosc_do_pobrania=0;
    public long wielkosc_pobrana=0;
    public double start_czasu_pobierania=0;

    public boolean przerwij_pobieranie=false;

    public boolean pobieranie_zakonczone=false;
    public boolean pobieranie_trwa=false;

    public void wlacz_pobieranie()
    {
        if (serwis_dziala)
            return;
        try
        {
            Intent i = new Intent (c_Opcje.context,c_pobierz_serwis.class);
            i.putExtra ("org.me.mapa.string_desc","pobieranie");
            // From Android O onward a background start must use startForegroundService, and the
            // service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
                c_Opcje.context.startService (i);
            else
                c_Opcje.context.startForegroundService (i);
            // If the start call throws, all three flags stay unchanged.
            serwis_dziala=true;
            pobieranie_zakonczone=false;
            pobieranie_trwa=true;
        } catch (Throwable t)
        {
        }
    }
    public void wylacz_pobieranie()
    {
        if (!serwis_dziala)
            return;
        try
        {
            Intent i = new Intent (c_Opcje.context,c_pobierz_serwis.class);
            c_Opcje.context.stopService (i);
            serwis_dziala=false;
            // Stopping marks the download as finished whether or not all files were fetched.
            pobieranie_zakonczone=true;
            pobieranie_trwa=false;
        } catch (Throwable t)
        {
        }
    }

    /**
     * An inner class, so instances need an enclosing c_pobierz_Opcje; OtworzPlikListyMap creates
     * them that way.
     */
    public class c_file
    {
        public String FileName ="";
        public long Size=0;
        public c_file ()
        {
            FileName = "";
            Size=0;
        }
    }

    /**
     * One list entry. Name, Description, Size, Version, Publisher and PackagePath keep the raw XML
     * text, while wielkosc is the computed sum of pliki sizes.
     */
    public class c_pakiet
    {
        public String Name="";
        public String Description="";
        public String Size="";
        public String Version="";
        public String Publisher="";
        public String PackagePath="";
        public long wielkosc=0;
        public ArrayList<c_file> pliki = new ArrayList<c_file> ();
        public c_pakiet ()
        {
            Name="";
            Description="";
            Size="";
            Version="";
            Publisher="";
            PackagePath="";
            wielkosc=0;
        }
    }

    /**
     * Package-private and rebuilt from the XML by every call to OtworzPlikListyMap.
     */
    ArrayList<c_pakiet> pakiety = new ArrayList<c_pakiet> ();

    public int wybrany_pakiet;
}
