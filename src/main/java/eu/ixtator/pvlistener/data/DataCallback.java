/*
 * Carries a storage result back to the main thread: a worker stores it with setResult, then
 * schedules this task, and run passes the stored value to onCall.
 */
package eu.ixtator.pvlistener.data;

import eu.ixtator.pvlistener.Main;

public abstract class DataCallback<T> extends Main.Task {
	
	/**
	 * The field is volatile because the async worker writes it and the scheduled run reads it on
	 * another thread.
	 */
	private volatile T result = null;
	
	final void setResult(T result) {
		this.result = result;
	}
	
	final void call() {
		sync(); // Schedule
	}
	
	@Override
	public void run() {
		onCall(result);
	}
	
	public abstract void onCall(T value);
	
	/**
	 * Gives a callback that ignores its value, for callers that need none.
	 */
	public static final DataCallback<?> blank() {
		return new DataCallback<Object>() {
			@Override
			public final void onCall(Object value) {
				// Do nothing
			}
		};
	}
	
}
