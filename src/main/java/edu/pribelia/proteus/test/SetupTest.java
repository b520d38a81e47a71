/*
 * Exercises Setup.doSetup with configuration text fed through a BufferedReader over an in-memory
 * string, so the tests themselves open no files. Each test builds its input line by line and
 * checks only the boolean result. Three path lines should be accepted, blank lines between them
 * should not change that, and input made of nothing but one empty line should be rejected.
 */
package edu.pribelia.proteus.test;

import edu.pribelia.proteus.Setup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class SetupTest extends TestCase {

    public void setUp() throws Exception {
        super.setUp();
    }

    public void tearDown() throws Exception {
        super.tearDown();
    }

    public static Test suite() {
        return new TestSuite(SetupTest.class);
    }

    /**
     * Runs the suite through the text-mode JUnit runner, which prints results to the console.
     */
    public static void main(String args[]) {
        new TestRunner().doRun(suite());
    }

    public void testGoodSetup() throws IOException {
        StringBuilder str = new StringBuilder();
        str.append("/home/user/proteus_web/data/filtnr"); str.append('\n');
        str.append("/home/user/proteus_web/data/nrPDB"); str.append('\n');
        str.append("/home/user/proteus_web/data/seqsee.db.gz"); str.append('\n');

        BufferedReader input = new BufferedReader(new StringReader(str.toString()));

        boolean b = Setup.doSetup(input);
        assertTrue(b);
    }

    public void testGoodSetup2() throws IOException {
        StringBuilder str = new StringBuilder();
        str.append('\n');
        str.append("/home/user/proteus_web/data/filtnr"); str.append('\n');
        str.append("/home/user/proteus_web/data/nrPDB"); str.append('\n');
        // The test passes only if blank lines at the start and between entries are tolerated.
        str.append('\n');
        str.append("/home/user/proteus_web/data/seqsee.db.gz"); str.append('\n');

        BufferedReader input = new BufferedReader(new StringReader(str.toString()));

        boolean b = Setup.doSetup(input);
        assertTrue(b);
    }
    
    public void testBadSetup() throws IOException {
        StringBuilder str = new StringBuilder();
        str.append('\n');
        BufferedReader input = new BufferedReader(new StringReader(str.toString()));

        boolean b = Setup.doSetup(input);
        assertFalse(b);
    }
    
}
