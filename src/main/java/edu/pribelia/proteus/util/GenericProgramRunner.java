package edu.pribelia.proteus.util;

import java.io.File;

/**
 * The GenericProgramRunner class is intended to contain commonly-used
 * functions throughout all the program runners.
 */
public abstract class GenericProgramRunner extends Thread {
	
	/** Whether or not the program has finished running. Set to False by default.
	 * All child classes of GenericProgramRunner should set finished to False before running
	 * any program, and set it to True once completed. 
	 * */
	protected volatile boolean finished = false;
	/**
	 * The path is relative to the JVM's working directory.
	 */
	protected final String RUN_DATA_DIR = "rundata";

	public GenericProgramRunner() {
		finished = false;
	}
	
	@Override
	public abstract void run();
	
	/**
	 * @return True if the program is done running, False otherwise.
	 */
	public boolean isFinished()
	{
		return this.finished;
	}

	protected String getUniqueIdentifier() {
		// Milliseconds and thread id are joined without a separator, e.g. 1000 and 5 give "10005".
		return String.valueOf(System.currentTimeMillis()) + String.valueOf(Thread.currentThread().getId());
	}
	
	protected void ensureRunDataDirExists()
	{
		File tmpDir = new File(RUN_DATA_DIR);
		// `mkdir` creates only the last path level, and its result is ignored.
		if (!tmpDir.exists()) tmpDir.mkdir();
	}
}
