/*
 * Loads an integer weight table for residue pairs from data/wt.rbo2 and answers lookups by
 * one-letter char, String or Symbol. The file path is resolved against the working directory.
 * getInstance builds the single instance on its first call, reading the file into a map from row
 * label to a map from column label to weight; later calls reuse that instance. The char and Symbol
 * lookups both reduce to the String one.
 */
package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.util.ProteusTools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.symbol.Symbol;

/**
 * Simple class to load a residue weight matrix from a file. Allow residue
 * types to be specified as chars, Strings or symbols
 */
public class WeightMatrix {
	private static WeightMatrix instance = null;
	
	private static final int WT_MAT_DIM = 32;
	private static final String WT_MAT_FILE = "data/wt.rbo2";

	private Map data = null;
	
	private WeightMatrix() throws IOException {
		loadMatrix();
	}
	
	public static WeightMatrix getInstance() throws IOException {
		if (instance == null) {
			instance = new WeightMatrix();
		}
		
		return instance;
	}
	
	private void loadMatrix() throws IOException {
		this.data = new HashMap();
		BufferedReader reader = new BufferedReader(new FileReader(WT_MAT_FILE));
		try {
			readWeightMatrix(reader);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * After the ignored first line, the second line gives the column labels. Each later line gives
	 * a row label followed by integers. The integer in token col is stored under headers[col], so
	 * header and data tokens line up by index.
	 */
	private void readWeightMatrix(BufferedReader reader) throws IOException {
		// read and ignore 1st line
		reader.readLine();
		
		String line = null;
		String headerLine = reader.readLine();
		assert headerLine != null;
		
		String[] headers = headerLine.split("\\s+");
		
		int row = 1;
		
		while ((line = reader.readLine()) != null) {
			String[] tokens = line.split("\\s+");
			
			Map rowData = new HashMap();
			this.data.put(tokens[0], rowData);
			
			for (int col = 1; col < tokens.length; col++) {
				int value = Integer.parseInt(tokens[col]);
				
				rowData.put(headers[col], new Integer(value));
			}
			
			row++;
		}
	}
	
	/**
	 * Tries row res2 at column res1, then row res1 at column res2, so a table filled on one side
	 * of the diagonal answers both orders. Example: if only row L holds column A, get("A","L")
	 * hits directly and get("L","A") uses the fallback. A missing row or missing pair throws a
	 * NullPointerException.
	 */
	public int get(String res1, String res2) {
		Integer rv = (Integer) ((Map) data.get(res2)).get(res1);
		
		if (rv == null) {
			return ((Integer) ((Map) data.get(res1)).get(res2)).intValue();
		} else {
			return rv.intValue();
		}
	}
	
	public int get(char res1, char res2) {
		return get(String.valueOf(res1), String.valueOf(res2));
	}
	
	public static void main(String[] arg) {
		try {
			WeightMatrix wt = getInstance();
			
			System.out.println("Weight(A, A) = " + wt.get('A', 'A'));
			System.out.println("Weight(A, L) = " + wt.get('A', 'L'));
			System.out.println("Weight(L, A) = " + wt.get('L', 'A'));
			System.out.println("Weight(Y, R) = " + wt.get('Y', 'R'));
			System.out.println("Weight(W, M) = " + wt.get('W', 'M'));
			System.out.println("Weight(E, S) = " + wt.get('E', 'S'));
			System.out.println("Weight(E, W) = " + wt.get('E', 'W'));
			System.out.println("Weight(F, F) = " + wt.get('F', 'F'));
			System.out.println("Weight(M, R) = " + wt.get('M', 'R'));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int get(Symbol res1, Symbol res2) throws BioException {
		char sRes1 = convertToChar(res1);
		char sRes2 = convertToChar(res2);
		
		return get(sRes1, sRes2);
	}
	
	/**
	 * ProteusTools maps the Symbol to its one-letter code, and this method passes on the
	 * BioException that call declares.
	 */
	private char convertToChar(Symbol res) throws BioException {
		return ProteusTools.convertToChar(res);
	}
}
