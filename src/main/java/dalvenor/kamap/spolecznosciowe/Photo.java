/*
 * Represents one image file on disk together with metadata read from and written to its EXIF tags:
 * GPS position, a user comment used as the description, orientation and the embedded thumbnail.
 * Every constructor except the Parcel one reads the description from EXIF up front. Coordinates
 * are read on demand, or copied into szerokosc and dlugosc by loadCoordinates. Bitmap getters
 * decode the file with a sample size derived from the requested maximum size, and some rotate it
 * by the EXIF orientation. Parcelling writes the path, name, description and checked flag in the
 * order the Parcel constructor reads them.
 */
package dalvenor.kamap.spolecznosciowe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import dalvenor.kamap.wycieczki.lista_wycieczek.ExtendedFile;

public class Photo extends ExtendedFile implements Parcelable  {
	/**
	 * Parcelable factory the platform uses to rebuild Photo objects through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Creator()
	{
		@Override
		public Photo createFromParcel(Parcel parcel) {
			return new Photo(parcel);
		}

		@Override
		public Photo[] newArray(int i) {
			return new Photo[i];
		}
	};
	
	/**
	 * Absolute path of the file, used by every EXIF and decode call; renameTo keeps it in step
	 * with the file.
	 */
	public String path;
	/**
	 * Latitude and longitude in decimal degrees, filled only by loadCoordinates; they stay 0 until
	 * then.
	 */
	public double szerokosc=0;
	public double dlugosc=0;
	
	public double polozenie_X=0;
	public double polozenie_Y=0;
	
	public boolean widoczny_na_mapie=false;
	
	/**
	 * Cached in init or read from the parcel; getNameWithoutExtension returns this copy instead of
	 * computing it.
	 */
	private String nameWithoutExtension;
	/**
	 * Unescaped EXIF comment; it is empty when the tag is missing or holds the "User comments"
	 * placeholder.
	 */
	private String description;
	/**
	 * Selection flag kept in memory and parcelled, but never written to the file.
	 */
	private boolean isChecked;
	
	/**
	 * Maps 0, 90, 180 or 270 degrees to the EXIF orientation constant; any other angle maps to
	 * normal.
	 */
	private int degreesToExifRotation(int degrees)
	{
		int wyjscie;
		switch (degrees)
		{
			case 0:
			{
				wyjscie=ExifInterface.ORIENTATION_NORMAL;
				break;
			}
			case 90:
			{
				wyjscie=ExifInterface.ORIENTATION_ROTATE_90;
				break;
			}
			case 180:
			{
				wyjscie=ExifInterface.ORIENTATION_ROTATE_180;
				break;
			}
			case 270:
			{
				wyjscie=ExifInterface.ORIENTATION_ROTATE_270;
				break;
			}
			default:
				wyjscie=ExifInterface.ORIENTATION_NORMAL;
		}
		
		return wyjscie;
	}
	
	/**
	 * Inverse mapping. Mirrored or transposed orientations and unknown values give 0, so no
	 * rotation is applied for them.
	 */
	private int exifRotationToDegrees(int exifOrientation)
	{
		int wyjscie;
		
		switch (exifOrientation)
		{
			case ExifInterface.ORIENTATION_NORMAL:
			{
				wyjscie=0;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_90:
			{
				wyjscie=90;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_180:
			{
				wyjscie=180;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_270:
			{
				wyjscie=270;
				break;
			}
			default:
				wyjscie=0;
		}
		
		return wyjscie;
	}
	
	private ImageUtils.Dimension getDimensions(byte[] dataBytes)
	{
		
		 // First check boundaries
        BitmapFactory.Options op = new BitmapFactory.Options();
        // A bounds-only decode reads the header to fill outWidth and outHeight without allocating
        // pixels.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, op);
        int widthOriginal=op.outWidth;
        int heightOriginal=op.outHeight;
		
		return new ImageUtils.Dimension(widthOriginal, heightOriginal);
	}
	
	/**
	 * Reads the four GPS tags and converts them. If any tag is missing or the file cannot be read,
	 * it returns {0, 0}. A malformed Ref value throws IllegalArgumentException from
	 * exifToDecimalDegrees, outside the try.
	 */
	private double[] getExifCoordinates()
	{
    	String szerEXIF=null;
    	String refSzerEXIF=null;
    	
    	String dlugEXIF=null;
    	String refDlugEXIF=null;
    	
    	try
    	{
    		ExifInterface exif = new ExifInterface(path);
    		szerEXIF=exif.getAttribute("GPSLatitude");
    		refSzerEXIF=exif.getAttribute("GPSLatitudeRef");
    		
    		dlugEXIF=exif.getAttribute("GPSLongitude");
    		refDlugEXIF=exif.getAttribute("GPSLongitudeRef");
    	}

    	    	
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        
        double szerokosc=0;
        double dlugosc=0;
        
        if (szerEXIF!=null && refSzerEXIF!=null && dlugEXIF!=null && refDlugEXIF!=null)
        {
        	szerokosc = ImageUtils.exifToDecimalDegrees(refSzerEXIF, szerEXIF);	    
        	dlugosc = ImageUtils.exifToDecimalDegrees(refDlugEXIF, dlugEXIF);
        }
		
		return new double[] {szerokosc, dlugosc};
	}

private String getExifDescription()
{
	String opis=null;
	
	try
	{
		ExifInterface exif = new ExifInterface(path);
		opis=exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
	}

    	    	
    catch (Exception ex)
    {
    	ex.printStackTrace();
    }
    
    if (opis==null || opis.equalsIgnoreCase("User comments"))
    	return "";
    
	return ImageUtils.escapeToUnicode(opis);
}
	
	/**
	 * Decodes the JPEG thumbnail embedded in EXIF, subsampled by getScaleFactor against the
	 * thumbnail's own bounds. Callers check hasThumbnail first, because otherwise there are no
	 * bytes to decode.
	 */
	private Bitmap getExifThumbnail(int maxWidth, int maxHeight) throws IOException
	{
		ExifInterface exif = new ExifInterface(path);

		byte[] miniatura=exif.getThumbnail();
		
		ImageUtils.Dimension wymiary= getDimensions(miniatura);
		int scaleFactor = getScaleFactor(wymiary.getWidth(), wymiary.getHeight(), maxWidth, maxHeight);
    	  
    	   BitmapFactory.Options bmOptions = new BitmapFactory.Options();

    	   bmOptions.inSampleSize = scaleFactor;
		
		return BitmapFactory.decodeByteArray(miniatura,0, miniatura.length, bmOptions);
	}
	
	private int getImageOrientationDegrees() throws IOException
	{
		ExifInterface exif = new ExifInterface(path);
		return exifRotationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
	}
	
	/**
	 * Applies the main image's EXIF orientation to the embedded thumbnail.
	 */
	private Bitmap getRotatedExifThumbnail(int maxWidth, int maxHeight) throws IOException
	{
		int rotation=getImageOrientationDegrees(); //get current image rotation
		
		return rotateBitmap(rotation, getExifThumbnail(maxWidth, maxHeight));
	}
	
	private int getScaleFactor(int maxWidth, int maxHeight)
	{
		ImageUtils.Dimension wymiary = getDimensions();
		
		return getScaleFactor(wymiary.getWidth(), wymiary.getHeight(), maxWidth, maxHeight);
	}
	
	/**
	 * Takes the integer ratio on each axis, then the smaller one, so the decoded image stays at
	 * least as large as the limit on both axes. Example: 4000x3000 into 90x90 gives ratios 44 and
	 * 33, so 33. BitmapFactory lowers that to the power of two 32, giving roughly 125 by 94
	 * pixels. A factor of 0 or 1 decodes at full size, and a maximum of 0 throws
	 * ArithmeticException.
	 */
	private int getScaleFactor(int photoWidth, int photoHeight, int maxWidth, int maxHeight)
	{	
		int widthScale = photoWidth / maxWidth;
	    int heightScale = photoHeight / maxHeight;
	    int scaleFactor = Math.min(widthScale, heightScale);
	    
	    return scaleFactor;
	}
	
    /**
     * Used by the file and path constructors after super has set the file. It reads EXIF, so
     * constructing a Photo touches the file.
     */
    private void init(String sciezka)
    {
    	path=sciezka;
		nameWithoutExtension = super.getNameWithoutExtension();
		description=getExifDescription();

	    isChecked=false;
        
    }
	
	public Photo(File plik)
	{
		this(plik.getAbsolutePath());
	}
	
    public Photo(File plik, String child)
    {
    	super(plik, child);
    	   	
    	String sciezka=getAbsolutePath();

    	init(sciezka);
    }
    
    /**
     * Reads the fields in the order writeToParcel writes them. The description comes from the
     * parcel, not from EXIF, so there is no file access.
     */
    public Photo(Parcel p)
    {
    	super(p.readString());
    	
    	path=super.getAbsolutePath();
    	nameWithoutExtension = p.readString();
		description = p.readString();
		isChecked = p.readInt() != 0;
    }
    
    public Photo(String sciezka)
    {
    	super(sciezka);
    	
    	init(sciezka);  
    }
    
    public Photo(String path, String child)
    {
    	super(path, child);
    	   	
    	String sciezka=getAbsolutePath();
    	
    	init(sciezka);
    	
    }
    
    /**
     * Returns a new bitmap rotated clockwise by the given degrees with filtering; width and height
     * swap for 90 and 270.
     */
    private Bitmap rotateBitmap(int degrees, Bitmap bitmap)
    {
	    Matrix matrix = new Matrix();
	    matrix.preRotate(degrees);

	    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    
	/**
	 * Hemisphere refs come from the sign, with 0 counting as N or E, and the magnitude is written
	 * as rationals. For example -21.25 gives "S" and "21/1,15/1,0/1000000". saveAttributes
	 * rewrites the file, and failures are only printed.
	 */
	private void setExifCoordinates(double szerokosc, double dlugosc)
	{	
		//Ustawianie wartości referencyjnych
		String szerRef = szerokosc>=0 ? "N" : "S";
		String dlugRef = dlugosc>=0 ? "E" : "W";
		
	    String szerokoscEXIF=ImageUtils.decimalDegreesToExif(szerokosc);
	    String dlugoscEXIF = ImageUtils.decimalDegreesToExif(dlugosc);
	    
        try
        {
    		ExifInterface exif = new ExifInterface(path);
    		
    		exif.setAttribute("GPSLatitude", szerokoscEXIF);
    		exif.setAttribute("GPSLatitudeRef", szerRef);
    		
    		exif.setAttribute("GPSLongitude", dlugoscEXIF);
    		exif.setAttribute("GPSLongitudeRef", dlugRef);
    		
    		exif.saveAttributes();
        }
    	
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
	}
	
	private void setExifDescription(String opis)
	{
		// Non-ASCII characters are escaped first so the stored comment is ASCII-only;
		// getExifDescription reverses this.
		String opisEscape = ImageUtils.unicodeToEscape(opis);
		
		try
	    {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_USER_COMMENT, opisEscape);
			exif.saveAttributes();
	    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public int describeContents() 
	{
		// No file descriptors are written, so there are no content flags.
		return 0;
	}
	
	public Bitmap getBitmap()
	{
		return BitmapFactory.decodeFile(path);
	}
	
	/**
	 * Reads the bounds first to choose inSampleSize, then decodes the file subsampled, with the
	 * factor chosen as in getScaleFactor.
	 */
	public Bitmap getBitmap(int maxWidth, int maxHeight)
	{
		int scaleFactor = getScaleFactor(maxWidth, maxHeight);
	  	  	
	  	BitmapFactory.Options bmOptions = new BitmapFactory.Options();

	  	bmOptions.inSampleSize = scaleFactor;
	
		return BitmapFactory.decodeFile(path, bmOptions);
	}
	
	public double[] getCoordinates()
	{
		// Reads EXIF on every call, unlike loadCoordinates, and does not update szerokosc or
		// dlugosc.
		return getExifCoordinates();
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public ImageUtils.Dimension getDimensions() 
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		
		int imageHeight = opt.outHeight;
		int imageWidth = opt.outWidth;
		
		return new ImageUtils.Dimension(imageWidth, imageHeight);
	}

	@Override
	public String getNameWithoutExtension() {
		return nameWithoutExtension;
	}
	
	/**
	 * Full-size decode turned upright using the EXIF orientation; it throws IOException if the
	 * EXIF data cannot be read.
	 */
	public Bitmap getRotatedBitmap() throws IOException
	{
		int rotation=getImageOrientationDegrees(); //get current image rotation
		
		return rotateBitmap(rotation, BitmapFactory.decodeFile(path));
	}
	
	public Bitmap getRotatedBitmap(int maxWidth, int maxHeight) throws IOException
	{
		int rotation=getImageOrientationDegrees(); //get current image rotation
		
		return rotateBitmap(rotation, getBitmap(maxWidth, maxHeight));
	}
	
	/**
	 * Prefers the small embedded EXIF thumbnail and falls back to a subsampled decode of the full
	 * image; both results are rotated upright.
	 */
	public Bitmap getRotatedThumbnail(int maxWidth, int maxHeight) throws IOException
	{
		if(hasThumbnail())
			return getRotatedExifThumbnail(maxWidth, maxHeight);
		
		return getRotatedBitmap(maxWidth, maxHeight);
	}
	
	public Bitmap getThumbnail(int maxWidth, int maxHeight) throws IOException
	{
		// Same choice as getRotatedThumbnail, but without rotation.
		if(hasThumbnail())
			return getExifThumbnail(maxWidth, maxHeight);
		
		return getBitmap(maxWidth, maxHeight);
	}
	
	public boolean hasThumbnail() throws IOException
	{
		ExifInterface exif = new ExifInterface(path);
		return exif.hasThumbnail();
	}
	
	public boolean isChecked()
	{
		return isChecked;
	}
	
	/**
	 * Copies the EXIF coordinates into the public fields. Any Throwable, such as one from a
	 * malformed Ref, leaves the previous values unchanged.
	 */
	public void loadCoordinates()
	{
		try
		{
	    	double[] wspolrzedne=getExifCoordinates();

	    	
	    	szerokosc=wspolrzedne[0];
	    	dlugosc=wspolrzedne[1];
		}
		
		catch (Throwable th)
		{
			
		}
	}
	
	
	@Override
	public boolean renameTo(File newFile)
	{
		// path is updated only when the rename succeeded, so later EXIF and decode calls follow
		// the file.
		if (super.renameTo(newFile))
		{
			path=newFile.getAbsolutePath();
			return true;
		}
		
		return false;
	}
	
	public void setBitmap(Bitmap bitmap, int jpegQuality) throws IOException
	{
		// Overwrites the file at path with the bitmap as JPEG; jpegQuality is the 0-100 value
		// Bitmap.compress expects.
		OutputStream output = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output);
		
		output.close();
	}
	
	public void setChecked(boolean checked)
	{
		isChecked=checked;
	}
	
	public void setCoordinates(double[] wspolrzedne)
	{
		// Expects {latitude, longitude} in decimal degrees, the same order getCoordinates returns.
		setExifCoordinates(wspolrzedne[0], wspolrzedne[1]);
	}
	
	public void setDescription(String opis)
	{
		// Writes to the file before updating the cached value that getDescription returns.
		setExifDescription(opis);
		
		description=opis;
	}
	
	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The write order must match the reads in the Parcel constructor.
		p.writeString(path);
		p.writeString(nameWithoutExtension);
		p.writeString(description);
		p.writeInt(isChecked ? 1 : 0);
	}
	
}
