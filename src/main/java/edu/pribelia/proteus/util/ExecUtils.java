package edu.pribelia.proteus.util;

import java.io.File;
import java.io.IOException;

/**
 * Starts outside programs and ends those that run past their time.
 */
public class ExecUtils
{
	/**
	 * Starts cmd in the working directory of the JVM.
	 * @see #exec(String, File, long, long)
	 */
	public static Process exec(String cmd, long interval, long timeout) throws IOException
	{
		return exec(cmd, null, interval, timeout);
	}

	/**
	 * Starts cmd (split on white space) in dir and returns its process at once, so the caller can
	 * drain its streams and wait for it. A watchdog looks at the process every interval ms and
	 * destroys it once it has run for timeout ms; waitFor then returns a non-zero exit value.
	 *
	 * @param dir the working directory, or null for the JVM's
	 */
	public static Process exec(String cmd, File dir, final long interval, long timeout) throws IOException
	{
		final Process proc = Runtime.getRuntime().exec(cmd, null, dir);
		final long end = System.currentTimeMillis() + timeout;
		Thread watchdog = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while (proc.isAlive())
					{
						if (System.currentTimeMillis() >= end)
						{
							proc.destroy();
							return;
						}
						Thread.sleep(interval);
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		return proc;
	}
}
