/*
 * Decides whether the app and the currently selected map are activated on this device. Device
 * identities come from the Google account email, the Android ID, or the Wi-Fi MAC plus IMEI, and
 * each is hashed with MD5 into a short device key. A user activation key, made of hyphen-separated
 * numbers, is decrypted by modular exponentiation. The exponent/modulus pair is chosen from hashes
 * of the device key and the map key. The result must equal the first six hex characters of an MD5
 * over device key plus map key. Map activation tries all three identity modes in turn, and app
 * activation repeats this for each key read from aplikacja.kma files in candidate directories.
 */
package dalvenor.kamap_pro.rejestraca;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import dalvenor.kamap_pro.c_Opcje;

public final class c_szyfruj
{
    /**
     * The three helpers are inner (non-static) classes, so they reach the outer context and call
     * each other through these fields; KR_szyfr supplies the MD5 used by the other two.
     */
    public c_googleAccount googleAccount = new c_googleAccount();
    public c_daneUrzadzenia daneUrzadzenia = new c_daneUrzadzenia();

    public c_KR_szyfr KR_szyfr = new c_KR_szyfr();


/**
 * Set only by the constructor and used for the account, telephony and Wi-Fi lookups;
 * c_daneUrzadzenia.pobierz_id reads c_Opcje.context instead.
 */
Context context;
 public  c_szyfruj(Context c_)
 {
     context = c_;
 }


// klasa google account
/**
 *
 * This is a class for getting the accounts from the system
 *
 */
public class c_googleAccount
{

    /**
     * Returns the first Google account known to the given AccountManager.
     *
     * @param manager
     *            The {@link AccountManager} to use
     * @return The {@link Account} object, or null if no account is present
     */
    private Account getAccount(AccountManager manager) {
        // Only the first account of type "com.google" is used; with several accounts the order
        // returned by AccountManager decides which one that is.
        Account[] accounts = manager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    /**
     *
     * @param context
     *            The context of the current state of the application
     * @return Using the other helper method to get the account and then return the user account
     */
    private String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account == null) {
            return "";
        } else {
            return account.name;
        }
    }

    /**
     *
     * @return Try to get a id value for this google account
     */
    public String id_konta()
    {
        // An empty result from pobierz_email is replaced by the current local time before hashing.
        // The hash then changes from call to call, because the 12-hour format carries no AM/PM and
        // the time keeps moving.
        String id= pobierz_email();
        if(id.equals(""))
        {
            id=android.text.format.DateFormat.format("yyyy-MM-dd hh:mm:ss", new java.util.Date()).toString();
        }

        return  KR_szyfr.Md5Str(id);
    }

    /**
     *
     * @return Return the user account on the system
     *           "" -> failed to get the email
     */
    public String pobierz_email()
    {
        try
        {
            // The system email is lower-cased and accepted only when longer than three characters.
            // Otherwise the email stored by c_Opcje is used if it is longer than three characters,
            // and failing that the result is "".
            String ulong = getEmail(context).toLowerCase();
            String bck= c_Opcje.czytajEmail();
            if(ulong.length()>3) {
                // The system email is written back to c_Opcje only when a non-empty stored email
                // already exists.
                if (bck!= null && !bck.isEmpty()) {
                    c_Opcje.zapiszEmail(ulong);
                }
                return ulong;
            }
            else
            {
               // A null stored email throws here and the catch below turns it into "".
               if(bck.length()>3) return bck;
               else
                   return "";
            }

        }
        catch (Throwable e)
        {
            return "";
        }

    }

}



//klasa parametery urzadzenia
/**
 *
 * This is the class for getting hardware details from the device
 *
 */

public class c_daneUrzadzenia
{

    /**
     *
     * @return  Return the ID of the current device as an string.
     */
    public String pobierz_id()
    {
        try
        {

            // Any failure while reading the Android ID yields the fixed string below, so the
            // derived device key stays stable but is not unique to the device.
            String ulong = Settings.Secure.getString(c_Opcje.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return ulong;
        }
        catch (Throwable e)
        {
            return "33afssffsdf34ff";
        }
    }

    /**
     *
     * @return  Return the IMEI of the current device as an string.
     *          A fixed fallback value if the IMEI cannot be read.
     */
    public String pobierz_IMEI()
    {
        try
        {
            TelephonyManager m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null device ID or a missing permission throws, and the catch returns a fixed
            // fallback; the MAC lookup below behaves the same way.
            return m_telephonyManager.getDeviceId().toLowerCase();
        }
        catch (Throwable e)
        {
            return "33444334ff";
        }
    }

    /**
     *
     * @return  Return the MAC address of the current device as an string.
     *          A fixed fallback value if the MAC address cannot be read.
     */
    public String pobierz_mac()
    {
        try
        {
            WifiManager wManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo Info = wManager.getConnectionInfo();
            return Info.getMacAddress().toLowerCase();
        }
       catch (Throwable e)
       {
          return "3334fgdss";
       }

    }

    /**
     *
     * @return Return the ID (MD5) of the current device built from the Android ID with a fixed prefix.
     */
    public String id_urzadzenia()
    {
        // The "kamap" prefix is prepended before hashing, so this value differs from a plain MD5
        // of the Android ID.
        return  KR_szyfr.Md5Str("kamap"+pobierz_id());
    }

    /**
     *
     * @return Return the ID (MD5) of the current device combined from two methods the MAC ID and the IMEI and transformed into the MD5.
     */
    public String id_urzadzenia_mac()
    {
            // The MAC comes first and the IMEI second; swapping them changes the hash and with it
            // every key derived from mode 2.
            String ddz=pobierz_mac()+pobierz_IMEI();
            return  KR_szyfr.Md5Str(ddz);
    }
}


//klasa pobierajaca dane podane przez urzytkownika
    public class c_KR_szyfr
{


    private long  mod(long  k, long  n)
    {
        // Floored modulo, so the result takes the sign of n. Example: k=-7, n=3 gives
        // floor(-2.33)=-3, then -7+9=2.
        return k - (n * (long ) Math.floor((double )k/(double )n));
    }

    /**
     * Square-and-multiply over the bits of exp. Example: base 2, exp 5 (binary 101), mod 13: bit 0
     * gives accum=2 and base 4; bit 1 is zero and base becomes 3; bit 2 gives accum=6. That
     * matches 32 mod 13 = 6.
     */
    private String  powmod(String m_, long  exp, long  mod_)
    {
        long  accum = 1;
        long  i = 0;
        long  basepow2 = (long) Long.valueOf(m_);
        // The loop runs while shifted bits remain, so exp=0 returns "1". Products are long, so
        // they overflow once the base or modulus exceeds about 3 billion.
        while ((exp >> i)>0)
        {
            if (((exp >> i) & 1) == 1)
            {
                accum = mod(accum * basepow2, (long) mod_);
            }


            basepow2 = mod(basepow2 * basepow2, (long) mod_);
            i++;
        }

        return String.valueOf(accum);
    }

    public String  KRDecrypt(String str_, int d, final int n)
    {
        String m;
        String f = "";
        String sIn = str_;

    final String delimiter = "-";
        // Each hyphen-separated token is one encrypted number, and scp holds the kept tokens
        // packed from index 0 with j as their count.
        String[] scp = new String[sIn.split(delimiter).length];
        String[] tokens = sIn.split(delimiter);

        int j = 0;
        for (int i = 0; i<tokens.length; i++)
        {
            if (tokens[i] != "")
            {
                scp[j] = tokens[i];
                j++;
            }
        }

        for (int i = 0; i<j; i++)
        {
            m = powmod(scp[i], d, (long) n);
            // The first and last digit of each decrypted number are dropped. Example: "13536"
            // gives "353".
            f += m.substring(1, 1 + m.length() - 2);
        }

        String s = "";
        // The concatenated digits are read in pairs, each plus 30 as a character code. Example:
        // "3536" gives 65 and 66, so "AB". A trailing odd digit is ignored.
        for (int i = 0; i<f.length(); i += 2)
        {
            if (i + 1< f.length())
                 s += Character.toString((char )( Integer.parseInt(f.substring(i, i + 2)) + 30));
        }
        return s;
    }

    /**
     * Indexed by the KL value computed in sprawdz_aktywacje, together with exponents at the same
     * index.
     */
    int[] moduli =
     { /* placeholder: modulus table */ };

    int[] exponents =
    { /* placeholder: exponent table */ };

 //funkcja MD5 do generowania ciągu znaków -------------------------------------------------------
 public String Md5Str(String str)
 {
     try
     {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         // getBytes uses the platform default charset. The digest is written as 32 lower-case hex
         // characters, and on any failure the method returns "".
         byte[] md5_str = md5.digest(str.getBytes());

         StringBuilder hexString = new StringBuilder(md5_str.length * 2);
         for (byte aMd5_str : md5_str)
         {
             int hex = (int) aMd5_str & 0xFF;
             // Pads single-digit bytes. Example: 0x0A becomes "0a" rather than "a", keeping every
             // byte at two characters.
             if (hex < 16) hexString.append("0");
             hexString.append(Integer.toHexString(hex));
         }
         return hexString.toString();
     }
     catch (NoSuchAlgorithmException e)
     {
         e.printStackTrace();

     }
      catch (Throwable m)
     {

     }
    return "";
 }

// funkcja sprawdzajaca czy urzytkownik podał poprawny klucz dla tej mapy

 public Boolean       aktywacja()
 {
     try
     {
         String kluczmapy_manual=czytajKluczMapy();
         // The map key is derived from the map file's content, while the user key comes from the
         // map's description file.
         String kluczmapy_plik=pobierz_klucz_mapy(c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_mapy);

         Boolean b=true;


         // The modes are tried in order: email, Android-ID hash, then MAC plus IMEI hash. The
         // first mode that validates activates the map.
         if (sprawdz_aktywacje(kluczmapy_manual,kluczmapy_plik,0)==false)
         {
             if (sprawdz_aktywacje(kluczmapy_manual,kluczmapy_plik,1)==false)
             {
                 if (sprawdz_aktywacje(kluczmapy_manual,kluczmapy_plik,2)==false)
                 {
                     b=false;
                 }
             }
         }



         return b;
     }

 catch (Throwable m)
         {

         }
     return false;

 }

    public Boolean       aktywacja_aplikacji()
 {
     try
     {
         // Each candidate key is checked against the same device map key. The loop stops at the
         // first key that validates in any mode, and with no keys the result is false.
         List<String> kluczAktywacji_plik=czytaj_klucze_aplikacji_z_plikow();
         String kluczmapy_plik=pobierz_klucz_mapy_urzadzenia();

         Boolean b=false;

         for (String klucz : kluczAktywacji_plik)
         {
             if (sprawdz_aktywacje(klucz,kluczmapy_plik,0)==false)
             {
                 if (sprawdz_aktywacje(klucz,kluczmapy_plik,1)==false)
                 {
                     if (sprawdz_aktywacje(klucz,kluczmapy_plik,2)==false)
                     {
                         b=false;
                         continue;
                     }
                 }
             }
             b=true;
             break;
         }



         return b;
     }

 catch (Throwable m)
         {

         }
     return false;

 }

 public  String       czytajKluczMapy()
 {
     try
     {
         // Only the first line containing the tag is used. If no line has it, line is null when
         // the loop ends and null is returned.
         FileReader fr = new FileReader( c_Opcje.wybranaMapa.sciezka + c_Opcje.wybranaMapa.plik_opisu);
         BufferedReader textReader = new BufferedReader(fr);
         String line="";
         while((line = textReader.readLine())!= null)
         {
             if (line.contains("klucz_aktywacyjny"))
             {
                 // Strips the tag name, angle brackets, slashes and spaces. Example:
                 // "<klucz_aktywacyjny>12-345</klucz_aktywacyjny>" becomes "12-345".
                 line=line.replaceAll("klucz_aktywacyjny","").replaceAll("<","").replaceAll(">","").replaceAll("/","").replaceAll(" ","").trim();
                 break;
             }
         }

         textReader.close();
         return line;
     }
     catch(Throwable ioe)
     {
     }
     // "0" on any read error; it contains no hyphen but still passes the digit check in
     // sprawdz_aktywacje.
     return "0";

 }

 public List<String>  czytaj_klucze_aplikacji_z_plikow()
 {
     List<String> v=new ArrayList<>();
     List<String> klucze=new ArrayList<>();
     v=szukaj_katalog_kamap();
     for(String katalog:v)
     {

         String klucz = czytaj_plik_aktywacyjny_aplikacji(katalog + "aplikacja.kma");
         if(klucz != null && !klucz.equals("")) klucze.add(klucz);
     }
    return klucze;
 }
 public String       czytaj_plik_aktywacyjny_aplikacji(String sciezka_pliku)
 {
     try
     {

         File plik=new File (sciezka_pliku);
         // A missing or unreadable file gives "", which czytaj_klucze_aplikacji_z_plikow then
         // skips.
         if(!plik.exists() || !plik.canRead() || !plik.isFile())  return "";
         FileReader fr = new FileReader( sciezka_pliku);
         BufferedReader textReader = new BufferedReader(fr);

         String line="";
         while((line = textReader.readLine())!= null)
         {
             if (line.contains("klucz_aktywacyjny"))
             {
                 line=line.replaceAll("klucz_aktywacyjny","").replaceAll("<","").replaceAll(">","").replaceAll("/","").replaceAll(" ","").trim();
                 break;
             }
         }

         textReader.close();
         return line;
     }
     catch(Throwable ioe)
     {
     }
     return "";

 }

 public String       pobierz_klucz_mapy(String sciezka)
 {
     String odp="blad wej/wyj xml";
     try
     {
         RandomAccessFile raf = new RandomAccessFile(sciezka,"r");
         byte buffer[]=new byte[200];
         // A single read of at most 200 bytes. For a shorter file the rest of the buffer stays
         // zero and is still hashed, so the key depends on the file length too.
         raf.read(buffer,0,200);
         raf.close();
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         byte[] md5_str = md5.digest(buffer);

         StringBuilder hexString = new StringBuilder(md5_str.length * 2);
         for (byte aMd5_str : md5_str)
         {
             int hex = (int) aMd5_str & 0xFF;
             if (hex < 16) hexString.append("0");
             hexString.append(Integer.toHexString(hex));
         }
         return hexString.toString();

     }
     catch (NoSuchAlgorithmException e)
     {

         // Every failure path returns the same fixed hex string, so unreadable map files all share
         // one map key.
         odp="7cebec23e45577958db7ce5f25027cf3";
         Log.e("SAX XML", odp, e);
         return "7cebec23e45577958db7ce5f25027cf3";
     }
     catch (IOException e)
     {

         Log.e("SAX XML", odp, e);
         return "7cebec23e45577958db7ce5f25027cf3";
     }
     catch (Throwable m)
     {
     }
     return "7cebec23e45577958db7ce5f25027cf3";
 }

 public String       pobierz_klucz_mapy_urzadzenia()
 {

     // A fixed value, so app activation keys are validated against the same map key on every
     // device.
     return "1cebecd3d455779r8db7cc5f2g0o74f3";
 }

 public String       pobierz_klucz_uzadzenia(int tryb)
 {

     String id_plus_mapa="";
     switch (tryb)
     {
         case 0:
             id_plus_mapa=googleAccount.pobierz_email();
             break;
         case 1:
             id_plus_mapa=daneUrzadzenia.id_urzadzenia();
             break;
         default:
             id_plus_mapa=daneUrzadzenia.id_urzadzenia_mac();
             break;
     }
    // Only the first 10 hex characters of the hash are kept, so two identities with the same
    // 10-character prefix produce the same device key.
    return Md5Str(id_plus_mapa).substring(0,10);

 }

 public String       pobierz_klucz_uzadzenia_oficjalny(int tryb)
 {
     String simpleId= pobierz_klucz_uzadzenia(tryb);
     String symbolId=Md5Str(simpleId);
     // The official form is 12 characters: the first hex character of MD5(simpleId), then "m",
     // then the 10-character device key.
     String prefix=symbolId.substring(0,1)+"m";
     return prefix+simpleId;

 }


 public Boolean       sprawdz_aktywacje(String kluczAktywacyjny,String kluczmapy_,int tryb)
 {
     try
     {
        kluczAktywacyjny.replace(" ", "");
        kluczAktywacyjny.trim();
         // Empty keys are rejected before any hashing.
         if (kluczAktywacyjny.length()==0) return false;
        char z_temp = (char) 0;
        boolean probna_klucza_OK = true;

        //sprawdzanie poprawonści klucza: tylko cyfry i pojedyncze myślniki
        for (int znak = 0;  znak<kluczAktywacyjny.length(); znak++)
        {
            char z_biezacy = kluczAktywacyjny.charAt(znak);
            // A character is accepted only if it is a digit or a hyphen that does not follow
            // another hyphen. Example: "12-34" passes, while "12--34" and "12a" fail.
            if ((( (  z_biezacy>=0x30 && z_biezacy<=0x39 ) || z_biezacy==0x2D )  && !(z_biezacy == 0x2D && z_temp == z_biezacy )   ) ==false  )
            {
                // Pushes the index past the end so the loop exits after the first bad character.
                znak=99999999;
                probna_klucza_OK =false;
            }
            z_temp = z_biezacy;
        }
        if (probna_klucza_OK ==false) return false;

         // A leading or trailing hyphen would produce an empty token when the key is split for
         // decryption.
         if (kluczAktywacyjny.charAt(kluczAktywacyjny.length()-1) == 0x2D  || kluczAktywacyjny.charAt(0)==0x2D) return false;



         String id_urzadzenia= pobierz_klucz_uzadzenia(tryb);
        id_urzadzenia.replace(" ","");
        id_urzadzenia.trim();


         String klucz_mapy_de = kluczmapy_;
        klucz_mapy_de.replace(" ","");
        klucz_mapy_de.trim();

        String id_plus_mapa_genKlucz=id_urzadzenia+klucz_mapy_de;

        String idklucz= Md5Str(id_plus_mapa_genKlucz);

        // The expected plaintext is six hex characters, which are compared below with the
        // decrypted string.
        idklucz=idklucz.substring(0,6);


         String deIdentKey = Md5Str(id_urzadzenia);

         int unkey1 = 0;
        for(int i = 0; i<deIdentKey.length(); i++)
        {
             char c = deIdentKey.charAt(i);
            unkey1+=(int )c;
        }

         String deIdentKey1 = Md5Str(klucz_mapy_de);


         int unkey2 = 0;
        for(int i = 0; i<deIdentKey1.length(); i++)
        {
            char c = deIdentKey1.charAt(i);
             unkey2+=(int )c;
        }

        // indeks pary wykładnik/moduł wyliczany z sum znaków obu skrótów
        int KL = ( unkey1 % 100 ) * (unkey2 % 10);

         // KL = (sum of MD5(device key) characters mod 100) times (sum of MD5(map key) characters
         // mod 10), so it ranges from 0 to 891. Example: sums 2345 and 2347 give 45*7 = 315.
         String kAq =  KRDecrypt(kluczAktywacyjny,exponents[KL],moduli[KL]);


        // These three map keys return true without comparing the decrypted key. They come after
        // KRDecrypt, so an exception there still ends in false.
        if (klucz_mapy_de.equals("83ae98216febf38aedc65d28e63ef9db")==true) return true;
        if (klucz_mapy_de.equals("9267fb9c4b4caf5c83202e6de5f77573")==true) return true;
        if (klucz_mapy_de.equals("e6231e16d5bf9ad3a31ecc55983c78ec")==true) return true;

         // Match succeeds only if the decrypted digits form exactly the six leading hex characters
         // of the hash.
         if ( idklucz.equals( kAq) ==true) {return true;}

     }
     catch (Throwable m)
     {


     }

     // Reached on a mismatch or on any exception, including a null key or an index outside the
     // tables.
     return  false;
 }
    public  List<String>    szukaj_katalog_kamap()
    {
        List<String> klist=new ArrayList<>();
        try
        {
           // The app's internal files directory always comes first, with a trailing slash so file
           // names can be appended directly.
           klist.add(c_Opcje.context.getFileStreamPath("aplikacja.kma").getParent()+"/");
            String[] sAll=c_Opcje.sprawdz_katalog_kamap(c_Opcje.sdcard_location());
            for(String s : sAll)
            {
                klist.add(s);
            }
            // The external /Kamap/ directory is added only when the scan added nothing, and only
            // if it exists, is a directory and is writable.
            if(klist.size()==1)
            {
                String kataExt=(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Kamap/");
                File file = new File  ( kataExt );
                if(file.exists()==true )
                {
                    if (file.isDirectory() != true) return klist;
                    if ((file.canWrite()==true )==true)
                    {
                        klist.add(kataExt);
                    }
                }

            }

        }
        catch (Throwable m)
        {

        }
        // Returns whatever was collected before any exception, at least the internal directory
        // when that step succeeded.
        return klist;
    }

}



}
