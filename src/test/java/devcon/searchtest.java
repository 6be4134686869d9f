/*
 * Tests the search applet end to end: each test starts it through testhost on a site folder, finds
 * the opened window's AWT components by kind and by the order they were added, drives them with
 * events dispatched straight to them, and checks the result list, the last label (the status) and
 * the first button's label. The host and frame fields are set by open and read by every finder, so
 * open must run first. Only the frame from the latest open is disposed after the test. Where a
 * test needs a search held in flight, it sets the host's gate latch, which blocks the search
 * thread inside getCodeBase until the latch is counted down.
 */
package devcon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the Search Dialog that the applet opens on the sample site with the window's own events.
 */
public class searchtest
{
  /**
   * A fresh empty folder for each test, used as a site that holds no index files.
   */
  @Rule
  public TemporaryFolder empty = new TemporaryFolder();

  private testhost host;
  private Frame frame;

  // Starts the applet on a folder with applet parameters given as name, value, ...
  private Frame open( File site, String... parameters ) throws Exception
  {
    // Parameters come in name, value pairs and are stored before start, so init sees them. An odd
    // count fails on parameters[i + 1].
    host = new testhost( site );
    for ( int i = 0; i < parameters.length; i += 2 )
      host.parameters.put( parameters[i], parameters[i + 1] );
    frame = host.start();
    return frame;
  }

  private Frame open() throws Exception
  {
    // Relative to the working directory, so tests must run from the project root.
    return open( new File( "site" ) );
  }

  @After
  public void close()
  {
    // Null when open was never called, or when start found no showing Search Dialog.
    if ( frame != null )
      frame.dispose();
  }

  // The n-th component of a kind in the window, in the order they were added; -1 is the last
  private Component find( Class kind, int n )
  {
    Vector found = new Vector();
    collect( frame, kind, found );
    // A negative n counts from the end: with 3 labels, -1 gives index 2.
    return (Component) found.elementAt( n < 0 ? found.size() + n : n );
  }

  private void collect( Container c, Class kind, Vector found )
  {
    // Depth first, with each child taken before its own children, so nested panels keep the order
    // in which they were added.
    for ( Component child : c.getComponents() ) {
      if ( kind.isInstance( child ) )
        found.addElement( child );
      if ( child instanceof Container )
        collect( (Container) child, kind, found );
    }
  }

  private Button button( int n ) { return (Button) find( Button.class, n ); }
  /**
   * Index 1, because index 0 is the field for the search words.
   */
  private TextField maxHits() { return (TextField) find( TextField.class, 1 ); }
  private List list() { return (List) find( List.class, 0 ); }
  private String status() { return ( (Label) find( Label.class, -1 ) ).getText(); }

  /**
   * Returns the first checkbox whose label matches exactly, or null, which lets a test check that
   * a choice is absent.
   */
  private Checkbox choice( String label )
  {
    Vector found = new Vector();
    collect( frame, Checkbox.class, found );
    for ( int i = 0; i < found.size(); i++ )
      if ( ( (Checkbox) found.elementAt( i ) ).getLabel().equals( label ) )
        return (Checkbox) found.elementAt( i );
    return null;
  }

  private void click( Button b )
  {
    // dispatchEvent runs the button's handlers on this thread before returning, so the click takes
    // effect at once.
    b.dispatchEvent( new ActionEvent( b, ActionEvent.ACTION_PERFORMED, b.getLabel() ) );
  }

  // Types the words, clicks Search and waits until the button reads "Search" again
  private void search( String words ) throws InterruptedException
  {
    ( (TextField) find( TextField.class, 0 ) ).setText( words );
    click( button( 0 ) );
    // Polls up to 500 times, 10 ms apart (about 5 seconds); if the label still reads "Stop", the
    // assert fails.
    for ( int i = 0; i < 500 && !button( 0 ).getLabel().equals( "Search" ); i++ )
      Thread.sleep( 10 );
    assertEquals( "Search", button( 0 ).getLabel() );
  }

  @Test
  public void windowOpens() throws Exception
  {
    assertTrue( open().isShowing() );
    assertEquals( "Search", button( 0 ).getLabel() );
    assertEquals( "Exit", button( 1 ).getLabel() );
  }

  @Test
  public void searchListsPagesThatHoldTheWord() throws Exception
  {
    open();
    search( "Fruit" );
    assertArrayEquals( new String[] { "Apples", "Bananas" }, list().getItems() );
    assertEquals( "Got 2 hits, 2 hits shown...", status() );
  }

  // The search thread that runs now
  private Thread searching()
  {
    // Scans every live thread and returns the first searchthread found, or null if none runs.
    for ( Thread t : Thread.getAllStackTraces().keySet() )
      if ( t instanceof searchthread )
        return t;
    return null;
  }

  // Starts a search for "fruit" that waits at its start, and stops it
  private Thread startAndStop() throws Exception
  {
    // Set before the click, so the new thread blocks in getCodeBase.
    host.gate = new CountDownLatch( 1 );
    ( (TextField) find( TextField.class, 0 ) ).setText( "fruit" );
    click( button( 0 ) );
    click( button( 0 ) );                       // it reads "Stop" while the search runs
    return searching();
  }

  @Test
  public void stopEndsTheSearch() throws Exception
  {
    open( new File( "site" ), "searchDir1", "nothing/" );   // a catalog that fails if it is read
    Thread stopped = startAndStop();
    // Releases the held thread; join waits for it to finish, so the status it leaves is final.
    host.gate.countDown();
    stopped.join();
    assertEquals( "Search stopped...", status() );
    assertEquals( "Search", button( 0 ).getLabel() );
    assertEquals( 0, list().getItemCount() );

    // A stopped search that ends while a new one runs leaves the new one's button as it is
    frame.dispose();
    open();
    stopped = startAndStop();
    // Waits until the thread is blocked on the current latch, so that swapping in a new latch
    // below cannot also hold this thread.
    while ( stopped.getState() != Thread.State.WAITING )
      Thread.sleep( 10 );
    CountDownLatch held = host.gate;
    host.gate = new CountDownLatch( 1 );
    // This click starts a second search, which blocks on the new latch.
    click( button( 0 ) );
    held.countDown();
    stopped.join();
    // The first search has ended, but the button still reads "Stop" because the second search is
    // held.
    assertEquals( "Stop", button( 0 ).getLabel() );
    Thread next = searching();
    host.gate.countDown();
    next.join();
    assertArrayEquals( new String[] { "Apples", "Bananas" }, list().getItems() );
  }

  @Test
  public void exitEscapeAndCloseDisposeTheWindow() throws Exception
  {
    open();
    click( button( 1 ) );
    assertFalse( frame.isDisplayable() );
    open();
    Component field = find( TextField.class, 0 );
    // Uses the older Event model: a KEY_PRESS with the ESCAPE key, posted to the field.
    field.postEvent( new Event( field, 0, Event.KEY_PRESS, 0, 0, Event.ESCAPE, 0 ) );
    assertFalse( frame.isDisplayable() );
    open();
    // The same event that closing the window from its title bar sends.
    frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );
    assertFalse( frame.isDisplayable() );
  }

  @Test
  public void pickingATitleShowsItsPageInTarget() throws Exception
  {
    open( new File( "site" ), "Target", "results" );
    search( "fruit" );
    list().select( 1 );
    // select() alone sends no ItemEvent, so the event for row 1 is dispatched by hand.
    list().dispatchEvent( new ItemEvent( list(), ItemEvent.ITEM_STATE_CHANGED, 1, ItemEvent.SELECTED ) );
    // Row 1 is "Bananas", whose page is bananas.htm in the site folder.
    assertEquals( new File( "site/bananas.htm" ).toURI().toURL(), host.shownPage );
    assertEquals( "results", host.shownTarget );
  }

  @Test
  public void allNeedsEveryWordAnyNeedsOne() throws Exception
  {
    open();
    // With All, only Apple Cake holds both words; with Any, each page holding either word is
    // listed.
    search( "apple bake" );
    assertArrayEquals( new String[] { "Apple Cake" }, list().getItems() );
    choice( "Any" ).setState( true );
    search( "apple bake" );
    assertArrayEquals( new String[] { "Apples", "Bread", "Apple Cake" }, list().getItems() );
  }

  @Test
  public void wildcardsInsideAWord() throws Exception
  {
    open();
    search( "fr*t" );
    assertArrayEquals( new String[] { "Apples", "Bananas" }, list().getItems() );
    search( "b?ke" );
    assertArrayEquals( new String[] { "Bread", "Apple Cake" }, list().getItems() );
    search( "b* fruit" );          // b* hits Bread twice, through bake and bread
    assertArrayEquals( new String[] { "Bananas" }, list().getItems() );
  }

  @Test
  public void skipWordIsNotSearched() throws Exception
  {
    open();
    search( "the" );
    assertEquals( 0, list().getItemCount() );
    assertEquals( "Sorry, no hits...", status() );
    search( "the fruit" );         // All needs fruit alone
    assertArrayEquals( new String[] { "Apples", "Bananas" }, list().getItems() );
  }

  @Test
  public void maxHitsLimitsTheRowsShown() throws Exception
  {
    open();
    choice( "Any" ).setState( true );
    // With a limit of 2, the first two of the four hits are shown, and the status gives both
    // counts.
    maxHits().setText( "2" );
    search( "apple water" );
    assertArrayEquals( new String[] { "Apples", "Bread" }, list().getItems() );
    assertEquals( "Got 4 hits, 2 hits shown...", status() );
    // Text that is not a number is replaced by 999, so all four hits show.
    maxHits().setText( "abc" );
    search( "apple water" );
    assertEquals( "999", maxHits().getText() );
    assertEquals( 4, list().getItemCount() );
  }

  @Test
  public void criteriaThatCannotBeSearched() throws Exception
  {
    open();
    search( "   " );
    assertEquals( "Enter search criteria...", status() );
    search( "*ple" );
    assertEquals( "Don't use wildcard as first character...", status() );
  }

  @Test
  public void scopeEverythingAddsTheSearchDirCatalogs() throws Exception
  {
    // searchDir1 adds the catalog in more/, which holds Cherries, to the Everything scope.
    open( new File( "site" ), "searchDir1", "more/" );
    search( "fruit" );
    assertArrayEquals( new String[] { "Apples", "Bananas", "Cherries" }, list().getItems() );
    assertEquals( "Got 3 hits, 3 hits shown...", status() );
    choice( "Catalog Only" ).setState( true );
    search( "fruit" );
    assertArrayEquals( new String[] { "Apples", "Bananas" }, list().getItems() );
    frame.dispose();
    open();
    // Without searchDir1 there is no Everything choice, and Cherries cannot be found.
    assertEquals( null, choice( "Everything" ) );
    search( "cherry" );
    assertEquals( 0, list().getItemCount() );
  }

  @Test
  public void folderWithoutIndex() throws Exception
  {
    open( empty.getRoot() );
    search( "fruit" );
    // The empty folder has no names.dat, so the search reports the failed read.
    assertEquals( "File access failed for names.dat", status() );
  }
}
