/*
 * Stores protein sequences and their structure predictions in two JDBC tables. PROTEUS.SEQUENCES
 * maps a name to residues and a numeric ID, and PROTEUS.STRUCTURE holds a structure string and a
 * score string per sequence ID and method. Sequence rows must exist first, because every
 * prediction row is keyed by the ID that getSequenceID reads back by name. Each method gets a
 * connection from DBUtils and closes its one statement in a finally block. Read failures are
 * printed and returned as null or -1, while prediction writes throw IllegalStateException.
 */
package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

class SQLPredictionDB implements PredictionDB {
    static SQLPredictionDB db = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static SQLPredictionDB getInstance() {
        if (db == null) {
            db = new SQLPredictionDB();
        }

        return db;
    }

    /**
     * Close errors are printed rather than thrown, so cleanup in a finally block cannot replace
     * the method's own result or exception; closing a statement also closes its ResultSet.
     */
    private static void closeQuietly(PreparedStatement stmt) {
        if (stmt == null) {
            return;
        }
        try {
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Presence is decided by name only, so a sequence with an existing name but different residues
     * is skipped without notice. An SQL error on insert is printed, not thrown; add detects it by
     * looking up the ID again.
     */
    public static void addSequence(Sequence sequence) throws IllegalArgumentException {
        // if sequence is already in the database, don't add a second copy
        if (get(sequence.getName()) != null) {
            return;
        }

        // sequence isn't already in the database, so add it
        final String QUERY = "INSERT INTO PROTEUS.SEQUENCES " + " VALUES (null, ?, ? )";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();

            // The insert names no columns, so values bind in the table's own column order: null
            // first, then name, then residues.
            stmt = con.prepareStatement(QUERY);
            stmt.setString(1, sequence.getName());
            stmt.setString(2, sequence.seqString());
            stmt.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(stmt);
        }
    }

    // Returns the sequence from the database, or NULL if sequence is not in the
    // database
    public static Sequence get(String name) {
        final String QUERY = "SELECT SEQUENCE FROM PROTEUS.SEQUENCES " + " WHERE NAME = ? ";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();

            stmt = con.prepareStatement(QUERY);
            stmt.setString(1, name);

            ResultSet resultSet = stmt.executeQuery();

            // If several rows share the name, only the first one returned is used.
            if (!resultSet.next()) {
                return null;
            }

            String seqStr = resultSet.getString(1);
            // Stored residues that are not valid protein symbols raise IllegalSymbolException,
            // which is reported as null just like a missing row.
            Sequence sequence = ProteinTools.createProteinSequence(seqStr, name);

            return sequence;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(stmt);
        }
    }

    /**
     * Returns -1 both when no row has that name and when the query fails, so callers cannot tell
     * the two cases apart.
     */
    public static int getSequenceID(Sequence sequence) {
        return getSequenceID(sequence.getName());
    }

    public static int getSequenceID(String name) {
        final String QUERY = "SELECT ID FROM PROTEUS.SEQUENCES " + " WHERE NAME = ? ";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();

            stmt = con.prepareStatement(QUERY);
            stmt.setString(1, name);
            ResultSet resultSet = stmt.executeQuery();

            if (!resultSet.next()) {
                return -1;
            }

            return resultSet.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        } finally {
            closeQuietly(stmt);
        }
    }

    /**
     * Makes sure the sequence row exists, then inserts or updates the prediction. For an unknown
     * sequence, the first lookup gives -1, addSequence inserts the row, and the second lookup
     * returns the new ID; a second -1 means the insert failed. The null check comes after this
     * step, so a null prediction still leaves the sequence row behind.
     */
    public void add(Sequence sequence, String method, ScoreAnnotatedSequence prediction) {
        int seqID = getSequenceID(sequence);

        if (seqID == -1) {
            addSequence(sequence);
            seqID = getSequenceID(sequence);
            if (seqID == -1) {
                throw new IllegalStateException("Could not add sequence to the database");
            }
        }

        if (prediction == null) {
            throw new NullPointerException("Cannot add a null prediction to the database");
        }

        // Chooses between update and insert by reading any existing row for this ID and method. A
        // read error also yields null here and therefore leads to an insert.
        if (get(sequence, method) != null) {
            updateSequencePrediction(seqID, method, prediction);
        } else {
            insertSequencePrediction(seqID, method, prediction);
        }
    }

    public void remove(ScoreAnnotatedSequence sequence, String method) {
        throw new IllegalArgumentException("Not implemented");
    }

    /**
     * Overwrites both the structure and score strings for this ID and method; an SQL error becomes
     * IllegalStateException with the cause attached.
     */
    private static void updateSequencePrediction(int seqID, String method, ScoreAnnotatedSequence prediction) {
        final String QUERY = "UPDATE PROTEUS.STRUCTURE " + " SET STRUCTURE=?, SCORE=? WHERE METHOD = ? "
                + " AND SEQUENCE_ID = ?";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();
            stmt = con.prepareStatement(QUERY);
            stmt.setString(1, prediction.getStructureAnnotation().seqString());
            stmt.setString(2, prediction.getScoresAsStr());
            stmt.setString(3, method);
            stmt.setInt(4, seqID);
            stmt.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not store the " + method + " prediction in the database", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    /**
     * Values bind by position as sequence ID, method, structure, score, so the STRUCTURE table's
     * columns must follow that order.
     */
    private static void insertSequencePrediction(int seqID, String method, ScoreAnnotatedSequence prediction) {
        final String QUERY = "INSERT INTO PROTEUS.STRUCTURE " + " VALUES ( ?, ?, ?, ? )";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();
            stmt = con.prepareStatement(QUERY);
            stmt.setInt(1, seqID);
            stmt.setString(2, method);
            stmt.setString(3, prediction.getStructureAnnotation().seqString());
            stmt.setString(4, prediction.getScoresAsStr());
            stmt.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not store the " + method + " prediction in the database", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    public ScoreAnnotatedSequence get(Sequence sequence, String method) {
        // The assert is checked only when assertions are enabled; otherwise an unknown sequence is
        // queried with ID -1.
        int seqID = getSequenceID(sequence);
        assert (seqID != -1) : "Sequence does not exist in database";

        final String QUERY = "SELECT STRUCTURE, SCORE FROM PROTEUS.STRUCTURE " + " WHERE METHOD = ? "
                + " AND SEQUENCE_ID = ?";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();
            stmt = con.prepareStatement(QUERY);
            stmt.setString(1, method);
            stmt.setInt(2, seqID);
            ResultSet resultSet = stmt.executeQuery();

            if (!resultSet.next()) {
                return null;
            }

            String structStr = resultSet.getString(1);
            String scoreStr = resultSet.getString(2);

            // Rebuilds the prediction from the caller's sequence plus the stored structure and
            // score strings.
            return new ScoreAnnotatedSequence(sequence, structStr, scoreStr);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(stmt);
        }
    }

    /**
     * The reverse of getSequenceID: returns null when the ID is absent, when the query fails, or
     * when the residues are invalid symbols.
     */
    public static Sequence getSequenceForID(int ID) {
        final String QUERY = "SELECT NAME, SEQUENCE FROM PROTEUS.SEQUENCES " + " WHERE ID = ? ";

        PreparedStatement stmt = null;
        try {
            Connection con = DBUtils.getConnection();

            stmt = con.prepareStatement(QUERY);
            stmt.setInt(1, ID);
            ResultSet resultSet = stmt.executeQuery();

            if (!resultSet.next()) {
                return null;
            }
            String name = resultSet.getString(1);
            String seqStr = resultSet.getString(2);
            Sequence sequence = ProteinTools.createProteinSequence(seqStr, name);

            return sequence;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(stmt);
        }
    }

    @Override
    public boolean contains(Sequence sequence) {
        // Looks up by name only; the residues are not compared.
        return get(sequence.getName()) != null;
    }

    public boolean contains(Sequence sequence, String method) {
        // Goes through get(Sequence, String), so with assertions enabled a sequence missing from
        // the table fails the assert instead of returning false.
        return get(sequence, method) != null;
    }

    @Override
    public void remove(StructureAnnotatedSequence sequence, String methodName) {
        throw new IllegalArgumentException("Not implemented");
    }
}
