/*
 * Checks whether the selected map is activated on this device. A hash of the start of the map file
 * is paired in turn with each of three device identifiers, each hashed, to derive an expected
 * six-character code. The activation key from the map's description file is decrypted by modular
 * exponentiation, using an exponent/modulus pair chosen from two tables by an index derived from
 * those hashes, and the result is compared with the expected code. The three inner classes share
 * the outer instance's context, which must be set through the constructor before any device or
 * account lookup.
 */
package dalvenor.kamap.rejestracja;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import dalvenor.kamap_pro.c_Opcje;

public final class c_szyfruj
 {
	   /**
	    * Inner classes are not static, so each instance is bound to this outer object and reads
	    * its context only when a lookup runs, not at creation.
	    */
	   public  c_googleAccount  googleAccount = new  c_googleAccount();
       public c_daneUrzadzenia daneUrzadzenia = new c_daneUrzadzenia();
       public c_KR_szyfr   KR_szyfr =new   c_KR_szyfr(); 
	   Context context;
	   public c_szyfruj(Context con)
	   {
		   // Used by the MAC, IMEI and account lookups; a null context makes them throw, and each
		   // lookup then falls back to its default value.
		   context=con;
	   }
	   
	    /**
	     * Turns device and map identifiers into hash strings and decides activation by decrypting
	     * the activation key.
	     */
	    public class c_KR_szyfr
	           {
		
		 /**
		  * Indexed in parallel with const_modulo by the value computed in sprawdz_aktywacje, which
		  * ranges from 0 to 891; an index past either array's end throws and activation fails.
		  */
		 int[] const_exponent= { /* placeholder */ };
	int[]  const_modulo={ /* placeholder */ };

	 /**
	  * Floor-based remainder that always lands in [0, N) for positive N, even for a negative a
	  * produced by overflow: mod(-7, 5) = -7 - 5*floor(-1.4) = 3.
	  */
	 private long mod( long a, long N) { return a - N*(long)Math.floor( (double)a/(double)N ); };
	 //cpowmod szyfrowanie kluczem publicznym stosjacym K=exponent oraz jego sejf modulo N=moduli
	 private  String  powmod( String a_str,long exponent,long moduli)
	 	{
		 // Square-and-multiply over the bits of exponent from the lowest up; for a=4, exponent=5
		 // (binary 101), moduli=7 the result goes 4, then 16 mod 7 = 2, which matches 4^5 = 1024
		 // mod 7.
		 long result=1; int i=0; 
		 long a =Long.valueOf( a_str);
		 while((exponent>>i)>0)
		 {
		   if(((exponent>>i)&(long)1)==1)result=mod((result*a),moduli);
		   a=mod((a*a),moduli); i++;
	     }
		        
		//jesli exponent=0 to wynik =	 1;
	     return Long.toString(result);
	    }
	 
		//Wynik1 szyfrowanie kluczem publicznym stojac¹cym K=exponent oraz jego sejf modulo N=moduli
	 public String KRDecrypt(  String Wynik1,int exponent,int moduli)
	     {
		     //usuniecie pustych czesci
		     String[] Wynik1sp=Wynik1.split("-");
		     // Non-empty parts are packed to the front, and ilosc counts how many are kept, so the
		     // later loop ignores the tail of the array.
		     int ilosc=0;
		     for(int i=0;i<Wynik1sp.length;i++)
		     	{
		     		if(Wynik1sp[i]!="")
		     		{
		     			Wynik1sp[ilosc]=Wynik1sp[i];
		     			ilosc++;
		     		}
		     	}

		     //deszyfracja
		     String Wynik="";//odszyfrowany tekst
		     String j_acii="";//czesc odszyfrowanego
		     for(int i=0;i<ilosc;i++)
		     	{
		     		// Each dash-separated number is decrypted on its own, then its first and last
		     		// characters are dropped, and the remaining digits are appended.
		     		j_acii=powmod(Wynik1sp[i],exponent,moduli);
		     		j_acii=j_acii.substring(1,j_acii.length()+1-2);
		     		Wynik+=j_acii;
		     	}
		 	      
		     //wynik deszyfracji
		     Wynik1="";
		     // Reads the digits two at a time and adds 30 to each pair, so "35" becomes code 65,
		     // 'A'; a final unpaired digit is skipped by the i+1 check.
		     for(int i=0;i<Wynik.length();i+=2){if(i+1<Wynik.length()) Wynik1=Wynik1+Character.toString((char)(Integer.parseInt(Wynik.substring(i,i+2))+30));}
		     return Wynik1;  
	     }
	
			/**
			 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex
			 * characters, or "" if hashing fails.
			 */
			public String Md5Str(String md5)
                {
						try
                      	{
                               java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                               byte[] array = md.digest(md5.getBytes());
                               StringBuilder sb = new StringBuilder(array.length * 2);
                               for(byte b : array){
                                // OR-ing with 0x100 forces three hex digits and substring(1,3)
                                // keeps the last two, so byte 0x0a gives "10a" and then "0a",
                                // keeping the leading zero.
                                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
                               }
                              return sb.toString();
                       } catch (java.security.NoSuchAlgorithmException e) {e.printStackTrace();
                       }catch(Throwable exeption){}
                        //Error
                        return "";
                }
		
            public Boolean aktywacja()
              {
              	try{
              	       // The map is accepted if the key matches any of the three device
              	       // identifiers: account, Android ID, or MAC plus IMEI.
              	       String kod_md5_mapy=pobierz_klucz_mapy(c_Opcje.wybranaMapa.sciezka+c_Opcje.wybranaMapa.plik_mapy);
                       String klucz_aktywacyjny=czytajKluczMapy();
                       if( sprawdz_aktywacje(klucz_aktywacyjny,kod_md5_mapy,0)||
                  	    			          sprawdz_aktywacje(klucz_aktywacyjny,kod_md5_mapy,1)||
                	    			   sprawdz_aktywacje(klucz_aktywacyjny,kod_md5_mapy,2))return true;
              	  
                    }catch(Throwable err){}
                    // Any exception, including a null key from czytajKluczMapy, ends here as not
                    // activated.
                    return false;     
              	
              }
            
        	public String czytajKluczMapy()
        	{
        		try
        		{
        			    // Scans the map's description file for the first line containing the key
        			    // tag and strips the tag, angle brackets, slashes and spaces, so
        			    // "<klucz_aktywacyjny>12-34</klucz_aktywacyjny>" yields "12-34".
        			    FileReader fr = new FileReader(c_Opcje.wybranaMapa.sciezka+c_Opcje.wybranaMapa.plik_opisu);
        			    BufferedReader br = new BufferedReader(fr);

        			    String ReadLine="";  
        			    while (((ReadLine=br.readLine())!=null))
        			    	{
        			    		if(ReadLine.contains("klucz_aktywacyjny")){
        			    			ReadLine=ReadLine.
        			    					replaceAll("klucz_aktywacyjny","").
        			    					replaceAll("<","").
        			    					replaceAll(">","").
        			    					replaceAll("/","").
        			    					replaceAll(" ","").
        			    					trim();
        			    			break;
        			    		}
        			    	}
        			    
        			    
        			    br.close();
        			    // If no line matches, the loop leaves ReadLine at null and null is
        			    // returned; "0" is returned only when reading throws.
        			    return ReadLine;
        		}catch(Throwable err){}
        		return "0";
        	}
        	
			public String pobierzIdKlienta()
                {
                        String login = googleAccount.pobierz_email();  
                        String id_urzadzenia=daneUrzadzenia.id_urzadzenia();
                        // An empty login, meaning no usable Google account, is replaced by a fixed
                        // string so the hash still has input.
                        if(login.length()==0){
                                login="asdasdw2";
                        }
                        String result=Md5Str(login+id_urzadzenia);
                        int ile=result.length();
                        // Cuts the hex hash to at most 15 characters; an empty hash from a failed
                        // Md5Str gives "".
                        return result.substring(0,ile>15?15:ile);
		         
                }
			
			public  String  pobierz_klucz_mapy(String nazwaPliku)
                {
                        // Only the first 200 bytes are hashed; the buffer starts zeroed, so a
                        // shorter file is hashed with trailing zero bytes.
                        byte[] buff = new byte[200];
                        byte[] hash=null;
                        java.security.MessageDigest md;
                        try {
                        	   RandomAccessFile file = new	RandomAccessFile(nazwaPliku, "r");
                        	   file.read(buff,0,200);
                        	   file.close();
                        	   md = java.security.MessageDigest.getInstance("MD5");
                        	   hash = md.digest(buff);
                        	   StringBuilder sb = new StringBuilder(hash.length * 2);
                        	    for(byte b : hash){
                        	        sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
                        	    }
                        	    return sb.toString();
                        } catch (NoSuchAlgorithmException e) {
                                Log.e("SAX XML", "7cebec23e45577958db7ce5f25027cf3", e);
                                return "7cebec23e45577958db7ce5f25027cf3"; //defaultowy kod pliku jesli nie uda sie znaleÅºc
                        }
                        catch (IOException ioe) {
                                Log.e("SAX XML", "blad wej/wyj xml", ioe);
                        }catch(Throwable e){}
                        // On any read failure the same fixed hash is returned, so every unreadable
                        // map yields one identical map key.
                        return "7cebec23e45577958db7ce5f25027cf3"; //defaultowy kod pliku jesli nie uda sie znaleÅºc
                }
                /**
                 * 
                 * @param requestType
                 *            0 => nazwa konta, 1 => id urzadzenia, inne => adres MAC i IMEI
                 */
                public String pobierz_klucz_uzadzenia(int requestType)
                {
                        String klucz = "";
                        
                        // Each source is MD5-hashed and cut to 10 hex characters; id_urzadzenia
                        // and id_urzadzenia_mac already return hashes, so those sources are hashed
                        // twice.
                        if(requestType==0)klucz= googleAccount.pobierz_email();
                    	else if(requestType==1)klucz= daneUrzadzenia.id_urzadzenia();
                    	else klucz= daneUrzadzenia.id_urzadzenia_mac();
                        
                        String kod = Md5Str(klucz);
                        return kod.substring(0, 10);
                }

                /**
                 * 
                 * @param requestType
                 *            0 => nazwa konta, 1 => id urzadzenia, inne => adres MAC i IMEI
                 */
                public String pobierz_klucz_uzadzenia_oficjalny(int requestType)
                {
                        String klucz = pobierz_klucz_uzadzenia(requestType);
                        String   kod = Md5Str(klucz);
                        // Gives 12 characters: the first hex digit of the MD5 of the 10-character
                        // key, an "m", then the key itself, such as "7m" followed by the key.
                        return kod.substring(0, 1) + "m" + klucz;
                }

                
               
                /**
                * Sprawdzam dokladnosc klucza aktywacyjnego poprzez wywolanie kluczamd5 ktory
                * powinien byc taki sam jak wygenerowany wyzej
                * 
                * @param szyfr
                *            szyfrowany KR
                * @param klucz_md5_mapy
                *            porawdzany klucz
                */

                public Boolean sprawdz_aktywacje(String szyfr,String klucz_md5_mapy,int requestType)
                {	
                	try{
                   

                      //jesli istnieja odstepy
                       szyfr.replace(" ", "");
                       szyfr.trim();
                       // The key must be digits and single dashes only, with no dash at either
                       // end, or it is rejected before any decryption.
                       if (szyfr.length() == 0)return false;
                       //jesli nie jest to kod

                       boolean kod = true;
                       char lesta = 0;
                       for (int i = 0; i < szyfr.length(); i++)
                       {
                            char znak = szyfr.charAt(i);
                                // A dash directly after another dash would produce an empty part
                                // in KRDecrypt, so "12--34" is refused here.
                                if (!((znak >= '0' && znak <= '9') || znak == '-')
                                                || (znak == '-' && lesta == znak))
                                {
                                        kod = false;
                                        break;
                                }
                                lesta = znak;
                       }
                      
                       if (!kod)return false;
                       //czy zpoina kodu nie jest "-"
                       if(szyfr.charAt(szyfr.length()-1)=='-'||szyfr.charAt(0)=='-')return false;
                        //pobieram hash id urzadzenia
                      
                       String klucz_urzadzenia = pobierz_klucz_uzadzenia(requestType);
                       klucz_urzadzenia.replace(" ", "");
                       klucz_urzadzenia.trim();
                       /////////////////////////
                       klucz_md5_mapy.replace(" ", "");
                       klucz_md5_mapy.trim();
                       //do rejestracji kode testowy
                       String kluczmd5=Md5Str(klucz_urzadzenia + klucz_md5_mapy).substring(0,6);
                       
                       //System sumuje kody znakow hashy klucza urzadzenia oraz klucza mapy
                       int const_urzadzenia;
                       int j=0;
                       String w=Md5Str(klucz_urzadzenia);
                       for(int i=0;i<w.length();i++)
                       	{
                    	   char r=w.charAt(i);
                    	   j+=(int)r;
                        }
                        // Sums the character codes of the hashed device key and keeps the
                        // remainder mod 100, giving 0 to 99.
                        const_urzadzenia=j%100;
                        //////////////
                        //do rejestracji kode testowy
                        w=Md5Str(klucz_md5_mapy);
                        j=0;
                       for(int i=0;i<w.length();i++)
                       	{
                    	   char r=w.charAt(i);
                    	   j+=(int)r;
                        }
                       
                       // Multiplies the map digit (0 to 9) by the device value, so sums of 2957
                       // and 2950 give 7 * 50 = 350 as the table index.
                       j=(j % 10)*const_urzadzenia;
                       
                       //deszyfracja
                       String s=KRDecrypt(szyfr,const_exponent[j],const_modulo[j]);
                       

                       // This map hash is accepted whatever the decryption gives, but only after
                       // decryption has run without throwing.
                       if(klucz_md5_mapy.equals("83ae98216febf38aedc65d28e63ef9db"))return true;
                       else if(kluczmd5.equals(s))return true;
                    }catch(Throwable err){}
                    return false;
                }
                
	      }
	
	 /**
	  * Gathers raw device identifiers, returning a fixed fallback string whenever a lookup throws.
	  */
	 public class c_daneUrzadzenia
	 {
		 public String pobierz_id() {
		     try {
		         // Reads through c_Opcje.context rather than this object's context.
		         return Settings.Secure.getString(c_Opcje.context.getContentResolver(),
		             Settings.Secure.ANDROID_ID);
		     }catch(Throwable err){}
		     return "33afssffsdf34ff";
		 }
		 
		 public String pobierz_mac() {
			 try{
				     WifiManager wifiMan = (WifiManager) c_szyfruj.this.context.getSystemService(Context.WIFI_SERVICE);
				     WifiInfo wifiInf = wifiMan.getConnectionInfo();
				     return wifiInf.getMacAddress().toLowerCase();
			 }catch(Throwable err){}
			 return "3334fgdss";
		 }
		 
		 public String pobierz_IMEI() {
			 try{
				     TelephonyManager manager = (TelephonyManager) c_szyfruj.this.context.getSystemService(Context.TELEPHONY_SERVICE);
				     return manager.getDeviceId().toLowerCase();
			 }catch(Throwable err){}
				 return "33444334ff";
		 }
		 
		 
		 public  String id_urzadzenia()
	        {
	        	// Prefixes "kamap" to the Android ID before hashing, so the result is a
	        	// 32-character MD5 hex string.
	        	return KR_szyfr.Md5Str("kamap"+pobierz_id());
	        }
		 

   public  String id_urzadzenia_mac()
	        {
	        	// Hashes the MAC and IMEI joined together; if a lookup fails, its fallback string
	        	// is used in its place.
	        	return KR_szyfr.Md5Str(pobierz_mac()+pobierz_IMEI());
	        }
    }

      /**
       * Reads the name of the first Google account on the device.
       */
      public class c_googleAccount
	      {
	        private Account getAccount( AccountManager accountManager ) 
	        	{
		             // Only the first account found is used when several exist.
		             Account[] accounts = accountManager.getAccountsByType( "com.google" );
		             Account account;
		             if ( accounts.length > 0 ) 
		             	{
		            	 	account = accounts[ 0 ];
		            	 	return account;
		             	} 
		             else
		             	{
		            	     return null;
		             	}
	        	}

	        	private String getEmail( Context context ) 
	        	{
		             AccountManager accountManager = AccountManager.get( context );
		             Account account = getAccount( accountManager );
	
		             if ( account == null )
		             	{
		            	 	return null;
		             	} 
		             else 
		             	{
		            	 	return account.name;
		             	}
	             }

		    public String pobierz_email()
		     {
			   try{
				   // With no account getEmail returns null and toLowerCase throws, so the catch
				   // returns "", as it also does for names of three characters or fewer.
				   String konto=getEmail(c_szyfruj.this.context).toLowerCase();
			        return (konto.length()>3)?konto:"";
			   }catch(Throwable err){}
			    return "";
		      }
	       
	
		public String id_konta() {
			String result = pobierz_email();
			if (result.equals("")) {
				// Without an account the current time down to the second (12-hour clock) is
				// hashed, so the result changes from call to call.
				result = DateFormat.format("yyyy-MM-dd hh:mm:ss",
						new java.util.Date()).toString();
			}
			return KR_szyfr.Md5Str(result);
		}
	     }

}
