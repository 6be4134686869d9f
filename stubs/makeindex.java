/*
 * Stand-in for the site's indexer, which is not part of this code. It reads the .htm pages of one
 * catalog folder and writes there the index files that devcon.searchthread reads: names.dat,
 * size.dat, index<letter>.idx/.lst, numbers.idx/.lst and other.idx/.lst.
 *
 * Usage: java stubs/makeindex.java <site folder> [catalog sub-folder ending in '/']
 * Paths in names.dat are relative to the site folder, e.g. "more/cherries.htm".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class makeindex
{
  public static void main( String[] args ) throws IOException
  {
    String catalog = ( args.length > 1 ) ? args[1] : "";
    File dir = new File( args[0], catalog );
    String[] pages = dir.list( ( d, n ) -> n.endsWith( ".htm" ) );
    Arrays.sort( pages );

    // names.dat entry: path, title, then the offset where the next entry starts
    ByteArrayOutputStream names = new ByteArrayOutputStream();
    DataOutputStream dat = new DataOutputStream( names );
    // Keys in signed byte order, as searchthread.likestr compares them; each maps to a Vector of
    // {page number, names.dat offset} pairs
    TreeMap<byte[], Vector<int[]>> words = new TreeMap<>( Arrays::compare );
    Pattern title = Pattern.compile( "(?is)<title>(.*?)</title>" );

    for ( int i = 0; i < pages.length; i++ )
    {
      String html = new String( Files.readAllBytes( new File( dir, pages[i] ).toPath() ), ISO_8859_1 );
      Matcher m = title.matcher( html );
      int offset = dat.size();
      dat.writeUTF( catalog + pages[i] );
      dat.writeUTF( m.find() ? m.group( 1 ).trim() : pages[i] );
      dat.writeInt( dat.size() + 4 );

      String text = html.replaceAll( "<[^>]*>", " " ).toLowerCase();
      for ( String w : text.split( "[^\\p{L}\\p{N}]+" ) )
      {
        byte[] key = w.getBytes( ISO_8859_1 );
        if ( key.length == 0 || key.length > 127 )  // the length byte is read signed
          continue;
        Vector<int[]> hits = words.computeIfAbsent( key, k -> new Vector<int[]>() );
        if ( hits.isEmpty() || hits.lastElement()[0] != i )
          hits.addElement( new int[] { i, offset } );
      }
    }
    write( new File( dir, "names.dat" ), names );
    try ( DataOutputStream size = new DataOutputStream( new FileOutputStream( new File( dir, "size.dat" ) ) ) )
    {
      size.writeInt( pages.length );
    }

    // One idx/lst pair per first character: a-z, digits together, everything else together
    Hashtable<String, ByteArrayOutputStream[]> files = new Hashtable<>();
    for ( byte[] key : words.keySet() )
    {
      char c = (char) ( key[0] & 0xff );
      String name = ( c >= 'a' && c <= 'z' ) ? "index" + c : ( c >= '0' && c <= '9' ) ? "numbers" : "other";
      ByteArrayOutputStream[] pair = files.computeIfAbsent( name,
          k -> new ByteArrayOutputStream[] { new ByteArrayOutputStream(), new ByteArrayOutputStream() } );
      DataOutputStream idx = new DataOutputStream( pair[0] );
      DataOutputStream lst = new DataOutputStream( pair[1] );
      idx.writeByte( key.length );
      idx.write( key );
      idx.writeInt( pair[1].size() );
      Vector<int[]> hits = words.get( key );
      for ( int j = 0; j < hits.size(); j++ )
      {
        lst.writeInt( hits.elementAt( j )[0] );
        lst.writeInt( hits.elementAt( j )[1] );
        lst.write( ( j + 1 < hits.size() ) ? ' ' : '\n' );
      }
    }
    for ( Enumeration<String> e = files.keys(); e.hasMoreElements(); )
    {
      String name = e.nextElement();
      write( new File( dir, name + ".idx" ), files.get( name )[0] );
      write( new File( dir, name + ".lst" ), files.get( name )[1] );
    }
  }

  private static void write( File f, ByteArrayOutputStream data ) throws IOException
  {
    try ( FileOutputStream out = new FileOutputStream( f ) )
    {
      data.writeTo( out );
    }
  }
}
