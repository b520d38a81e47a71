/*
 * Base class for secondary-structure predictors. Subclasses supply train and the three-argument
 * predict; the shorter predict overloads forward with a null network and validation on. As a Joone
 * listener it prints training progress. Protected helpers build memory inputs and a
 * training/validation switch, and load or save a gzip-serialised network.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.biojava.bio.seq.Sequence;
import org.joone.engine.Monitor;
import org.joone.engine.NeuralNetEvent;
import org.joone.engine.NeuralNetListener;
import org.joone.io.MemoryInputSynapse;
import org.joone.io.StreamInputSynapse;
import org.joone.net.NeuralNet;
import org.joone.util.LearningSwitch;

/**
 * Your prediction class should extend this and be fitted to a given sequence.
 *
 *
 *
 */
public abstract class Predictor implements Serializable, NeuralNetListener {

    /**
     * Static, so every Predictor instance shares one network; saveNeuralNet writes this field, not
     * a per-instance one.
     */
    protected static NeuralNet nnet = null;
    /**
     * Filters accumulate in addFilter call order for subclasses to apply.
     */
    protected List<PredictionFilter> filters = new ArrayList<PredictionFilter>();
    /**
     * Set at construction, so the first cycle's reported time includes any time before training
     * began.
     */
    private long lastCycleTime = System.currentTimeMillis();

    /**
     * Train on a set of proteins.
     *
     */
    public abstract void train(List trainingData);

    /**
     * Predict on a sequence. 
     *
     */
    public ScoreAnnotatedSequence predict(Sequence sequence) {
        // Passing null leaves the choice of network to the subclass.
        return predict(sequence, null);
    }

    /**
     * Predict on a sequence.
     *
     */
    public ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNNet) {
        return predict(sequence, localNNet, true);
    }

    /**
     * Predict on a sequence.  Optionally validate (not validating is faster)
     *
     */
    public abstract ScoreAnnotatedSequence predict(Sequence sequence, NeuralNet localNNet, boolean validate);

    /**
     * Epoch terminated.
     *
     * @param e
     */
    public void cicleTerminated(NeuralNetEvent e) {
        Monitor mon = (Monitor)e.getSource();

        // Integer division truncates to whole seconds, e.g. 2500 ms prints as 2.
        long cycleTime =  System.currentTimeMillis() - lastCycleTime;
        lastCycleTime = System.currentTimeMillis();

        System.out.println("**** Cycle " + mon.getCurrentCicle() + " terminated ****"
            + "  Time for cycle (s) = " + cycleTime / 1000);
        System.gc();
    }

    /**
     * Attach a PredictionFilter to this predictor
     * 
     * @param filter Filter to add.
     */
    public void addFilter(PredictionFilter filter) {
        filters.add(filter);
    }

    /**
     * Training started
     */
    public void netStarted(NeuralNetEvent e) {
        System.out.println("Started training..." + " Num CPU's: " + 
                Runtime.getRuntime().availableProcessors());
    }

    public void netStopped(NeuralNetEvent e) {
        System.out.println("Training stopped.");
    }

    public void errorChanged(NeuralNetEvent e) {
    }        

    public void netStoppedError(NeuralNetEvent e, String error) {
        System.out.println("Training stopped with errors: " + error);
    }

    /**
     * The selector is a range "first-last" or a single column, e.g. (1, 5) gives "1-5" and (3, 3)
     * gives "3".
     */
    protected MemoryInputSynapse createInput(double[][] inputArray, int firstRow, int firstCol, int lastCol) {
        MemoryInputSynapse input = new MemoryInputSynapse();
        input.setInputArray(inputArray);
        input.setFirstRow(firstRow);

        if (firstCol != lastCol) {
            input.setAdvancedColumnSelector(firstCol + "-" + lastCol);
        } else {
            input.setAdvancedColumnSelector(Integer.toString(firstCol));
        }

        return input;
    }

    /**
     * IT feeds training and IV feeds validation through one switch.
     */
    protected LearningSwitch createSwitch(StreamInputSynapse IT, StreamInputSynapse IV) {
        LearningSwitch lsw=new LearningSwitch();
        lsw.addTrainingSet(IT);
        lsw.addValidationSet(IV);
        return lsw;
    }

    protected NeuralNet restoreNeuralNet(String fileName) {
        System.out.print("Loading neural net (file = " + fileName + ")...");
        GzipNeuralNetLoader loader = new GzipNeuralNetLoader(fileName);
        NeuralNet myNet = loader.getNeuralNet();
        System.out.println("Done");
        return myNet;
    }

    /**
     * The stream chain is file, then gzip, then object. Closing out finishes the gzip data. The
     * finally block also closes the file stream when a wrapper failed to open. Errors are printed,
     * not rethrown.
     */
    protected void saveNeuralNet(String fileName) {
        FileOutputStream fileStream = null;
        try {

            fileStream = new FileOutputStream(fileName);
            GZIPOutputStream stream = new GZIPOutputStream(fileStream);
            ObjectOutputStream out = new ObjectOutputStream((java.io.OutputStream) stream);
            out.writeObject(nnet);
            out.close();
        } catch(Exception excp) {
            excp.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }
}
