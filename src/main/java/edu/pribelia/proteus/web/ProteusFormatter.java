/*
 * Renders protein sequences, secondary-structure predictions, per-residue scores and alignments as
 * HTML fragments laid out in rows of SEQ_LEN columns. The public print methods cut their input
 * into blocks. They prefix each row with a position label six characters wide, then pass each
 * block of structure annotation to formatPrediction. formatPrediction colours runs of identical
 * state letters through getColor and, for transmembrane output, rewrites the letters through
 * getTMResidue. The alignment printers first drop columns: shared gaps, query gaps, or columns
 * past the shortest homolog, so that sequence, structure and score strings stay column-aligned
 * before they are sliced. All members are static and no state is kept between calls.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;

import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;

public class ProteusFormatter {
	/**
	 * Number of residues or alignment columns per output row; every block loop steps by this
	 * value.
	 */
	private static final int SEQ_LEN = 60;

	/**
	 * HTML colour values for the font tags, chosen per state letter by getColor; any letter
	 * without a mapping is drawn in DEFAULT_COLOR.
	 */
	public static final String BETA_COLOR = "blue";
	public static final String HELIX_COLOR = "red";
	public static final String TM_COLOR = "green";
	public static final String DEFAULT_COLOR = "black";
	public static final String CLEAVAGE_SITE_COLOR = "#8000FF";		// nice purple
	public static final String SIGNAL_COLOR = "#FF00FF";

	/**
	 * Builds one block per 60 residues: the numbered sequence row, the coloured prediction row
	 * and, when printScore is set and the sequence carries scores, a score row.
	 */
	public static String printFormattedSequence(
			StructureAnnotatedSequence sequence, boolean isTM, boolean isBBTM,
			boolean printScore) {
		assert sequence != null;

		StringBuilder result = new StringBuilder(
				"<font color = \"black\">");

		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

		_space = _space.intern();

		// j is the 1-based first position of the block; a sequence of 130 residues gives blocks
		// starting at 1, 61 and 121.
		for (int j = 1; j <= sequence.length(); j+=SEQ_LEN) {
			result.append("<code>");
			// Pads the label to a width of six characters: three spaces, the digit, space and a
			// space for 1, two spaces and two digits for 10, and so on. From 10000 upward no label
			// is appended.
			if (j<10)
				result.append("&nbsp;&nbsp;&nbsp;" + j + " &nbsp;");
			else if (j<100)
				result.append("&nbsp;&nbsp;" + j + " &nbsp;");
			else if (j<1000)
				result.append("&nbsp;" + j + " &nbsp;");
			else if (j<10000)
				result.append(j + " &nbsp;");
			// Inclusive 1-based end of the block, clipped to the sequence; in the 130 example the
			// last block ends at 130, not 180.
			int length = j+SEQ_LEN-1;
			if (sequence.length() < length) length = sequence.length();
			result.append("<font color = \"black\">" + sequence.subStr(j, length) + " " + length + "</font><br>\n");
			result.append(_space);
			result.append("</code>");

			result.append("<code>\n" +
					formatPrediction(
							sequence.getStructureAnnotation().subList(j, length),
							isTM, isBBTM) +
					"\n</code>\n");

			// The score string is 0-based, so substring(j-1, length) covers the same residues as
			// subStr(j, length).
			if (printScore && sequence instanceof ScoreAnnotatedSequence) {
				result.append("<code>" +
						_space + " ");
				result.append(
						formatScore(
								((ScoreAnnotatedSequence)sequence).getScoresAsStr().substring(j-1,
										length)));
				result.append("</code><br>\n");
			}
			result.append("<br>\n");
		}

		return result.toString();
	}

	private static String formatScore(String score) {
		return score;
	}

	/**
	 * Maps a state letter to its colour. Lowercase 'c' can only reach here from the "Sc" rewrite
	 * in formatPrediction, because everything else has been uppercased.
	 */
	private static String getColor(char residue) {
		switch (residue) {
		case 'H':
			return HELIX_COLOR;
		case 'B':
		case 'E':
			return BETA_COLOR;
		case 'T':
			return TM_COLOR;
		case 'S':
			return SIGNAL_COLOR;
		case 'c':
			return CLEAVAGE_SITE_COLOR;
		default:
			return DEFAULT_COLOR;
		}
	}

	/**
	 * Any exception, including the IllegalArgumentException that getTMResidue throws for an
	 * unknown letter, is printed and turned into an empty string.
	 */
	public static String formatPrediction(SymbolList structure,
			boolean isTM, boolean isBBTM) {
		try {
			String structureStr = structure.seqString();
			return formatPrediction(structureStr, isTM, isBBTM);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String formatPrediction(String structureStr, boolean isTM,
			boolean isBBTM) {
		// Uppercasing must come before the "SC" rewrite, otherwise the lowercase 'c' it produces
		// would be uppercased again.
		structureStr = structureStr.toUpperCase();

		StringBuilder result = new StringBuilder();

		// Marks the first non-signal residue after a signal stretch as a cleavage site: "SSCC"
		// becomes "SScC", so one residue is coloured purple.
		structureStr = structureStr.replace("SC", "Sc");

		if (isBBTM) {
			// In barrel mode every E is recoloured as B (beta). With isTM also set, getTMResidue
			// turns that B back into the letter E.
			structureStr = structureStr.replace("E", "B");
		}

		// Opens the first font tag outside the loop so the loop only has to close and reopen tags
		// at each change of letter.
		char firstChar = structureStr.charAt(0);
		result.append("<font color = \"" +
				getColor(firstChar) +
				"\">" +
				(isTM ? getTMResidue(firstChar) : firstChar));

		for (int i = 1; i < structureStr.length(); i++) {
			char residue = structureStr.charAt(i), previous = structureStr.charAt(i-1);
			// A new tag starts only when the raw letter changes, so "HHEE" produces one red run
			// "HH" and one blue run "EE" rather than four tags.
			if (residue != previous) {
				result.append("</font><font color = \"" +
						getColor(residue) +
						"\">");
			}

			if (isTM) {
				result.append(getTMResidue(residue));
			} else {
				result.append(residue);
			}

			// Adds a source line break after every 60th character; the string index i counts from
			// 0, so the break falls after the 61st, 121st and later characters.
			if (i % SEQ_LEN == 0) result.append("\n");
		}
		result.append("<br>");

		result.append("</font>\n");

		return result.toString();
	}

	/**
	 * Transmembrane letter mapping: H becomes T, B and E swap, and gap marks and the other known
	 * letters pass through. A space becomes '-' and any other character throws.
	 */
	private static char getTMResidue(char residue) {
		switch (residue) {
		case ' ':
			return '-';
		case '-':
		case '~':
			return residue;
		case 'B':
			return 'E';
		case 'C':
			return 'C';
		case 'E':
			return 'B';
		case 'H':
			return 'T';			// switching to T for TM
		case 'S':
			return 'S';
		case 'T':
			return 'T';
		case 'c':
			return 'c';
		default:
			throw new IllegalArgumentException(residue + " not implemented");
		}
	}

	public static String printSequence(Sequence sequence) {
		String seqString = sequence.seqString();
		return printSequence(seqString);
	}

	/**
	 * Splits plain text into lines of 60 characters, each followed by <br>; the text is not
	 * escaped.
	 */
	public static String printSequence(String seqString) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < seqString.length(); i+=SEQ_LEN) {
			int length = i+SEQ_LEN;
			if (seqString.length() < length) length = seqString.length();
			result.append(seqString.substring(i, length));
			result.append("<br>\n");
		}
		return result.toString();
	}

	/**
	 * With "xgi|123|abc", start points at the '|' after "gi" and end at the next '|'. The output
	 * is the escaped "xgi|", then a protein-viewer anchor whose text is "123", then the escaped
	 * "|abc".
	 */
	public static String formatDescription(String description) {
		/* add <a> tag to gi for ncbi blast */
		if (description.indexOf("gi|") == -1) {
			return escapeHtml(description);
		} else {

			int start = description.indexOf("gi|") + 2;
			int end = description.indexOf("|", start+1);

			String link = escapeHtml(description.substring(start+1, end));

			StringBuilder result = new StringBuilder();

			result.append(escapeHtml(description.substring(0, start+1)));

			result.append("<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=protein&val=" +
					link + "\">" + link + "</a>");

			result.append(escapeHtml(description.substring(end)));

			return result.toString();
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities so names and descriptions cannot
	 * inject markup into the page.
	 */
	private static String escapeHtml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Pairwise alignment view: a query row, a homolog row and the homolog's coloured structure row
	 * per block. The first block carries the labels QUERY and the homolog name instead of numbers.
	 */
	public static String printAlignment(GappedStructureAnnotatedSequence query,
			GappedStructureAnnotatedSequence homolog, boolean isTM, boolean isBBTM) {
		String querySeq = query.seqString();
		query.getStructureAnnotation();

		String homologSeq = homolog.seqString();
		SymbolList homologStruct = homolog.getStructureAnnotation();

		StringBuilder result = new StringBuilder();

		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";

		/* remove gaps that are common to both sequences */
		StringBuilder buf1 = new StringBuilder();
		StringBuilder buf2 = new StringBuilder();
		StringBuilder buf3 = new StringBuilder();
		String homologStructStr = homologStruct.seqString();

		// The loop reads both sequences and the homolog structure at every column up to the longer
		// string, so all three must be the same length.
		for (int i = 0; i < Math.max(querySeq.length(), homologSeq.length()); i++) {
			char qChar = querySeq.charAt(i);
			char hChar = homologSeq.charAt(i);

			// Keeps a column unless both rows hold a gap mark ('-' or '~'); the structure column
			// is copied alongside so it stays aligned with the homolog.
			if (!((qChar == '-' || qChar == '~') && (hChar == '-' || hChar == '~'))) {
				buf1.append(qChar);
				buf2.append(hChar);
				buf3.append(homologStructStr.charAt(i));
			}
		}

		querySeq = buf1.toString();
		homologSeq = buf2.toString();
		homologStructStr = buf3.toString();

		for (int i = 0; i < Math.max(querySeq.length(), homologSeq.length()); i+=SEQ_LEN) {
			int j = i+1;

			// The first block is labelled QUERY instead of a position. Later labels are column
			// numbers, which count gap columns too.
			if (i == 0)				// no number for gaps in query start
				result.append("<b>QUERY</b>\n");
			else if (j<10)
				result.append("&nbsp;&nbsp;&nbsp;" + j + " &nbsp;");
			else if (j<100)
				result.append("&nbsp;&nbsp;" + j + " &nbsp;");
			else if (j<1000)
				result.append("&nbsp;" + j + " &nbsp;");
			else if (j<10000)
				result.append(j + " &nbsp;");
			int length = i+SEQ_LEN;
			if (querySeq.length() < length) length = querySeq.length();
			result.append(querySeq.substring(i, length));
			// Prints the last column index of the block, not a residue count.
			result.append(" " + length);
			result.append("<br>\n");
			if (i == 0) // add name
			{
				String name = homolog.getName();
				String suffix = "";
				// Names are cut or padded towards five characters so the rows line up under the
				// QUERY label.
				if (name.length() > 5)
					name = name.substring(0,5);
				else if (name.length()<5)
					suffix = "&nbsp;";
				result.append("<b>" + escapeHtml(name) + suffix + "</b>\n");
			}
			else {
				result.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
			}

			// Length is narrowed to the homolog before its sequence and structure are sliced.
			if (homologSeq.length() < length)
				length = homologSeq.length();
			result.append(homologSeq.substring(i, length));

			result.append("<br>\n");

			result.append(_space);
			// The structure string has the same columns removed as the sequences.
			result.append(formatPrediction(
					homologStructStr.substring(i, length),
							isTM, isBBTM));
			result.append("<br><br>\n");
		}

		return result.toString();
	}


	/**
	 * Pads s with copies of pad up to |n| characters, on the right when n is positive and on the
	 * left when it is negative. For example pad(7, -3, "0") gives "007", and an input already at
	 * least |n| long is returned unchanged.
	 */
	public static String pad(Object s, int n, String pad)
	{
		String padding = "";
		int len = Math.abs(n) - s.toString().length();
		if (len < 1)
			return s.toString();
		for (int i=0; i<len; i++)
			padding += pad;
		if (n < 0)
			return padding + s;
		else
			return s + padding;
	}

	/**
	 * Multiple-alignment view: the query row followed by a name, sequence row and structure row
	 * for each homolog in every block.
	 */
	public static String printAlignment(
			GappedStructureAnnotatedSequence query,
			List<GappedStructureAnnotatedSequence> alignedHomologs,
			boolean isTM,
			boolean isBBTM) {
		// Every 'X' in the sequences and structure strings is turned into a gap mark before the
		// columns are compared.
		String querySeq = query.seqString().replace('X', '-');
		String queryStruct = query.getStructureAnnotation().seqString().replace('X', '-');

		StringBuilder result = new StringBuilder();

		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";

		List<String> alignedHomologStrings = new ArrayList<String>();
		List<String> alignedStructStrings = new ArrayList<String>();

		for (GappedStructureAnnotatedSequence sequence :
					alignedHomologs) {
			alignedHomologStrings.add(
					sequence.seqString().replace('X', '-'));
			alignedStructStrings.add(
					sequence.getStructureAnnotation().seqString().replace('X', '-'));
		}

		/* copy columns until a homolog runs out */
		StringBuilder queryStringBuffer = new StringBuilder();
		StringBuilder queryStructStringBuffer = new StringBuilder();

		StringBuilder[] bufList = new StringBuilder[alignedHomologStrings.size()];
		StringBuilder[] structBufList = new StringBuilder[alignedHomologStrings.size()];

		// Copies columns only while every homolog still has one; the query and its structure are
		// appended once per column, on the pass for homolog 0.
		for (int i = 0; i < querySeq.length(); i++) {
			boolean done = false;
			for (int seqID = 0; seqID < alignedHomologStrings.size(); seqID++) {
				if (bufList[seqID] == null)
					bufList[seqID] = new StringBuilder();
				if (structBufList[seqID] == null)
					structBufList[seqID] = new StringBuilder();

				char qChar = querySeq.charAt(i);
				char qStructChar = queryStruct.charAt(i);
				String seqString = alignedHomologStrings.get(seqID);
				String structString = alignedStructStrings.get(seqID);

				/*
				 * the homolog may be shorter than the query
				 */
				if (i >= seqString.length()) {
					done = true;
				} else {
					char hChar = seqString.charAt(i);
					char sChar = structString.charAt(i);

					if (seqID == 0) {
						queryStringBuffer.append(qChar);
						queryStructStringBuffer.append(qStructChar);
					}

					bufList[seqID].append(hChar);
					structBufList[seqID].append(sChar);

				}
			}

			// Stops at the first column where any homolog has run out, so the trimmed strings are
			// as long as the shortest homolog.
			if (done) break;
		}

		alignedHomologStrings.clear();
		for (StringBuilder buf : bufList) alignedHomologStrings.add(buf.toString());
		alignedStructStrings.clear();
		for (StringBuilder buf : structBufList) alignedStructStrings.add(buf.toString());
		querySeq = queryStringBuffer.toString();

		for (int i = 0; i < querySeq.length(); i += SEQ_LEN) {
			if (i == 0)				// no number for gaps in query start
				result.append("<b>QUERY</b>\n");
			else {
				/*
				 * count residues below
				 */
				int resCount = 0;

				// The label counts non-gap query characters in columns 0 through i, so a block
				// starting at column 60 that has 5 gaps before it is labelled 56.
				for (int k = 0; k < i + 1; k++) {
					if (!ProteusTools.isGap(querySeq.charAt(k)))
						resCount++;
				}

				if (resCount<10)
					result.append("&nbsp;&nbsp;&nbsp;" + resCount + " &nbsp;");
				else if (resCount<100)
					result.append("&nbsp;&nbsp;" + resCount + " &nbsp;");
				else if (resCount<1000)
					result.append("&nbsp;" + resCount + " &nbsp;");
				else if (resCount<10000)
					result.append(resCount + " &nbsp;");
			}
			int length = i + SEQ_LEN;
			if (querySeq.length() < length) length = querySeq.length();

			result.append(querySeq.substring(i, length));
			{
				/*
				 * count residues for query
				 */

				int resCount = 0;

				// The number at the row end counts query residues through the block's last column,
				// so gaps do not advance it.
				for (int k = 0; k < length; k++) {
					if (!ProteusTools.isGap(querySeq.charAt(k)))
						resCount++;
				}

				result.append(" " + resCount);
			}
			result.append("<br>\n");

			// length is narrowed in place and carries over to the following homologs of the same
			// block.
			for (int seqId = 0; seqId < alignedHomologs.size(); seqId++) {
				String name = alignedHomologs.get(seqId).getName();
				String suffix = "";
				if (name.length() > 5)
					name = name.substring(0,5);
				else if (name.length() < 5)
					suffix = "&nbsp;";

				result.append("<b>" + escapeHtml(name) + suffix + "</b>\n");

				if (alignedHomologStrings.get(seqId).length() < length)
					length = alignedHomologStrings.get(seqId).length();
				if (i < length) {
					result.append(alignedHomologStrings.get(seqId).substring(i, length).replace('X', '-'));
					result.append("<br>\n");

					result.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ");
					// '-' in the structure is changed to '~' before colouring; getTMResidue passes
					// '~' through unchanged.
					result.append(formatPrediction(alignedStructStrings.get(seqId).substring(i, length).replace('-', '~'), isTM, isBBTM));
				}
			}

			result.append("<br><br>\n");
		}

		return result.toString();
	}

	/**
	 * Like printFormattedSequence, but adds a row of '*' marks over residues that at least one
	 * homolog covers, and always prints the scores.
	 */
	public static String printFormattedSequenceWithHomologyIndicator(
			ScoreAnnotatedSequence sequence,
			GappedStructureAnnotatedSequence gappedQuery,
			List<GappedStructureAnnotatedSequence> gappedHomologs,
			Boolean isTM,
			Boolean isBBTM) {
		assert sequence != null;

		String query = gappedQuery.seqString();
		List<String> homologs = new ArrayList<String>(gappedHomologs.size());
		String element;
		for (GappedStructureAnnotatedSequence s : gappedHomologs)
			if (!s.getName().equals("QUERY")) {
				element = s.seqString();
				element = element.replaceAll("X", "-");
				homologs.add(element);
			}

		/* remove cols where the query has a gap */
		StringBuilder querySequenceBuffer = new StringBuilder();
		StringBuilder homologBuffer = new StringBuilder();

		for (int seqID = 0; seqID < homologs.size(); seqID++) {
			homologBuffer.setLength(0);
			// Same equal-length requirement as the pairwise alignment. The query is rebuilt only
			// on the first homolog's pass; every homolog drops the same query-gap columns.
			for (int i = 0; i < Math.max(query.length(), homologs.get(seqID).length()); i++) {
				char qChar = query.charAt(i);
				char hChar = homologs.get(seqID).charAt(i);

				if (!(qChar == '-' || qChar == '~')) {
					if (seqID == 0)
						querySequenceBuffer.append(qChar);

					homologBuffer.append(hChar);
				}
			}
			homologs.set(seqID, homologBuffer.toString());
		}
		query = querySequenceBuffer.toString();
		// The query has lost its gap columns by now, so the only gaps left are former 'X' residues
		// turned into '-' here.
		query = query.replaceAll("X", "-");

		/** overlappingRegions contains the marks that indicate the overlapping regions in the sequence */
		StringBuilder overlappingRegions = new StringBuilder();
		// A column gets '*' when the query has a residue there and any homolog also has one. A
		// homolog shorter than i never marks the column.
		for (int i = 0; i < query.length(); i++) {
			char character = ' ';
			for (String homolog : homologs) {
				if ( query.charAt(i) != '-'
						&& query.charAt(i) != '~'
						&& homolog.length() > i
						&& homolog.charAt(i) != '-'
						&& homolog.charAt(i) != '~') {
					character = '*';
					break;
				}
			}

			overlappingRegions.append(character);
		}

		StringBuilder result = new StringBuilder(
		"<font color = \"black\">");

		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

		_space = _space.intern();

		for (int j = 1; j <= sequence.length(); j+=SEQ_LEN) {
			result.append("<code>");
			if (j<10)
				result.append("&nbsp;&nbsp;&nbsp;" + j + " &nbsp;");
			else if (j<100)
				result.append("&nbsp;&nbsp;" + j + " &nbsp;");
			else if (j<1000)
				result.append("&nbsp;" + j + " &nbsp;");
			else if (j<10000)
				result.append(j + " &nbsp;");
			int length = j+SEQ_LEN-1;
			if (sequence.length() < length) length = sequence.length();

			// Requires the overlap string to be at least as long as the scored sequence; spaces
			// become &nbsp; so the marks keep their columns in HTML.
			String overlapStr = overlappingRegions.substring(j-1, length);
			overlapStr = overlapStr.replaceAll(" ", "&nbsp;");
			result.append("<font color = \"black\">" + overlapStr + " " + length + "</font><br>\n");
			// Six blank columns, the same width as the position labels, so the sequence row starts
			// under the overlap row.
			result.append(_space+ "&nbsp;");
			result.append("<font color = \"black\">" + sequence.subStr(j, length) + "</font><br>\n");
			result.append(_space);
			result.append("</code>");

			result.append("<code>\n" +  formatPrediction(
							sequence.getStructureAnnotation().subList(j, length),
							isTM, isBBTM) + "\n</code>\n");
			result.append("<code>" + _space + " ");
			result.append(formatScore(sequence.getScoresAsStr().substring(j-1,
									length)));
			result.append("</code><br>\n");

			result.append("<br>\n");
		}

		return result.toString();
	}
}
