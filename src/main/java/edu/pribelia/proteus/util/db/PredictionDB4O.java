/*
 * Stores predictions for query sequences in a db4o file, one record per query holding one
 * prediction per method name, and finds records by exact residue string. The container handle is
 * static and shared by every instance: each operation takes the class lock, opens the file through
 * openDB, works on the records that findRecords matches, then closes and clears the handle in a
 * finally block, so no container stays open between calls. getInstance sets the global db4o
 * configuration that these records depend on.
 */
package edu.pribelia.proteus.util.db;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Predicate;
import com.db4o.tools.Defragment;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * Access various predictions of sequences (a map of maps).  Use db4o
 * to store the database in a file, and have an interface for querying
 * the results.
 * 
 * 
 */
class PredictionDB4O implements PredictionDB
{
// ---------------------------------------------------------- ATTRIBUTES --

	static ObjectContainer db;
	
	/**
	 * Counts records stored through add(Sequence, PredictionDB4ORecord) since the class loaded;
	 * nothing resets it.
	 */
	static int predictionCount = 0; //; DEBUG
	
	private static final String DB_NAME = "DB4O.dat";
	
	private static final boolean enableLogging = false;

// ----------------------------------------------------------------- ACCESS --

	public static PredictionDB4O getInstance()
	{	
		// Each call sets this global db4o configuration again and returns a fresh instance, while
		// all instances share the one static container.
		Db4o.configure().optimizeNativeQueries(true);
		Db4o.configure().lockDatabaseFile(false);
		
		// Only disable schema changing if the database exists
		if(new File(DB_NAME).exists())
			Db4o.configure().detectSchemaChanges(false);
		
		// Cascading updates make db.set on a changed record also store its predictions map and the
		// SequenceRecords in it, which the add and remove methods rely on after changing a record
		// they found.
		Db4o.configure().objectClass(PredictionDB4ORecord.class).cascadeOnUpdate(true);
		Db4o.configure().objectClass(SequenceRecord.class).cascadeOnUpdate(true);
		return new PredictionDB4O();
	}
	

	
	private static void openDB()
	{
		if(null == db)
			db = Db4o.openFile(DB_NAME);
	}
	
	public boolean contains(Sequence sequence)
	{
		return null != get(sequence);
	}
	
	public boolean contains(Sequence sequence, String method)
	{
		// False both when no record matches and when the record's prediction for this method is
		// missing or cannot be rebuilt.
		PredictionDB4ORecord record = get(sequence);
		if(null != record)
			return null != record.get(method);
		return false;
	}
	
	/** The records of the open container whose residue string is s. */
	private static List<PredictionDB4ORecord> findRecords(final String s)
	{
		// Native query over every stored record, comparing residue strings exactly; callers open
		// db first and hold the class lock.
		return db.query(new Predicate< PredictionDB4ORecord >()
		{
			public boolean match(PredictionDB4ORecord pdb4or)
			{
				return s.equals(pdb4or.getSequenceRecord().getSequence());
			}
		});
	}
	
	public PredictionDB4ORecord get(Sequence sequence)
	{
		synchronized(PredictionDB4O.class)
		{
		openDB();
		try
		{
			final String s = sequence.seqString();
			
			// Retry the query a few times before giving up
			int tryNum = 0;
			// Makes up to ten attempts: a failing query waits 50 ms and calls openDB before the
			// next try. After the tenth failure the method returns null, just as if the sequence
			// were absent. Only the first matching record is used.
			while(tryNum++ < 10)
			{
				try
				{
					List <PredictionDB4ORecord> list = findRecords(s);
					
					if(list.size()==0)
						return null;
						
					return list.get(0);
				}
				catch(Exception e)
				{
					try
					{
						Thread.sleep(50);
					}
					catch(InterruptedException b){b.printStackTrace();}
					
					openDB();
				}
			}
			return null;	
		}	
		finally
		{
			closeDB();
		}
		}
	}
	
	public ScoreAnnotatedSequence get(Sequence sequence, String methodName)
	{
		PredictionDB4ORecord record = get(sequence);
		if(null != record)
			return record.get(methodName);
		return null;
	}

	/**
	 * Stores the record as given, without the residue lookup that the other add performs.
	 */
	public synchronized void add(Sequence querySequence, PredictionDB4ORecord predictionRecord)
	{
		synchronized(PredictionDB4O.class)
		{
			openDB();
			try
			{
				db.set(predictionRecord);
				predictionCount++;
			}
			finally
			{
				closeDB();
			}
		}
	}
	
	/**
	 * Clearing db after closing is what makes the next openDB open the file again.
	 */
	private static synchronized void closeDB()
	{
		if(null != db)
			db.close();
		db = null;
	}
	
	public void remove(Sequence sequence, String methodName)
	{
		synchronized(PredictionDB4O.class)
		{
			final String s = sequence.seqString();
			openDB();
			
			try
			{
				List <PredictionDB4ORecord> list = findRecords(s);
				
				// When no record matches, nothing changes; otherwise only the first match loses
				// the method's prediction and is stored again.
				if(list.size() > 0)
				{
					PredictionDB4ORecord record = list.get(0);
					record.remove(methodName);
					db.set(record);
				}
			}
			finally
			{
				closeDB();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction)
	{
		// See if the sequence is already in the database
		final String s = querySequence.seqString();
		synchronized(PredictionDB4O.class)
		{
		openDB();
		
		try
		{
			List <PredictionDB4ORecord> list = findRecords(s);
			
			PredictionDB4ORecord record;
			// A query with no stored record gets a new record; otherwise the prediction is merged
			// into the first match, replacing any earlier prediction under the same method name.
			// Failures are printed and not rethrown.
			if(list.size()==0)
			{
				record = new PredictionDB4ORecord(querySequence);
			}
			else
			{
				record = list.get(0);
			}
			
			// Add the method and predicted sequence to the record
			record.add(methodName, prediction);

			db.set(record);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDB();
		}	
		}
	}
	
	public void remove(StructureAnnotatedSequence sequence, String methodName)
	{
		remove((Sequence) sequence, methodName);
	}
	
	/**
	 * Prints the record count, copies the XML database into this one, then lists every record's
	 * name, sequence and method names.
	 */
	public static void main(String[] args)
	{
		openDB();
		try
		{
			PredictionDB4ORecord proto = new PredictionDB4ORecord(null);
			ObjectSet result = db.get(proto);
			System.out.println("DB4O size: "+result.size());
		}
		finally
		{
			closeDB();
		}
		
		try
		{
			fillDBfromOld();
			
			openDB();
			PredictionDB4ORecord proto = new PredictionDB4ORecord(null);
			ObjectSet result = db.get(proto);
			
			PredictionDB4ORecord x;
			while(result.hasNext())
			{
				x = (PredictionDB4ORecord)result.next();
				SequenceRecord s = x.getSequenceRecord();

				System.out.println(s.getName());
				System.out.println(s);
				for(Iterator i = x.iterator(); i.hasNext();)
				{	
					String method = (String)i.next();
					System.out.println(method);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDB();
		}
	}
	
	
	/////////////////////////////
	// Methods to migrate contents to external DB
	/////////////////////////////
	
	/**
	 * Copy all contents of the current db4o container to an external source
	 */
	public void exportToExternalDB()
	{
		synchronized(PredictionDB4O.class)
		{
		try { // Iterate through the db4o store, add to the external store

			openDB();
			PredictionDB4ORecord proto = new PredictionDB4ORecord(null);
			ObjectSet result = db.get(proto);
			
			PredictionDB4ORecord x;
			while(result.hasNext())
			{
				x = (PredictionDB4ORecord)result.next();
				
				// Get the query sequence
				SequenceRecord sequenceRec = x.getSequenceRecord();
				// The query is rebuilt as a protein sequence from the stored residues and name,
				// and each method's prediction is copied into the SQL database under it.
				Sequence sequence = ProteinTools.createProteinSequence(sequenceRec.getSequence(), sequenceRec.getName());
				
												
				for(Iterator i = x.iterator(); i.hasNext();)
				{	
					String method = (String)i.next();
					ScoreAnnotatedSequence prediction = x.get(method);
					SQLPredictionDB.getInstance().add(sequence, method, prediction);
				} // for each method name
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDB();
		}
		}
	}
	
	/**
	 * Copies every sequence of the XML database into this container, merging its predictions into
	 * the record with the same residues; it does not take the class lock.
	 */
	private static void fillDBfromOld()
	{
		XMLPredictionDB db = XMLPredictionDB.getInstance();
		
		openDB();
		try
		{
			System.out.println("DB size = "+db.size());
			int i = 0; 

			for(Iterator<Sequence> it = db.iterator();it.hasNext();)
			{
				Sequence seq = it.next();
				PredictionRecord pr = db.get(seq);
				
				final String s = seq.seqString();
				
				
					List <PredictionDB4ORecord> list = 
						PredictionDB4O.db.query(new Predicate< PredictionDB4ORecord >()
					{
						public boolean match(PredictionDB4ORecord pdb4or)
						{
							return s.equals(pdb4or.getSequenceRecord().getSequence());
						}
					});
					
					PredictionDB4ORecord record;
					if(list.size()==0)
						// Make new record
						record = new PredictionDB4ORecord(seq);
					else
					{
						record = list.get(0);
					}
				
				
				for(Iterator j = pr.iterator(); j.hasNext();)
				{
					String method = (String)j.next();
					ScoreAnnotatedSequence s_ = pr.get(method);
					
					record.add(method, s_);
					PredictionDB4O.db.set(record);
				}
				
				// Progress is printed for records 0 to 9 and then for every 20th: 20, 40, 60 and
				// so on.
				if(i<10 || i%20 == 0)
					System.out.println("Record "+i);
				i++;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeDB();
		}
	}

	/**
	 * Don't expect finalize() to always be called...
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// Closes the static container shared by all instances, not one owned by this object.
		closeDB();
		super.finalize();
	}
	
	public void defragment()
	{
		// Quiets db4o messages before defragmenting the database file by name; this method neither
		// takes the class lock nor closes db.
		Db4o.configure().messageLevel(-1);
		
		new Defragment().run(DB_NAME, true);
	}
}
