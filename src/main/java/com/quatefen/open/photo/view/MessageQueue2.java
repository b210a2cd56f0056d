/*
 * Holds the events that EventLoop drains and defines their types. Every access is synchronized on
 * the queue object, so post can wake threads blocked in awaitItem through notifyAll. Each event
 * type extends Message2, whose execute does nothing unless a subclass overrides it; EventLoop
 * calls it only when no listener consumed the event.
 */
package com.quatefen.open.photo.view;

import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quatefen.open.define.PhotoItem;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe event queue, like a stripped down <code>java.util.concurrent.Queue</code>.
 */
public class MessageQueue2 {
	private final Queue<Object> items = new ConcurrentLinkedQueue<Object>();
	
	public synchronized void post(Object data) {
		items.add(data);
		notifyAll();
	}
	
	public synchronized Object poll() {
		return items.poll();
	}
	
	/**
	 * Returns at once if anything is queued, otherwise waits until the next post notifies; an
	 * interrupt also ends the wait, without an error. The size check and the wait share the lock,
	 * so a post cannot slip in between them.
	 */
	public synchronized void awaitItem() {
		if(items.size() != 0) {
			return;
		}
		try {
			wait();
		} catch (InterruptedException e) {
		}
	}

	public static class Message2 {
		public void execute() {
		}
	}

	/**
	 * EventLoop.dispatch stops at a Quit before any listener sees it.
	 */
	public static class Quit extends Message2 {

	}

	public static class ImageRetry extends Message2 {
		public PhotoItem item;

		public ImageRetry(PhotoItem item) {
			this.item = item;
		}
	}

	public static class ImageReady extends Message2 {
		public PhotoItem item;
		
		public ImageReady(PhotoItem item) {
			this.item = item;
		}
	}

	public static class ImageError extends Message2 {
		public PhotoItem item;

		public ImageError(PhotoItem item) {
			this.item = item;
		}
	}

	public static class ImageStart extends Message2 {
		public PhotoItem item;

		public ImageStart(PhotoItem item) {
			this.item = item;
		}
	}

	public static class SurfaceChanged extends Message2 {
		public SurfaceHolder holder;
		public int height;
		public int width;

		public SurfaceChanged(SurfaceHolder surfaceHolder, int width, int height) {
			holder = surfaceHolder;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * PhotoZoom drops every TouchEvent for the few frames after a zoom settle, and that includes
	 * SaveState and ZoomSettle below.
	 */
	public static class TouchEvent extends Message2 {

	}

	public static class Scroll extends TouchEvent {

        public Scroll(MotionEvent e1, MotionEvent e2, float d1, float d2) {
			first = e1;
			second = e2;
			dx = d1;
			dy = d2;
		}

		public MotionEvent first, second;
		public float dx, dy;

	}

	public static class Fling extends TouchEvent {

		public MotionEvent first, second;
		public float dx, dy;

		public Fling(MotionEvent e1, MotionEvent e2, float d1, float d2) {
			first = e1;
			second = e2;
			dx = d1;
			dy = d2;
		}

	}

	public static class TouchDown extends TouchEvent {
		public MotionEvent event;

		public TouchDown(MotionEvent e2) {
			event = e2;
		}

	}

	public static class TouchUp extends TouchEvent {

		public MotionEvent event;

		public TouchUp(MotionEvent e2) {
			event = e2;
		}

	}

	public static class Tap extends TouchEvent {

		public MotionEvent event;

		public Tap(MotionEvent e2) {
			event = e2;
		}

	}

	/**
	 * PhotoZoom applies amount relative to the matrix saved by the last SaveState, not on top of
	 * the previous Scale.
	 */
	public static class Scale extends TouchEvent {

		public float amount;

		public Scale(float newAmount) {
			this.amount = newAmount;
		}
	}

	public static class SaveState extends TouchEvent {
	}

	public static class ZoomSettle extends TouchEvent {
	}
	
}
