/*
 * Immutable value for one device of the account: id, display name and activation time, all fixed
 * by the constructor.
 */
package com.cytavex.hss;

/**
 * A device of the user's account, as the activation reply lists it (read by ActivateHandler).
 */
public class Device {

	private final String id;
	private final String name;
	/**
	 * 0 when the reply gives no activation date.
	 */
	private final long activationDate;

	/**
	 * Values are stored as given, with no checks, so a null id or name passes through unchanged.
	 */
	public Device(String id, String name, long activationDate) {
		this.id = id;
		this.name = name;
		this.activationDate = activationDate;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getActivationDate() {
		return activationDate;
	}
}
