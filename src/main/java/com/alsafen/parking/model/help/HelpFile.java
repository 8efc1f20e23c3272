/*
 * Holds a help document's title and its array of topics, each field carrying an @ML binding and
 * starting null until set.
 */
package com.alsafen.parking.model.help;

import com.alsafen.parking.orm.Xml.ML;

public class HelpFile {
	
	@ML ("title")
	protected String title = null;
	
	@ML ("topic") 
	protected HelpTopic[] topics = null;

	public String getTitle() {
		return title;
	}

	public HelpTopic[] getTopics() {
		return topics;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTopics(HelpTopic[] topics) {
		this.topics = topics;
	}
	
}
