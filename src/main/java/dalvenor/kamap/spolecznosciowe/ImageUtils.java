package dalvenor.kamap.spolecznosciowe;

import dalvenor.kamap.wycieczki.lista_wycieczek.ExtendedFile;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class ImageUtils {

	/**
	 * Upper-case hex digits indexed by nibble value; unicodeToEscape uses them to spell each
	 * 16-bit char as four digits.
	 */
	public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
 public  static final float THUMBNAIL_SIZE_DP=90;
	/**
	 * The private constructor stops callers from creating instances, so only the static members
	 * are used.
	 */
	private ImageUtils()
	{
		
	}

	/**
	 * Immutable width and height pair in pixels, returned by Photo's bounds-only decodes.
	 */
	public static class Dimension
	{
		private int width;
		private int height;
		
		public Dimension(int width, int height)
		{
			this.width=width;
			this.height=height;
		}
		
		public int getHeight() {
			return height;
		}
		public int getWidth() {
			return width;
		}
	}
	
	// Koversja wartości w stopniach dziesiętnych na format EXIF
	public static String decimalDegreesToExif(double wartosc)
	{
	    // Builds "deg/1,min/1,sec/1000000", the three rationals of an EXIF GPS tag. The sign is
	    // dropped, so callers must store the hemisphere in the Ref tag. Example for 50.5: degrees
	    // 50, minutes (int)3030 % 60 = 30, seconds 181800 % 60 = 0, giving "50/1,30/1,0/1000000".
	    StringBuilder wyjscie = new StringBuilder();
	    
	    wartosc = Math.abs(wartosc);

	    int stopnie = (int) wartosc;
	    // Minutes come from the whole value times 60, truncated and then reduced mod 60, so the
	    // degrees need not be subtracted first.
	    int minuty = (int)(wartosc*60)%60;
	    // Seconds keep six decimal places by scaling by 10^6 and rounding; the denominator written
	    // below is the same 10^6.
	    int sekundy = (int)(Math.round((wartosc*3600)%60 * (long) Math.pow(10, 6)));
	    
	    wyjscie.append(stopnie).append("/1,");
	    wyjscie.append(minuty).append("/1,");
	    wyjscie.append(sekundy).append("/").append((long) Math.pow(10, 6));
	    
	    return wyjscie.toString();
	}
	
	public static String escapeToUnicode(final String escapes) 
	{
        final char[] oldChars = escapes.toCharArray();
        final char[] newChars = new char[oldChars.length];

        ParseState stan = ParseState.NORMAL;

        int indeksNowy = 0;
        char c = ' ';
        int indeksUnicode = 0;

        int unicode = 0;
        for (int i=0; i<oldChars.length; i++) {
            c = oldChars[i];

            if (stan == ParseState.ESCAPE) {

                if (c == 'u') {
                	stan = ParseState.UNICODE_ESCAPE;
                	indeksUnicode=0;
                	unicode=0;
                } else {
                    newChars[indeksNowy++]='\\';
                    newChars[indeksNowy++]=c;
                	stan=ParseState.NORMAL;
                }

            } else if (stan == ParseState.UNICODE_ESCAPE) {
            	// Each hex digit shifts the accumulated value left one nibble; any other char
            	// inside the four-digit run throws IllegalArgumentException.
            	if (c>='0' && c<='9')
                {
            		unicode<<=4;
                    unicode+=(c-48);
                }
                else if (c>='a' && c<='f')
                {
                    unicode<<=4;
                    unicode+=(c-97+10);
                }
                else if (c>='A' && c<='F')
                {
                    unicode<<=4;
                    unicode+=(c-65+10);
                }
                else                
                    throw new IllegalArgumentException("Malformed unicode escape");
            	

                indeksUnicode++;
                
                // After the fourth digit the char is emitted and parsing returns to NORMAL.
                if (indeksUnicode==4)
                {
                	stan = ParseState.NORMAL;
                	indeksUnicode=0;
                	newChars[indeksNowy++]=(char)unicode;

                	unicode=0;
                }

            } else if (c == '\\') {
            	stan = ParseState.ESCAPE;
            } else {
                newChars[indeksNowy++]=c;
            }   

        }
       
        if (stan == ParseState.ESCAPE)
            newChars[indeksNowy++]=c;
        
        return new String(newChars,0,indeksNowy);

    }
	
	// Koversja wartości w formacie EXIF na format stopni dziesiętnych
	public static double exifToDecimalDegrees(String ref, String exif)
	{
	    double decDegrees = 0.0;
	    
	    /*
	     * Sprawdzenie odniesienia do znacznika
	     */
	    int namnog = 0;
	    final int PN = 1;
	    final int OW = -1;
	    
	    // N and E give a positive result and S and W a negative one, compared case-insensitively;
	    // any other ref throws.
	    if (ref.compareToIgnoreCase("N")==0 || ref.compareToIgnoreCase("E")==0)
	        namnog=PN;
	    else if (ref.compareToIgnoreCase("S")==0 || ref.compareToIgnoreCase("W")==0)
	        namnog=OW;
	    else
	    	throw new IllegalArgumentException("Malformed ref string");
	    
	    // Splitting on every non-digit turns "50/1,30/1,0/1000000" into [50,1,30,1,0,1000000].
	    // Pairs are read as numerator and denominator, and the i-th pair is divided by 60^i, so 50
	    // + 30/60 + 0/3600 = 50.5. A trailing unpaired number is ignored.
	    String[] liczby = exif.split("[\\D]");

	    for (int i = 0; i < liczby.length/2; i++)
	    {
	    	int licz = Integer.parseInt(liczby[i*2]);
	    	int mian = Integer.parseInt(liczby[i*2+1]);
	    		    	
	    	decDegrees += (double)licz/mian/Math.pow(60, i);
	    }
	    
	    decDegrees*=namnog;

	    return decDegrees;
	}
	
	/**
	 * Creates Constant.PHOTO_DIR if it is absent and lists the non-empty files whose lower-cased
	 * extension appears in Constant.IMAGE_EXTENSIONS. It sorts them newest first by modification
	 * time and wraps each in a Photo. Any Throwable is printed and whatever was collected so far
	 * is returned, so callers get a list and never an exception.
	 */
	public static ArrayList<Photo> getPhotoListData()
	{		
	    ArrayList<Photo> wynik = new ArrayList<Photo>();
	    
	    try {

	    	if (!Constant.PHOTO_DIR.exists())
	    		Constant.PHOTO_DIR.mkdirs();
	    	
	    	FileFilter youPhotosFilter = new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
							
					ExtendedFile eF =  new ExtendedFile(pathname);
					
					if (eF.length() <= 0)
						return false;
					
					String rozs = eF.getExtension().toLowerCase();
					return Arrays.asList(Constant.IMAGE_EXTENSIONS).contains(rozs);
				}
			};
			
			File folder = Constant.PHOTO_DIR;
						
			File[] lista = folder.listFiles(youPhotosFilter);
			
			// listFiles returns null when the directory cannot be listed, which leaves the result
			// empty.
			if (lista != null)
			{
	            Arrays.sort(lista, new Comparator<File>() {
	                public int compare(File f1, File f2) {
	                    // The arguments are reversed (f2 against f1) so the sort is descending by
	                    // time.
	                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
	                }
	            });
	            
				for(File f : lista)
				{
					Photo zdjecie = new Photo(f);
					wynik.add(zdjecie); //konwertuj zdjecia				
				}
	
			}

			
	    } catch (Throwable th)
	    {
	    	th.printStackTrace();
	    }
	    
	    return wynik;
	}

	
	public static String unicodeToEscape(String wejscie)
	{
        StringBuilder builder = new StringBuilder();
		
		for(int i=0; i<wejscie.length(); i++)
		{
			char znak = wejscie.charAt(i);
			
			if ((znak >> 7) > 0)
			{
				builder.append("\\u");
				builder.append(HEX_ARRAY[(znak >> 12) & 0xF]);
				builder.append(HEX_ARRAY[(znak >> 8) & 0xF]);
				builder.append(HEX_ARRAY[(znak >> 4) & 0xF]);
				// The last hex digit is placed in znak so the shared append below writes it.
				znak=HEX_ARRAY[znak & 0xF];
			}
					
			builder.append(znak);
		}
		

		return builder.toString();
	}
	
	/**
	 * dp = px / (densityDpi / 160); on a 320 dpi display 180 px gives 90 dp. It uses the
	 * system-wide display metrics, not those of a particular Context.
	 */
	public static float convertPixelsToDp(int px){
	    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	    return dp;
	}

	// covert dp to pixel
	public static int convertDpToPixels(float dp){
	    DisplayMetrics metrics = 
	        Resources.getSystem().getDisplayMetrics();
	    // This is the inverse of convertPixelsToDp, rounded to the nearest pixel by adding 0.5
	    // before truncating: 90 dp gives 180 px at 320 dpi and 135 px at 240 dpi.
	    float fpixels = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dp;
	    int pixels = (int) (fpixels + 0.5f);
	    return pixels;
	}

	private static enum ParseState {NORMAL, ESCAPE, UNICODE_ESCAPE};
	
	
}
