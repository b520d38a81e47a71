package edu.pribelia.proteus.program.transsec;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.joone.net.NeuralNet;

/**
 * Reads back a neural net saved by Predictor.saveNeuralNet: gzip-compressed Java serialization.
 */
public class GzipNeuralNetLoader {

	private static final Logger logger = Logger.getLogger(GzipNeuralNetLoader.class);

	private final String fileName;

	public GzipNeuralNetLoader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the net, or null when the file cannot be read as one
	 */
	public NeuralNet getNeuralNet() {
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(fileName)));
			try {
				return (NeuralNet) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.error("Cannot read the neural net in " + fileName, e);
			return null;
		}
	}
}
