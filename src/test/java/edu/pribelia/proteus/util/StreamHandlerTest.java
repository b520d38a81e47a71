package edu.pribelia.proteus.util;

import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

/**
 * StreamHandler as the runners use it: started on a program's output, then asked for the text.
 */
public class StreamHandlerTest extends TestCase {

	public void testTextAskedForBeforeTheReaderRuns() throws Exception {
		StreamHandler handler = new StreamHandler(new ByteArrayInputStream("line 1\nline 2\n".getBytes()), "OUTPUT");
		String text;
		// holding the handler's lock keeps its run from starting before the question
		synchronized (handler) {
			handler.start();
			text = handler.getInputString();
		}
		assertEquals("line 1\nline 2\n", text);
	}
}
