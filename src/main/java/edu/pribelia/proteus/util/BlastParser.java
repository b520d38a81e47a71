/*
 * Turns BLAST output read as XML into a flat list of protein sequences, one for each aligned
 * subject row. The SAX parser feeds a SeqSimilarityAdapter, which drives a BlastLikeSearchBuilder
 * that collects the search results. parseBlastResult then walks each result, hit and sub-hit,
 * strips gaps from the subject rows and appends them to the caller's list with a short ID and
 * score annotations.
 */
package edu.pribelia.proteus.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.Annotation;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.program.ssbind.BlastLikeSearchBuilder;
import org.biojava.bio.program.ssbind.SeqSimilarityAdapter;
import org.biojava.bio.search.SearchContentHandler;
import org.biojava.bio.search.SeqSimilaritySearchHit;
import org.biojava.bio.search.SeqSimilaritySearchResult;
import org.biojava.bio.search.SeqSimilaritySearchSubHit;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.DummySequenceDB;
import org.biojava.bio.seq.db.DummySequenceDBInstallation;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BlastParser {
    public void parseBlastResult(XMLReader oParser, Reader outputReader, List<Sequence> seqList) throws IOException, SAXException, IllegalSymbolException, ChangeVetoException {
        // XML parsing foo.
        final SeqSimilarityAdapter adapter = new SeqSimilarityAdapter();
        oParser.setContentHandler(adapter);

        
        // The builder fills this list during parsing; it stays empty until oParser.parse returns.
        final List results = new ArrayList();

        
        SearchContentHandler builder = new BlastLikeSearchBuilder(results, new DummySequenceDB("queries"),	new DummySequenceDBInstallation());
        adapter.setSearchContentHandler(builder);
        oParser.parse(new InputSource(outputReader));
        Iterator i = results.iterator();
        while (i.hasNext()) {
            final SeqSimilaritySearchResult result = (SeqSimilaritySearchResult) i.next();

            final Iterator k = result.getHits().iterator();
            while (k.hasNext()) {
                final SeqSimilaritySearchHit hit = (SeqSimilaritySearchHit) k.next();

                final Iterator it = hit.getSubHits().iterator();
                while (it.hasNext()) {
                    final SeqSimilaritySearchSubHit subHit = (SeqSimilaritySearchSubHit) it.next();
                    Alignment alignment = subHit.getAlignment();
                    Iterator alignmentIt = alignment.getLabels().iterator();
                    while(alignmentIt.hasNext()) {
                        String label = (String) alignmentIt.next();
                        // Every label except "Query" is a subject row, so the query row is never
                        // added.
                        if(label.equals("Query"))
                            continue;
                        SymbolList symList = subHit.getAlignment().symbolListForLabel(label);
                        String symStr = symList.seqString();
                        // Gaps are removed before conversion, so the stored sequence is the
                        // ungapped subject segment; for example, "MK-V" becomes "MKV".
                        symStr = symStr.replace("-","");
                        symList = ProteinTools.createProtein(symStr);
                        final Annotation annotation = result.getAnnotation();

                        // The ID starts as the subject description and falls back to the subject
                        // ID when the description is empty or longer than 9 characters.
                        String ID = (String) hit.getAnnotation().getProperty("subjectDescription");
                        if (ID.length() > 9 || (ID.length() == 0))
                            ID = hit.getSubjectID();
                        // For a gi-style ID the second field is kept, so "gi|12345|ref|X" becomes
                        // "12345". Otherwise the part after the last bar is used if it is
                        // non-empty: "pdb|1ABC" becomes "1ABC", while "pdb|" stays as it is.
                        if (ID.contains("gi|")) {
                            // take the gi number
                            String tmp[] = ID.split("\\|");

                            ID = tmp[1];
                        }
                        else if (ID.indexOf('|') != -1) {
                            // can we break it down further...
                            String tmp = ID.substring(ID.lastIndexOf('|') + 1, ID.length());
                            if (tmp.length() > 0)
                                ID = tmp;
                        }
                        // IDs longer than 8 characters are cut to their first 7, so a 9-character
                        // ID keeps 7.
                        if (ID.length() > 8)
                            ID = ID.substring(0, 7);

                        // The new annotation starts from the search result's annotation, then gets
                        // the sub-hit's score and e-value and the hit's subject description.
                        final Sequence seq = new SimpleSequence(symList, "", ID, new SimpleAnnotation(annotation));
                        seq.getAnnotation().setProperty("Score", subHit.getScore());
                        seq.getAnnotation().setProperty("e-value", subHit.getEValue());
                        seq.getAnnotation().setProperty("subjectDescription", hit.getAnnotation().getProperty("subjectDescription"));
                        // Results are appended, so entries already in seqList are kept and
                        // repeated calls accumulate.
                        seqList.add(seq);
                    }
                }
            }


        }


    }
}
