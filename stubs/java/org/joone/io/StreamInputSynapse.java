/*
 * Stand-in for the Joone neural network engine, written for this project from its callers.
 */
package org.joone.io;

import java.util.ArrayList;
import java.util.List;

import org.joone.engine.InputPatternListener;

/**
 * A source of input rows, from the first row on, with a column selector: a comma-separated list
 * of 1-based columns ("k") and ranges ("a-b").
 */
public abstract class StreamInputSynapse implements InputPatternListener {

	private static final long serialVersionUID = 1L;

	private int firstRow = 1;
	private String columns;
	/** The 0-based columns the selector names, worked out on first use. */
	private transient int[] selected;

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public void setAdvancedColumnSelector(String columns) {
		this.columns = columns;
		this.selected = null;
	}

	/** All rows of the source, or null. */
	protected abstract double[][] getRows();

	/** Number of rows from the first row on. */
	public int numRows() {
		double[][] rows = getRows();
		return rows == null ? 0 : Math.max(0, rows.length - firstRow + 1);
	}

	/**
	 * @param index 0-based, counted from the first row
	 * @return the selected columns of that row
	 */
	public double[] getRow(int index) {
		double[] row = getRows()[firstRow - 1 + index];
		if (columns == null || columns.trim().length() == 0) {
			return row.clone();
		}
		if (selected == null) {
			List<Integer> picked = new ArrayList<Integer>();
			for (String part : columns.split(",")) {
				String[] ends = part.trim().split("-");
				int from = Integer.parseInt(ends[0].trim());
				int to = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : from;
				for (int c = from; c <= to; c++) {
					picked.add(c - 1);
				}
			}
			selected = new int[picked.size()];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = picked.get(i);
			}
		}
		double[] values = new double[selected.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = row[selected[i]];
		}
		return values;
	}
}
