package devcon;

/**
 * Helpers shared by the applet, its window and the search thread.
 */
class dccommon
{
  // Report a message on standard error, e.g. a URL that could not be built
  static void printerr( String s )
  {
    System.err.println( s );
  }
}
