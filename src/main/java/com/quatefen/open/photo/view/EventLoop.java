/*
 * Runs queued events on the thread that calls dispatch. Any thread may post, waitForMessages
 * blocks until something is queued, and dispatch drains the queue, offering each event to the
 * listeners in the order they were added until one returns true.
 */
package com.quatefen.open.photo.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process an event loop.
 */
public class EventLoop {
	public interface MessageListener {
		boolean handleEvent(Object msg);
	}

	private final MessageQueue2 queue = new MessageQueue2();
	private final List<MessageListener> listeners = new ArrayList<MessageListener>();

	public void addListener(MessageListener eventHandler) {
		listeners.add(eventHandler);
	}
	
	public void post(Object msg) {
		queue.post(msg);
	}
	
	public void waitForMessages() {
		queue.awaitItem();
	}

	/**
	 * Stops and returns false at a Quit, leaving later items queued, and returns true once the
	 * queue is empty. A Message2 that no listener consumed runs its own execute.
	 */
	public boolean dispatch() {
		Object event = queue.poll();
		while (event != null) {
			if (event instanceof MessageQueue2.Quit) {
				return false;
			}
			boolean consumed = false;
			Iterator<MessageListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				consumed = iterator.next().handleEvent(event);
				if (consumed) {
					break;
				}
			}
			if (!consumed && event instanceof MessageQueue2.Message2) {
				((MessageQueue2.Message2) event).execute();
			}		
			event = queue.poll();
		}
		return true;
	}

	
}
