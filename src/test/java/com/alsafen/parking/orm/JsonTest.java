/*
 * Round-trips a TranslationResult built through its chained setters. Json.convertToJson turns the
 * bean into a JSONObject, and the test checks its keys and values. Json.convertToDom and
 * Xml.setPropertiesFrom then bind that JSON back, and the result must equal the starting bean.
 */
package com.alsafen.parking.orm;

import static org.junit.Assert.assertEquals;

import com.alsafen.parking.model.ms.TranslationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void aBeanGoesToTheJsonItsAnnotationsNameAndBindsBackEqual() throws Exception {
        final TranslationResult bean = new TranslationResult()
                .setDetectedLanguage(new TranslationResult.DetectedLanguage().setLanguage("en").setScore(0.75))
                .setTranslations(new TranslationResult.Translation[] {
                        new TranslationResult.Translation().setText("Bonjour").setTo("fr"),
                        new TranslationResult.Translation().setText("Hallo").setTo("de") });

        final JSONObject json = Json.convertToJson(bean);
        // Exactly two top-level keys, detectedLanguage and translations, so the conversion writes
        // no other property.
        assertEquals(2, json.length());
        assertEquals("en", json.getJSONObject("detectedLanguage").getString("language"));
        // 0.75 is exact in binary floating point, so the value is compared with a delta of 0.
        assertEquals(0.75, json.getJSONObject("detectedLanguage").getDouble("score"), 0);
        assertEquals("Hallo", json.getJSONArray("translations").getJSONObject(1).getString("text"));
        assertEquals(bean, Xml.setPropertiesFrom(Json.convertToDom(json), TranslationResult.class));
    }
}
