package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.program.transsec.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The connection to the SQL prediction store (MariaDB, schema PROTEUS: see
 * proteus-schema.sql). Where to connect comes from the config keys
 * predictiondb.url, predictiondb.user and predictiondb.password.
 */
public class DBUtils
{
	private static final String DEFAULT_URL = "jdbc:mariadb://localhost/PROTEUS";
	private static final String DEFAULT_USER = "proteus";
	private static final String DEFAULT_PASSWORD = "proteus";

	private static Logger logger = Logger.getLogger(DBUtils.class);

	/**
	 * Shared by all callers, who never close it; opened again once it is no longer valid.
	 */
	private static Connection connection = null;

	/**
	 * @return the shared connection
	 * @throws IllegalStateException if the database can't be reached
	 */
	public static synchronized Connection getConnection()
	{
		try
		{
			if(null == connection || !connection.isValid(5))
			{
				Config config = Config.getConfig();
				String url = config.getStringValue("predictiondb.url", DEFAULT_URL);
				logger.info("Connecting to " + url);
				connection = DriverManager.getConnection(url,
						config.getStringValue("predictiondb.user", DEFAULT_USER),
						config.getStringValue("predictiondb.password", DEFAULT_PASSWORD));
			}
			return connection;
		}
		catch(SQLException e)
		{
			throw new IllegalStateException("Can't connect to the prediction database", e);
		}
	}
}
