/*
 * Models one help topic as a list element with a payload of type P: display name, example and
 * inline-example arrays, launch target, URL, search string and flags. Example, Divider and GoTopic
 * are further list element kinds. GoTopic is an inner class, so each instance reads the goExamples
 * text of the topic that created it. Several setters return this so calls can be chained.
 */
package com.alsafen.parking.model.help;

import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.orm.Xml.ML_alternatives;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class HelpTopic <P extends Serializable> extends ListElement<HelpTopic, P> {
	
	/**
	 * An example phrase; noexec defaults to FALSE, so an example is executable unless that
	 * attribute turns it off.
	 */
	public static class Example <P extends Serializable> extends ListElement<Example, P> {
		@ML_alternatives ({ @ML (attr="text"), @ML})
		protected CharSequence text = null;
		
		@ML (attr = "noexec")
		protected Boolean noexec = Boolean.FALSE;
		

		public Example() {
			super();
		}
		
		public Example(CharSequence text) {
			this();
			this.text = text;
		}

		public Boolean getNoexec() {
			return noexec;
		}

		public CharSequence getText() {
			return text;
		}

		/**
		 * Unboxes noexec, so it must be non-null; after setNoexec(null) this throws
		 * NullPointerException.
		 */
		public boolean isExecutable() {
			return !noexec;
		}

		public void setNoexec(Boolean noexec) {
			this.noexec = noexec;
		}

		public void setText(CharSequence text) {
			this.text = text;
		}

		@Override
		public boolean shouldHaveIcon() {
			return super.shouldHaveIcon() || !BaseUtils.isEmpty(getIconUrl());
		}

		@Override
		public String toString() {
			return BaseUtils.trim(BaseUtils.toString(text));
		}
	}
	
	/**
	 * Never clickable, whatever the clickable attribute holds.
	 */
	public static class Divider extends ListElement {
		@Override
		public boolean isClickable() {
			return false;
		}
	}

	/**
	 * Wraps the owning topic's goExamples text as a list entry of its own; getHelpTopic gives back
	 * that owner.
	 */
	public class GoTopic extends ListElement {
		@Override
		public String toString() {
			return goExamples;
		}
		public HelpTopic getHelpTopic() {
			return HelpTopic.this;
		}
	};

	@ML (attr = "cmd_prefix")
	protected String cmdPrefix = null;

	protected String error = null;

	@ML ("example")
	protected Example[] examples = null;

	@ML (attr = "tag_list")
	protected boolean tagList = false;

	@ML ("go_examples")
	protected String goExamples = null;

	@ML ("inline_example")
	protected Example[] inlineExamples = null;

	@ML ("launch")
	protected Launch launch = null;

	@ML ("name")
	protected String name = null;

	@ML ("open_url")
	protected String openUrl = null;

	@ML ("search")
	protected String search = null;

	@ML (tag = "search", attr = "audioburst", ifpresents = true)
	protected boolean audioburst = false;

	@ML (tag = "search", attr = "queryBubble", ifpresents = true)
	protected boolean queryBubble = false;

	public String getCmdPrefix() {
		return cmdPrefix;
	}

	public String getError() {
		return error;
	}

	public Example[] getExamples() {
		return examples;
	}

	/**
	 * Builds a new GoTopic on each call, or returns null when goExamples is empty, so two calls
	 * never yield the same object.
	 */
	public GoTopic getGoExamples() {
		return BaseUtils.isEmpty( goExamples ) ? null : new GoTopic();
	}

	public Example[] getInlineExamples() {
		return inlineExamples;
	}

	public Launch getLaunch() {
		return launch;
	}

	public String getName() {
		return name;
	}

	public String getOpenUrl() {
		return openUrl;
	}

	public String getSearch() {
		return search;
	}

	public boolean hasInlineExamples() {
		return !BaseUtils.isEmpty( inlineExamples );
	}

	public boolean isAudioburst() {
		return audioburst;
	}

	public boolean isQueryBubble() {
		return queryBubble;
	}

	public boolean isTagList() {
		return tagList;
	}

	public void setAudioburst(boolean audioburst) {
		this.audioburst = audioburst;
	}

	public void setCmdPrefix(String cmdPrefix) {
		this.cmdPrefix = cmdPrefix;
	}

	public HelpTopic<P> setError(String error) {
		this.error = error;
		return this;
	}

	public HelpTopic<P> setExamples(Example[] examples) {
		this.examples = examples;
		return this;
	}

	public void setGoExamples(String goExamples) {
		this.goExamples = goExamples;
	}

	public HelpTopic<P> setInlineExamples(Example[] inlineExamples) {
		this.inlineExamples = inlineExamples;
		return this;
	}

	public void setLaunch(Launch launch) {
		this.launch = launch;
	}

	public HelpTopic<P> setName(String name) {
		this.name = name;
		return this;
	}

	public void setOpenUrl(String openUrl) {
		this.openUrl = openUrl;
	}

	public HelpTopic<P> setQueryBubble(boolean queryBubble) {
		this.queryBubble = queryBubble;
		return this;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public HelpTopic<P> setTagList(boolean tagList) {
		this.tagList = tagList;
		return this;
	}

	@Override
	public boolean shouldHaveIcon() {
		return true;
	}

	@Override
	public String toString() {
		// Prefixes a space: name "Parking" gives " Parking", and a null name gives " null".
		return new StringBuilder( " " ).append( name ).toString();
	}
}
