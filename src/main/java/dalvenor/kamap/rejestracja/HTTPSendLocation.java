/*
 * Performs a blocking HTTP GET in the constructor and keeps the body, read as UTF-8 text, in
 * result. state is 1 for a non-empty body and -1 for an empty body or any failure, and callers
 * read both public fields after construction. Only the first URL passed is used.
 */
package dalvenor.kamap.rejestracja;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

public class HTTPSendLocation {
	String logTag = "REJ";
	public String result = "";
	public int state = 0;
	
	public HTTPSendLocation(URL... params) {
	    result = "";
	    state = 0;
	    try {
	        URL url = params[0]; 
	        URLConnection urlconnection = url.openConnection();
	        // Both waits are capped at 20 s; the request runs on the calling thread, so it cannot
	        // be the Android main thread.
	        urlconnection.setConnectTimeout(20000);
	        urlconnection.setReadTimeout(20000);
	        InputStream in = new BufferedInputStream(urlconnection.getInputStream());    
	        result = convertStreamToString(in);
        
	        if(result != null && result.length()>0) 
	        	state = 1;
	        else 
	        	state = -1;
	    } catch (Throwable e) {
	    	Log.v(logTag, "blad polaczenia");
            state = -1;
	    }
	}
	
	/**
	 * Copies 1024 chars at a time until end of stream and closes the stream even on error; a null
	 * stream gives "".
	 */
	public String convertStreamToString(InputStream is)  throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }
}

}
