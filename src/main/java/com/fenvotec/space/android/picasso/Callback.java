package com.fenvotec.space.android.picasso;

/**
 * A callback to be invoked when a Picasso request has completed.
 */
public interface Callback {

	/**
	 * Indicates the result was delivered from either the in-memory or on-disk
	 * cache.
	 */
	public void onSuccess();

	/** Indicates an error occurred during fetching or decoding of the image. */
	public void onError();

	/** A {@link Callback} which does nothing. */
	static class EmptyCallback implements Callback {
		/**
		 * Both methods do nothing, so this can stand in wherever a callback is required.
		 */
		public void onSuccess() {
		}

		public void onError() {
		}
	}
}
