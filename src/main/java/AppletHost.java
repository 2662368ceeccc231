// Stand-in for the browser's applet host, which no browser has any more: it reads the page named on
// the command line, hands 'readanim' the <applet> tag's parameters, images, sounds and document
// requests, and shows it in a window. Documents and status lines are printed, not opened.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext
	{
	/**
	 * Matches an opening <applet> or <param> tag and captures its attribute text in group 2;
	 * quoted values may hold '>' without ending the match, and closing tags such as </APPLET>
	 * never match because '/' precedes the name.
	 */
	static final Pattern TAG = Pattern.compile( "<(applet|param)\\b((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.CASE_INSENSITIVE ) ;
	/**
	 * One name=value pair; the value is double-quoted (group 2), single-quoted (group 3) or bare
	 * (group 4).
	 */
	static final Pattern ATTRIBUTE = Pattern.compile( "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))" ) ;

	URL 	page ;
	int 	width = 100, height = 100 ;
	/**
	 * Keys are stored lowercased and getParameter lowercases its argument, so parameter names
	 * match in any case.
	 */
	Map<String, String> params = new HashMap<>() ;

	public static void main( String[] args ) throws IOException
		{
		new AppletHost( new File( args[0] ).toURI().toURL() ).open() ;
		}

	// lit la balise <applet> de la page et ses <param>
	public AppletHost( URL page ) throws IOException
		{
		this.page = page ;
		String html ;
		try( InputStream in = page.openStream() )
			{
			// The whole page is decoded as UTF-8 before any tag is searched.
			html = new String( in.readAllBytes(), StandardCharsets.UTF_8 ) ;
			}
		Matcher tag = TAG.matcher( html ) ;
		while( tag.find() )
			{
			Map<String, String> attributes = new HashMap<>() ;
			Matcher a = ATTRIBUTE.matcher( tag.group(2) ) ;
			while( a.find() )
				{
				// Exactly one of groups 2 to 4 is non-null for each match.
				String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4) ;
				// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
				attributes.put( a.group(1).toLowerCase(), value.replace( "&quot;", "\"" ).replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&amp;", "&" ) ) ;
				}
			// With several <applet> tags the last one's size wins; a later <param> with the same
			// name overwrites, and one without a value attribute stores null.
			if( tag.group(1).equalsIgnoreCase( "applet" ) )
				{
				// A non-numeric width such as "50%" makes parseInt throw NumberFormatException out
				// of the constructor.
				width = Integer.parseInt( attributes.getOrDefault( "width", "100" ) ) ;
				height = Integer.parseInt( attributes.getOrDefault( "height", "100" ) ) ;
				}
			else if( attributes.containsKey( "name" ) )
				params.put( attributes.get( "name" ).toLowerCase(), attributes.get( "value" ) ) ;
			}
		}

	// cree l'applet dans une fenetre a la taille de la balise, puis init() et start()
	public readanim open()
		{
		readanim applet = new readanim() ;
		// The stub must be set before init() so the applet's getParameter calls reach params.
		applet.setStub( this ) ;
		applet.setPreferredSize( new Dimension( width, height ) ) ;
		Frame frame = new Frame( page.toString() ) ;
		frame.add( applet ) ;
		frame.addWindowListener( new WindowAdapter()
			{
			public void windowClosing( WindowEvent e )
				{
				applet.stop() ;
				System.exit( 0 ) ;
				}
			} ) ;
		// pack() sizes the window to the applet's preferred size, that is, the tag's width and
		// height.
		frame.pack() ;
		frame.setVisible( true ) ;
		applet.init() ;
		applet.start() ;
		return applet ;
		}

	public boolean isActive() { return true ; }
	public URL getDocumentBase() { return page ; }
	public URL getCodeBase()
		{
		// Resolving "." against the page gives its folder, e.g. file:/tmp/x/index.html becomes
		// file:/tmp/x/.
		try { return new URL( page, "." ) ; }
		catch( IOException e ) { return page ; }
		}
	public String getParameter( String name ) { return params.get( name.toLowerCase() ) ; }
	public AppletContext getAppletContext() { return this ; }
	/**
	 * Resize requests are ignored, so the window keeps the tag's size.
	 */
	public void appletResize( int width, int height ) {}

	public AudioClip getAudioClip( URL url ) { return Applet.newAudioClip( url ) ; }
	public Image getImage( URL url ) { return Toolkit.getDefaultToolkit().getImage( url ) ; }
	public Applet getApplet( String name ) { return null ; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration() ; }
	public void showDocument( URL url ) { showDocument( url, "_self" ) ; }
	public void showDocument( URL url, String target ) { System.out.println( "showDocument " + url + " " + target ) ; }
	public void showStatus( String status ) { System.out.println( "status " + status ) ; }
	/**
	 * Streams are not stored; getStream returns null for every key.
	 */
	public void setStream( String key, InputStream stream ) {}
	public InputStream getStream( String key ) { return null ; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator() ; }
	}
