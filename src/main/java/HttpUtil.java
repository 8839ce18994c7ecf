import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/** HTTP Utilities.
 */
public final class HttpUtil {

    /** Simple replacement routine.
     * @param s1 String to be modified
     * @param s2 String to be replaced (searched for)
     * @param s3 String to replace with
     */
    public static String replace( String s1, String s2, String s3 ) {
        // Any null argument, or a search string that does not occur, returns s1 unchanged without
        // building a buffer.
        if( s1 == null || s2 == null || s3 == null || s1.indexOf( s2 ) == -1 )
            return s1; // unmodified source/target string
        // target.length != replacement.length
        StringBuffer sb = new StringBuffer(s1.length());
        // Each search starts after the last replacement, so text inserted from s3 is never
        // searched again; e.g. replace("a b c", " ", "+") gives "a+b+c".
        for( int i; (i = s1.indexOf(s2)) != -1; ) {
            sb.append(s1.substring(0,i));
            sb.append(s3);
            s1 = s1.substring(i+s2.length());
        }
        sb.append(s1);
        return sb.toString();
    }

    /** Show a "warning" message on a Form.
     * @param title The title of the Form
     * @param message The "warning" message to be displayed
     * @param display Current MIDlet's Display object
     */
    public static void showMessage( String title, String message, Display display ) {
        Form messageScreen = new Form( title );
        messageScreen.append( message );
        display.setCurrent(messageScreen);
    }

    /** Send an HTTP request
     * (GET if data is <code>null</code>, POST otherwise),
     * retrying on failure and rethrowing the last IOException.
     * @param url The URL to send the request to
     * @param query An optional QUERY_STRING
     * @param data An optional DATA for the request body
     * @param n The maximum number of attempts to make, before giving up
     * @return Vector of Strings representing the response data read.
     */
    public static Vector requestWithRetry( String url, String query, String[] data, int n ) throws IOException {
        // With n of zero or less no request is sent, and throwing the still-null last raises a
        // NullPointerException instead.
        IOException last = null;
        for( int i=0; i < n; i++ ) {
            try {
                // The first attempt that completes returns at once; only an IOException leads to
                // another try.
                return HttpUtil.sendRequest(url, query, data);
            }
            catch ( IOException ioe ) {
                last = ioe;
            }
        }
        // Only the final failure is thrown; earlier IOExceptions are dropped.
        throw last;
    }

    /** Send an HTTP request
     * (GET if data is <code>null</code>, POST otherwise).
     * @param url The URL to send the request to
     * @param query An optional QUERY_STRING
     * @param data An optional DATA for the request body
     * @return Vector of Strings representing the response data read.
     */
    private static Vector sendRequest( String url, String query, String[] data ) throws IOException {
        Vector vector = new Vector(2);
        HttpConnection connection = null;
        LineReader lineReader = null;
        OutputStream outputStream = null;
        
        try {
            if( data == null )
            {
                // sending GET request
                query = query != null? HttpUtil.replace(query, " ", "+") : null;
                connection = (HttpConnection)Connector.open(url + (query != null? "?" + query : ""));
                connection.setRequestMethod( HttpConnection.GET );
                connection.setRequestProperty( "Connection", "close" );
            }
            else
            {
                // sending POST request
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Each writeUTF adds a two-byte length before the modified UTF-8 bytes; e.g. "ab"
                // becomes 4 bytes: 0x00 0x02 'a' 'b'.
                for(int i=0; i < data.length; i++)
                    dos.writeUTF( data[i] ); // length & data
                dos.close(); // purely in habit - no resources to release
                byte[] content = bos.toByteArray();
                connection = (HttpConnection)Connector.open(url + (query != null? "?" + query : ""));
                connection.setRequestMethod( HttpConnection.POST );
                connection.setRequestProperty( "Content-Type", "application/octet-stream" );
                connection.setRequestProperty( "Connection", "close" );
                // Request properties must be set before openOutputStream, since the connection
                // leaves its setup state once the stream opens. Content-Length must equal the
                // buffered byte count.
                connection.setRequestProperty( "Content-Length", Integer.toString(content.length) );
                outputStream = connection.openOutputStream();
                outputStream.write(content);
                outputStream.flush();
            }
            
            // The request is sent no later than this call, and responses of either method are read
            // the same way from here on.
            lineReader = new LineReader( new InputStreamReader(connection.openInputStream()) );
            int lineNumber = 1;
            for( String line; (line = lineReader.readLine()) != null && line.length() != 1; ) {
                // Only the first line is tested for an "HTTP" prefix, which means the status line
                // and headers arrived inside the body.
                if( lineNumber == 1 && line.startsWith("HTTP") ) {
                    // raw response: skip the header lines up to the first empty line
                    do {
                        line = lineReader.readLine();
                    } while( line != null && line.length() != 0 );
                    if( line != null ) {
                        // first body line; a lone "0" means no data
                        line = lineReader.readLine();
                        if( "0".equals(line) ) {
                            line = null;
                        }
                    }
                }
                // An empty line or the end of the stream ends the data; nothing after it is read.
                if( line == null || line.length() == 0 ) {
                    break;
                }
                vector.addElement( line );
                ++lineNumber; // one more line
            }
            
        }
        finally {
            // On a GET outputStream stays null, so the catch also absorbs the
            // NullPointerException; the same applies to anything not opened before an exception.
            try{ outputStream.close(); }catch( Exception ignoreExceptionOnClose ){}
            try{ lineReader.close(); }catch( Exception ignoreExceptionOnClose ){}
            try{ connection.close(); }catch( Exception ignoreExceptionOnClose ){}
        }
      
        // Empty when the response carried no data lines.
        return vector;
    }

}
