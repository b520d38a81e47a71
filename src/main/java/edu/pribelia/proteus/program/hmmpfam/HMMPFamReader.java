package edu.pribelia.proteus.program.hmmpfam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

import org.biojava.bio.seq.Sequence;

/**
 * Reads the signal-peptide cleavage site from hmmpfam (HMMER 2) output.
 */
public class HMMPFamReader
{
    /**
     * Finds the "Parsed for domains:" table and returns the seq-t column (the last residue of the
     * domain) of its first row, or null when the table says "[no hits above thresholds]".
     *
     * @param seq the searched sequence (not used to bound the site)
     * @param r hmmpfam's output
     * @throws ParseException when the output has no such table or its row cannot be read
     */
    public Integer parseSignalOutput(Sequence seq, Reader r) throws ParseException
    {
        BufferedReader reader = new BufferedReader(r);
        int lineNo = 0;
        try
        {
            String line;
            while ((line = reader.readLine()) != null && !line.startsWith("Parsed for domains:"))
                lineNo++;
            // The two header lines ("Model  Domain ..." and its dashes) come before the rows.
            while ((line = reader.readLine()) != null
                    && (line.startsWith("Model") || line.startsWith("--")))
                lineNo++;
            lineNo++;
            if (line == null)
                throw new ParseException("No \"Parsed for domains\" table in hmmpfam output", lineNo);
            if (line.contains("[no hits above thresholds]"))
                return null;
            // Columns: model, domain, seq-f, seq-t, ...
            String[] columns = line.trim().split("\\s+");
            if (columns.length < 4)
                throw new ParseException("Cannot read the domain row: " + line, lineNo);
            return Integer.valueOf(columns[3]);
        }
        catch (IOException e)
        {
            throw new ParseException("Cannot read hmmpfam output: " + e, lineNo);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("seq-t is not a number: " + e.getMessage(), lineNo);
        }
    }
}
