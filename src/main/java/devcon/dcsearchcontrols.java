package devcon;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Search window. Row i of ListBox shows a page title and element i of FileNames holds that page's
 * path, so both must be changed together.
 */
class dcsearchcontrols extends Frame
{
  private dcsearchapplet srch;            // our container dcsearchapplet
  private searchthread st;

  private TextField SearchField;
  private TextField MaxHitsField;
  private Button SearchButton;
  private Button ExitButton;
  private List ListBox;
  private Label StatusText;
  private Vector FileNames = new Vector(100, 100); // initial capacity, inc
  private String Drive;
  private boolean Debug;
  private Hashtable SkipList = new Hashtable();    // these words won't be searched
  private String skipFilename = "skip.txt"; // source file for skip words
  private String Target;
  private CheckboxGroup cbg;
  private CheckboxGroup cbgScope;

  private boolean doAllDirectories = false;
    
  public dcsearchcontrols( dcsearchapplet srch )
  {
	  
    // Set up our basic container
    this.srch = srch;

	// Colour parameters are plain hex digits with no prefix, e.g. "ff0000" gives red. A value that
	// is not hex throws NumberFormatException out of this constructor.
	String bgColor = srch.getParameter( "bgColor" );
	String fgColor = srch.getParameter( "fgColor" );
	
	if (bgColor != null)
   		setBackground( new Color(Integer.parseInt(bgColor, 16)) );
	else
	    setBackground( Color.white );
	if (fgColor != null)
	    setForeground( new Color(Integer.parseInt(fgColor, 16)) );
	else
	    setForeground( Color.black );
    
    // The scope radio buttons are shown, and honoured in a search, only when a searchDir1
    // parameter exists.
    doAllDirectories = (srch.getParameter("searchDir1") != null);

	// Construct
	Label SearchLabel1 = new Label( "Enter word or words to be searched for" );
	SearchField = new TextField();
	SearchButton = new Button( "Search" );
	ExitButton = new Button( "Exit" );
	StatusText = new Label( "" );
	Label SelectLabel = new Label( "Select the title of the page you wish to view" );
    Label MaxHitLabel = new Label( "Maximum number of hits accepted:" );
    MaxHitsField = new TextField( "100" );
	ListBox = new List();	
	
    // Construct the panels
    Panel searchpanel = new Panel();
    Panel maxhitpanel = new Panel();
    Panel controlpanel = new Panel();
    Panel buttonpanel = new Panel();

	// Now specify where each element goes on the panels
	move( 0, 0 );
	resize( 300, 400);
	setTitle( "Search Dialog" );
	
    maxhitpanel.setLayout( new BorderLayout() );
    maxhitpanel.add( "West", MaxHitLabel );
    maxhitpanel.add( "East", MaxHitsField );

    // Set the label and radio buttons for the AND/OR choice
    Panel andorpanel = new Panel();
    andorpanel.setLayout(new BorderLayout());
    andorpanel.add("Center", new Label("Keywords matched: "));
    Panel radiopanel = new Panel();
    radiopanel.setLayout(new FlowLayout());
    cbg = new CheckboxGroup();
    radiopanel.add(new Checkbox("All", cbg, true));
    radiopanel.add(new Checkbox("Any", cbg, false));
    andorpanel.add("East", radiopanel);

    // Set the label and radio buttons for the directory search scope
    Panel dirscopepanel = new Panel();
    dirscopepanel.setLayout(new BorderLayout());
    dirscopepanel.add("Center", new Label("Search Scope: "));
    Panel dirscoperadiopanel = new Panel();
    dirscoperadiopanel.setLayout(new FlowLayout());
    cbgScope = new CheckboxGroup();
    dirscoperadiopanel.add(new Checkbox("Everything", cbgScope, true));
    dirscoperadiopanel.add(new Checkbox("Catalog Only", cbgScope, false));
    dirscopepanel.add("East", dirscoperadiopanel);

    // Zero rows with one column stacks every added component vertically, however many there are.
    searchpanel.setLayout( new GridLayout(0, 1));
    searchpanel.add( SearchLabel1 );
    searchpanel.add( SearchField );
    searchpanel.add( maxhitpanel );
	searchpanel.add( andorpanel );
    if (doAllDirectories) {
      searchpanel.add( dirscopepanel );
    }
    searchpanel.add( SelectLabel );
    controlpanel.setLayout( new BorderLayout() );
    buttonpanel.setLayout( new GridLayout( 1, 2, 10, 5 ));
    buttonpanel.add( SearchButton );
    buttonpanel.add( ExitButton );
    controlpanel.add( "North", buttonpanel );
    controlpanel.add( "South", StatusText );
    add( "North", searchpanel );
    add( "Center", ListBox );
    add( "South", controlpanel);

	show();                      // make the visible frame
	// Focus is requested only after show(), because a component that is not displayed cannot take
	// focus.
	SearchField.requestFocus();  // now set the focus in the search box 
	
	// Without a Drive parameter, the two characters after "file:/" in the code base are taken,
	// e.g. "file:/e:/docs/" gives "e:".
	Drive =srch.getParameter( "Drive" ); 
	if ( Drive == null )         // if the user did not specify a run time parameter
	{                            // complex way to get the drive letter of the document base 
                                 // assumes the string will be something like file:/e:/...
      Drive = this.srch.getCodeBase().toString().substring(6,8);
	};
	
	Debug = (srch.getParameter( "Debug" ) != null );

    Target = srch.getParameter( "Target" );
    if (Target == null)
      Target = "main";

	BuildSkipList();

  }

  /**
   * Each token in skip.txt, split on blanks or commas, is stored mapped to itself. If reading
   * fails, SkipList becomes null and the search thread then skips no words.
   */
  private void BuildSkipList() {
    DataInputStream skipStream;

    try {
      URL u = new URL(srch.getCodeBase(), skipFilename); 
      skipStream = new DataInputStream(new BufferedInputStream(u.openStream()));
      String line;
      while ((line = skipStream.readLine()) != null) {
        StringTokenizer st = new StringTokenizer(line, " ,\t\n\r\f");
        while (st.hasMoreTokens()) { 
          String s = st.nextToken();
          SkipList.put(s,s);
        }
      }
      skipStream.close();
    } catch (IOException e) {
      SkipList = null;
      return;
    }
  } 

  /**
   * These methods are synchronized because the search thread calls them while the event thread may
   * also be using the same components.
   */
  public synchronized void SetStatus( String t )
  {
    StatusText.setText( t );
  }

  public synchronized void EnableButton() 
  {
    SearchButton.setLabel( "Search" );
  }
  
  /**
   * The path and the list row are added together so their indexes stay aligned for LIST_SELECT.
   */
  public synchronized void AddItem( String FileName, String Text )
  {
    FileNames.addElement( FileName );
    ListBox.addItem( Text );
  }
  
  public synchronized void ClearEntries()
  {
    FileNames.removeAllElements();
    ListBox.clear();
  }

  /**
   * Once the search field has focus, an input method listens to this window and AWT stops turning
   * its window events into Events, so closing it is posted as the WINDOW_DESTROY it would have been.
   */
  protected void processWindowEvent( WindowEvent e )
  {
    if ( e.getID() == WindowEvent.WINDOW_CLOSING )
      postEvent( new Event( this, Event.WINDOW_DESTROY, null ) );
    super.processWindowEvent( e );
  }

  /**
   * Closing the window and pressing Escape become Exit actions. Enter becomes a Search action only
   * while the button reads "Search", so it does nothing while a search runs.
   */
  public boolean handleEvent( Event evt )
  {
	switch ( evt.id ) {
	    case Event.WINDOW_DESTROY:   // respond to the 'X' on the frame
	        deliverEvent( new Event( ExitButton, Event.ACTION_EVENT, "Exit" ));
	        return true;
	    case Event.KEY_PRESS:
	        switch ( evt.key ) {
		    case Event.ENTER:
                if ( SearchButton.getLabel().equals( "Search" )) {
		            deliverEvent( new Event( SearchButton, Event.ACTION_EVENT, "Search" ));
		            return true;
                }
                break;
 	        case Event.ESCAPE:
		        deliverEvent( new Event( ExitButton, Event.ACTION_EVENT, "Exit" ));
		        return true;
		    }
		    break;
	    // Only issue a View command if the user selected something in
	    // the ListBox
	    case Event.LIST_SELECT:
		int item = ListBox.getSelectedIndex();		
		try {			
	        if ( (item != -1) ) {
              URL nextpage = new URL( srch.baseURL.toString() + srch.getParameter("pathToRoot") + FileNames.elementAt( item ).toString() ); 
              srch.getAppletContext().showDocument( nextpage, Target );
            }
		} catch (MalformedURLException e) {
	      dccommon.printerr("Exception "+e);
        }
		return true;
	    case Event.ACTION_EVENT:
		break;
	    default:
		return super.handleEvent( evt );
	}

	// The rest of this routine handles ACTION_EVENTs
	if ( evt.target == ExitButton )
	{
	    StatusText.setText("Exiting...");
	    // stop the thread
	    if (st != null 
	    	&& st.isAlive())
	        st.Stop();
	        
	    dispose();
	    return true;
	} 
	
	// The search button's label switches between "Search" and "Stop", so the action argument tells
	// which of the two was clicked.
	if ( "Stop".equals( evt.arg ))
	{
	    if (st != null 
	    	&& st.isAlive())
	        st.Stop();
	    SetStatus( "Search stopped..." );        
	    EnableButton();
	    return true;
	} 
	if ( "Search".equals( evt.arg ))
	{   
	    String tmpSearchCrit = SearchField.getText();        // retrieve what was typed in the dialog
	    tmpSearchCrit = tmpSearchCrit.trim();	 // drop off leading and trailing spaces
	    tmpSearchCrit = tmpSearchCrit.toLowerCase();         // convert to lower case for compares

	    int tmpMaxHits;
		// Text that is not a number becomes 0. Then anything outside 1..999 becomes 999, e.g.
		// "abc", "0" and "5000" all give 999.
		try{
		  tmpMaxHits = Integer.parseInt( MaxHitsField.getText());
		} catch (NumberFormatException e) {
	      tmpMaxHits = 0;
        }
	    if (( tmpMaxHits < 1 )
	        | ( tmpMaxHits > 999 )) {
		    tmpMaxHits = 999;
	        MaxHitsField.setText( "999" ); 
        }
	        	    
	    if ( tmpSearchCrit.equals( "" ))
	    {
	        SetStatus( "Enter search criteria..." );
	        return true;
	    }
        // Index files are chosen by the first character of each word, so a leading wildcard leaves
        // no file to look in.
        if (( tmpSearchCrit.charAt( 0 ) == '*' )
            || ( tmpSearchCrit.charAt( 0 ) == '?' ))
        {
	        SetStatus( "Don't use wildcard as first character..." );
	        return true;
        }             
        // Old rows are removed before the thread starts, so results from two searches never mix.
        ClearEntries();         // wipe the listbox clean of old data
        
		SearchButton.setLabel( "Stop" );
		SetStatus ( "Searching for " + tmpSearchCrit + "..." );
	     	        
        // Create and start the search thread
        st = new searchthread( tmpSearchCrit, this, tmpMaxHits, srch, SkipList,
           (cbg.getCurrent().getLabel().equalsIgnoreCase("all")),
           doAllDirectories && (cbgScope.getCurrent().getLabel().equalsIgnoreCase("everything")) );
        st.start();
	    return true;
	}
    return super.handleEvent( evt );
  }
}
