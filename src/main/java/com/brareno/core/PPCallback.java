package com.brareno.core;

/**
 * Receives the JSON message of an SDK call's outcome.
 */
public interface PPCallback {
	void onSuccess(String result);

	void onError(String result);
}
