/*
 * Lists the files under a directory through filename filters, optionally going into
 * subdirectories, and saves a list of strings as gzip-compressed Java serialization.
 * listFilesAsArray wraps listFiles, and loadArray reads what saveArray writes.
 */
package dalvenor.kamap;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Recursive file listing (and a gzip list store), shared by c_Opcje, c_sciezka, c_punkty and
 * c_wycieczkiOpcje.
 */
public class FileUtils {

	/**
	 * A recurse value below zero means no depth limit, and a positive value is how many levels of
	 * subdirectories to enter. For example, 1 also lists each direct subdirectory, whose call gets
	 * 0 and stops there.
	 */
	public Collection<File> listFiles(
			File directory, FilenameFilter[] filter, int recurse) {
		Vector<File> Files = new Vector<File>();

		File[] entries= directory.listFiles();
		if (entries != null) {
			for (File entry: entries) {
				// A null filter array becomes one null element, so the body runs once and adds the
				// entry without a check.
				for (FilenameFilter filters: filter != null ? filter : new FilenameFilter[]{null}){
					if (filter == null || 
							filters.accept(directory, entry.getName())){
						Files.add(entry);
						Log.v("FileUtils","Added: " + entry.getName()); 
					} 

				}
				if ( (recurse <= -1) || 
						(recurse > 0 && entry.isDirectory()) ) {
					// With no limit, files are entered too and give no entries. The decrement is
					// undone afterwards, so the next sibling keeps the same depth.
					recurse--;
					Files.addAll
					(listFiles(entry, filter, recurse));
					recurse++;
				}    
			}
		}
		return Files; 
	}



	public File[] listFilesAsArray(
			File directory, FilenameFilter[] filter, int recurse) {
		Collection<File> files = listFiles(directory, filter, recurse);

		File[] arr = new File[files.size()];
		return files.toArray(arr);
	}



	public void saveArray(String file, List<String> value) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			GZIPOutputStream gzos = new GZIPOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(gzos); 
			out.writeObject(value);
			out.flush();
			// Closing the object stream closes the gzip stream, which writes the trailer that
			// loading needs.
			out.close();
		} catch (IOException e) {
			Log.e("FileUtils", "saveArray failed: " + file, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}


	public List<String> loadArray(String file) {
		// Any failure, such as a missing file, bad data or an unknown class, returns null.
		List<String> checkedFiles = null;
		InputStream fis = null;
		try { 
			fis = new FileInputStream(file);
			GZIPInputStream gzis = new GZIPInputStream(fis);
			ObjectInputStream ois = new ObjectInputStream(gzis);
			checkedFiles = (List<String>) ois.readObject(); 
			ois.close();
		}  catch(Exception e){
			e.getStackTrace();

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
		}

		return checkedFiles;
	}

}
