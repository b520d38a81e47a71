/*
 * JUnit tests for LoopDBReader, which fills a LoopDB with Loop objects. testParseLoopDB feeds
 * inline text through parseDB(BufferedReader) and checks the number of loops, groups per loop and
 * atoms per group. The other tests read a data file from a fixed absolute path, so they pass only
 * where that file exists. Readers built with the one-argument constructor are expected to leave
 * each loop with no groups after parseDB. Those groups appear only after fillInLoopInfo is called
 * with the same file, which must come after parseDB.
 */
package edu.pribelia.proteus.program.homodeller.test;

import edu.pribelia.proteus.program.homodeller.Loop;
import edu.pribelia.proteus.program.homodeller.LoopDB;
import edu.pribelia.proteus.program.homodeller.LoopDBReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.biojava.bio.structure.Group;

public class LoopDBReaderTest extends TestCase {

    public LoopDBReaderTest( String name ) {
        super(name);

    }

    public void setUp() throws Exception {
        super.setUp();
    }
    
    public void tearDown() throws Exception {
        super.tearDown();
    }
    
    public static Test suite() {
        return new TestSuite(LoopDBReaderTest.class);
    }
    
    public void testParseLoopDB() throws IOException {
        LoopDB db = new LoopDB();
        
        // The second argument false is the setting the test name elsewhere calls "without lazy
        // parsing"; this test expects loops to hold their groups straight after parseDB.
        LoopDBReader reader = new LoopDBReader(db, false);
        
        // Three records, each opened by a line starting with '>' and followed by one row per atom
        // whose first column is the residue number. Record one covers residues 6 to 9, record two
        // residues 6 to 10, and record three residues 6 to 8. The last row has no trailing
        // newline, so the reader must close the final record at end of input.
        String input = ">1:3:1\n"+
"        6       ASN     N   BBB B    2.067   -1.206    0.000\n"+
"        6       ASN     CA  BBB B    3.519   -1.436    0.000\n"+
"        6       ASN     C   BBB B    3.951   -1.730   -1.438\n"+
"        6       ASN     O   BBB B    3.421   -2.641   -2.091\n"+
"        6       ASN     CB  BBB B    3.845   -2.639    0.887\n"+
"        7       TRP     N   BBB B    4.909   -0.938   -1.883\n"+
"        7       TRP     CA  BBB B    5.474   -1.048   -3.236\n"+
"        7       TRP     C   BBB B    5.946   -2.489   -3.435\n"+
"        7       TRP     O   BBB B    6.576   -3.083   -2.548\n"+
"        7       TRP     CB  BBB B    6.665   -0.097   -3.370\n"+
"        8       CYS     N   BBB B    5.621   -3.003   -4.607\n"+
"        8       CYS     CA  BBB B    5.975   -4.373   -5.006\n"+
"        8       CYS     C   BBB B    7.165   -4.293   -5.965\n"+
"        8       CYS     O   BBB B    7.381   -3.269   -6.631\n"+
"        8       CYS     CB  BBB B    4.787   -5.020   -5.721\n"+
"        9       GLY     N   CCC C    7.902   -5.388   -5.999\n"+
"        9       GLY     CA  CCC C    9.092   -5.526   -6.851\n"+
"        9       GLY     C   CCC C    9.485   -7.004   -6.877\n"+
"        9       GLY     O   CCC C    8.677   -7.874   -7.233\n"+
">1:3:2\n"+
"        6       ASN     N   BBB B    2.067   -1.206    0.000\n"+
"        6       ASN     CA  BBB B    3.519   -1.436    0.000\n"+
"        6       ASN     C   BBB B    3.951   -1.730   -1.438\n"+
"        6       ASN     O   BBB B    3.421   -2.641   -2.091\n"+
"        6       ASN     CB  BBB B    3.845   -2.639    0.887\n"+
"        7       TRP     N   BBB B    4.909   -0.938   -1.883\n"+
"        7       TRP     CA  BBB B    5.474   -1.048   -3.236\n"+
"        7       TRP     C   BBB B    5.946   -2.489   -3.435\n"+
"        7       TRP     O   BBB B    6.576   -3.083   -2.548\n"+
"        7       TRP     CB  BBB B    6.665   -0.097   -3.370\n"+
"        8       CYS     N   BBB B    5.621   -3.003   -4.607\n"+
"        8       CYS     CA  BBB B    5.975   -4.373   -5.006\n"+
"        8       CYS     C   BBB B    7.165   -4.293   -5.965\n"+
"        8       CYS     O   BBB B    7.381   -3.269   -6.631\n"+
"        8       CYS     CB  BBB B    4.787   -5.020   -5.721\n"+
"        9       GLY     N   CCC C    7.902   -5.388   -5.999\n"+
"        9       GLY     CA  CCC C    9.092   -5.526   -6.851\n"+
"        9       GLY     C   CCC C    9.485   -7.004   -6.877\n"+
"        9       GLY     O   CCC C    8.677   -7.874   -7.233\n"+
"        10      LYS     N   CCC C   10.727   -7.235   -6.494\n"+
"        10      LYS     CA  CCC C   11.312   -8.583   -6.444\n"+
"        10      LYS     C   CCC C   10.444   -9.441   -5.520\n"+
"        10      LYS     O   CCC C    9.434   -8.971   -4.976\n"+
"        10      LYS     CB  CCC C   12.733   -8.503   -5.882\n"+
">1:3:3\n"+
"        6       ASN     N   BBB B    2.067   -1.206    0.000\n"+
"        6       ASN     CA  BBB B    3.519   -1.436    0.000\n"+
"        6       ASN     C   BBB B    3.951   -1.730   -1.438\n"+
"        6       ASN     O   BBB B    3.421   -2.641   -2.091\n"+
"        6       ASN     CB  BBB B    3.845   -2.639    0.887\n"+
"        7       TRP     N   BBB B    4.909   -0.938   -1.883\n"+
"        7       TRP     CA  BBB B    5.474   -1.048   -3.236\n"+
"        7       TRP     C   BBB B    5.946   -2.489   -3.435\n"+
"        7       TRP     O   BBB B    6.576   -3.083   -2.548\n"+
"        7       TRP     CB  BBB B    6.665   -0.097   -3.370\n"+
"        8       CYS     N   BBB B    5.621   -3.003   -4.607\n"+
"        8       CYS     CA  BBB B    5.975   -4.373   -5.006\n"+
"        8       CYS     C   BBB B    7.165   -4.293   -5.965\n"+
"        8       CYS     O   BBB B    7.381   -3.269   -6.631\n"+
"        8       CYS     CB  BBB B    4.787   -5.020   -5.721";
        
        reader.parseDB(new BufferedReader(new StringReader(input)));
        
        // One loop is expected per '>' header, so three headers give three loops.
        assertEquals( 3, db.size() );
        
        Loop loop = db.get(0);
        
        ArrayList groups = loop.getGroups();
        
        // Groups follow residue numbers: rows for 6, 7 and 8 give five atoms each, and the four
        // rows for GLY 9 make the fourth group.
        assertEquals( 4, groups.size() );
        
        Group a1 = (Group) groups.get(0);
        Group a2 = (Group) groups.get(1);
        Group a3 = (Group) groups.get(2);
        Group a4 = (Group) groups.get(3);
        
        // Expected counts come from the input rows: N, CA, C, O and CB for residues 6 to 8, and no
        // CB for GLY 9.
        assertEquals( a1.getAtoms().size(), 5 );
        assertEquals( a2.getAtoms().size(), 5 );
        assertEquals( a3.getAtoms().size(), 5 );
        assertEquals( a4.getAtoms().size(), 4 );
        
        loop = db.get(1);
        groups = loop.getGroups();
        
        
        // Residue 10 adds a fifth group to the second loop, but only the first four groups have
        // their atom counts checked.
        assertEquals( 5, groups.size() );
        
        a1 = (Group) groups.get(0);
        a2 = (Group) groups.get(1);
        a3 = (Group) groups.get(2);
        a4 = (Group) groups.get(3);
        
        assertEquals( a1.getAtoms().size(), 5 );
        assertEquals( a2.getAtoms().size(), 5 );
        assertEquals( a3.getAtoms().size(), 5 );
        assertEquals( a4.getAtoms().size(), 4 );
        
        loop = db.get(2);
        groups = loop.getGroups();
        
        // The third record ends on residue 8 at end of input, so three groups here show the final
        // group was kept rather than dropped.
        assertEquals( 3, groups.size() );
        
        a1 = (Group) groups.get(0);
        a2 = (Group) groups.get(1);
        a3 = (Group) groups.get(2);

        assertEquals( a1.getAtoms().size(), 5 );
        assertEquals( a2.getAtoms().size(), 5 );
        assertEquals( a3.getAtoms().size(), 5 );
        
        
    }
    
    /**
     * Only checks that more than one loop was read from the external file; group contents are not
     * examined.
     */
    public void testParseLoopLargeDB() throws IOException {
        LoopDB db = new LoopDB();
        LoopDBReader reader = new LoopDBReader(db);
        
        reader.parseDB(new File( "/home/jdoe/homodeller/newloopDB" ));
        assertTrue( db.size() > 1 );
    }
    
    public void testParseLoopDBSmall() throws IOException {
        LoopDB db = new LoopDB();
        LoopDBReader reader = new LoopDBReader(db);
        
        reader.parseDB(new File( "/home/jdoe/homodeller/data/looppdb.new" ));
        assertTrue( db.size() > 1 );
    }
    
    /**
     * Same file as testParseLoopDBSmall, but parsed with the flag false, so both reader settings
     * must accept it.
     */
    public void testParseLoopDBSmallWithoutLazyParsing() throws IOException {
        LoopDB db = new LoopDB();
        LoopDBReader reader = new LoopDBReader(db, false);
        
        reader.parseDB(new File( "/home/jdoe/homodeller/data/looppdb.new" ));
        assertTrue( db.size() > 1 );
    }
    
    /**
     * Relies on parseDB registering loops without groups and on fillInLoopInfo reading that loop's
     * atoms back from the file.
     */
    public void testFillInLoop() throws IOException {
        LoopDB db = new LoopDB();
        LoopDBReader reader = new LoopDBReader(db);
        
        File file = new File( "/home/jdoe/homodeller/data/looppdb.new" );
        reader.parseDB(file);
        assertTrue( db.size() > 1 );
        
        Loop loop = db.get( 0 );
        // An empty group list right after parseDB is the expected result for a reader built with
        // the one-argument constructor.
        assertEquals( 0, loop.getGroups().size() );
        // The same File must be passed here as to parseDB, because the loop is filled from that
        // file.
        reader.fillInLoopInfo( file, loop );
        assertTrue( loop.getGroups().size() > 0 );
        
        System.out.println( loop );
        
        loop = db.get( 1 );
        assertEquals( 0, loop.getGroups().size() );
        reader.fillInLoopInfo( file, loop );
        assertTrue( loop.getGroups().size() > 0 );
        
        System.out.println( loop );
        
        loop = db.get( 2 );
        assertEquals( 0, loop.getGroups().size() );
        reader.fillInLoopInfo( file, loop );
        assertTrue( loop.getGroups().size() > 0 );
        
        System.out.println( loop );
    }
    
    public void testFillInLoops() throws IOException {
        LoopDB db = new LoopDB();
        LoopDBReader reader = new LoopDBReader(db);
        
        File file = new File( "/home/jdoe/homodeller/data/looppdb.new" );
        reader.parseDB(file);
        assertTrue( db.size() > 1 );
        
        // Only loops returned for size 10 are filled. If none are returned, the loop body never
        // runs and the test passes on the earlier size check alone.
        List<Loop> loops = db.getLoopsBySize( 10 );
        
        for ( Loop loop : loops ) {
            // Each loop must still be empty before filling, so fillInLoopInfo is what adds the
            // groups.
            assertEquals( 0, loop.getGroups().size() );
            reader.fillInLoopInfo( file, loop );
            assertTrue( loop.getGroups().size() > 0 );
            
            System.out.println( loop );
        }
    }
}
