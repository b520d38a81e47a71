package edu.pribelia.proteus.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils
{
	/**
	 * Copies src to dst, replacing dst when it exists.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
