/*
 * BookService's worker thread calls onBookUpdating once for each queued path and then
 * onBookUpdated after the queue is empty.
 */
package com.syvorio.wowreader.service;

/**
 * Receives the events of BookService. The calls come from the service's worker thread.
 */
public interface ServiceCallback {
	void onServiceMessage(String message);

	void onServiceStateChanged();

	/** A book file at path was added to the books folder. */
	void onBookUpdating(String path);

	/** The books added so far are in place; the shelf may reload. */
	void onBookUpdated();
}
