package com.brareno.core;

/**
 * Receives the result of an SDK call to the server, on the main thread.
 */
public abstract class ApiCallbackAdapter<T> {
	public abstract void onSuccess(T result);

	public abstract void onError(Throwable e);
}
