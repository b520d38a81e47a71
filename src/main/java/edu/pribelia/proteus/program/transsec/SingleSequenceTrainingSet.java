/*
 * Turns sequences into fixed-width numeric rows for the network: each residue yields a one-hot
 * input over a 19-position window centred on it and a four-slot one-hot output for its structure
 * class. Rows are appended to the inherited inputArray and outputArray in lockstep, so row k of
 * each describes the same residue. readFromStream replaces both lists from semicolon-separated
 * text lines.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.TrainingSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class SingleSequenceTrainingSet extends TrainingSet {

    /**
     * Window of 19 with MIDDLERES 9, so residue r sees positions r-9 through r+9.
     */
    public static final int WINDOW_SIZE = 17 + 2;
    public static final int MIDDLERES = WINDOW_SIZE / 2;
    /**
     * 21 slots per window position, giving 19 * 21 = 399 inputs.
     */
    private static final int NUM_INPUTS = ((WINDOW_SIZE ) * 21);
    private static final int NUM_OUTPUTS = 4;


    public void addInstance(StructureAnnotatedSequence sequence) {
        for( int resindex = 0; resindex < sequence.length(); resindex ++)  {
            addInputInstance( sequence,  resindex);
            addOutputInstance( sequence.getStructureAnnotation(), resindex);
        }
    }

     /**
      * Used for unannotated sequences such as in predict: each output row stays all zero.
      */
     public void addInstance(Sequence sequence) {
        for( int resindex = 0; resindex < sequence.length(); resindex ++)  {
            addInputInstance( sequence,  resindex);
            addOutputInstance( null, resindex);
        }
     }

    private void addOutputInstance(SymbolList predictedStructure,int resindex) {
        double[] outputs = new double[ NUM_OUTPUTS  ];

        // A null or empty annotation leaves the row all zero while keeping both lists the same
        // length.
        if( predictedStructure != null && predictedStructure.length() > 0 ) {


            // BioJava symbol lists are 1-based, hence resindex + 1.
            Symbol structureSymbol =  predictedStructure.symbolAt(  resindex + 1 );
            int structAsInt = ProteusTools.convertStructureToInt(structureSymbol);
            outputs[ structAsInt ] = 1;

        }
        outputArray.add(outputs);
    }

    private void addInputInstance(Sequence sequence, int resindex ) {

        double[] inputs = new double[ NUM_INPUTS ];

        // one-hot encode each residue of the window; positions outside the sequence use X
        for(int i = (resindex - MIDDLERES); i < (resindex - MIDDLERES + WINDOW_SIZE); i++) {

            Symbol residue;
            if( i >= 0 && i < sequence.length() ) {
                residue = sequence.symbolAt( i + 1 );
            }
            else {
                residue = ProteusTools.x();
            }

            // If a residue cannot be converted, X's code is used; if that also fails, the code
            // stays 0.
            int resAsInt = 0;
            try {
                resAsInt = ProteusTools.convertToInt(residue);
            }
            catch (BioException e) {
                try {
                    resAsInt = ProteusTools.convertToInt( ProteusTools.x() );
                }
                catch (BioException ex) {
                    // ignored; resAsInt stays 0
                }
            }
            // Offset is window slot times 21 plus residue code; for resindex 0 and i = -9 the slot
            // is 0 (padding X), and for i = 0 the slot is 9, starting at 189.
            inputs[( (i+MIDDLERES-resindex) * 21 + resAsInt)]  = 1 ;


        }



        inputArray.add(inputs);
    }

    public void readFromStream(InputStream aInputStream) throws IOException {
        //use buffering, reading one line at a time
        BufferedReader buf = new BufferedReader( new InputStreamReader(aInputStream));
        String line = null;

        inputArray.clear();
        outputArray.clear();

        // Each line must carry 403 values, 399 inputs then 4 outputs; the assert only checks this
        // when assertions are enabled.
        while (( line = buf.readLine()) != null) {
            String[] values = line.split(";");
            assert values.length == (NUM_INPUTS+NUM_OUTPUTS);

            double[] inputs = new double[ NUM_INPUTS ];
            double[] outputs = new double[ NUM_OUTPUTS ];

            for(int i = 0; i < inputs.length; i++) {
                inputs[i] =  Double.parseDouble( values[i] );
            }
            for(int i = 0; i < outputs.length; i++) {
                outputs[i] =  Double.parseDouble( values[NUM_INPUTS + i] );
            }
            inputArray.add(inputs);
            outputArray.add(outputs);

        }
    }
    
}
