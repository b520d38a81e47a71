package edu.pribelia.proteus.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Reads data packed by Unix compress (.Z files), unpacking it on the fly.
 */
public class UncompressInputStream extends FilterInputStream
{
	/**
	 * @param in the compressed stream; its header is read at once
	 * @throws IOException when in cannot be read or is not in .Z format
	 */
	public UncompressInputStream(InputStream in) throws IOException
	{
		super(new ZCompressorInputStream(in));
	}
}
