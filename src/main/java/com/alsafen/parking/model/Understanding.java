package com.alsafen.parking.model;

import android.content.Context;

import com.alsafen.parking.App;
import com.alsafen.parking.PermissionsActivity;
import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.fetchers.ConcurrentFetcher;
import com.alsafen.parking.model.audioburst.ABCategories;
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

	/** Is told the Understanding it works for. */
	public interface IUnderstandingConsumer {
		void setUnderstanding(Understanding understanding);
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

	/** A 125 offers more of a category, of these categories, and waits for the answer. */
	@Setter
	private boolean abOfferCategories, abOfferUserAnswer;

	@Setter
	private ABCategories abCategories;

	/** Run as if the user had answered yes, without asking. */
	@Setter
	private boolean simmulateYesNoResponse;

	public Understanding() {
	}

	public Understanding(int commandCode) {
		this.commandCode = commandCode;
	}

	/** A yes/no question; the caller sets its text and handlers. */
	public static Understanding createUserConfirmationCommand() {
		return new Understanding().setConfirmationRequired(true).setActivateMicrophone(true);
	}

	/** A command of the audio news: a category offer, a staging offer, a message, a pushed burst. */
	public boolean isAudioburstCommand() {
		return commandCode == 125 || commandCode == 126 || commandCode == 128 || commandCode == 132;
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
		if (simmulateYesNoResponse) {
			onUserDecision(context, true);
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
	public void onUserDecision(final Context context, boolean yes) {
		UserDecisionHandler handler = yes ? onUserHasConfirmed : onHasUserRejected;
		if (handler != null)
			handler.onUserDecision(context, this);
		else if (commandCode == 133 && yes && context instanceof PermissionsActivity)
			((PermissionsActivity) context).doPermissionsRequest();
		else if (commandCode == 133)
			App.self.getUnderstandingStatus().setAfterPermissionGranted(null);
		else if (commandCode == 125 && yes)
			// more of the offered category
			App.self.tpx.execute(() -> App.self.playAudioburstFeed(context, new ConcurrentFetcher<ABFeed2>().fetchABFeed2(description, true), this));
		else if (commandCode == 126 && abStaging != null && abStaging.getLatestOffer() != null) {
			// the burst the staging offer names for the answer
			final ABStaging.Action action = yes ? abStaging.getLatestOffer().getOnYes() : abStaging.getLatestOffer().getOnNo();
			if (action != null && action.getBurstUrl() != null)
				App.self.tpx.execute(() -> App.self.playAudioburstFeed(context, new ConcurrentFetcher<ABFeed2>().fetchABurst(action), this));
		}
		if (!yes && confirmationRequiredOnNo != null)
			MyTTS.wrap(confirmationRequiredOnNo).speak();
	}
}
