package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.TrainingSet;
import edu.pribelia.proteus.util.XAlignDB;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.joone.engine.DirectSynapse;
import org.joone.engine.Pattern;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Sets up a neural network training set using an underlying similarity based 
 * predictor.
 *
 */
public class ConsensusTrainingSet extends TrainingSet {
	
	/**
	 * Holds the size of the window around the current residue that is used in this
	 * ConsensusTrainingSet.  
	 */
	public static int WINDOW_SIZE = 9; 

	/**
	 * Computed once when the class is initialised, so 9 gives 4; NUM_INPUTS is fixed the same way,
	 * and a later assignment to WINDOW_SIZE changes neither.
	 */
	public static final int MIDDLERES = WINDOW_SIZE / 2;
	
	/**
	 * The number of inputs to the neural network - number of structure descriptors
	 * (4) multiplied by the window size.
	 */
	public static final int NUM_INPUTS = 4 * WINDOW_SIZE;
	
	/**
	 * The number of outputs from the network being trained.
	 */
	public static final int NUM_OUTPUTS = 4;
	
	/**
	 * Indicates if we should store a reference to all sequences used in this 
	 * training set.  This can require a lot of memory in the later stages in 
	 * training so in general unless specifically required to do otherwise
	 * it is turned off
	 */
	public boolean storeData = false;

	/**
	 * Returns the map itself, so changes made by callers show up in this set.
	 */
	public HashMap<String, PSSM> getPssmList() {
		return m_pssmList;
	}

	private HashMap<String, PSSM> m_pssmList = new HashMap<String, PSSM>();
	
	private final static String DATA_FILE = "consensusTrainingSet.xml"; 
	
	/**
	 * Indicates that we should use gap in this training set.
	 */
	private boolean m_useGapInTrainingSet = true;
	
	/**
	 * Indicates if we should show extra information.
	 */
	private boolean m_verbose = true;
	
	
	/**
	 * Add instances to the training set, given a list of sequence
	 * with a known structure.
	 */
	public void addInstances(List<StructureAnnotatedSequence> sequences) { 

		for(int i=0;i<sequences.size();i++) {
			int inputsBefore = inputArray.size();
			int outputsBefore = outputArray.size();
			try {
			StructureAnnotatedSequence seq = sequences.get(i);
			
			Alignment alignment;
			Map<String, Map<String, Double>> sequenceMap;
			
			// Sequences already in XAlignDB reuse the stored alignment and map and skip BLAST and
			// XAlign.
			if(!XAlignDB.getInstance().contains(seq)) {
				// Initiate blast, run, get results
				BlastSettings blastsettings = new BlastSettings();
				
				blastsettings.setSequence(seq);
				
				blastsettings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
				BlastRunner blastrunner = new BlastRunner(blastsettings);
				blastrunner.run();
				
				// get BLAST results
				
				List<Sequence> blast = blastrunner.getUnalignedResult();
				
				String numAlignmentsOption = Config.getConfig().getStringValue("num_alignments");
				
				// filter blast results (e.g. by BLAST e value)			
				ProteusTools.chooseAlignments(seq, blast, Integer.valueOf(numAlignmentsOption).intValue() + 100 - 1);
				
				// Added after filtering so the query is always part of the alignment.
				blast.add(seq); // add the query sequence to the blast hits
				
				// do alignment
				XAlignRunner xalignrunner = new XAlignRunner(seq, blast);
				xalignrunner.run();
				
				alignment = xalignrunner.getAlignment();
				sequenceMap = xalignrunner.getPPSHMap();
			} else {
				// we already aligned this sequence reuse it
				alignment = XAlignDB.getInstance().get(seq);
				sequenceMap = XAlignDB.getInstance().getPSSHMap(seq);
			}
			
			// choose non-redundant alignment for PSSM generation
			float aligncutoff_hi = 90.0F;
			float aligncutoff_lo = 30.0F; 
			alignment = ProteusTools.chooseAlignments(seq, alignment, sequenceMap, aligncutoff_lo, aligncutoff_hi);
			
			// Build PSSM from alignment
			PSSM pssm = new PSSM(seq, alignment, ConsensusPredictor.getPredictor());
			
			// Keyed by sequence name, so a duplicate name overwrites the earlier PSSM. Without
			// storeData, saveMetaDataToFile writes only the root element.
			if(storeData) {
				m_pssmList.put(seq.getName(), pssm);
			}
			
			// Now we want to add inputs and outputs for each residue
			// in the PSSM
			for(int resindex = 0; resindex < pssm.length(); resindex++) {
				
				// Input and output are appended as a pair, keeping inputArray and outputArray the
				// same length and index-aligned.
				addInputInstance(pssm, resindex);
				
				addOutputInstance(pssm, resindex);
			} // for each residue
			
		
			} catch(Throwable e) {
				e.printStackTrace();
				// drop any instances this sequence added so inputs and outputs stay paired
				while(inputArray.size() > inputsBefore) inputArray.remove(inputArray.size() - 1);
				while(outputArray.size() > outputsBefore) outputArray.remove(outputArray.size() - 1);
			}
		} // for each sequence.
	}
	
	/**
	 * Override this because it doesn't make sense to use in this class 
	 */
	@Override
	public void addInstance(Sequence seq) { 
		// Always throws: training goes through addInstances, prediction through
		// getPredictionResult.
		throw new IllegalArgumentException("Don't call this - use AddInstances, and getPredictionResult");
	}
	
	/**
	 * Override this because it doesn't make sense to use in this class 
	 */
	@Override
	public void addInstance(StructureAnnotatedSequence seq) {
		// Always throws, as does the Sequence overload.
		throw new IllegalArgumentException("Don't call this - use AddInstances, and getPredictionResult");
	}

	public ScoreAnnotatedSequence getPredictionResult(Sequence seq, DirectSynapse memInp, DirectSynapse memOut) {
		return getPredictionResult(seq, memInp, memOut, null);
	}

	public ScoreAnnotatedSequence getPredictionResult(Sequence seq, DirectSynapse memInp, DirectSynapse memOut, PSSM pssmIn) {
		
		// create a PSSM just like in the addInstances method
		PSSM pssm;
		// A supplied PSSM skips BLAST and alignment entirely.
		if(pssmIn != null) 
			pssm = pssmIn;
		else
			pssm = createPSSM(seq);
		
		// These instances are appended to this set. The loop below sizes symList by numInstances()
		// and feeds every input the iterator returns, so the set must hold only this sequence's
		// instances for the annotation to match its length.
		for(int resindex = 0; resindex < pssm.length(); resindex++) {
     		
			addInputInstance(pssm, resindex);
			
			addOutputInstance(pssm, resindex);
		} // for each residue
	
		// now, we have a list of inputs which should have been 
		// generated for the sequence that was sent in.  
		Symbol symList[] = new Symbol[numInstances()];
		
		// Score positions are 1-based; symList is filled at index-1.
		int index = 1;
		ScoreAnnotatedSequence scoreSeq = null;
		scoreSeq = new ScoreAnnotatedSequence(pssm.getGappedQuerySequence());
		
		// Put each instance in the neural network and save the result.
		for(Iterator i = getInputInstanceIterator(); i.hasNext(); ) {
			double in[] = (double[])i.next();
			Pattern iPattern = new Pattern(in);
			// Count 1 marks this as an ordinary pattern, unlike the -1 stop pattern sent at the
			// end.
			iPattern.setCount(1);
			memInp.fwdPut(iPattern);
			
			Pattern pattern = memOut.fwdGet();
			
			// The strict comparison keeps the first of tied maxima. If every output is -1 or
			// lower, pos stays -1.
			double max = -1; 
			int pos = -1;
			
			double d[] = pattern.getArray();
			// Setup the formatter for our score vector for output
			NumberFormat formatter = DecimalFormat.getInstance();
			formatter.setMaximumFractionDigits(3);
			
			// Find out the position of the maximum value.
			for(int j = 0; j < d.length; j++) {
				
				if(d[j] > max) {
					max = d[j];
					pos = j;
				}
				
			}
			// now that we have found the position of the maximum value,
			// calculate the structural state
			
			scoreSeq.setScore(index, d[3], 
					d[1], 
					d[2], 
					d[0]);
					
			Symbol structureSymbol = null;
			
			try {
				structureSymbol = ProteusTools.convertIntToStructure(pos);
				// OUR predictor never predicts gaps here, so a gap becomes coil
				if(structureSymbol.equals((new StructureTools()).getStructure().getGapSymbol()))
					structureSymbol = new StructureTools().getC();
				
				symList[index-1] = structureSymbol;

			} catch (IllegalSymbolException e1) {
				e1.printStackTrace();
			}
			index++;
		} // for each input instance
		SimpleSymbolList symbList = new SimpleSymbolList(symList, symList.length, new StructureTools().getStructure());

		scoreSeq.setStructureAnnotation(symbList);
		
		// Maps the annotation, made on the gapped query, back onto the ungapped input sequence.
		scoreSeq = GappedStructureAnnotatedSequence.createUngappedStructure(seq, scoreSeq);
		
		// send a stop pattern to the network so it knows
		// that processing is done.
		Pattern mark = new Pattern(new double [getInputInstanceSize()]);
		// In Joone a negative count marks the end of the pattern stream rather than a pattern to
		// process.
		mark.setCount(-1);
		memInp.fwdPut(mark);
		
		// Takes what the network emits for the stop pattern, so it is not read as the first result
		// of a later call.
		memOut.fwdGet();
		
		return scoreSeq;
		
	}

	/**
	 * Takes a sequence, runs blast and xalign unless it was already aligned, then
	 * builds the PSSM and returns it.
	 * 
	 * @param seq The sequence for which we want to build a PSSM.
	 * @return The PSSM of the sequence.
	 */
	private PSSM createPSSM(Sequence seq) {
		PSSM pssm = null;
		
		Predictor predictor = ConsensusPredictor.getPredictor();
		Alignment align;
		
		if(!XAlignDB.getInstance().contains(seq)) {
			
			// Initiate blast, run, get results
			BlastSettings blastsettings = new BlastSettings();
			
			blastsettings.setSequence(seq);
			
			blastsettings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
			BlastRunner blastrunner = new BlastRunner(blastsettings);
			blastrunner.run();
			
			// get BLAST results
			
			List<Sequence> alignments = blastrunner.getUnalignedResult();
			
			System.out.println("Number of alignments: " + alignments.size());
			
			String numAlignmentsOption = Config.getConfig().getStringValue("num_alignments");
			
			// filter blast results (e.g. by BLAST e value)			
			ProteusTools.chooseAlignments(seq, alignments, Integer.valueOf(numAlignmentsOption).intValue() + 100 - 1);
			alignments.add(seq); // add the query sequence to the blast hits

			
			// do alignment
			XAlignRunner xalignrunner = new XAlignRunner(seq, alignments);
			xalignrunner.run();
			
			align = xalignrunner.getAlignment();
			
			// choose non-redundant alignment for PSSM generation
			align = ProteusTools.chooseAlignments(seq, align, xalignrunner.getPPSHMap(), 30.0F, 90.0F);
		} else {
			XAlignDB xAlignDB = XAlignDB.getInstance();
			align = xAlignDB.get(seq);

			// choose non-redundant alignment for PSSM generation
			align = ProteusTools.chooseAlignments(seq, align, xAlignDB.getPSSHMap(seq), 30.0F, 90.0F);
		}
		
		pssm = new PSSM(seq, align, predictor);
		
		return pssm;
	}
	/**
	 * Waits the given milliseconds; an interrupt ends the wait early and is not rethrown.
	 */
	private void sleep(int time) {

		try { 
			Thread.sleep(time); 
			} catch(InterruptedException e){} 
	} 

	/**
	 * Takes in a PSSM and a residue index, and adds a set of outputs that correspond
	 * to the state of the residue at that index.
	 * 
	 * @param pssm The PSSM from which to obtain the output information.
	 * @param resindex The index of the residue that we want outputs for.
	 */
	private void addOutputInstance(PSSM pssm, int resindex) {
		// Now for each residue that we have for inputs, we want to create 
		// an output (the correct structure).
		SymbolList predictedStructure = null;
		if(pssm.getGappedQuerySequence() != null)
			predictedStructure = pssm.getGappedQuerySequence().getStructureAnnotation();				
		
		double outputs[] = new double[NUM_OUTPUTS];
		
		// Without a structure annotation the output stays all zeros but is still appended, so each
		// input keeps a matching output at the same position.
		if(predictedStructure != null && predictedStructure.length() > 0) {
			//Get the structure symbol at the right location
			Symbol structureSymbol = predictedStructure.symbolAt(resindex+1);
			// Get the number corresponding to the given structure symbol.
			int structAsInt = ProteusTools.convertStructureToInt(structureSymbol);
			// now set the appropriate output to true.
			outputs[structAsInt] = 1.0D;
		}
		
		outputArray.add(outputs);
	}
	
	/**
	 * Takes in a PSSM and a residue index with that pssm, and adds a set of inputs
	 * to this training set.
	 * 
	 * @param pssm The PSSM from which to obtain the inputs.
	 * @param resindex The index of the residue to get the inputs about.
	 */
	private void addInputInstance(PSSM pssm, int resindex) {
		// Use the window of amino acids around the residue, as a basis for 
		// training set inputs.  We will create a record of information 
		// from the PSSM for each amino acid at that location (in other words, 
		// the number of amino acids in the window times the number of 
		// structures reported in the PSSM).
		double inputs[] = new double[NUM_INPUTS];
		
		// The window is centred on resindex: with WINDOW_SIZE 9, resindex 0 covers i = -4..4, and
		// positions -4..-1 fall off the PSSM and are filled as gaps.
		for(int i  = resindex - MIDDLERES; i < resindex - MIDDLERES + WINDOW_SIZE; i++) {
			
			PredictionScore score = new PredictionScore();
			
			// If we are off of the end of the PSSM, then add a gap 
			if(i < 0 || i >= pssm.length()) {
				score.gap = 1.0D;
			} else {
				// If we are not off of the end of the PSSM then get the 
				// values of the HSCG 
				score.helix = pssm.get(i,1);
				score.strand = pssm.get(i, 2);
				score.coil = pssm.get(i, 3);
				// Only residues inside the PSSM depend on this flag; positions off either end
				// always get gap 1.0.
				if(m_useGapInTrainingSet) {
					score.gap = pssm.get(i, 0);
				}
			}
			
			// that is, (i + MIDDLERES - resindex)*4 = 
			// (total distance from the current residue) * (size of the vector)
			int index = (((i + MIDDLERES - resindex)*4));
			inputs[index+1] = score.helix;
			inputs[index+3] = score.coil;
			inputs[index+2] = score.strand;
			inputs[index+0] = score.gap;
		}

		// Add the inputs to the training set.
		inputArray.add(inputs);
	}

	/**
	 * Read in a training set from a stream.
	 */
	@Override
	public void readFromStream(InputStream aInputStream) throws IOException {

		BufferedReader bufReader = new BufferedReader(new InputStreamReader(aInputStream));
			
		String line = null;
			
	    while((line = bufReader.readLine()) != null){
	    	String vals[] = line.split(";");
	    	
	    	double inputInstance[] = new double[NUM_INPUTS];
	    	
	    	double outputInstance[] = new double[NUM_OUTPUTS];
	    	
	    	// Each line needs exactly NUM_INPUTS + NUM_OUTPUTS (36 + 4 = 40) fields. An empty line
	    	// splits to one field and throws, and split drops trailing empty fields, so a line
	    	// ending in ";;" comes up short.
	    	if(vals.length != (NUM_INPUTS+NUM_OUTPUTS))
	    		throw new IllegalStateException("Training set not in correct format - data does not match the number of inputs and outputs (values = " + vals.length + ")");
	    	
	    	for(int i  = 0; i < vals.length; i++) {
	    		// A non-numeric field throws NumberFormatException out of this method, leaving the
	    		// lines read so far in the set.
	    		double val = Double.parseDouble(vals[i]);
	    		if(i < NUM_INPUTS) inputInstance[i] = val;
	    		else outputInstance[i-NUM_INPUTS] = val;
	    	}
	    	
			double max = 0;
			int j;
			
			for(j = 0; j < 4; j++) {
				if(outputInstance[j] > max) max = outputInstance[j];
			}
			
			// randomly drop about half of the instances whose dominant output is gap
			if(max == outputInstance[0] && !(Math.random() < 0.5)) { continue; }
			
		    inputArray.add(inputInstance);
		    outputArray.add(outputInstance);
		    
	    } // Foreach line
	    // Checked only when assertions are enabled.
	    assert(inputArray.size() == outputArray.size());
		
	}

	/**
	 * Save the meta-data that this training set processed
	 * for building the training set.
	 */
	public void saveMetaDataToFile(String filename) {
		
		try { 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			DOMImplementation impl = db.getDOMImplementation();
			Document doc = impl.createDocument(null, "training_set_meta_data", null); 
			Element docElem = doc.getDocumentElement();
			
			Date d = new Date();
			
			Attr i = doc.createAttribute("created");
			i.setValue(d.toString());
			docElem.getAttributes().setNamedItem(i);
			
			Iterator<String> iter = m_pssmList.keySet().iterator();
			
			while(iter.hasNext()) {
				String name = iter.next();
				PSSM pssm = m_pssmList.get(name);
				
				Element e = doc.createElement("PSSM");
				e.setAttribute("name", name);
				
				// add the sequence to the structure
				pssm.saveToXML(doc, e);
				
				docElem.appendChild(e);
			}
			
			// Prepare the DOM document for writing
		       Source source = new DOMSource(doc);
		       
		       // Prepare the output file
		       File file = new File(filename);
		       Result result = new StreamResult(file);
		       
		       // Write the DOM document to the file
		       Transformer xformer = TransformerFactory.newInstance().newTransformer();
		       xformer.transform(source, result);
		} 
	
		catch (DOMException e) { 
			e.printStackTrace(); 
	
		} catch (ParserConfigurationException pce) { 
			System.err.println("You need to install JAXP for DOM");
		} catch ( TransformerConfigurationException tce ) {
			tce.printStackTrace();
		} catch ( TransformerException te ) {
			te.printStackTrace();
		}
	}
	
	/**
	 * Reads in a meta-data for the current training set.
	 * 
	 * @param filename Filename to read from.  Also, a path could be given here.
	 * 
	 * @throws IOException Throws an IO exception if there was a problem reading the 
	 * file.
	 */
	public void readMetaDataFromFile(String filename) throws IOException {

		try { 
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			Document doc = db.parse(filename);
			Element docElem = doc.getDocumentElement();
			
			for(int i = 0; i < docElem.getChildNodes().getLength(); i++) {
				
				Node n = docElem.getChildNodes().item(i);
				
				PSSM pssm = PSSM.readFromXMLNode(n); 
				
				// Each child of the root is keyed by its name attribute; a repeated name
				// overwrites the earlier entry.
				m_pssmList.put(n.getAttributes().getNamedItem("name").getNodeValue(), pssm);
				
			}

		} 
	
		catch (DOMException e) { 
			e.printStackTrace(); 
	
		} catch (ParserConfigurationException pce) { 
			System.err.println("You need to install JAXP for DOM");
		} catch ( SAXException se ) {
			se.printStackTrace();
		}

		
	}


} // class ConsensusTrainingSet
