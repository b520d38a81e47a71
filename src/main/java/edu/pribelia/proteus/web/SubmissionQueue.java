/*
 * Runs submitted ProteusImpl jobs one at a time, in submission order, on a single daemon thread
 * that starts when the class is loaded. Callers add jobs through the static addToQueue. The run
 * loop checks the queue head every interval milliseconds and starts it once. A completion listener
 * then removes that job, and the next head is picked up on a later poll. A running job stays at
 * the head until it ends, so find reports it at position 0 and length counts it.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.util.CompletionListener;

import java.util.Calendar;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SubmissionQueue extends Thread {
	/**
	 * Polling period in milliseconds, passed to sleep after every check.
	 */
	final int interval = 500;
	private Queue<ProteusImpl> queue = new LinkedBlockingQueue<ProteusImpl>();
	private static SubmissionQueue instance = new SubmissionQueue();
	/**
	 * The job most recently started. The identity comparison below keeps the loop from starting
	 * the same head again while it is still running.
	 */
	private ProteusImpl currentThread = null;

	private SubmissionQueue() {
		this.setDaemon(true);
		this.start();
	}
	
	public void run() {
		while (true) {
			try {
				while (true) {
					ProteusImpl proteus = queue.peek();
					if (proteus != null && proteus != currentThread) {
						currentThread = proteus;
						// The listener goes on before the start, so a run that ends at once still
						// leaves the queue.
						proteus.addCompletionListener(new CompletionListener() {
							
							public void onComplete(boolean successful, String message) {
								// remove() takes the head, which is this job: only the head is
								// ever started, and it stays in the queue until this point.
								queue.remove();
								
								if (successful) {
									System.out.println(String.format(
											"Proteus (ID=%2$s) completed %1$tb %1$te, %1$tY at %1$tT",
											Calendar.getInstance(), proteus.getID()));
								} else {
									System.out.println(String.format(
											"Proteus (ID=%2$s) failed %1$tb %1$te, %1$tY at %1$tT",
											Calendar.getInstance(), proteus.getID()));
									System.out.println("Message = "
											+ message);
								}
							}
						});
						proteus.start();
						System.out.println(String.format(
								"Proteus (ID=%2$s) started %1$tb %1$te, %1$tY at %1$tT, %3$d in queue",
								Calendar.getInstance(), proteus.getID(), queue.size()));
					}
					sleep(interval);
				}

			} catch (InterruptedException e) {
				// After an interrupt, the outer loop re-enters polling, so the thread keeps
				// serving the queue.
				e.printStackTrace();
			}
		}
	}
	
	public static void addToQueue(ProteusImpl proteus) {
		System.out.println(String.format(
				"Proteus (ID=%2$s) submitted to queue %1$tb %1$te, %1$tY at %1$tT",
				Calendar.getInstance(), proteus.getID()));
		boolean added = instance.queue.add(proteus);
		if (!added) {
			System.err.println("Error adding to queue");
		}
	}
	
	/**
	 * Returns the zero-based queue position of the first job whose ID matches, with 0 being the
	 * running job, or -1 if there is none. It works on a toArray snapshot, so concurrent adds and
	 * removes cannot break the loop.
	 */
	public static int find(String id) {
		Object [] objects = instance.queue.toArray();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && ((ProteusImpl)objects[i]).getID().equals(id)) {
				return i;
			}
		}
		
		return -1;
	}
	
	public static int length() {
		return instance.queue.size();
	}
}
