package com.alsafen.parking.model;

import android.content.Context;

import com.alsafen.parking.App;
import com.alsafen.parking.PermissionsActivity;
import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.fetchers.ConcurrentFetcher;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.model.audioburst.ABStaging;
import com.alsafen.parking.tts.MyTTS;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A command, with the text it says, whether it waits for a yes or no, and whether the microphone
 * opens after it is said.
 */
@Accessors(chain = true)
public class Understanding implements Serializable {

	static final long serialVersionUID = 1L;

	public interface UserDecisionHandler extends Serializable {
		boolean onUserDecision(Context context, Understanding understanding);
	}

	private int commandCode;

	private CharSequence queryInterpretation;

	@Getter
	private boolean confirmationRequired;

	@Setter
	private boolean activateMicrophone;

	/** What is said when the answer is no: a string resource id or a text. */
	@Setter
	private Object confirmationRequiredOnNo;

	@Setter
	private UserDecisionHandler onUserHasConfirmed, onHasUserRejected;

	/** The command's argument: a burst id (132), a category (125). */
	@Getter
	@Setter
	private String description;

	/** The staging offer a 126 answers. */
	@Setter
	private ABStaging abStaging;

	public Understanding() {
	}

	public Understanding(int commandCode) {
		this.commandCode = commandCode;
	}

	public Understanding setCommandByCode(int commandCode) {
		this.commandCode = commandCode;
		return this;
	}

	public Understanding setQueryInterpretation(CharSequence text) {
		queryInterpretation = text;
		return this;
	}

	public Understanding setQueryInterpretation(int resId) {
		return setQueryInterpretation(App.self.getText(resId));
	}

	public Understanding setConfirmationRequired(Boolean required) {
		confirmationRequired = Boolean.TRUE.equals(required);
		return this;
	}

	public QueryInterpretation getQueryInterpretation() {
		return queryInterpretation == null ? null : new QueryInterpretation(queryInterpretation);
	}

	/**
	 * Says the text; a question then waits for the answer that VoiceIO hears.
	 */
	public void runIt(final Context context, boolean defaultConfirmation) {
		if (commandCode == 132) {
			// a pushed burst: fetched by its id and played
			App.self.tpx.execute(() -> App.self.playAudioburstFeed(context, new ConcurrentFetcher<ABFeed2>().fetchABurst(description), this));
			return;
		}
		if (confirmationRequired)
			App.self.getUnderstandingStatus().setPendingConfirmation(this);
		QueryInterpretation qi = getQueryInterpretation();
		if (qi != null)
			qi.sayAndShow(confirmationRequired, activateMicrophone);
		else if (activateMicrophone)
			VoiceIO.listen();
	}

	/** The user answered the question yes or no. */
	public void onUserDecision(Context context, boolean yes) {
		UserDecisionHandler handler = yes ? onUserHasConfirmed : onHasUserRejected;
		if (handler != null)
			handler.onUserDecision(context, this);
		else if (commandCode == 133 && yes && context instanceof PermissionsActivity)
			((PermissionsActivity) context).doPermissionsRequest();
		else if (commandCode == 133)
			App.self.getUnderstandingStatus().setAfterPermissionGranted(null);
		if (!yes && confirmationRequiredOnNo != null)
			MyTTS.wrap(confirmationRequiredOnNo).speak();
	}
}
