package beldetia.marvin.space;

import java.util.LinkedList;

/**
 * The events waiting for the scene, first in first out. The mouse listeners and the menus add
 * them on their own threads; the scene's display takes them on the GL thread, so every method
 * is synchronized.
 */
public class EventQueue {

	/**
	 * Raw list: getFirst hands events back as Object, so callers cast.
	 */
	private LinkedList events = new LinkedList();

	public synchronized void add( Event event) {
		events.addLast( event);
	}

	/**
	 * Removes and returns the oldest event, or null when the queue is empty.
	 */
	public synchronized Object getFirst() {
		// An empty queue gives null here instead of the exception removeFirst would throw.
		if ( events.isEmpty()) return null;
		return events.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return events.isEmpty();
	}
}
