/*
 * Parses a whitespace-separated letter-by-letter scoring matrix, rewrites its values for nine
 * letters plus '*', and prints it in the same layout. Rows are keyed by their first character in
 * input order, and columns are found through the header, so each letter must appear both as a row
 * and in the header.
 */
package edu.pribelia.proteus.program.thrifty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MatrixEditor {
	String[] header;
	private Map<Character, List<String>> matrix = new LinkedHashMap<Character, List<String>>();

	private static final int SAME_VALUE = 3;
	private static final int G_OTHER = -5;
	
	private static final int DIFFERENT = 1;
	private static final int OTHER_STAR = -11;

	public MatrixEditor(StringBuilder originalMatrix) {
		populate(originalMatrix);
	}
	
	/**
	 * Blank and '#' lines are skipped. A line starting with a space is the header, and the empty
	 * first token from split is dropped. Any other line becomes a row keyed by its first character
	 * and holding its non-empty tokens, and a repeated letter replaces the earlier row.
	 */
	private void populate(StringBuilder matrixStr) {
		BufferedReader reader = new BufferedReader(new StringReader(matrixStr.toString()));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0) continue;
				char c = line.charAt(0);
				if (c == '#') continue;
				else if (c == ' ') {
					header = line.split("\\s+");
					if (header[0].length() == 0) {
						header = Arrays.copyOfRange(header, 1, header.length);
					}
				}
				else {
					List<String> list = new ArrayList<String>();
					matrix.put(c, list);
					String [] values = line.substring(1).split("\\s+");
					for (String s: values) {
						if (s.length() > 0) {
							list.add(s);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Later passes overwrite earlier ones. Each letter ends at 3 with itself, -5 against G, -11
	 * against '*' and 1 against any other non-G letter. '*' with itself scores 1 and every other
	 * cell is 0. G against G keeps 3 because the G pass skips G.
	 */
	public void modifyTo9StateMatrix() {
		fill("0");
		char [] letters = {'A', 'E', 'S', 'F', 'I', 'P', 'L', 'V', 'G'};
		
		for (char c: letters) {
			setValue(c, c, SAME_VALUE);
		}
		for (char c: letters) if (c != 'G') {
			setValue(c, 'G', G_OTHER);
		}
		for (char c: letters) if (c != '*') {
			setValue(c, '*', OTHER_STAR);
		}

		for (char a: letters) if (a != 'G') for (char b: letters)
			if (b != 'G' && a != b) {
				setValue(a, b, DIFFERENT);
			}
		setValue('*', '*', DIFFERENT);

	}

	/**
	 * Sets the value for a pair of letters in both directions
	 */
	private void setValue(char letter1, char letter2, int value) {
		// A letter with no row gives a NullPointerException; a letter absent from the header makes
		// find return -1 when assertions are off, and List.set then throws.
		List<String> list = matrix.get(letter1);
		list.set(find(letter2), String.valueOf(value));
		if (letter1 != letter2) {
			list = matrix.get(letter2);
			list.set(find(letter1), String.valueOf(value));
		}
	}
	
	/**
	 * Fills the matrix with the given value
	 * @param value
	 */
	public void fill(String value) {
		for (Character letter: matrix.keySet()) {
			List<String> row = matrix.get(letter);
			for (int i = 0; i < row.size(); i++) {
				row.set(i, value);
			}
		}
	}

	
	
	/**
	 * Finds the index of the given letter in the matrix header
	 */
	private int find(char letter) {
		assert header != null : "Header is null";
		for (int i = 0; i < header.length; i++) {
			// Compares only the first character of each header token, and the first match wins.
			if (header[i].charAt(0) == letter) return i;
		}
		assert false;
		return -1;
	}
	

	@Override
	public String toString() {
		StringBuilder rv = new StringBuilder();
		// The leading space lines the header up with the one-character row labels; each value is
		// right-aligned in four columns, so "3" prints as "   3".
		rv.append(" ");
		for (String s: header) {
			rv.append(String.format("%4s", s));
		}
		rv.append('\n');
		for (Character letter: matrix.keySet()) {
			List<String> row = matrix.get(letter);
			rv.append(letter);
			for (String value: row) {
				rv.append(String.format("%4s", value));
			}
			rv.append('\n');
		}
		return rv.toString();
	}

	
}
