/*
 * Abstract base for event notification servers that ties each one to its Camera and server type,
 * leaving name, index and extra info to subclasses.
 */
package com.norbero.cloudsdk;

import android.annotation.SuppressLint;

public abstract class EventServer {
	private Camera camera;
	private ServerType serverType;

	public static enum ServerType {
		SMTP
	}

	public EventServer(Camera camera, ServerType serverType) {
		this.camera = camera;
		this.serverType = serverType;
	}

	/**
	 * Returns the lowercase enum name, so SMTP gives "smtp"; the lint warning about
	 * locale-dependent toLowerCase is suppressed.
	 */
	@SuppressLint("DefaultLocale")
	public String getTypeAsString() {
		return serverType.name().toLowerCase();
	}

	public ServerType getType() {
		return serverType;
	}

	/** The function below should return a string identifying the object instance (like the name). */
	public abstract String getName();

	public abstract int getIndex();

	public abstract String getExtraInfo();

	/**
	 * Empty means getName returns null or an empty string.
	 */
	public boolean isEmpty() {
		return (this.getName() == null || this.getName().equalsIgnoreCase(""));
	}

	public Camera getCamera() {
		return this.camera;
	}
}
