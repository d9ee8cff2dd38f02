/*
 * Extends java.io.File with two name helpers: the text after the last dot of the absolute path,
 * and the file name with its last extension removed.
 */
package dalvenor.kamap.wycieczki.lista_wycieczek;

import java.io.File;

public class ExtendedFile extends File{
    
    public ExtendedFile(File parent, String child) {
        super(parent, child);
    }
    
    public ExtendedFile(File file) {
        this(file.getAbsolutePath());
    }
    
    public ExtendedFile(String pathname) {
        super(pathname);
    }
    
    public ExtendedFile(String parent, String child) {
        super(parent, child);
    }
  
    public String getExtension(){
        String absPath = getAbsolutePath();
        // With no dot, lastIndexOf gives -1, so the whole absolute path comes back; a dot in a
        // folder name also counts.
        return absPath.substring(absPath.lastIndexOf('.') + 1);
    }

    public String getNameWithoutExtension(){
        String fileName = getName();
        int dotIndex = fileName.lastIndexOf(".");
        // A name whose only dot leads, like ".nomedia", stays whole; "a.tar.gz" gives "a.tar".
        return (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
    }
}
