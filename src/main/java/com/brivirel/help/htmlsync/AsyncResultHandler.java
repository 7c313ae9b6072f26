/*
 * Two-method callback through which an HtmlSyncManager update run reports its outcome.
 */
package com.brivirel.help.htmlsync;

/**
 * Told once an update run has ended: onError with the last target that failed, else onSuccess.
 */
public interface AsyncResultHandler {
	void onError(HtmlSyncManager.UpdateTarget target, Exception e);

	void onSuccess(Object result);
}
