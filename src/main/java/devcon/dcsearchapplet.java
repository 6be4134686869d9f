package devcon;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

public class dcsearchapplet extends Applet
{
  URL baseURL;
  public void init() {
    // Get the document base, strip off the end part e.g. 
    // http://www.site.example/devcon/search.htm will become
    // http://www.site.example/devcon/
    String root = getDocumentBase().toString();
    // Keeping the trailing slash makes baseURL a directory, so page paths appended to it later
    // resolve inside it.
    root = root.substring (0, root.lastIndexOf("/") + 1);

    try {
      baseURL = new URL (root);
    } catch (MalformedURLException e) {
      dccommon.printerr("Exception "+e);
    }
    new dcsearchcontrols( this);
  }
}
