package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Reads a stream on its own thread, either keeping its content in a string or
 * copying it to an output stream.
 */
public class StreamHandler extends Thread
{
    InputStream is;
    String type;
    OutputStream os = null;
    StringBuilder inputString = new StringBuilder();
    boolean showedMsg = false;
    volatile boolean finished = false;
    public StreamHandler(InputStream is, String type)
    {
        this( is , type, null );
    }
    public StreamHandler(InputStream is, String type, OutputStream redirect)
    {
        this.is = is;
        this.type = type;
        this.os = redirect;
    }
    /**
     * Holds the lock for the whole read, so getInputString blocks until the stream ends.
     */
    public synchronized void run()
    {
        try
        {
        	PrintWriter pw = null;
            if (usingExternalBuffer()) {
            	// pw is never closed, so the redirected stream stays open for its owner.
            	pw = new PrintWriter(os);
            } 
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=null;
            while ( (line = br.readLine()) != null) {
            	if (usingExternalBuffer()) {
            		assert pw != null;
            		pw.println( line );
            		// Flushing each line makes redirected output appear as it arrives.
            		pw.flush();
            	} else {
                	inputString.append(line).append("\n");
            	}
            	// Warns once when the buffer passes 16,777,217 characters (256^3 + 1). Reading
            	// still continues.
            	if (!usingExternalBuffer() && (inputString.length() > 256 * 256 * 256 + 1) && !showedMsg) {
            		System.err.println("JVM will not support string this long!");
            		System.err.flush();
            		showedMsg = true;
            	}
            }
            if (usingExternalBuffer()) {
            	assert pw != null;
            	pw.flush();
            }
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } 
        // Set whether or not the read ended with an IOException.
        finished = true;
    }
    
    private boolean usingExternalBuffer() {
    	return os != null;
    }
    
    /**
     * Throws when output is redirected, because nothing was buffered. Once the handler is started,
     * waits until the stream ends, even if run has not taken the lock yet.
     */
    public synchronized String getInputString() {
    	if (usingExternalBuffer()) {
    		throw new IllegalArgumentException("Assigned a print writer instead, input not kept in string!");
    	}
    	try {
    		join();
    	} catch (InterruptedException e) {
    		Thread.currentThread().interrupt();
    	}
    	return inputString.toString();
    }
    
    /**
     * Unsynchronized, so it returns at once even while run holds the lock.
     */
    public boolean isFinished() {
    	return finished;
    }
}
