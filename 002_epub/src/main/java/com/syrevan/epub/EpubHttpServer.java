/*
 * Serves book content to the web views over a local HTTP socket. start binds a ServerSocket on the
 * given port and runs AcceptLoop on a daemon thread, which builds a ConnectionHandler with this
 * server for each accepted socket. serve is the per-request entry: it logs the request, tells
 * connectionListener, and asks buildResponse for a reply. Files are read through contentListener
 * under rootPath, while four built-in page names are filled with text from connectionListener.
 * stop closes the socket before joining the thread, because the accept loop only ends when accept
 * throws.
 */
package com.syrevan.epub;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

@SuppressWarnings({ "rawtypes","unchecked"})
class EpubHttpServer {
	// Byte count of the response body most recently prepared by buildResponse; shared by all
	// connections and truncated to int.
	int streamLength = 0;
	ContentListener       contentListener    = null;
	ConnectionListener connectionListener = null;
	Handler handler = null;
	String rootPath;
	boolean verbose ;
    private Thread serverThread;
    private int port;
    ServerSocket serverSocket; 
    private File rootDir;
	// Maps a lowercase file extension to its MIME type. Lookups miss for anything not listed and
	// fall back to MIME_DEFAULT_BINARY.
	private static java.util.Hashtable mimeTypes = new java.util.Hashtable();
    static {
        StringTokenizer st = new StringTokenizer(
        	    "css		text/css "+
        	    "htm		text/html "+
        	    "html		text/html "+
        	    "xml		application/xhtml+xml "+
        	    "xhtml		application/xhtml+xml "+
                "txt		text/plain " +
                "asc		text/plain " +
                "gif		image/gif " +
                "jpg		image/jpeg " +
                "jpeg		image/jpeg " +
                "png		image/png " +
                "mp3		audio/mpeg " +
                "m3u		audio/mpeg-url " +
                "mp4		video/mp4 "+
                "webm		video/webm "+
                "ogv		video/ogg "+
                "flv		video/x-flv "+
                "mov		video/quicktime "+
                "swf		application/x-shockwave-flash "+
                "js			application/javascript "+
                "pdf		application/pdf " +
                "doc		application/msword " +
                "ogg		application/x-ogg " +
                "zip		application/octet-stream " +
                "exe		application/octet-stream " +
                "class		application/octet-stream " );
        // The string alternates extension and type separated by whitespace, so each pass consumes
        // one pair, e.g. "png" then "image/png".
        while ( st.hasMoreTokens())
            mimeTypes.put( st.nextToken(), st.nextToken());
    }

    static int bufferSize = 16*1024;
    protected static PrintStream infoStream = System.out;
	protected static PrintStream errorStream = System.err;
    static SimpleDateFormat httpDateFormat;
    static{
        // US locale and a GMT zone keep day and month names in English and the time in GMT
        // whatever the device settings are.
        httpDateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
	// Request headers, parameters and uploaded-file entries are all printed to infoStream on every
	// call.
	final HttpResponse serve( String uri, String method, Properties header, Properties parms, Properties files) {
        infoStream.println(method + " '" + uri + "' " );

        Enumeration e = header.propertyNames();
        while ( e.hasMoreElements()) {
            String name = (String)e.nextElement();
            infoStream.println( "  HDR: '" + name + "' = '" + header.getProperty( name ) + "'" );
        }
        e = parms.propertyNames();
        while ( e.hasMoreElements()) {
            String name = (String)e.nextElement();
            infoStream.println( "  PRM: '" + name + "' = '" + parms.getProperty( name ) + "'" );
        }
        e = files.propertyNames();
        while ( e.hasMoreElements()) {
            String name = (String)e.nextElement();
            infoStream.println( "  UPLOADED: '" + name + "' = '" + files.getProperty( name ) + "'" );
        }
        
        if(connectionListener!=null)connectionListener.connectionRequested(uri);
        // Removing "-normal" maps, for example, "/OPS/ch1-normal.html" to "/OPS/ch1.html" before
        // lookup.
        return buildResponse(uri.replace("-normal",""),header,this.rootDir,true);
    }
	EpubHttpServer( int port, Handler handler, String path,ContentListener contentListener, ConnectionListener connectionListener){
        this.port = port;
        this.rootPath = path;
        // rootDir is derived from path here and is passed on by serve to buildResponse.
        this.rootDir = new File(this.rootPath);
        this.contentListener = contentListener;
        this.connectionListener = connectionListener;
        this.handler = handler;
        verbose = false;
	}
	EpubHttpServer( int port, Handler handler, String path,ContentListener contentListener, ConnectionListener connectionListener, boolean verbose){
        this.port = port;
        this.rootPath = path;
        this.rootDir = new File(this.rootPath);
        this.contentListener = contentListener;
        this.connectionListener = connectionListener;
        this.handler = handler;
        this.verbose = verbose;
	}
	// Must run before any connection is accepted, since AcceptLoop reads serverSocket directly.
	// The daemon flag keeps this thread from holding the process alive.
	public void start() throws IOException{
		serverSocket = new ServerSocket(port);

        serverThread = new Thread( new AcceptLoop(this));
        serverThread.setDaemon( true );
        serverThread.start();
	}
	// Closing the socket makes the pending accept in AcceptLoop throw IOException, which ends its
	// loop. The field is nulled only if close succeeds.
	public void closeSocket(){
        if(serverSocket!=null){
	        try{
	        	serverSocket.close();
	        	serverSocket = null;
	        }catch(Exception e){}
        }		
	}
	// Blocks until the accept thread exits, which happens only after the socket is closed, so
	// closeSocket has to come first.
	public void joinThread(){
		if(serverThread!=null){
			try{
				serverThread.join();
				serverThread = null;
			}catch(Exception e){}
		}
	}
	public void stop(){
		log("stop requested in server");
		closeSocket();
		joinThread();
	}
	public void log(String msg){
		if(Setting.isDebug())Log.w("EPub",msg);
	}
	// Synchronized, so requests build their responses one at a time and writes to the shared
	// streamLength do not interleave. The checks run in order and each runs only while res is
	// still null, so the first failure decides: no listener gives 404, a path above the root gives
	// 403, and a missing file gives 404.
	private synchronized HttpResponse buildResponse(String uri, Properties header, File rootDir, boolean allowDirectoryListing) {
		HttpResponse res = null;

        if ( contentListener==null)
            res = new HttpResponse( this, "404 Not Found", MIME_PLAINTEXT,
                                        "Error 404, ContentListener not found." );
        if ( res == null && !isWithinRoot(uri))
            res = new HttpResponse( this, "403 Forbidden", MIME_PLAINTEXT,
                                        "FORBIDDEN: Path outside of root." );
        // The four built-in names skip the existence check because their bodies come from
        // connectionListener, not from the content store.
        if ( res == null && !contentListener.isExists(this.rootPath,uri) 
        		&& !uri.contains("fixedScript.js") 
        		&& !uri.contains("fixedPages.html")
        		&& !uri.contains("jumpPages.html")
        		&& !uri.contains("blank.html")
        		){
            res = new HttpResponse( this, "404 Not Found", MIME_PLAINTEXT,
                                        "Error 404, file not found." );
        }
        try{
            // Serve the requested file
            if ( res == null ){
                // Get MIME type from file name extension, if possible
                String mime = null;
                // The extension is taken after the last dot and lowercased. For example,
                // "/img/Cover.JPG" gives "jpg" and then image/jpeg, while a name with no dot or an
                // unlisted extension becomes application/octet-stream.
                int dot = uri.lastIndexOf( '.' );
                if ( dot >= 0 )
                    mime = (String) mimeTypes.get( uri.substring( dot + 1 ).toLowerCase());
                if ( mime == null )
                    mime = MIME_DEFAULT_BINARY;
                
                // The ETag changes whenever the root, path, modification time or length changes;
                // it is the hex of the combined string's hashCode.
                String hash = this.rootPath+uri+contentListener.getLastModified(rootPath,uri) + contentListener.getLength(rootPath,uri);
                String eTag = Integer.toHexString(hash.hashCode());
                
                // Support (simple) skipping:
                String range = header.getProperty( "range" );	    		
                // endAt of -1 means "to the end of the file".
                long startFrom = 0, endAt = -1;
                if ( range != null ){
	    			// Worked cases: "bytes=100-199" gives 100 and 199. "bytes=100-" sets startFrom
	    			// to 100, then the empty end throws NumberFormatException and endAt stays -1.
	    			// "bytes=-500" on a 2000-byte file gives startFrom 1500. A header not starting
	    			// with "bytes=" keeps 0 and -1.
	    			if ( range.startsWith( "bytes=" )){
	    				range = range.substring( "bytes=".length());
	    				int minus = range.indexOf( '-' );
	    				try {
	    					if ( minus > 0 ){
	    						startFrom = Long.parseLong( range.substring( 0, minus ));
	    						endAt = Long.parseLong( range.substring( minus+1 ));
	    					}else if ( minus == 0 ){
	    						// "bytes=-N": the last N bytes
	    						startFrom = contentListener.getLength(rootPath,uri) - Long.parseLong( range.substring( 1 ));
	    					}
	    				}catch ( NumberFormatException nfe ){
	    				}
	    			}
                }
                long fileLen = contentListener.getLength(rootPath,uri);

                    // A negative startFrom, as from "bytes=-N" with N larger than the file, skips
                    // the range branch and takes the full-response path.
                    if (range != null && startFrom >= 0 )
                    {
                        // A start at or past the end cannot be served, so the response is 416 and
                        // Content-Range carries the real length.
                        if ( startFrom >= fileLen ){
                            res = new HttpResponse( this, "416 Requested Range Not Satisfiable", MIME_PLAINTEXT, "" );
                            
                            res.addHeader( "Content-Range", "bytes 0-0/" + fileLen);
                            res.addHeader( "ETag", eTag);
                        }else{
                            // For a 1000-byte file and "bytes=100-", endAt becomes 999 and newLen
                            // 900.
                            if ( endAt < 0 )
                                endAt = fileLen-1;
                            long newLen = endAt - startFrom + 1;
                            if ( newLen < 0 ) newLen = 0;
                                
                            streamLength = (int)newLen;
                            InputStream fis = contentListener.getInputStream(this.rootPath,uri);
                            fis.skip(startFrom);
                            // The stream has been moved forward to startFrom, so the body begins
                            // at the requested offset.
                            res = new HttpResponse( this, "206 Partial Content", mime, fis);
                            res.addHeader( "Content-Length", "" + newLen);

                            String headerValue = "bytes " + startFrom + "-" + endAt + "/" + fileLen;
                            res.addHeader( "Content-Range", headerValue );
                            res.addHeader( "ETag", eTag );
                        }
                    }else{
                        // A matching If-None-Match gives 304 with an empty body. Header names are
                        // looked up in lower case.
                        if (eTag.equals(header.getProperty("if-none-match")))
                            res = new HttpResponse( this, "304 Not Modified", mime, "");
                        else{
                			InputStream fis;
                			// For built-in pages the body is the listener's text encoded as UTF-8,
                			// and fileLen is replaced with its byte count so Content-Length
                			// matches what is sent.
                			if(uri.contains("fixedPages.html")||uri.contains("blank.html")||uri.contains("jumpPages.html")||uri.contains("fixedScript.js")){
                				String script = this.connectionListener.getBuiltInContent(uri);
                				fis = new ByteArrayInputStream(script.getBytes("UTF-8"));
	                			fileLen = fis.available();
	                			this.streamLength = fis.available();
                			}else if(uri.contains("1cove")){
                				
	                			fis = this.contentListener.getInputStream(this.rootPath,uri);
	                			this.streamLength = fis.available();
	                			
                			}else{
                				fis = this.contentListener.getInputStream(this.rootPath,uri);
                				// streamLength comes from the stream's available() count, while
                				// Content-Length below uses the length reported by
                				// contentListener.
                				this.streamLength = fis.available();
                			}
                			                			
                            res = new HttpResponse( this, "200 OK", mime, fis);
                            res.addHeader( "Content-Length", "" + fileLen);
                            res.addHeader( "ETag", eTag);
                        }
                    }            	
            }
        }catch( IOException ioe ){
            // Any IOException while preparing the body, including from the range path, becomes a
            // 403 response.
            res = new HttpResponse( this, "403 Forbidden", MIME_PLAINTEXT, "FORBIDDEN: Reading file failed." );
        }
        // Every path above assigns res, so this header is added to error responses as well as file
        // responses.
        res.addHeader( "Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return res;
	}
    // Walks the path segments split on '/' or '\'. A name goes one level down, ".." goes one level
    // up, and "." or empty segments are ignored. The path is rejected as soon as the depth drops
    // below zero. For example, "/a/../../b" fails at the second "..", while "/a/./b/../c" passes.
    private static boolean isWithinRoot(String uri){
        int depth = 0;
        for (String segment : uri.split("[/\\\\]")){
            if (segment.equals("..")){
                if (--depth < 0) return false;
            }else if (segment.length() > 0 && !segment.equals(".")){
                depth++;
            }
        }
        return true;
    }
    private static final String MIME_DEFAULT_BINARY = "application/octet-stream";
    private static final String MIME_PLAINTEXT = "text/plain";
}
