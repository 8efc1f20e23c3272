/*
 * Loads a small help XML document and binds it into a HelpFile through Xml.loadXmlData and
 * Xml.setPropertiesFrom, then checks the title, both topics and each topic's attributes, examples,
 * search, icon and launch target. The first topic sets nearly every attribute explicitly. The
 * second sets only a name and a bare launch text, so its assertions show the values the binding
 * gives when nothing is set.
 */
package com.alsafen.parking.model.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.alsafen.parking.orm.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpFileTest {

    private static final String HELP = "<help><title>What I can do</title>"
            + "<topic cmd_prefix=\"call\" tag_list=\"true\" clickable=\"false\"><name>Calls</name>"
            + "<icon width=\"32\" height=\"24\">help_topic.xml</icon>"
            + "<example noexec=\"true\">  Call mom  </example><example text=\"Call 555 1234\"/>"
            + "<search audioburst=\"1\">news</search>"
            + "<launch><activity>.TestActivity</activity><id_extra name=\"id\">7</id_extra></launch></topic>"
            + "<topic><name>Weather</name><launch>.Main</launch></topic></help>";

    @Test
    public void aHelpFileBindsItsTopicsAndTheirLaunchAndIcon() {
        final HelpFile help = Xml.setPropertiesFrom(Xml.loadXmlData(HELP).getDocumentElement(), HelpFile.class);
        assertEquals("What I can do", help.getTitle());
        assertEquals(2, help.getTopics().length);

        final HelpTopic<?> calls = help.getTopics()[0];
        // The expected text starts with a space although the name element has none, so the topic's
        // toString adds it.
        assertEquals(" Calls", calls.toString());
        assertEquals("call", calls.getCmdPrefix());
        assertTrue(calls.isTagList());
        assertFalse(calls.isClickable());
        // The icon element carries width 32 and height 24, and only the height attribute is read
        // back here, as an Integer.
        assertEquals(Integer.valueOf(24), calls.getIconHeight());
        assertNotNull(calls.getIcon());
        // The element text "  Call mom  " comes back trimmed, and noexec="true" is what makes this
        // example not executable.
        assertEquals("Call mom", calls.getExamples()[0].toString());
        assertFalse(calls.getExamples()[0].isExecutable());
        // The second example has no content and takes its text from the text attribute; with no
        // noexec attribute it counts as executable.
        assertEquals("Call 555 1234", calls.getExamples()[1].getText());
        assertTrue(calls.getExamples()[1].isExecutable());
        // audioburst is given as "1", not "true", and still reads as true; query_bubble is absent
        // and reads as false.
        assertTrue(calls.isAudioburst());
        assertFalse(calls.isQueryBubble());
        assertEquals("news", calls.getSearch());
        // The launch activity ".TestActivity" begins with a dot and is resolved against the
        // package com.alsafen.parking into the full class name.
        assertEquals(new ComponentName("com.alsafen.parking", "com.alsafen.parking.TestActivity"), calls.getLaunch().toComponentName());
        assertEquals("7", calls.getLaunch().getIdExtras()[0].toString());
        assertEquals("id", calls.getLaunch().getIdExtras()[0].getName());

        final HelpTopic<?> weather = help.getTopics()[1];
        // Here launch is plain text instead of child elements, yet it still binds as the activity,
        // left unexpanded as ".Main"; with no clickable attribute the topic is clickable and with
        // no icon element the icon is null.
        assertEquals(".Main", weather.getLaunch().getActivity());
        assertTrue(weather.isClickable());
        assertNull(weather.getIcon());
    }
}
