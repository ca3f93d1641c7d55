/*
 * Subclasses must supply onSuccess; onFailure does nothing unless it is overridden.
 */
package com.mob.analysdk.support;

/**
 * The result of one request to the server.
 */
public abstract class EventCallback {

	protected abstract void onSuccess(Object res);

	protected void onFailure(Throwable t) {
	}
}
