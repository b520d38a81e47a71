/*
 * Runs HomodellerUtils.getSequenceSimilarity on two sequences and prints the scores, with no
 * assertions. suite and main let the test also run as a standalone application through the text
 * TestRunner.
 */
package edu.pribelia.proteus.program.homodeller.test;

import edu.pribelia.proteus.program.homodeller.HomodellerUtils;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class TestHomodellerUtils extends TestCase {

    // suite and main let the test run as an application
    public static Test suite(){
        return new TestSuite(TestHomodellerUtils.class);
    }
 
    /**
     * Any exception from the runner is caught and discarded, so main ends normally; test failures
     * are still reported by the runner itself.
     */
    public static void main(String[] args){
        try {
            new TestRunner().doRun(suite());
        } catch (Exception e) {
            // ignore  
        } 
    }
    
    /**
     * Both argument orders are scored and printed, so the output shows whether the measure gives
     * the same value each way. query1 pads a short segment with '~' on both sides, while query2
     * has no padding.
     */
    public void testSequenceSimilarity() {
        String query1 = "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~DACEQAAIQCVESACESLCTEGEDRTGCYMYIYSNCPPYV~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~";
        String query2 = "AIEVKLANMEAEINTLKSKLELTNKLHAFSMGKKSGKKFFVTNHERMPFSKVKALCSELRGTV"+
        "AIPRNAEENKAIQEVAKTSAFLGITDEVTEGQFMYVTGGRLTYSNWKKDQPDDWYGHGLG"+
        "GGEDCVTIVDNGLWNDISCQASHTAVCEFPA";
        
        double ss1 = HomodellerUtils.getSequenceSimilarity( query1, query2 );
        double ss2 = HomodellerUtils.getSequenceSimilarity( query2, query1 );
        
        System.out.println( "ss1 = "+ss1 );
        System.out.println( "ss2 = "+ss2 );
    }
}
