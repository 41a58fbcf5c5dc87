/*
 * Holds five independent state flags for one Adman view; no setter changes another flag, so
 * callers must keep them consistent themselves, such as clearing loading when loaded is set.
 */
package com.my.android.adman.models;

/**
 * The state flags of one Adman view; all false until set.
 */
public class AdmanStatusModel {
	private boolean initialized;
	private boolean loading;
	private boolean loaded;
	private boolean started;
	private boolean paused;

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
}
