/*
 * Reads the substitution matrix named by the "structureMatrix" setting of the THRIFTY config from
 * the directory in the BLASTMAT environment variable. It wraps the text in a MatrixEditor and
 * prints it, either unchanged or after modifyTo9StateMatrix.
 */
package edu.pribelia.proteus.program.thrifty.test;

import edu.pribelia.proteus.program.thrifty.MatrixEditor;
import edu.pribelia.proteus.program.transsec.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.TestCase;

public class TestMatrixEditor extends TestCase {
	public void test() throws IOException {
		MatrixEditor editor = getMatrix();
		System.out.println(editor.toString());
	}

	private MatrixEditor getMatrix() throws IOException {
		Config config = Config.getConfig("THRIFTY", "config/thrifty.xml");
		// If BLASTMAT is unset, getenv returns null and this File constructor throws
		// NullPointerException before the existence check runs.
		File blastDataDir = new File(System.getenv("BLASTMAT"));
		if (!blastDataDir.exists())
			throw new IllegalStateException("Blast data directory does not exist: BLASTMAT = "
					+ System.getenv("BLASTMAT"));
		String matrix = config.getStringValue("structureMatrix");
		File matrixFile = new File(blastDataDir, matrix);
		BufferedReader reader = new BufferedReader(new FileReader(matrixFile));
		StringBuilder originalMatrix = new StringBuilder();
		String line;
		// readLine drops line terminators, so '\n' is added back to keep the matrix rows separate.
		while ((line = reader.readLine()) != null)
			originalMatrix.append(line).append('\n');
		reader.close();
		MatrixEditor editor = new MatrixEditor(originalMatrix);
		return editor;
	}

	public void testModify() throws IOException {
		MatrixEditor matrix = getMatrix();
		matrix.modifyTo9StateMatrix();
		System.out.println(matrix.toString());
	}
}
