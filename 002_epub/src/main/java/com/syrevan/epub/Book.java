package com.syrevan.epub;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *The Book class model the "OPF" file. There are several classes used by Book class. Please look at SpineItem, ManifestItem, NavPoint ...
 */
public class Book {
	
	/**
	 * Values for spread, taken from the OPF meta property rendition:spread in parseOpf. Auto is
	 * the default when the meta is missing or has an unknown value.
	 */
	public static final int SpreadAuto = 0;
	public static final int SpreadLandscape = 1;
	public static final int SpreadPortrait = 2;
	public static final int SpreadBoth = 4;
	public static final int SpreadNone = 8;
	
	/**
	 * Values for orientation, taken from rendition:orientation in parseOpf. Unknown values leave
	 * the current setting unchanged.
	 */
	public static final int OrientationAuto = 0;
	public static final int OrientationLandscape = 1;
	public static final int OrientationPortrait = 2;
	
	public int spread = Book.SpreadAuto;
	public int orientation = Book.OrientationAuto;
	
	/*directory that holds the book. It is replaced by a file:// or http://localhost:port address in resolveBasePaths().*/
	public String baseDirectory = new String(); 
	
	/*
	 Filename.epub or filename
	 */
	public String fileName = new String();
	
	/* baseDirectory + "/" + file name without extension
	 http://localhost:port/filename
	 * */
	public String ePubPath = new String();
	
	/* http://localhost:port/filename/{full-path of the rootfile in META-INF/container.xml} */
	public String opfPath = new String();
	
	/* path to the opf file's folder http://localhost/filename/xxx/xxxx.opf => http://localhost/filename/xxx */
	public String opfDir = new String();
	
	/*NXC path (from NCX id or toc id) */
	public String ncxPath = new String();  //    opfDir/{.ncx relative path}
	
	/*file name without extension*/
	public String pureName = new String();
	
	/**
	 * Not written by any method here; each SpineItem carries its own mediaOverlayPath, set in
	 * completeSpine.
	 */
	public String mediaOverlayPath = new String();
	
	/**
	 * Not filled by parsing here; parseMediaOverlay returns a new group and does not store it.
	 */
	public ParallelGroup bodySequence = new ParallelGroup();   // .smil file.
	public String title = new String();   // opf's metadata's dc:title
	public String creator = new String();  // opf's metadata's dc:creator
	public String publisher = new String();  //opf's metadata's dc:publisher
	public String subject = new String();   //opf's metadata's dc:subject
	public String source = new String(); //opf's metadata's dc:source
	public String rights = new String(); //opf's metadata's dc:rights
	public String identifier = new String(); //opf's metadata's dc:identifier
	public String language = new String(); //opf's metadata's dc:language
	public String date = new String(); //opf's metadata's dc:date
	public String type = new String(); //opf's metadata's dc:type
	public String description = new String(); //opf's metadata's dc:description
	
	/**
	 * Set by getNCXName, which completeSpine calls, and read by parseNCX to choose parseNCX0
	 * (value 0) or parseNCX1 (value 1).
	 */
	public int ncxType = 0; // 0 : ncx   1: toc document (a elements)
	
	/*The manifest element.  It is a list of ManifestItem.*/
	public ArrayList manifest =  new ArrayList();
	
	/*The spine element in .opf file. it is a list of SpineItem.*/
	public ArrayList spine =  new ArrayList();
	
	/*guide  element. list of GuideReference.*/
	public ArrayList guide =  new ArrayList();
	
	/** spine items with linear="no". They are removed from spine. */
	public ArrayList spineForLinearNo = new ArrayList();
	
	/*navmap*/
	public NavPoints navMap = new NavPoints();
	
	/*for fixed layout book, it is true.*/
	public boolean isFixedLayout; // It is set by parseDisplayOptions() and parseOpf().
	/** width for fixed layout book. */
	public int fixedWidth;
	/**
	 * fixedWidth, fixedHeight and fixedRatio are not assigned anywhere in this class.
	 */
	public int fixedHeight;
	/** width/height ratio. */
	public double fixedRatio;
	
	/*the path of the display options xml path*/
	public String displayOptionsXMLPath;
	
	/*manifest id of the table of contents, from the spine's toc attribute*/
	public String NCXID = new String();
	
	/*debug name. */
	private final String TAG = "ParseXML";
	
	/*It is true just after parseXML*/
	boolean isParsed = false;
	
	/*key is decoded href, value is manifest id. */
	Map manifestIdByHref = new HashMap();  //construction after at parse
	
	/*key is idref, value is spine index.*/
	Map spineIndexById = new HashMap(); //construction after at parse
	
	/*page-direction is "rtl" */
	public boolean isRTL = false;
	
	/*for CJK Vertical writing.*/
	public boolean isVerticalWriting = false;
	
	/*manifest id of the cover, from the meta named cover*/
	String coverId = "";
	int chapterIndexCache = -1;
	
	/*this is null, if a book don't have a cover image.*/
	public ManifestItem coverItem = null; // =cover item
	
	/*for private use*/
	public int res0;
	/**
	 * res0 to res2 and etc are never read or written by this class.
	 */
	public int res1;
	public int res2;
	
	public String etc = "";
	
	/*true = direct reading*/
	public boolean isDirectRead = false; //true=direct   false=indirect
	
	/*just for private use.*/
	public boolean isPubCoder = false;
	
	/*for iBooks*/
	DisplayOptions displayOptions = new DisplayOptions(); 
	
	/**
	 * Percent-decodes with UTF-8, and also turns '+' into a space as URLDecoder does, so
	 * "my%20ch+1.xhtml" becomes "my ch 1.xhtml". Malformed input such as a lone '%' returns null,
	 * and that null can then become a key in manifestIdByHref.
	 */
	String decodeUrl(String inputUrl){
		try {
			 
            return URLDecoder.decode(inputUrl, "UTF-8");
 
        } catch (Exception ex) {
            return null;
        }
	}
	
	/* file name without its extension */
	private String stripExtension(String name){
		// Cuts at the last dot only: "moby.epub" gives "moby", "a.b.epub" gives "a.b", and a name
		// with no dot comes back unchanged.
		if(name==null)return null;
		int index = name.lastIndexOf(".");
		if(index==-1) return name;
		else return name.substring(0,index);
	}
	
	/* A factory that loads no external DTD: a device's parser fetches none, the JDK's would. Android's factory has no such feature. */
	private static DocumentBuilderFactory newFactory(){
		// Each parse in this class builds its parser from this factory, so the same DTD setting
		// applies to every XML file read.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			// If the implementation does not know the feature, the exception is dropped and the
			// default factory is still returned.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(ParserConfigurationException e){}
		return factory;
	}

	/*true =  direct reading*/
	public Book(){
		isDirectRead = false;
	}

	/*true= direct reading*/
	public Book(boolean isDirectRead){
		this.isDirectRead = isDirectRead;
	}
			
	/**
	 * Needs displayOptionsXMLPath to be set first, which initDisplayOptions does. Each platform
	 * element becomes a Platform in displayOptions, and its option children become PlatformOption
	 * entries in document order. A fixed-layout option set to "true" or "false" sets
	 * isFixedLayout, and the last such option in the file wins. A platform or option with no name
	 * attribute throws a NullPointerException, which the caller treats like a missing file.
	 */
	public void parseDisplayOptions() throws IOException, ParserConfigurationException, SAXException{
		try{
			DocumentBuilderFactory factory = newFactory();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(displayOptionsXMLPath);
			NodeList platforms = doc.getElementsByTagName("platform");
			for(int i=0;i<platforms.getLength();i++){
				Node platformNode = platforms.item(i);
				Platform platform = new Platform();
				displayOptions.platforms.add(platform);
				platform.name = platformNode.getAttributes().getNamedItem("name").getNodeValue();
				NodeList options = platformNode.getChildNodes();
				for(int j=0;j<options.getLength();j++){
					Node optionNode = options.item(j);
					if(optionNode.getNodeName().equals("option")){
						PlatformOption option = new PlatformOption();
						option.name = optionNode.getAttributes().getNamedItem("name").getNodeValue();
						option.value = optionNode.getTextContent();
						if(option.name.equals("fixed-layout") && option.value.equals("true")){
							isFixedLayout = true;
						}
						else if(option.name.equals("fixed-layout") && option.value.equals("false")){
							isFixedLayout = false;
						}
						platform.options.add(option);
					}
				}
			}						
		}catch(Exception e){			
			throw e;
		}
	}
	
	
	/**
	 * Runs after parseContainer and before parseOpf. Any failure, including a missing file, leaves
	 * isFixedLayout false. parseOpf can then still turn it on through rendition:layout, but cannot
	 * turn it off.
	 */
	private void initDisplayOptions(){
		
		displayOptionsXMLPath = ePubPath + "/"  + "META-INF/com.apple.ibooks.display-options.xml";		
		
		try{
			parseDisplayOptions();
		}catch(Exception e){
			isFixedLayout = false; // no iBooks display options.
		}		
		
	}
	
	private void resolveBasePaths( int port) {
         // If baseDirectory ends in '/', remove it.
		if(baseDirectory.charAt(baseDirectory.length()-1) == '/'){
			baseDirectory = baseDirectory.substring(0,baseDirectory.length()-1);
		}
		if(isDirectRead==true){
			baseDirectory = "file://"+baseDirectory;
		} else{
			baseDirectory = "http://localhost:"+port;
		}
		pureName = stripExtension(fileName);
		ePubPath = baseDirectory + '/' + pureName;
     }
	
	
	/**
	 * Precondition for parsing: both baseDirectory and fileName must be non-empty. Because the
	 * empty check runs first, resolveBasePaths never reads the last character of an empty string.
	 * A caller that sets ePubPath itself skips the path resolution.
	 */
	public void checkBasicPaths(int port) throws BookParseException{
		if(baseDirectory.isEmpty() || fileName.isEmpty()){
			throw new BookParseException("FileName or BaseDirectory is mission.");			
		}
		if(ePubPath.isEmpty()){
			resolveBasePaths(port);
		}
	}
	
	/***** getParentPath *****/
	public String getParentPath(String element){
		File f = new File(element);
		String s = f.getParent();
		if (s.contains("http:") == true) s = s.replace("http:", "http:/");
		return s;
	}
	
	/***** getLocalName *****/
	public String getLocalName(String nodeName){
		// Drops a namespace prefix so that prefixed and plain element names compare alike:
		// "dc:title" gives "title", "opf:item" gives "item". A name with no colon comes back
		// unchanged.
		if(nodeName==null)return null;
		int index = nodeName.lastIndexOf(":");
		if(index==-1) return nodeName;
		else return nodeName.substring(index+1,nodeName.length());
	}
	
	/***** Utilities *****/
	public String removeFilePrefix(String s){
		if(s==null)return null;
		int index = s.lastIndexOf("file://");
		if(index==-1) return s;
		else return s.substring(7,s.length());
	}
	
	/***** getXML *****/
	public String getXML(String path) throws IOException { // file://, http:// or a plain file path
		// A path starting with "file" is read from disk after its prefix is removed, a path
		// starting with "http" is opened as a URL, and anything else is treated as a plain file
		// path. The whole stream is buffered in 4 KB chunks and then decoded with the platform
		// default charset by ByteArrayOutputStream.toString(). The stream is closed in finally
		// even when reading fails.
		InputStream inputStream=null;
		try{
			if(path.startsWith("file")){
				path = removeFilePrefix(path);
				File file = new File(path);
				inputStream = new FileInputStream(file);
			}
			else if(path.startsWith("http")){
		        URL url = new URL(path);
		        inputStream = url.openStream();
			}			
	        else{
	        	File file = new File(path);
				inputStream = new FileInputStream(file);
	        }
	        
	        ByteArrayOutputStream sb = new ByteArrayOutputStream();
			byte[] buf = new byte[1024*4];
			int length=0;
			while ((length = inputStream.read(buf)) != -1) {                
				sb.write(buf, 0, length);
	        }
			
			
			return sb.toString();
			
		}catch(Exception e){
			throw e;
		}finally{
			if(inputStream!=null) inputStream.close();
		}
	}
	
	/***** debug *****/
	public void debug(String s){
		// Logging is controlled by Setting.isDebug(), so it can be turned off without touching the
		// callers.
		if(Setting.isDebug()){
			Log.w("EPub", s);
		}
	}
	
	/***** Utilities *****/
	/** href of the table of contents. Falls back to the "toc" id.*/
	public String getNCXName(){
		// Tries NCXID first (the spine toc attribute, or "ncx" when that is empty or unusable) and
		// marks the result as an NCX file. Otherwise it looks for the manifest id "toc" and marks
		// it as an HTML toc document. NCXID is left as "toc" even when neither id exists, and then
		// null is returned, so completeSpine builds an ncxPath that ends in "null".
		if(NCXID==null || NCXID.length()==0 || NCXID.contains("null")){
			NCXID = "ncx";
		}
		for(int i=0; i< manifest.size(); i++){
			ManifestItem item = (ManifestItem)manifest.get(i);
			if(item.id.equals(this.NCXID)){
				ncxType = 0; // ncx
				return item.href;
			}
		}
		NCXID = "toc";
		for(int i=0; i< manifest.size(); i++){
			ManifestItem item = (ManifestItem)manifest.get(i);
			if(item.id.equals(this.NCXID)){
				ncxType = 1; // toc document
				return item.href;
			}
		}
		return null;		
	}
	
	
	/***** Utilities *****/
	/** getHRef */
	public String getHRef(String id){
		// Linear scan of the manifest where the first id match wins. An unknown id gives null, and
		// completeSpine then turns that into a path ending in "/null".
		for(int i=0; i<manifest.size(); i++){
			ManifestItem item = (ManifestItem)manifest.get(i);
			if(item.id.equals(id)){
				return item.href;
			}			
		}
		return null;
	}
	

	/**
	 * False both when the id is not in the manifest and when the matching item has no
	 * media-overlay attribute.
	 */
	public boolean hasMediaOverlay(String id){
		for(int i=0; i<manifest.size(); i++){
			ManifestItem item = (ManifestItem)manifest.get(i);
			if(item.id.equals(id)){
				if(item.hasMediaOverlay) return true;
				else return false;
			}
		}
		return false;
	}
	
	
	
	/***** Utilities *****/
	/** return media-overlay identifer */
	public String getMediaOverlayIdentifier(String id){
		// Gives the manifest id of the item's SMIL file, which completeSpine resolves to a path
		// through getHRef.
		for(int i=0; i<manifest.size(); i++){
			ManifestItem item = (ManifestItem)manifest.get(i);
			if(item.id.equals(id)){
				return item.mediaOverlayId;
			}
		}
		return null;
	}
	
	
	
  /**
   * Called at the end of parseOpf, once the manifest and spine are filled. It resolves each spine
   * item's href and path against opfDir. It then moves linear="no" items into spineForLinearNo and
   * indexes the remaining items. For example, a spine of [a, b(no), c] becomes [a, c],
   * spineForLinearNo becomes [b], and spineIndexById maps a to 0 and c to 1.
   */
  public void completeSpine(){
	  /**  Toc path setting. */
	  Log.w("EPub", "completeSpine()");
	  // When getNCXName finds nothing, string concatenation writes "null" into the path, and
	  // parseNCX0 and parseNCX1 test for that to skip reading a table of contents.
	  ncxPath = opfDir +"/"+ getNCXName();
	  
	  /**  Spine path setting. A manifest HREF & a media-overlay identifier*/
	  int originalSpineNumber = spine.size();
	  for(int i = 0; i < spine.size(); i++){
	   SpineItem item = (SpineItem)spine.get(i);
	   String href = getHRef(item.idref);
	   item.path = opfDir + "/" + href;
	   item.href = href;
	   // The overlay href is looked up a second time, because the manifest stores the overlay's id
	   // and not its path.
	   if(hasMediaOverlay(item.idref)){
	    String mediaOverlayId = getMediaOverlayIdentifier(item.idref);
	    item.mediaOverlayPath = opfDir+"/"+getHRef(mediaOverlayId);
	    item.hasMediaOverlay = true;
	   }
	
	  }
	  
	  for (Iterator iterator = spine.iterator(); iterator.hasNext();) { 
	   SpineItem item = (SpineItem) iterator.next();
	   // Matching uses contains, so any value that includes "no" counts as non-linear.
	   if(item.linear.contains("no")) spineForLinearNo.add(item);
	  }
	  
	  /**
	   * remove spine item with linear='no', 
	   * in spine element in .opf file
	   */
	  for(int i=originalSpineNumber-1;i>=0;i--){
	   // Removing from the end keeps the indexes of items not yet visited unchanged. A forward
	   // loop would skip the item that slides into a removed slot.
	   if(((SpineItem)spine.get(i)).linear.contains("no"))
	   spine.remove(i);
	  }
	  
	  for(int i=0;i<spine.size();i++){
	   SpineItem item = (SpineItem) spine.get(i);
	   // Built only after the removal, so these indexes match the filtered spine that
	   // getChapterTitle and findChapterIndex use. If an idref appears twice, its later position
	   // replaces the earlier one.
	   spineIndexById.put(item.idref, i);
	  }
	  
	 }

	/**parseContainer*/
	public void parseContainer() throws IOException, ParserConfigurationException, SAXException {
		// Needs ePubPath from checkBasicPaths. Only the first rootfile element is used, and its
		// full-path is resolved against ePubPath. For example, "OEBPS/content.opf" gives opfPath
		// ".../moby/OEBPS/content.opf" and opfDir ".../moby/OEBPS", which every later href is
		// joined to. A missing rootfile or full-path raises an exception, which is rethrown.
		try {
			String containerPath = ePubPath + "/" + "META-INF/container.xml";
			URL url = new URL(containerPath);	        
	        DocumentBuilderFactory factory = newFactory();
	        DocumentBuilder builder;
	        
	        URLConnection conn=url.openConnection();
	        // One-second connect timeout, so an unreachable local server fails fast instead of
	        // blocking the parsing thread.
	        conn.setConnectTimeout(1000);
	        
	        builder = factory.newDocumentBuilder();
	        InputStream myInput = conn.getInputStream();
	        Document doc = builder.parse(myInput);
	        

			Node rootNode = doc.getElementsByTagName("rootfile").item(0);
			String relativeOPFPath = rootNode.getAttributes().getNamedItem("full-path").getNodeValue();
	
			opfPath = ePubPath + "/" + relativeOPFPath;
			opfDir = getParentPath(opfPath);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Unlike debug, this always logs, whatever the debug setting.
	 */
	public void log(String message){
		
		Log.w("EPub", message);
	}
	
	/***** parseOpf *****/
	public void parseOpf() throws IOException, ParserConfigurationException, SAXException {

		try {

			
			// Needs opfPath from parseContainer. Metadata and meta properties are read first, then
			// the manifest, then the spine, then the guide, and completeSpine runs last because it
			// joins spine idrefs to manifest hrefs. The lists are appended to and not cleared, so
			// running this twice on one Book duplicates every entry.
			URL url = new URL(opfPath);
			debug(opfPath);
			
	        URLConnection conn=url.openConnection();
	        conn.setConnectTimeout(1000);
	        DocumentBuilderFactory factory = newFactory();
	        DocumentBuilder builder = factory.newDocumentBuilder();	        
	        Document doc = builder.parse(conn.getInputStream());
	        
	        // 1.CHECK META
	        
	        NodeList metas = doc.getElementsByTagName("meta");
	        // Meta elements are scanned twice by kind. Elements with a property attribute set
	        // layout, spread and orientation from their text. Elements with a name attribute give
	        // the cover id and the generator. A named meta without a content attribute throws a
	        // NullPointerException and stops the whole parse.
	        for(int i=0;i<metas.getLength();i++){
	        	Node metaNode = metas.item(i);
	        	if(metaNode.getAttributes().getNamedItem("property")!=null){
		    		String property = metaNode.getAttributes().getNamedItem("property").getNodeValue();
		    		if(property.equals("rendition:layout")){
		    			String value = metaNode.getTextContent();
		    			if(value!=null && value.equals("pre-paginated")){
		    				isFixedLayout = true;
		    			}
		    		}
	        		if(property.equals("rendition:spread")){
	        			String value = metaNode.getTextContent();
		    			if(value!=null){
		    				if(value.equals("none"))spread = Book.SpreadNone;
		    				else if(value.equals("landscape"))spread = Book.SpreadLandscape;
		    				else if(value.equals("portrait"))spread = Book.SpreadPortrait;
		    				else if(value.equals("both"))spread = Book.SpreadBoth;
		    				else if(value.equals("auto"))spread = Book.SpreadAuto;
		    			}
	        		}
		    		if(property.equals("rendition:orientation")){
		    			String value = metaNode.getTextContent();
		    			if(value!=null){
		    				if(value.equals("landscape"))orientation = Book.OrientationLandscape;
		    				else if(value.equals("portrait"))orientation = Book.OrientationPortrait;
		    				else if(value.equals("auto"))orientation = Book.OrientationAuto;
		    			}
		    		}		    		
	        	}
	        	
	        	if(metaNode.getAttributes().getNamedItem("name")!=null){
		    		String name = metaNode.getAttributes().getNamedItem("name").getNodeValue();
		    		String content = metaNode.getAttributes().getNamedItem("content").getNodeValue();
		    		// Matching uses contains, so any meta name that includes "cover" sets the id.
		    		// When several match, the last one in document order wins.
		    		if(name.contains("cover")){
		    			coverId = content;
		    		}
		    		if(name.contains("generator") && content.contains("PubCoder")){
		    			isPubCoder = true;
		    		}
	        	}
	        }
	        
	        // getElementsByTagName matches the qualified name exactly, so a prefixed element would
	        // not be found under "metadata". The second lookup covers the "opf:" prefix.
	        Node metaDataNode = doc.getElementsByTagName("metadata").item(0); // fall back to opf:metadata
	        if(metaDataNode == null){
	        	metaDataNode = doc.getElementsByTagName("opf:metadata").item(0);
	        }
	        
			// Element names are compared after dropping the prefix, so dc:title and title both
			// fill title. Each repeated element overwrites the earlier one, so the last dc:creator
			// wins.
			NodeList metaDataNodes = metaDataNode.getChildNodes();
			for (int i = 0; i < metaDataNodes.getLength(); i++) {
				Node metaData = metaDataNodes.item(i);
				String metaDataLocalName = getLocalName(metaData.getNodeName());
				if (metaDataLocalName.equals("title")) {
					this.title = metaData.getTextContent();
				} else if (metaDataLocalName.equals("creator")) {
					this.creator = metaData.getTextContent();
				} else if (metaDataLocalName.equals("subject")) {
					this.subject = metaData.getTextContent();
				} else if (metaDataLocalName.equals("language")) {
					this.language = metaData.getTextContent();
				} else if (metaDataLocalName.equals("rights")) {
					this.rights = metaData.getTextContent();
				} else if (metaDataLocalName.equals("publisher")){
					this.publisher = metaData.getTextContent();
				} else if (metaDataLocalName.equals("identifier")){
					this.identifier = metaData.getTextContent();
				} else if (metaDataLocalName.equals("description")){
					this.description = metaData.getTextContent();
				} else if (metaDataLocalName.equals("source")){
					this.source = metaData.getTextContent();
				} else if (metaDataLocalName.equals("date")){
					this.date = metaData.getTextContent();
				} 
			}
			
			// 3. PARSE MANIFEST
			NodeList allNodes = doc.getElementsByTagName("manifest").item(0)
					.getChildNodes();
			// id, href and media-type are required on each item, and a missing one stops the parse
			// with a NullPointerException.
			for (int i = 0; i < allNodes.getLength(); i++) {
				Node manifestNode = allNodes.item(i);
				String manifestName = getLocalName(manifestNode.getNodeName());
				if (manifestName.equals("item")) {
					ManifestItem manifestItem = new ManifestItem();
					manifestItem.id = manifestNode.getAttributes().getNamedItem("id").getNodeValue();
					manifestItem.href = manifestNode.getAttributes().getNamedItem("href").getNodeValue();
					manifestItem.mediaType = manifestNode.getAttributes().getNamedItem("media-type").getNodeValue();
					
					if(manifestNode.getAttributes().getNamedItem("media-overlay")!=null){
						manifestItem.mediaOverlayId = manifestNode.getAttributes().getNamedItem("media-overlay").getNodeValue();
						manifestItem.hasMediaOverlay = true;
					}
					
					// The cover match ignores case, because coverId comes from free text in a meta
					// element.
					if(manifestItem.id.equalsIgnoreCase(coverId)){
						coverItem = manifestItem;
					}
					manifest.add(manifestItem);									
					// Keys are decoded so that findChapterIndex can match nav hrefs written with
					// or without percent escapes.
					String decodedKey = decodeUrl(manifestItem.href);					
					manifestIdByHref.put(decodedKey,manifestItem.id);
				}
			}
			// 4. PARSE SPINE
			NodeList allSpineNodes = doc.getElementsByTagName("spine").item(0).getChildNodes();
			Node spineNode = doc.getElementsByTagName("spine").item(0);
			
			// find NCXID
			try{
				// A spine with no toc attribute makes getNamedItem return null, and the exception
				// that follows falls back to the conventional id "ncx".
				this.NCXID = spineNode.getAttributes().getNamedItem("toc").getNodeValue();
			}catch(Exception e){
				this.NCXID = "ncx";
			}		
			
			try{
				// Only "rtl" in any letter case sets right-to-left. A missing attribute or any
				// other value leaves the book left-to-right, and checkRTLInCSS may still switch it
				// later.
				String pageProgressionDirection = spineNode.getAttributes().getNamedItem("page-progression-direction").getNodeValue();
				if(pageProgressionDirection.equalsIgnoreCase("rtl")){
					isRTL = true;
				}else{
					isRTL = false;
				}
			}catch(Exception e){
				isRTL = false;
			}
			for (int i = 0; i < allSpineNodes.getLength(); i++) {
				Node spineItemNode = allSpineNodes.item(i);
				if (getLocalName(spineItemNode.getNodeName()).equals("itemref")) {
					SpineItem spineItem = new SpineItem();
					// A missing linear attribute counts as "yes", so completeSpine never meets a
					// null linear value.
					spineItem.idref = spineItemNode.getAttributes().getNamedItem("idref").getNodeValue();
					Node spineItemLinearNode = spineItemNode.getAttributes().getNamedItem("linear");
					if(spineItemLinearNode!=null){
						spineItem.linear = spineItemLinearNode.getNodeValue();
					}
					else{
						spineItem.linear = "yes";
					}
					spine.add(spineItem);
				}
			}
			
			// Fallback for books without a cover meta. The first pass picks any image whose href
			// or id contains "cover", and because the loop does not break, the last such image in
			// the manifest wins.
			if(coverItem==null){
				for (int i = 0; i < manifest.size(); i++) {
					ManifestItem item = (ManifestItem)manifest.get(i);
						if(item.mediaType.contains("image") && (item.href.contains("cover") || item.id.contains("cover"))){
							coverItem = item;
						}
				}
			}
			
			// The guide is optional: without a guide element the list stays empty. Reference
			// attributes that are missing stay at their defaults.
			Node guideNode = doc.getElementsByTagName("guide").item(0);
			NodeList guideReferences = guideNode!=null? guideNode.getChildNodes():null;
			if(guideReferences!=null){
				for(int i=0;i<guideReferences.getLength();i++){
					Node node =	guideReferences.item(i);
					String nodeName = getLocalName(node.getNodeName());
					if(nodeName.equals("reference")){
						GuideReference reference = new GuideReference();
						if(node.getAttributes().getNamedItem("type")!=null){
							reference.type = node.getAttributes().getNamedItem("type").getNodeValue();
						}
						if(node.getAttributes().getNamedItem("title")!=null){
							reference.title = node.getAttributes().getNamedItem("title").getNodeValue();
						}
						if(node.getAttributes().getNamedItem("href")!=null){
							reference.href = node.getAttributes().getNamedItem("href").getNodeValue();
						}
						guide.add(reference);
					}
				}
			}
			
			/**********   Completing  *************/					 
			completeSpine();				
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/***** parseNCX *****/
	/** Generic funcionality. Please see details in parseNCX0() and parseNCX1().*/
	public void parseNCX() throws  IOException, ParserConfigurationException, SAXException  {
		try {
			
			// ncxType is set by getNCXName during completeSpine, so this must run after parseOpf,
			// or it always takes the NCX branch.
			if(ncxType==0){
				parseNCX0();
			}else{
				parseNCX1();
			}
			
		} catch (Exception e) {
			throw e;
		}
	}	
	

	/***** Utilities *****/
	public String getChapterTitle(int chapterIndex){
		// The index counts only linear spine items, because completeSpine has already removed the
		// others. The title is the cached value from assignChapterTitles, which is null until that
		// has run.
		SpineItem item = (SpineItem) spine.get(chapterIndex);
		
		return item.chapterTitle;
	}
	
	/** caching Utilities for performance.*/
	void assignChapterTitles(){
		// Needs navMap filled by parseNCX first. Otherwise every title is null except index 0,
		// which gets "Title".
		for(int i=0; i<spine.size(); i++){
			SpineItem item = (SpineItem) spine.get(i);
			item.chapterTitle = findChapterTitle(i);
		}
	}
	
	/** title of the navPoint whose file matches the spine item's file */
	String findChapterTitle(int index){
		// Compares only bare file names, decoded and ignoring case, so directories and #fragments
		// are ignored. For example, spine path ".../Text/Ch%201.xhtml" matches the nav source
		// "text/ch 1.xhtml". The first nav point in order wins, and any failure returns null.
		try{			
			
			SpineItem spineItem = (SpineItem) spine.get(index);
			
			String spineFileName = URLDecoder.decode(new File(spineItem.path).getName(),"UTF-8"); //decoding. 
			String chapterTitle = null;
			for (int i=0; i<navMap.getSize(); i++) {
				NavPoint navPoint = navMap.getNavPoint(i);
				// When there is no '#', hashIndex is -1 and substring(0) keeps the whole path. The
				// nav points from parseNCX0 and parseNCX1 already have their fragments removed.
				int hashIndex = navPoint.sourcePath.indexOf("#");
				String navPointSourcePath = navPoint.sourcePath.substring(hashIndex+1);
	
				String navFileName = URLDecoder.decode(new File(navPointSourcePath).getName(),"UTF-8");//decoding. 
	
				if (navFileName.equalsIgnoreCase(spineFileName)) {
					chapterTitle = navPoint.text;
					break;
				}
			}
			// The first chapter always gets a title, even when no nav entry points at it.
			if(chapterTitle==null && index==0){
				chapterTitle = "Title";
			}
			return chapterTitle;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Turns a nav href into a spine index: decoded href, then manifest id, then index in the
	 * linear spine. The lookup needs the exact decoded href as written in the manifest. An unknown
	 * href gives 0. So does an item removed as linear="no": its missing map entry makes the
	 * Integer unboxing throw, the catch swallows it, and index keeps 0.
	 */
	int findChapterIndex(String sourcePath){
		String decodedKey = decodeUrl(sourcePath);
		String spineId = (String) manifestIdByHref.get(decodedKey);
		if(spineId==null || spineId.length()==0) return 0;
		int index = 0;
		try{
			index = (Integer)spineIndexById.get(spineId);			
		}catch(Exception e){
			
		}
		return index;
	}
					
	/** parseNCX0()
	 *  An NCX has many "navPoint" elements, which may be nested in other "navPoint" elements.
	 * Each "navPoint" has a "navLabel" element with a "text" child, and a "content" element
	 * whose "src" attribute is the link to the chapter file.
	 */
	public void parseNCX0() throws  IOException, ParserConfigurationException, SAXException {
		// Needs ncxPath from completeSpine. getElementsByTagName returns navPoints in document
		// order, including nested ones, so idx is a flat pre-order count across all levels. The
		// child names navLabel, text and content are compared without dropping a prefix, so
		// prefixed NCX elements would leave text and paths unset.
		try {
			// if there is no ncx
			if(ncxPath.contains("null")){
				return;
			}
			URL url = new URL(ncxPath);
			URLConnection conn=url.openConnection();
	        conn.setConnectTimeout(1000);
			DocumentBuilderFactory factory = newFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			NodeList allNodes = doc.getElementsByTagName("navPoint");
			int idx = 0;
			for (int i = 0; i < allNodes.getLength(); i++) {
				
				Node navPointNode = allNodes.item(i);
				String nodeName = getLocalName(navPointNode.getNodeName());
				if (nodeName.equals("navPoint")) {
					NavPoint navPoint = new NavPoint();
					NodeList childNodes = navPointNode.getChildNodes();
					for (int j = 0; j < childNodes.getLength(); j++) {
						Node child = childNodes.item(j);
						
						if (child.getNodeName().equals("navLabel")) {
							NodeList grandChildren = child.getChildNodes();
							for (int k = 0; k < grandChildren.getLength(); k++){
							
								Node grandChild = grandChildren.item(k);
								if (grandChild.getNodeName().equals("text")){
									navPoint.text = grandChild.getTextContent();
								}
							}
						}
						if (child.getNodeName().equals("content")) {
							// A content element without src throws here, and the whole NCX parse
							// fails.
							String sourcePath = child.getAttributes().getNamedItem("src").getNodeValue();
							
							navPoint.sourcePathWithHashLocation = sourcePath;  // original
							// Splits at the first '#': "ch1.xhtml#sec2" gives sourcePath
							// "ch1.xhtml" and hashLocation "sec2". The sourcePath part is what
							// findChapterIndex and findChapterTitle match on.
							int index = navPoint.sourcePathWithHashLocation.indexOf('#');
							if(index==-1){
								navPoint.sourcePath = navPoint.sourcePathWithHashLocation;
								navPoint.hashLocation = "";
							}
							else{
								navPoint.sourcePath = navPoint.sourcePathWithHashLocation.substring(0, index);
								navPoint.hashLocation = navPoint.sourcePathWithHashLocation.substring(index+1, navPoint.sourcePathWithHashLocation.length());
							}
						}
					}
					
					//obtain depth
					Node ancestor = navPointNode.getParentNode(); //original
					// Depth counts the navPoint ancestors: a top-level point is 0 and a point
					// inside one other navPoint is 1. The first non-navPoint ancestor, such as
					// navMap, stops the count.
					while (ancestor != null && ancestor.getNodeName().equals("navPoint")) {
						ancestor = ancestor.getParentNode();
						navPoint.depth++;
					}
					//obtain index
					navPoint.index = idx++;
					navPoint.chapterIndex = findChapterIndex(navPoint.sourcePath);
					navMap.addNavPoint(navPoint);
				}
			}
			
		} catch (Exception e) {
			throw e;
		}
	}	
	
	/***** parseNCX1 *****/  /* toc document */
	public void parseNCX1() throws  IOException, ParserConfigurationException, SAXException {
			
		// 1.1 Search all of a elements. 
		// 1.2 href is the source path, it can contain a #hash location.
		// 1.3 the text of the a element is the title of the chapter.
		// 1.4 depth is 0 for all items in navMap.
		
		try {
			
			// The toc document form: every a element anywhere in the document becomes a flat nav
			// point at depth 0, with its index equal to its position in document order. An anchor
			// with no href throws and stops the parse.
			if(ncxPath.contains("null")){
				return;
			}
			
			URL url = new URL(ncxPath);
			URLConnection conn=url.openConnection();
	        conn.setConnectTimeout(1000);
			DocumentBuilderFactory factory = newFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			NodeList allNodes = doc.getElementsByTagName("a"); // Search A. 
			
			for (int i = 0; i < allNodes.getLength(); i++) { 
				
				NavPoint navPoint = new NavPoint();
				
				Node anchor = allNodes.item(i);
				navPoint.sourcePathWithHashLocation = anchor.getAttributes().getNamedItem("href").getNodeValue(); 
				
				int index = navPoint.sourcePathWithHashLocation.indexOf('#');
				if(index==-1){
					navPoint.sourcePath = navPoint.sourcePathWithHashLocation;
					navPoint.hashLocation = ""; 
				}
				else{
					navPoint.sourcePath = navPoint.sourcePathWithHashLocation.substring(0, index);
					navPoint.hashLocation = navPoint.sourcePathWithHashLocation.substring(index+1, navPoint.sourcePathWithHashLocation.length());
				}
				
				navPoint.text = anchor.getTextContent();
				navPoint.depth = 0;
				 
				navPoint.index = i;
				navPoint.chapterIndex = findChapterIndex(navPoint.sourcePath);
				navMap.addNavPoint(navPoint);
				
				
			}
			
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * Builds a ParallelGroup from a media overlay "body" or "seq" node, with its "par" and nested "seq" children.
	 */
	public ParallelGroup makeSequence(Node node) {
		// Works recursively. The body element becomes a group labelled "body", and each seq
		// becomes a child group that needs an epub:textref attribute. Within a group, par and seq
		// children keep their document order. For each par, the last text and audio child found
		// sets textId/textSrc and the audio src and clip times. updateMillis then runs once, after
		// all the attributes are collected. A seq without epub:textref throws, and the exception
		// is rethrown.
		try{
		ParallelGroup group = new ParallelGroup();
		String nodeName = node.getNodeName();
		if(nodeName.equalsIgnoreCase("body")){
			group.label="body";
		}else{
			if(node.getAttributes().getNamedItem("id")!=null)
				group.label =  node.getAttributes().getNamedItem("id").getNodeValue();
			group.textRef = node.getAttributes().getNamedItem("epub:textref").getNodeValue();
			if(node.getAttributes().getNamedItem("epub:type")!=null)
				group.type = node.getAttributes().getNamedItem("epub:type").getNodeValue();
		}
		NodeList children = node.getChildNodes();
		for(int i=0;i<children.getLength();i++){
			Node child = children.item(i);
			String childName = getLocalName(child.getNodeName());
			if(childName.equalsIgnoreCase("par")){
				Parallel parallel = new Parallel();
				if(child.getAttributes().getNamedItem("id")!=null){
					parallel.parallelId = child.getAttributes().getNamedItem("id").getNodeValue();
				}
				if(child.getAttributes().getNamedItem("epub:type")!=null){
					parallel.parallelType = child.getAttributes().getNamedItem("epub:type").getNodeValue();
				}
				
				
				NodeList parChildren = child.getChildNodes();
				for(int j=0;j<parChildren.getLength();j++){
					Node parChild = parChildren.item(j);
					String parChildName = getLocalName(parChild.getNodeName());
					if(parChildName.equalsIgnoreCase("text")){
						if(parChild.getAttributes().getNamedItem("id")!=null)
						  parallel.info.textId = parChild.getAttributes().getNamedItem("id").getNodeValue();
						if(parChild.getAttributes().getNamedItem("src")!=null)
						  parallel.info.textSrc = parChild.getAttributes().getNamedItem("src").getNodeValue();
					}
					if(parChildName.equalsIgnoreCase("audio")){
						if(parChild.getAttributes().getNamedItem("id")!=null)
						  parallel.timing.audioId = parChild.getAttributes().getNamedItem("id").getNodeValue();
						if(parChild.getAttributes().getNamedItem("src")!=null)
						  parallel.timing.src = parChild.getAttributes().getNamedItem("src").getNodeValue();
						if(parChild.getAttributes().getNamedItem("clipBegin")!=null)
						  parallel.timing.clipBegin = parChild.getAttributes().getNamedItem("clipBegin").getNodeValue();
						if(parChild.getAttributes().getNamedItem("clipEnd")!=null)
						  parallel.timing.clipEnd = parChild.getAttributes().getNamedItem("clipEnd").getNodeValue();
					}
				}
				parallel.timing.updateMillis();
				group.addChild(parallel);		
				
			}
			if(childName.equalsIgnoreCase("seq")){
				
				group.addChild(makeSequence(child));
				
			}
			
		}
		return group;
		}catch(Exception e){
			throw e;
		}
	}
	
	
	
	/**
	 * Works on one spine item and returns a new tree each time. A mediaOverlayPath containing
	 * "null", as completeSpine builds when the overlay id has no manifest href, returns null
	 * instead of parsing. Only the first body element is used.
	 */
	public ParallelGroup parseMediaOverlay(SpineItem spineItem) throws IOException, ParserConfigurationException, SAXException {
		
		// parses the .smil file of the spine item
		
		try {
			
			String mediaOverlayPath = spineItem.mediaOverlayPath;
			if(mediaOverlayPath.contains("null")){
				return null;
			}
			
			DocumentBuilderFactory factory = newFactory();
			DocumentBuilder builder= factory.newDocumentBuilder();
			Document doc = builder.parse(mediaOverlayPath);
			
			
			Node body = doc.getElementsByTagName("body").item(0);
			
			return makeSequence(body);
			
		} catch (Exception e) {
			throw e;
		}		
	}
	
	/** Posts a PostParseTask to the current thread's handler.
	 */
	private void scheduleCallback(){
		// new Handler() binds to the calling thread's Looper, so parseXML must run on a thread
		// that has one. The task runs after the current message finishes, which means after
		// isParsed has been set.
		Handler handler = new Handler();
		handler.post(new PostParseTask(this));		
	}

	/**
	 * Gives "" when the URL is malformed or cannot be read, so checkRTLInCSS just finds no match.
	 * Other runtime exceptions still propagate.
	 */
	public String getStringFromURL(String urlStr) {
		String rst = "";
		try {
			URL url = new URL(urlStr);
			URLConnection conn;
			conn = url.openConnection();		

			InputStream in = conn.getInputStream();

			rst = readAll(in);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return rst;
	}

	/**
	 * Reads as UTF-8 line by line and adds "\n" after every line, so "\r\n" endings become "\n"
	 * and the text always ends with a newline. The input stream is closed in every case.
	 */
	private static String readAll(InputStream inputStream) throws UnsupportedEncodingException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder sbMessage = new StringBuilder();
		try {
			String line;
			while ((line = rd.readLine()) != null) {
				sbMessage.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return (sbMessage.toString());
	}
	
	/**
	 * Gives the whole text of the first match, or "" when nothing matches. It never returns null.
	 */
	private String findFirstMatch(String source, String regex){

		String str="";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(source);
	    while (matcher.find()) {
	    	str = matcher.group(0);
	    	break;
	    }
	    return str;
	}
	
	/**
	 * Fetches each manifest item whose href contains ".css", relative to opfDir, and looks for
	 * "direction: rtl" with any spacing around the colon. Any match in any stylesheet sets isRTL.
	 * No match leaves the value from the spine attribute unchanged.
	 */
	public void checkRTLInCSS(){
		//1. find css file
		for(int i=0;i<this.manifest.size();i++){
			ManifestItem item = (ManifestItem)manifest.get(i);
			if(item.href.contains(".css")){
				String full = opfDir+"/"+item.href;
				String str = getStringFromURL(full);
				String first =findFirstMatch(str, "direction\\s*:\\s*rtl");
				if(first==null) return;
				if(!first.isEmpty()) isRTL =true;
			}
		}
	}
	
	
	/* parseXML is core of book parsing */
	public void parseXML(int port) throws BookParseException, IOException, ParserConfigurationException, SAXException {
		// Runs the steps in dependency order and then posts PostParseTask to this thread's
		// handler, so the post-parse work happens later on the same thread. A failure at any step
		// stops the chain and is rethrown with isParsed still false.
		try {
			checkBasicPaths(port);
			parseContainer();
			initDisplayOptions();
			parseOpf();
			checkRTLInCSS();
			scheduleCallback();
			isParsed = true;
		} catch (Exception e) {
			throw e;
		}		
	}
	
	
	/**
	 * Same chain as parseXML, except that PostParseTask runs right away on the calling thread, so
	 * no Looper is needed. checkRTLInCSS is skipped, so isRTL comes only from the spine's
	 * page-progression-direction.
	 */
	public void parseCoreXML(int port) throws BookParseException, IOException, ParserConfigurationException, SAXException {
		try {
			checkBasicPaths(port);
			parseContainer();
			initDisplayOptions();
			parseOpf();
			new PostParseTask(this).run(); // table of contents and chapter titles, on this thread
			isParsed = true;
		} catch (Exception e) {
			throw e;
		}		
	}

}
