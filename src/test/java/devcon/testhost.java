package devcon;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Robot;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Test host: hands the applet a document base in a site folder by a file: URL and its parameters,
 * and records what showDocument is handed.
 */
class testhost implements AppletStub, AppletContext
{
  URL documentBase;
  Hashtable parameters = new Hashtable();
  URL shownPage;
  String shownTarget;
  CountDownLatch gate;        // when set, a search thread waits at its start until it opens

  testhost( File site ) throws MalformedURLException
  {
    documentBase = new File( site, "search.htm" ).toURI().toURL();
    parameters.put( "pathToRoot", "" );
  }

  // Starts the applet as the host does and returns the window it opens, once the window's first
  // events (its focus among them) have been handled
  Frame start() throws Exception
  {
    dcsearchapplet applet = new dcsearchapplet();
    applet.setStub( this );
    applet.init();
    new Robot().waitForIdle();
    for ( Frame f : Frame.getFrames() )
      if ( f.isShowing() && f.getTitle().equals( "Search Dialog" ) )
        return f;
    return null;
  }

  public URL getDocumentBase() { return documentBase; }

  public URL getCodeBase()
  {
    try {
      if ( gate != null && Thread.currentThread() instanceof searchthread )
        gate.await();
      return new URL( documentBase, "." );
    } catch ( Exception e ) {
      throw new RuntimeException( e );
    }
  }

  public String getParameter( String name ) { return (String) parameters.get( name ); }
  public AppletContext getAppletContext() { return this; }
  public boolean isActive() { return true; }
  public void appletResize( int width, int height ) {}

  public void showDocument( URL url, String target )
  {
    shownPage = url;
    shownTarget = target;
  }

  public void showDocument( URL url ) { showDocument( url, "_self" ); }
  public AudioClip getAudioClip( URL url ) { return null; }
  public Image getImage( URL url ) { return null; }
  public Applet getApplet( String name ) { return null; }
  public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
  public void showStatus( String status ) {}
  public void setStream( String key, InputStream stream ) {}
  public InputStream getStream( String key ) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
