package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This class will allow one to download a PDB file from the web using a PDB
 * accession number.
 */
public class PDBFileDownloader {
    /** URL for ftp to PDB repository. */
    static final String PDBFTPUrl = "ftp://ftp.rcsb.org/pub/pdb/data/structures/divided/pdb/%s/pdb%s.ent.Z";
    /** URL for HTTP access to PDB repository. */
    static final String PDBHTTPUrl = "http://www.rcsb.org/pdb/cgi/export.cgi/%s.pdb?job=download;pdbId=%s;format=PDB;pre=1&compression=None";
    /** Link to the search interface of PDB. */
    static final String RCSB_PDB_Link = "http://www.rcsb.org/pdb/navbarsearch.do?newSearch=yes&isAuthorSearch=no&radioset=All&inputQuickSearch=%s&image.x=0&image.y=0&image=Search";
    /** URL of the header-only PDB file. */
    static final String PDBHEADER = "http://www.rcsb.org/pdb/files/%s.pdb?headerOnly=YES";

    /**
     * Downloads a PDB file from RCSB.
     * 
     * @param pdbFileName
     *          Name of the file to download.
     * @return the PDB file as an InputStream
     * @throws IOException
     */
    public static InputStream downloadPDBFile(String pdbFileName)
            throws IOException {
        // The identifier must be exactly four characters. This is checked before any network
        // access.
        if (pdbFileName.length() != 4)
            throw new IllegalArgumentException(
                    "PDB Identifier must be 4-letter format");

        // Create the URL for the PDB file.
        String url = String.format(PDBFTPUrl, pdbFileName.toLowerCase()
                .substring(1, 3), pdbFileName.toLowerCase());
        // The divided directory is named by the middle two characters of the lowercased ID. For
        // example, "1ABC" resolves to divided/pdb/ab/pdb1abc.ent.Z.
        URL _url = new URL(url);

        // Open a connection and read the data.
        URLConnection urlc = _url.openConnection();
        InputStream is = urlc.getInputStream();
        // The server file is in .Z form, so the raw stream is wrapped. The caller owns the
        // returned stream and must close it.
        UncompressInputStream gzip = new UncompressInputStream(is);

        return gzip;
    }

    /**
     * Returns the header lines from the <b>TITLE</b> or <b>COMPND</b> field of
     * PDBfile
     * 
     * @param ID
     *          the PDB ID (4-letter)
     * @return A string which is a line from the <b>TITLE</b> or <b>COMPND</b>
     *         record from PDB
     */
    public static String getSequenceNameFromID(String ID) {
        // throw exception on an incorrect PDB ID
        if (ID.length() != 4)
            throw new IllegalArgumentException(
                    "PDB Identifier must be 4-letter format");

        // Unlike the FTP path, the ID goes into this URL in its original case.
        String url = String.format(PDBHEADER, ID);
        HttpClient httpClient = new HttpClient();
        HttpMethod method = new GetMethod(url);
        InputStream responseBodyAsStream = null;

        try {
            // Statuses other than 200 and 404 are only logged, and the body is still read.
            int httpresult = httpClient.executeMethod(method);

            if (httpresult != 200) {
                System.err
                        .println("Method failed: " + method.getStatusLine());
            }
            if (httpresult == 404) {
                // FileNotFoundException is an IOException, so the catch below takes it. The stream
                // stays null and the method returns an empty string.
                throw new FileNotFoundException(
                        "Error downloading file from PDB " + ID);
            }
            responseBodyAsStream = method.getResponseBodyAsStream();

        } catch (NullPointerException e) {
            e.printStackTrace();
            System.err
                    .println("Error was handled, couldn't download PDB file");
        } catch (HttpException e) {
            System.err.println("Fatal protocol violation: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("Fatal transport error: " + e.getMessage());
        }
        BufferedReader reader;
        String line;
        String title = null;
        try {
            // Any failure above leaves the stream null. The method then returns an empty string
            // instead of throwing.
            if (responseBodyAsStream == null) {
                return "";
            }
            reader = new BufferedReader(new InputStreamReader(
                    responseBodyAsStream));
            while ((line = reader.readLine()) != null) {
                // TITLE wins as soon as it is seen. A COMPND line is only kept, with later ones
                // replacing earlier ones, until a SEQRES line confirms the header is over.
                if (line.startsWith("TITLE")) { // priority of TITLE over COMPND
                    // returns rest of the line
                    reader.close();
                    // Columns 6 to 70 are taken, so the record must be at least 70 characters
                    // long.
                    return line.substring(5, 70).trim();
                } else if (line.startsWith("COMPND")) {
                    title = line.substring(5, 70).trim();
                } else if (line.startsWith("SEQRES")) {
                    if (title != null) {

                        reader.close();
                        return title;
                    }
                }
            }
            // Reached when no TITLE appears and no SEQRES follows a COMPND. In that case even a
            // stored COMPND is not returned.
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (NullPointerException e) {
            e.printStackTrace();
            return "";
        } finally {
            method.releaseConnection();
        }

    }
}
