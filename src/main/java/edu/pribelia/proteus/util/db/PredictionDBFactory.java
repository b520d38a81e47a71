package edu.pribelia.proteus.util.db;

/**
 * Factory for getting the one and only PredictionDB to use
 * for any method calls
 * 
 *
 */
public class PredictionDBFactory
{
	/**
	 * Used by getDB() when no type is given.
	 */
	static final DBType defaultType = DBType.SQL;
	public static PredictionDB getDB(DBType type)
	{
		switch(type)
		{
			case XML: 
				return XMLPredictionDB.getInstance();
			case DB4O:
				return PredictionDB4O.getInstance();
			case SQL:
				return SQLPredictionDB.getInstance();
			default: throw new IllegalStateException("Invalid DB type");
		}
	}
	
	/**
	 * @return The default instance of DB to use 
	 * (= one and only one)
	 */
	public static PredictionDB getDB()
	{
		return getDB(defaultType);
	}
	
	/**
	 * Evaluation runs read SQL; all other runs read the XML store.
	 */
	public static PredictionDB getRunTimeDB(boolean evaluating)
	{
		return evaluating ? getDB(DBType.SQL) : getDB(DBType.XML);
	}
}
