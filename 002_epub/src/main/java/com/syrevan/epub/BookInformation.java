/*
 * Opens an EPUB book and exposes its metadata as public fields. open starts an EpubHttpServer,
 * launches a LoadBookTask, and then blocks until the Book reports it is parsed or parseFailed is
 * set. It then copies the metadata across and either starts a CoverDownloadTask or stops the
 * server. loadCoreXML and loadXML hand the same port to the Book's parsers. getBitmapFromURL is a
 * standalone HTTP image fetch.
 */
package com.syrevan.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BookInformation {

    public int code;
    public int bookCode;

	public 		   String 	title = new String();
	public 		   String 	creator = new String();
	public 		   String 	publisher = new String();
	public 		   String 	subject = new String();
	public 		   String 	source = new String();
	public 		   String 	rights = new String();
	public 		   String 	identifier = new String();
	public 		   String 	language = new String();
	public 		   String 	date = new String();
	public 		   String 	type = new String();
	public 		   String 	description = new String();
    public           String     fileName = new String();
    /**
     * Starts at -1 and this class never assigns it; downSize below works the same way.
     */
    public           int     fileSize = -1;
	public 		   boolean	isDownloaded = false;
	public			double	position = 0;
    public        boolean  isFixedLayout = false;
    public           int     customOrder = 0;
    public           String     url = new String();
    public           String     coverUrl = new String();
    public           int     downSize = -1;
    public        boolean  isRead = false;
    public        boolean  isRTL = false;
    public        boolean  isVerticalWriting = false;
    public    boolean isGlobalPagination = false;
    public           String lastRead = new String("");

	private Book book;
    public ManifestItem   coverItem = null;

    boolean isRemote = false;
    int port;
    /**
     * Volatile so that the polling loop in open sees a write made on another thread.
     */
    volatile boolean parseFailed = false;

    public int res0 = -1;
    public int res1 = -1;
    public int res2 = -1;
    public String etc = "";

    public int orientation = Book.OrientationAuto;
    public int spread = Book.SpreadAuto;


    /**
     * Reads the Book created by open, so an instance built with the no-argument constructor has a
     * null book here.
     */
    public NavPoints getNavPoints(){
        return book.navMap;
    }



    /**
     * Blocks the calling thread, polling every 10 ms until book.isParsed or parseFailed is true. It returns only
     * after the metadata has been copied and the cover decision made. Synchronized, so two opens
     * on one instance cannot interleave their field writes.
     */
    private synchronized void open(String fileName,String baseDirectory,ContentListener cl,boolean isRemote,String coverName)
    {
        this.isRemote = isRemote;
        // Read before the server starts and before the task launches, because both the server and
        // loadCoreXML/loadXML use this port.
        port = Setting.getPort2();

        this.fileName = fileName;
        book = new Book();
        book.fileName = fileName;
        book.baseDirectory = baseDirectory;

        // Started before the parse task so the server exists on the port that the parse calls
        // receive.
        startServer(baseDirectory,cl);

        // A failure to start the task, or of the parse itself, sets parseFailed and ends the wait.
        try {
            new LoadBookTask(this).execute(null, null, null);
        }catch(Exception e){ parseFailed = true; }

        // wait until the book has been parsed by the background task
        while(!book.isParsed && !parseFailed)
        {
            try {
                Thread.sleep(10);
            }catch(Exception e){}
        }

        // Runs only after the wait ends; after a failed parse these copy whatever the Book fields
        // hold at that moment.
        this.title = book.title;
        this.creator = book.creator;
        this.publisher = book.publisher;
        this.subject = book.subject;
        this.source = book.source;
        this.rights = book.rights;
        this.identifier = book.identifier;
        this.language = book.language;
        this.date = book.date;
        this.type = book.type;
        this.description = book.description;
        this.isFixedLayout = book.isFixedLayout;
        this.isRTL = book.isRTL;
        this.isVerticalWriting = book.isVerticalWriting;
        this.coverItem = book.coverItem;
        this.orientation = book.orientation;
        this.spread = book.spread;

        // For example, a non-null coverItem with coverName "cover.png" downloads the cover, while
        // the two constructors that pass null skip the download.
        boolean coverAvailable = true;
        if((coverItem==null) || (coverName==null) || (coverName.length()==0))
        {
            coverAvailable = false;
        }

        if(coverAvailable)
        {
            // For example, opfDir "OEBPS" with href "img/c.jpg" gives "OEBPS/img/c.jpg".
            String encodedCoverHref = book.opfDir +"/" + coverItem.href;
            donwloadCover(encodedCoverHref,coverName);
        }
        else{
            // The server is stopped here only when there is no cover; otherwise it stays up while
            // the download runs.
            this.stopServer();
        }


    }




    public void log(String s)
    {
        Log.w("EPub",s);
    }

    /**
     * Skips open, so book and server stay null.
     */
    public BookInformation()
    {
    }

	
	public  BookInformation(String fileName,String baseDirectory,ContentListener cl,boolean isRemote)
	{
        this.open(fileName,baseDirectory,cl,isRemote,null);
	}



    public  BookInformation(String fileName,String baseDirectory,ContentListener cl,boolean isRemote,String coverName)
    {
        this.open(fileName,baseDirectory,cl,isRemote,coverName);
    }

    public  BookInformation(String fileName,String baseDirectory,ContentListener cl, String coverName)
    {
        this.open(fileName,baseDirectory,cl,false,coverName);
    }

    public  BookInformation(String fileName,String baseDirectory,ContentListener cl)
    {
        this.open(fileName,baseDirectory,cl,false,null);
    }



    /**
     * Returns as soon as the task has been queued; the download happens asynchronously.
     */
    public void donwloadCover(String source,String destination)
    {
        new CoverDownloadTask(this).execute(source,destination);
    }


	
	/**
	 * Returns null on any exception. The whole response is read into memory before decoding, and
	 * the connect timeout is 10 seconds.
	 */
	public static Bitmap getBitmapFromURL(String src) { 
		HttpURLConnection connection = null;
		try {
		    URL url = new URL(src);
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setDoInput(true);
		    connection.setConnectTimeout(10000);
		    connection.connect();
		    
	        // The stream is fully buffered, so a partial read fails in readAll before any decoding
	        // starts.
	        byte[] bytes = StreamUtils.readAll(connection.getInputStream());
	        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
	        
	        BufferedInputStream rs = new BufferedInputStream(is);
	        Bitmap bm = BitmapFactory.decodeStream(rs);
	        

		    

		    return bm;
		} catch (Exception e) {
		    e.printStackTrace();
		    return null;
		} finally {
		    // Runs on success and on failure alike, releasing the connection either way.
		    if (connection != null) connection.disconnect();
		}
	}
	
	
	
	/**
	 * Field initializers run before any constructor body, so this handler already exists when open
	 * calls startServer.
	 */
	private final Handler handler = new UiHandler(this);
	
	
	
	
	  /**
	   * Logs the message and rethrows the same exception, so the caller still sees the failure.
	   */
	  final void loadCoreXML() throws  BookException, IOException, ParserConfigurationException, SAXException{
	    	
	        try {
	            book.parseCoreXML(port);
	        } catch (Exception e) {
	            log("error in loadEpub " + e.getMessage());
	            throw e;
	        }
	    }
	  
	  final void loadXML() throws  BookException, IOException, ParserConfigurationException, SAXException{
	    	
	        try {
	            book.parseXML(port);
	        } catch (Exception e) {
	            log("error in loadEpub " + e.getMessage());
	            throw e;
	        }
	    }
	  
	  
	  /**
	   * This instance's server: startServer sets it, stopServer stops it (after the cover is
	   * fetched, or at once without a cover).
	   */
	  private EpubHttpServer server;
	  
    public void startServer(String baseDirectory,ContentListener cl){

        try {
            String bd = baseDirectory;
            // Removes only one trailing slash, so "/books/" becomes "/books".
            if(bd.endsWith("/")==true)
            {
                bd = bd.substring(0, bd.length() - 1);
            }
            server = new EpubHttpServer(port, handler, bd,cl,null);
            server.start();
        } catch (Exception e) {
            // A start failure is only logged, and open goes on to launch the parse.
            Log.w("EPub", "error in startServer " + e.getMessage());
        }

    }

    public void stopServer(){
        server.stop();
    }

}
