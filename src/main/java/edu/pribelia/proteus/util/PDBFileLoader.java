/*
 * Finds a PDB file by name and returns an open stream to it, trying each place in turn: every
 * search directory (the bare name, the name plus .pdb, then the first four characters plus .pdb),
 * then the classpath through this class and through the context class loader, with and without a
 * leading slash, and finally a download through PDBFileDownloader. A download is saved into the
 * first search directory and reopened from disk, so later calls find it locally. With no search
 * directories, the download stream itself is returned.
 */
package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class PDBFileLoader {

    /**
     * A five-character name such as 1abcA is tried whole first, then as 1abc.pdb, so it can
     * resolve to the file of the four-character entry.
     */
    public static InputStream getPDBFile(String PDBFileName, File[] searchDirectories) {
        // A null name fails here with a NullPointerException, and a null directory array fails at
        // the loop.
        if (PDBFileName.length() != 4 && PDBFileName.length() != 5)
            throw new IllegalArgumentException("PDB file name must be 4 or 5 characters");

        InputStream in = null;

        // Try the potential directories.
        for (File f : searchDirectories) {
            try {
                String path = f.getPath();
                // The separator is added only when missing, so dir and dir/ both give dir/name.
                if (!path.endsWith("/")) {
                    path += "/";
                }

                // Try the file path alone.
                File theFile = new File(path + PDBFileName);

                // Try with the pdb extension appended.
                if (!theFile.exists())
                    theFile = new File(path + PDBFileName + ".pdb");

                // Try the actual PDB Name.
                if (!theFile.exists())
                    theFile = new File(path + PDBFileName.substring(0, 4) + ".pdb");

                // A file that exists but cannot be opened throws FileNotFoundException, which is
                // ignored so the next directory is tried.
                if (theFile.exists()) {
                    in = new FileInputStream(theFile);
                    break;
                }
            } catch (FileNotFoundException e) {
                // do nothing.
            }

            if (in != null)
                break;
        }

        // Class.getResourceAsStream treats a leading slash as absolute and otherwise resolves
        // against this class's package, while the class loader takes names without the slash,
        // hence the four variants.
        if (in == null)
            in = PDBFileLoader.class.getResourceAsStream("/" + PDBFileName);

        if (in == null)
            in = PDBFileLoader.class.getResourceAsStream(PDBFileName);

        if (in == null)
            in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(PDBFileName);

        if (in == null)
            in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("/" + PDBFileName);

        if (in == null) {
            try {
                // Downloads always use the four-character ID, even when a five-character name was
                // asked for.
                String PDBID = PDBFileName.substring(0, 4);
                in = PDBFileDownloader.downloadPDBFile(PDBID);
                System.out.println("Downloading file " + PDBID);

                // Write the file to the first search directory, if one is given.
                if (searchDirectories.length > 0) {
                    // The download is copied line by line into ID.pdb in the first directory.
                    // mkdir creates only that last directory level if it is missing.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in));
                    String line;
                    if (!searchDirectories[0].exists())
                        searchDirectories[0].mkdir();
                    String fileName = searchDirectories[0].getAbsolutePath() + "/"
                            + PDBFileName.substring(0, 4) + ".pdb";
                    // PrintWriter does not throw on write errors, so success is read from
                    // checkError after the copy.
                    PrintWriter writer = new PrintWriter(fileName);

                    boolean written = false;
                    // in is cleared in finally, so a failure while copying leads to the
                    // IllegalStateException below rather than returning a half-read download
                    // stream.
                    try {
                        while ((line = reader.readLine()) != null)
                            writer.println(line);
                        written = !writer.checkError();
                    } finally {
                        in = null;
                        reader.close();
                        writer.close();
                        // A partial file is deleted so that a later call does not find it in the
                        // directory and read truncated data.
                        if (!written)
                            new File(fileName).delete();
                    }
                    if (!written)
                        throw new IOException("Could not write PDB file " + fileName);

                    in = new FileInputStream(fileName);
                }
            } catch (IOException e) {
                // When downloadPDBFile itself fails, in is still null and the check below throws
                // IllegalStateException.
                e.printStackTrace();
            }

            // Reached when the download or saving it failed.
            if (in == null)
                throw new IllegalStateException("Can't download PDB File " + PDBFileName);
        }

        return in;
    }
}
