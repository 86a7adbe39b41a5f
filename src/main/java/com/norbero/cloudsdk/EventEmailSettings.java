/*
 * Holds one event's e-mail alert settings exactly as given to the constructor, with getters only
 * and no validation. The servers array is stored and returned by reference, so changes made to it
 * by either side show through this object.
 */
package com.norbero.cloudsdk;

/**
 * Class containing EmailAlerts information about a specific event of a certain device.
 *
 */
public class EventEmailSettings {
	// Event number
	private int eventNumber;
	// Status - enabled/disabled
	private boolean enabled;
	/**
	 * Stored as given; it is not checked against the length of servers.
	 */
	private int eventServerIndex;
	private EventServer[] servers;
	private int postAlarm;
	// Intervallo tra invii
	private int interval;
	// E-mail recipients
	private String recipient;
	private String subject;
	private String body;

	private boolean attachment;

	public EventEmailSettings(int eventNumber, boolean enabled, int eventServerIndex, EventServer[] servers, int postAlarm, int interval, String recipient, String subject, String body, boolean attachment) {
		this.eventNumber = eventNumber;
		this.enabled = enabled;
		this.eventServerIndex = eventServerIndex;
		this.servers = servers;
		this.postAlarm = postAlarm;
		this.interval = interval;
		this.recipient = recipient;
		this.subject = subject;
		this.body = body;
		this.attachment = attachment;
	}

	public int getEventNumber() {
		return eventNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getEventServerIndex() {
		return eventServerIndex;
	}

	public EventServer[] getServers() {
		return servers;
	}

	public int getPostAlarm() {
		return postAlarm;
	}

	public int getInterval() {
		return interval;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public boolean hasAttachment() {
		return attachment;
	}
}
