/*
 * Holds a registration record with the user id, app name, entry date, IP and external user id,
 * each bound to its @ML name. The entry date stays raw text and is parsed by ABUtils.parseDate on
 * every call. getStoredId reads an id from app preferences rather than from any instance, locking
 * on the class.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.App;
import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;
import java.util.Date;

public class ABUserRegistration implements Serializable {
	@ML("ABUserID")
	protected String abUserID = null;
	@ML("AppName")
	protected String appName = null;
	@ML("EntryDate")
	protected String _entryDate = null;
	@ML("IP")
	protected String ip = null;
	@ML("ExternalUserId")
	protected String externalUserId = null;


	/**
	 * Reads the "audioburstUserId" string preference through App.self; it does not touch abUserID.
	 */
	public static synchronized String getStoredId() {
		return App.self.getStringPref("audioburstUserId");
	}

	public String getAbUserID() {
		return abUserID;
	}

	public String getAppName() {
		return appName;
	}

	public Date getEntryDate() {
		return ABUtils.parseDate(_entryDate);
	}

	public String getExternalUserId() {
		return externalUserId;
	}

	public String getIp() {
		return ip;
	}

	public void setAbUserID(String abUserID) {
		this.abUserID = abUserID;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setExternalUserId(String externalUserId) {
		this.externalUserId = externalUserId;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

}
