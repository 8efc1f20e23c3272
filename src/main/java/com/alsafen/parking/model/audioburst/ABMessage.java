/*
 * Carries one message's action, burst id, text and command strings. fromMap copies the four
 * same-named keys from a string map, so a missing key leaves its field null; the setters return
 * the instance so calls can chain.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;
import java.util.Map;

public class ABMessage implements Serializable {
	@ML("action")
	protected String action = null;
	@ML("burstId")
	protected String burstId = null;
	@ML("text")
	protected String text = null;
	@ML("command")
	protected String command = null;

	/**
	 * data must not be null; only these four keys are read and any others are ignored.
	 */
	public static ABMessage fromMap(final Map<String, String> data) {
		final ABMessage r = new ABMessage();
		r.setAction(data.get("action"));
		r.setBurstId(data.get("burstId"));
		r.setText(data.get("text"));
		r.setCommand(data.get("command"));
		return r;
	}

	public String getAction() {
		return action;
	}

	public String getBurstId() {
		return burstId;
	}

	public String getCommand() {
		return command;
	}

	public String getText() {
		return text;
	}

	public ABMessage setAction(String action) {
		this.action = action;
		return this;
	}

	public ABMessage setBurstId(String burstId) {
		this.burstId = burstId;
		return this;
	}

	public ABMessage setCommand(String command) {
		this.command = command;
		return this;
	}

	public ABMessage setText(String text) {
		this.text = text;
		return this;
	}

}
