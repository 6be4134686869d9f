package devcon;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Looks up each search word in the index files and fills the controls' list with the matching
 * pages.
 */
class searchthread extends Thread
{
  private String SearchCrit;                  // word or words that are being sought
  private dcsearchcontrols controls;           // our parent/container
  private Applet search;                      // applet that started all this 
  private int MaxHits;                        // upper limit on number of hits to be displayed
  private static String DATFILE = "names.dat";
  /**
   * Catalogs and the loops over idx, lst and results poll this flag, so setting it through Stop()
   * ends a search at the next check.
   */
  private boolean Interrupted;                // Set true if the caller want to stop
  private Hashtable SkipList;                 // Hash table of words that won't be searched
  private searchlist list;
  private String indexLocation;
  private URL indexLocationAsURL;
  private int hitCount;

  // Default search style is to find pages that have ALL of the keywords
  private boolean doANDStyleSearch = true;

  // Default directory search scope is to do all directories
  private boolean doAllDirectories = true;

  public searchthread( String sc,
                       dcsearchcontrols sr,
                       int mh,
                       Applet srch,
                       Hashtable slt,
                       boolean allWords,
                       boolean srchScopeDir )
  {
    SearchCrit = sc;
    controls = sr;
    MaxHits = mh;
    search = srch;
    SkipList = slt;
    doANDStyleSearch = allWords;
    doAllDirectories = srchScopeDir;
  }

  public void Stop()
  {
    Interrupted = true;
  } 

  // Compares the pattern with a key: returns 0 if they match, otherwise
  // -1 or 1 depending on how the key compares to the pattern
  private int likestr( byte pattern[], byte key[], int patternLength, int keyLength )
  {
    int PatternOffset = 0;    // position in the pattern
    int MatchOffset = 0;      // position in the key
    byte CurrentMatch = 0;
    byte CurrentPattern = 0;
    boolean gotAsteric = false;

    while ((PatternOffset < patternLength) && (MatchOffset < keyLength)) {
      CurrentMatch = key[MatchOffset];
      CurrentPattern = pattern[PatternOffset];
      if (CurrentPattern == '\\') {
        if ((PatternOffset+1) == patternLength) {
          return 1;
        }
        PatternOffset++;
        continue;
      }
      if (CurrentPattern == '?') {
        // '?' accepts any single character of the key
        PatternOffset++;
        MatchOffset++;
        gotAsteric = true;
        continue;
      };

      if (CurrentPattern == '*') {
        gotAsteric = true;
        if (PatternOffset == (patternLength-1)) {
          // A trailing '*' accepts the rest of the key
          return(0);

        } else if (pattern[PatternOffset+1] == CurrentMatch) {
          // Try to match the rest of the pattern from here,
          // if it doesn't match then move on in the key
          int i = 1;
          while (((PatternOffset+1+i) < patternLength) && ((MatchOffset+i) < keyLength) &&
                  (pattern[PatternOffset+1+i] == key[MatchOffset+i])) {
             i++;
          }
          if ( ((PatternOffset+1+i) == patternLength )
              && ((MatchOffset+i ) == keyLength )) {
            return( 0 ); // both ended match.
          }
          MatchOffset++;
        } else {
          // More to match
          MatchOffset++;
        }
      } else if (CurrentPattern == CurrentMatch) {
        PatternOffset++;
        MatchOffset++;
      } else {
        if (gotAsteric)
          return -1;
        // Bytes are signed here, so bytes above 127 compare lower than ASCII bytes.
        if ((CurrentMatch-CurrentPattern)<0)
          return -1;
        else
          return 1;
      }
    } /* end of while */

    if ((MatchOffset == keyLength) && (PatternOffset == patternLength)) {
      return(0);
    } else if ((MatchOffset == keyLength) && (PatternOffset == (patternLength-1)) &&
               (pattern[PatternOffset] == '*')) {
      return(0);
    } else if (gotAsteric) {
      /* Asterics allows for partial matches */
      return(-1);
    } else { /* Complete match failure if not asterics, no partial matches */
      if ((CurrentMatch-CurrentPattern) <= 0)
        return(-1);
      else
        return(1);
    }
  } 

  // Read the (pathname, title) pair from the names file and add it
  // to the listbox
  private void ReadDatFile( DataInputStream DatStream, int SkipBytes )
  {
    String pathname, name;

    try {
      int skipped = 0;
      do {
        // skipBytes may skip fewer bytes than asked, so it is repeated until the whole distance is
        // covered. The distance counts from the current stream position.
        skipped += DatStream.skipBytes( SkipBytes - skipped );
      } while (skipped != SkipBytes);

      // A dat entry is a path and a title, both readUTF strings. traverseHits then reads the int
      // that follows and takes it as the current file offset.
      pathname = DatStream.readUTF();
      name = DatStream.readUTF();
      controls.AddItem(pathname, name);
    } catch (EOFException e) {
       controls.SetStatus( "dat file currupted" );
       return;
    } catch (IOException e) {
       return;
    } catch (Throwable t) {
       return;
    }
  }

  /*
   Read an entry from an open .lst file and add pathnames to matrix
  */
  private int ReadLstFile( searchlist list, DataInputStream LstStream, int SkipBytes )
  {
    int NumBytes = 0;   /* initialize where we are */

    try {
      int skipped = 0;
      do {
        skipped += LstStream.skipBytes( SkipBytes - skipped );
      } while (skipped != SkipBytes);
        
           // Read first fileno,position pair
      list.insertElement( LstStream.readInt(), LstStream.readInt() );
      NumBytes += 9;

        // Now read subsequent fileno/position pairs from open .lst file  
      while ( (LstStream.read() == ' ') && (! Interrupted) ) 
      {
        list.insertElement( LstStream.readInt(), LstStream.readInt() );
        NumBytes += 9;
      };
    } catch (EOFException e) {
       return NumBytes;
    } catch (IOException e) {
       return NumBytes;
    } catch (Throwable t) {
       return NumBytes;
    }
    return NumBytes;
  }


  /* Read the index file to get the pathnames of files whith this word in them.
    The file they are in is the first letter of the word.  Currently,
    the file must have an idx entry or the lst file is never read.
  */

  private void ReadIdxFile( String tmpword )
  {
    byte [] KeyBuf = new byte[255];
    DataInputStream IdxStream = null;
    DataInputStream LstStream = null;

    byte [] bytes;
    char thefirstchar;

    String idxfile, lstfile;
    int tmpoffset;
    int LastOffset, AddBytes, HitsOnWord;
        
    bytes = new byte[tmpword.length()];
    // This deprecated form keeps only the low byte of each char.
    tmpword.getBytes(0,tmpword.length(),bytes,0);
    thefirstchar = (char)bytes[0];

    // For example, "apple" reads indexa.idx and indexa.lst, and "42" reads numbers.idx and
    // numbers.lst.
    if (thefirstchar >= 'a' && thefirstchar <= 'z') {
      idxfile = "index" + thefirstchar + ".idx";
      lstfile = "index" + thefirstchar + ".lst";
    } else if (thefirstchar >= '0' && thefirstchar <= '9') {
      idxfile = "numbers" + ".idx";
      lstfile = "numbers" + ".lst";
    } else {
      idxfile = "other" + ".idx";
      lstfile = "other" + ".lst";
    }

    try {
      try {
        URL idx = new URL( indexLocationAsURL, idxfile );
        IdxStream = new DataInputStream(new BufferedInputStream (idx.openStream(), 32768 ));
      } catch (IOException e) {
        return;
      }

      try {
        URL lst = new URL( indexLocationAsURL, lstfile );
        LstStream = new DataInputStream(new BufferedInputStream (lst.openStream(), 32768 ));
        AddBytes = 0;
        LastOffset = 0;
        HitsOnWord = 0;
      } catch (IOException e) {
        IdxStream.close();
        return;
      }

      byte keyLen;

      try {     
        // An idx record is a length byte, that many key bytes, then an int offset into the lst
        // file. End of file ends the loop through the exception caught below, after the finally
        // block closes both streams.
        while ( ! Interrupted ) {           /* Continue until Interrupted */
          keyLen = IdxStream.readByte();
          IdxStream.readFully(KeyBuf, 0, keyLen);
          tmpoffset = IdxStream.readInt();

          switch (likestr(bytes, KeyBuf, tmpword.length(), keyLen)) {
          /* only want probes on hits, no index hits */
            case 0: /* Got a hit, insert pathname into matrix */
              // The status is updated on hits 0, 10, 20 and so on, which keeps label updates
              // infrequent.
              if ((HitsOnWord++ % 10) == 0)
                controls.SetStatus("Hit on " + new String(KeyBuf, 0, 0, keyLen ));
              // Skip from the end of the last entry read to the entry of this key
              AddBytes = ReadLstFile(list, LstStream, 
                                      tmpoffset - LastOffset - AddBytes);
              LastOffset = tmpoffset;
              break;
      
            case 1: /* not possible to hit this one again, drop out */
              return;

            case -1: /* doesn't match, keep looking for more idx records in this file */
            default:
              break;
          }
        }
      } finally {
        IdxStream.close();
        LstStream.close();
      }
    } catch (Throwable t) {
       return;
    }
  } 

  private void traverseHits(DataInputStream DatStream) {
    int item, hitsShown;
    int dataFileOffset = 0; /* initialized to where we are */
    int SkipBytes;

    hitsShown = hitCount;   // hits of the catalogs searched before this one
    try {
      item = list.getFirst();
      while ( item != -1 )
      {
        if ( Interrupted ) 
          return;
        // Items past MaxHits are still counted for the status message but are not read from the
        // dat file.
        if (hitsShown < MaxHits) {
          // The dat stream only moves forward, so each item must lie at or after dataFileOffset.
          SkipBytes = item - dataFileOffset;
          ReadDatFile( DatStream, SkipBytes );
          dataFileOffset = DatStream.readInt();
        }
        item = list.getNext();
        hitsShown++;
      }
    } catch (IOException e) {
      controls.SetStatus( "dat file currupted" );
    }
    if ( Interrupted )      // the Stop action has set the status
      return;
    hitCount = hitsShown;
    switch ( hitsShown ) {
      case 0:
        controls.SetStatus( "Sorry, no hits..." );
        break;
      case 1:
        controls.SetStatus( "Got one hit..." );
        break;
      default:
        controls.SetStatus( "Got " + hitsShown + " hits, "
            + ( MaxHits < hitsShown ? MaxHits : hitsShown )
            + " hits shown..." );
        break;
    }
  }      

  /*
  *   Read the size of the hit matrix from size.dat, defaulting to 30000 entries
  */
  private void GetArraySize()
  {
    // The first int in size.dat is the number of matrix rows, and 30000 is used when it cannot be
    // read. setSize allocates a zeroed array, so the counts start at zero even though
    // prepareSearch ran before it.
    String sizename = "size.dat";
    
    try {
       URL size = new URL( indexLocationAsURL, sizename);
       DataInputStream sizestream = new DataInputStream( size.openStream());
       list.setSize(sizestream.readInt());
       sizestream.close();
    } catch (IOException e) {
       list.setSize( 30000 );
       return;
    }
  };

  /*
  *  Open and close the names.dat file on each search.
  */

  private void searchDir(String Directory) {
    StringTokenizer st = new StringTokenizer(SearchCrit);
    String datname = DATFILE;
    DataInputStream DatStream = null;

    if ( Interrupted )      // a stopped search reads no more catalogs
      return;
    indexLocation = Directory;
    
    try {
      indexLocationAsURL = new URL( Directory );
    } catch (MalformedURLException e) {
      dccommon.printerr("Exception "+e);
    }
    
    try { 
      URL dat = new URL( indexLocationAsURL, datname );
      DatStream = new DataInputStream(new BufferedInputStream (dat.openStream(), 32768 ));
    } catch (IOException e) {
      controls.SetStatus( "File access failed for " + datname );
      return;
    }

    list = new searchlist();

    /*
    *  If it is an AND search then get enough hits so all words match, otherwise
    *  only get words with 1 hit which is the OR'ed listing of items. Skip words
    *  are not looked up, so they are not counted.
    */
    int words = 0;
    for (StringTokenizer w = new StringTokenizer(SearchCrit); w.hasMoreTokens(); )
      if ( SkipList == null || ! SkipList.contains(w.nextToken()) )
        words++;
    list.prepareSearch(doANDStyleSearch && words > 0 ? words : 1);

    /*  Initialize the size of the matrix
    */

    GetArraySize();

    try {
      while (st.hasMoreTokens()) {
        // read idx files and lst files getting pathnames written to the matrix
        String s = st.nextToken(); 

        // Hashtable.contains tests values, which here are equal to their keys.
        if ( SkipList != null 
             && SkipList.contains(s))
          continue;

        list.nextWord();
        ReadIdxFile( s );
      }

      traverseHits(DatStream);
    } finally {
      // Close up the dat file when we are through with names
      try {
        DatStream.close();
      } catch (IOException e) {
      }
    }
    return;
  }

  public void run()
  {
    // The catalog in the code base is searched first. The searchDirN parameters are read in order
    // from 1 until the first missing number.
    searchDir(search.getCodeBase().toString());
    if (doAllDirectories) {
      String Dir;
      int i=1;
      while ((Dir = search.getParameter("searchDir"+i)) != null) {
        searchDir(search.getCodeBase().toString()+Dir);
        i++;
      }
    }
    if ( ! Interrupted )    // the Stop action has enabled the button, maybe for a new search
      controls.EnableButton();
  }  
}
