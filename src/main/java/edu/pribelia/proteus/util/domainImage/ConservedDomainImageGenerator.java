package edu.pribelia.proteus.util.domainImage;

import edu.pribelia.proteus.program.transsec.test.TransSecTest;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

/**
 * This class creates the image that shows the alignment of conserved
 * domains.
 * 
 */
public class ConservedDomainImageGenerator {

	/**
	 * Aligned sequences to render
	 */
	private List<GappedStructureAnnotatedSequence> alignedSequences;

	/**
	 * Line width
	 */
	final static int LINE_WIDTH = 7;

	/**
	 * Constructor
	 * 
	 * @param alignedSequences
	 *            aligned sequences to render
	 */
	public ConservedDomainImageGenerator(
			List<GappedStructureAnnotatedSequence> alignedSequences) {
		// Java checks assertions only when they are enabled with -ea; otherwise a null list is
		// stored and fails later in createImage.
		assert alignedSequences != null : "Aligned sequences are null";

		this.alignedSequences = alignedSequences;
	}

	/**
	 * Test code
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		SeqSeeDB db = SeqSeeDB.getInstance();

		try {
			Sequence sequence = db.getSequence(0);
			List<GappedStructureAnnotatedSequence> homologousSequences = TransSecTest
					.getHomologousSequences(sequence);

			ConservedDomainImageGenerator generator = new ConservedDomainImageGenerator(
					homologousSequences);

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(sequence.getName() + ".png");
				generator.createImage(out, 800);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			for (GappedStructureAnnotatedSequence s : homologousSequences)
				System.out.println(s);
		} catch (BioException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generate the image showing conserved domains
	 * 
	 * @param outputStream
	 *            output stream to write image to
	 * @param width
	 *            image width
	 */
	public void createImage(OutputStream outputStream, int width) {
		assert alignedSequences != null : "Aligned sequences are null";

		// One 17-pixel row for the query bar plus one per sequence, so 3 sequences give 68 pixels.
		int imageHeight = (alignedSequences.size() + 1) * 17;

		BufferedImage bufferedImage = new BufferedImage(width, imageHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = bufferedImage.createGraphics();

		// Initialize arrays for each annotated sequence
		int[] starts = new int[alignedSequences.size()];
		int[] ends = new int[alignedSequences.size()];

		// Iterate over each annotated sequence
		for (int i = 0; i < alignedSequences.size(); i++) {
			GappedStructureAnnotatedSequence sequence = alignedSequences.get(i);

			// Gap bounds are found once, before drawing, so each row's bar and both position
			// labels use the same values.
			starts[i] = sequence.firstNonGap();
			ends[i] = sequence.lastNonGap();
		}

		// Paint in white background
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, width, imageHeight);

		// Get the font
		Font font = new Font("Arial", Font.PLAIN, 9);
		g2d.setFont(font);

		// Retrieve font metrics
		FontMetrics fontMetrics = g2d.getFontMetrics();
		// The ascent serves as the text height, so the first baseline at y = ascent keeps QUERY
		// inside the top row.
		int fontHeight = fontMetrics.getAscent();

		// Other initializing variables
		int y = fontHeight, xIndentation, lineSpaceBuffer;
		String label;

		// Reserve room on the left for the labels
		label = "QUERY";
		// Fixed label column measured from a sample string; names are drawn from x 0 and bars
		// start at this offset.
		xIndentation = fontMetrics.stringWidth("1WWWW");
		lineSpaceBuffer = fontHeight + LINE_WIDTH;

		// Paint in query label
		g2d.setColor(Color.BLUE);
		g2d.drawString(label, 0, y);

		g2d.fillRect(xIndentation, 1, width, LINE_WIDTH);

		// Get the first sequence to determine its length
		if (alignedSequences.size() != 0) {
			GappedStructureAnnotatedSequence sequence = alignedSequences.get(0);
			int sequenceLength = sequence.length();

			// Draw each aligned sequence
			for (int currChain = 0; currChain < alignedSequences.size(); currChain++) {
				// Scales alignment positions to pixels using the first sequence's length, e.g.
				// (800 - 40) / 380 = 2.0, so start 10 maps to 20 pixels.
				double lengthUnit = (double) (width - xIndentation) / sequenceLength;

				int startSpace = (int) (starts[currChain] * lengthUnit);
				int endSpace = (int) (ends[currChain] * lengthUnit);

				sequence = alignedSequences.get(currChain);

				// Paint in the aligned region
				g2d.setColor(Color.GREEN);
				g2d.fillRect(xIndentation + startSpace, lineSpaceBuffer
						* (currChain + 1), endSpace - startSpace,
						LINE_WIDTH);

				g2d.setColor(Color.BLACK);
				label = sequence.getName();
				// Text baselines sit half a row below each bar: with lineSpaceBuffer 16, row 0 has
				// its bar at 16 and its text at 24.
				g2d.drawString(label, 0, (int) (lineSpaceBuffer * (currChain + 1.5)));

				label = String.valueOf(starts[currChain]);
				g2d.drawString(label, xIndentation + startSpace, (int) (lineSpaceBuffer * (currChain + 1.5)));

				// Right-align the end position label with the end of the region
				label = String.valueOf(ends[currChain]);
				// Subtracting the text width makes the number end where the green region ends.
				int endOffset = fontMetrics.stringWidth(label);
				g2d.drawString(label, xIndentation + endSpace - endOffset, (int) (lineSpaceBuffer * (currChain + 1.5)));
			}
		}

		// Output the image to the output stream
		try {
			// Write errors are only printed, so the caller gets no signal; the stream is left open
			// for the caller to close.
			ImageIO.write(bufferedImage, "png", outputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		g2d.dispose();
	}
}
