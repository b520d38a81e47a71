package edu.pribelia.proteus.logging;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.Serializable;

/**
 * The logger
 * 
 * How it works is it contains a value loggingLevel. If the enum level of your
 * message is greater than or equal to the loggingLevel, then the message
 * is logged, else not.
 * 
 * 
 */
public class ProteusLogger implements Logger, Serializable{
	protected static LEVEL loggingLevel;

	static{
		// Any value that is not a LEVEL name falls back to ERROR.
		try{
			loggingLevel = LEVEL.valueOf(Config.getConfig().getStringValue("logging"));
		}
		catch( IllegalArgumentException e){
			loggingLevel = LEVEL.ERROR;
		}
	}
	protected static ProteusLogger logger;
	
	public void log(String s){
		if (aboveLevel(LEVEL.LOG)) System.out.println(s);
	}
	
	/**
	 * With WARN configured, WARN and LOG pass, while DEBUG and ERROR are dropped because their
	 * ordinals (0 and 1) are below 2.
	 */
	protected boolean aboveLevel(LEVEL level){
		return level.ordinal() >= loggingLevel.ordinal();
	}
	
	public void error(String s){
		if (aboveLevel(LEVEL.ERROR)) System.out.println("ERROR: " + s);
	}
	
	
	public void warn(String s){
		if (aboveLevel(LEVEL.WARN)) System.out.println("WARNING: " + s);
	}
	
	public void debug(String s){
		if (aboveLevel(LEVEL.DEBUG)) System.out.println("DEBUG: " + s);
	}
	
	/**
	 * Creates the shared instance on first call and returns that same one afterwards.
	 */
	public static ProteusLogger getLogger(){
		if (logger == null){
			logger = new ProteusLogger();
		}
		
		return logger;
	}
}
