/*
 * Static helpers for the gallery. They convert between dp and pixels using the system display
 * density, between decimal degrees and the rational degree/minute/second text used by EXIF GPS
 * tags, and between text and backslash-u hex escape sequences. They also list image files from
 * Constant.PHOTO_DIR as Photo objects, newest first.
 */
package dalvenor.kamap.wycieczki.lista_wycieczek;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import dalvenor.kamap.spolecznosciowe.Constant;

public final class ImageUtils
{

    public static final float THUMBNAIL_SIZE_DP = 90.0F;
    public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private ImageUtils() { }

    /**
     * Scales by densityDpi / 160 and rounds to the nearest pixel; for example, 90 dp at 480 dpi is
     * 90 × 3 = 270 px. It uses the system resources, so no Context is needed.
     */
    public static int convertDpToPixels( float dp)
    {
        final Resources resources = Resources.getSystem();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

        return (int) (px + 0.5f);
    }

    /**
     * The inverse of convertDpToPixels, without rounding: 270 px at 480 dpi gives 90.0 dp.
     */
    public static float convertPixelsToDp( int px)
    {
        final Resources resources = Resources.getSystem();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

        return dp;
    }

    /**
     * The sign is dropped because the hemisphere goes in a separate ref value. For 52.5123:
     * degrees are 52; minutes are 3150 % 60 = 30; seconds are 189044.28 % 60 = 44.28, scaled by
     * 10^6. The result is "52/1,30/1,44280000/1000000".
     */
    public static String decimalDegreesToExif( double decimalDegrees)
    {
        decimalDegrees = Math.abs(decimalDegrees);

        final int minutes = (int) (decimalDegrees * 60.0) % 60;
        final int decimalsExponent = 6;
        final long decimalsBase = (long) Math.pow(10, decimalsExponent);
        final double seconds = decimalDegrees * 3600.0;

        final long roundedSeconds = Math.round((seconds % 60.0) * decimalsBase);

        return (int) decimalDegrees + "/1," + minutes + "/1," + roundedSeconds + "/" + decimalsBase;
    }

    /**
     * Turns each backslash followed by u and four hex digits into one char; for example, backslash
     * u 0041 becomes A. A backslash followed by any other character is kept together with that
     * character. The output is never longer than the input, so an array sized to the input length
     * is enough.
     */
    public static  String escapeToUnicode( String input)
    {
         final char[] unicode = new char[input.length()];
         final int escapedUnicodeCharsCount = 4;

         ParseState state = ParseState.NORMAL;
        char currentCharacter = ' ';
        int accumulator = 0;
        int unicodeIndex = 0;
        int escapedUnicodeIndex = 0;

        for (int i = 0; i < input.length(); ++i)
        {
            currentCharacter = input.charAt(i);

            if (state == ParseState.ESCAPE)
            {
                if (currentCharacter == 'u')
                {
                    state = ParseState.UNICODE_ESCAPE;
                    accumulator = 0;
                }
                else
                {
                    unicode[unicodeIndex++] = '\\';
                    unicode[unicodeIndex++] = currentCharacter;
                    state = ParseState.NORMAL;
                }
            }
            else if (state == ParseState.UNICODE_ESCAPE)
            {
                if (currentCharacter >= '0' && currentCharacter <= '9')
                {
                    accumulator <<= 4;
                    accumulator += currentCharacter - '0';
                }
                else if (currentCharacter >= 'a' && currentCharacter <= 'f')
                {
                    accumulator <<= 4;
                    accumulator += 10 + currentCharacter - 'a';
                }
                else if (currentCharacter >= 'A' && currentCharacter <= 'F')
                {
                    accumulator <<= 4;
                    accumulator += 10 + currentCharacter - 'A';
                }
                else
                {
                    // A character that is not a hex digit within the four positions is rejected.
                    throw new IllegalArgumentException("Malformed unicode escape");
                }

                ++escapedUnicodeIndex;

                // Four digits complete one char. If fewer than four digits remain at the end of
                // the input, they are dropped without an error.
                if (escapedUnicodeIndex == escapedUnicodeCharsCount)
                {
                    unicode[unicodeIndex++] = (char) accumulator;
                    state = ParseState.NORMAL;
                    escapedUnicodeIndex = 0;
                }
            }
            else
            {
                if (currentCharacter == '\\')
                {
                    state = ParseState.ESCAPE;
                }
                else
                {
                    unicode[unicodeIndex++] = currentCharacter;
                }
            }
        }

        // A backslash that is the last character of the input is kept; currentCharacter holds that
        // backslash here.
        if (state == ParseState.ESCAPE)
        {
            unicode[unicodeIndex++] = currentCharacter;
        }

        return new String(unicode, 0, unicodeIndex);
    }

    /**
     * A ref of N or E gives a positive result and S or W a negative one, ignoring case; any other
     * ref throws. Splitting on non-digits turns "52/1,30/1,44280000/1000000" into six numbers read
     * as pairs, divided by 1, 60 and 3600: 52 + 0.5 + 0.0123 = 52.5123.
     */
    public static double exifToDecimalDegrees( String ref,  String exif)
    {
        int multiplier = 0;

        if (ref.compareToIgnoreCase("N") == 0 || ref.compareToIgnoreCase("E") == 0)
        {
            multiplier = 1;
        }
        else if (ref.compareToIgnoreCase("S") == 0 || ref.compareToIgnoreCase("W") == 0)
        {
            multiplier = -1;
        }
        else
         {
            throw new IllegalArgumentException("Malformed ref string");
        }

         final String[] parts = exif.split("[\\D]");
        double decimalDegrees = 0.0;
        int divisor = 1;

        // If the count of numbers is odd, the last number has no pair and is ignored.
        for (int i = 0; i < parts.length / 2; ++i)
        {
             final int numerator = Integer.parseInt(parts[2 * i]);
             final int denominator = Integer.parseInt(parts[2 * i + 1]);

            decimalDegrees += (double) numerator / (double) denominator / (double) divisor;
            divisor *= 60;
        }

        return (double) multiplier * decimalDegrees;
    }

    /**
     * Creates the photo folder if it is missing, keeps only non-empty files whose lowercased
     * extension is in Constant.IMAGE_EXTENSIONS, and orders them newest first. Any error is
     * logged, and whatever was gathered so far is returned, possibly an empty list.
     */
    public static ArrayList<Photo> getPhotoListData()
    {
        final ArrayList<Photo> photos = new ArrayList<>();

        try
        {
            if (!Constant.PHOTO_DIR.exists()){
                Constant.PHOTO_DIR.mkdirs();
            }

            final FileFilter fileFilter = new FileFilter()
            {
                @Override
                public boolean accept(final File file)
                {
                      final ExtendedFile extendedFile = new ExtendedFile(file);

                    if (extendedFile.length() <= 0)
                    {
                        return false;
                    }

                      final String extension = extendedFile.getExtension().toLowerCase();

                    return Arrays.asList(Constant.IMAGE_EXTENSIONS).contains(extension);
                }
            };

              final File[] files = Constant.PHOTO_DIR.listFiles(fileFilter);

            // listFiles returns null when the path is not a directory or cannot be read.
            if (files != null)
            {
                Arrays.sort(files, new Comparator<File>()
                {
                    @Override
                    public int compare( final File file1,  final File file2)
                    {
                        // The arguments are swapped so the files sort by modification time in
                        // descending order.
                        return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                    }
                });

                for ( final File file : files)
                {
                    photos.add(new Photo(file));
                }
            }
        } catch (Throwable th)
        {
            th.printStackTrace();
        }

        return photos;
    }

    /**
     * Every char of 0x80 or above becomes a backslash, u and four uppercase hex digits; for
     * example, é (0xE9) becomes backslash u 00E9. ASCII passes through unchanged. A char outside
     * the Basic Multilingual Plane is written as its two surrogate halves.
     */
    public static  String unicodeToEscape( String input)
    {
         final StringBuilder escaped = new StringBuilder();

        for (int i = 0; i < input.length(); ++i)
        {
             final char currentCharacter = input.charAt(i);

            if ((currentCharacter >> 7) > 0)
            {
                escaped.append("\\u");
                escaped.append(HEX_ARRAY[(currentCharacter >> 12) & 0x0F]);
                escaped.append(HEX_ARRAY[(currentCharacter >> 8) & 0x0F]);
                escaped.append(HEX_ARRAY[(currentCharacter >> 4) & 0x0F]);
                escaped.append(HEX_ARRAY[currentCharacter & 0x0F]);
            }
            else
            {
                escaped.append(currentCharacter);
            }
        }

        return escaped.toString();
    }

    /**
     * A plain width-and-height pair; the constructor takes width first.
     */
    public static class Dimension
    {

        private int height;
        private int width;

        public Dimension( int width,  int height)
        {
            this.width = width;
            this.height = height;
        }

        public int getHeight()
        {
            return height;
        }

        public int getWidth()
        {
            return width;
        }
    }

    private enum ParseState
    {
        NORMAL,
        ESCAPE,
        UNICODE_ESCAPE
    }
}
