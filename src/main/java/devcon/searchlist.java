package devcon;

/**
 * Hit matrix with one row per file number. Column 0 holds the value read from the lst entry,
 * column 1 counts the search words that hit that row and column 2 holds the last of them.
 */
class searchlist 
{
  private int[][] array;
  private boolean doANDSearch = false;

  // next points to the next entry to be returned on getNext()
  private int next;
  private int ArraySize;

  // Hits that occur less than hitCountNeeded will not be returned
  private int hitCountNeeded;

  // number of the search word whose hits are being inserted
  private int word;

  void setSize( int size )
  {
    array = new int[ size ][ 3 ];
    ArraySize = size;
  }

  // Prepare a list for doing a new search, resets the hit counts and andSearch state
  void prepareSearch( int pHitCountNeeded )
  {
    // clear all entries
    for ( int i = 0; i < ArraySize; i++ )
      array[ i ][ 1 ] = 0;
    doANDSearch = false;
    hitCountNeeded = pHitCountNeeded;
  }

  // The hits that follow belong to the next search word
  void nextWord()
  {
    word++;
  }

  void insertElement( int where, int whatElement )
  {   
    if ( doANDSearch == false )
      array[ where ][ 0 ] = whatElement;
    // A wildcard word can hit a row through several keys, and it counts once
    if ( array[ where ][ 2 ] != word )
      array[ where ][ 1 ]++;      
    array[ where ][ 2 ] = word;
  }

  int getFirst()
  {
    next = 0;
    return getNext();
  }

  int getNext()
  {
    int temp = -1;       // default is no more elements

    if ( next >= ArraySize )
      return -1;
        
    while ( next < ArraySize )
    {
      // Only rows hit by at least hitCountNeeded words are returned. For example, with three AND
      // words, a row hit by two is passed over.
      if ( array[ next ][ 1 ] >= hitCountNeeded ) 
      {
        temp = array[ next ][ 0 ];
        next++;
        break; 
      };
      next++;
    };

    return temp;
  }      
}
