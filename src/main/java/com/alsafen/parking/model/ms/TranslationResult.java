/*
 * Holds one translation result as mapped through Xml.ML annotations: a detected source language
 * with its score, and an array of translations that each pair translated text with its target
 * language. Lombok generates the accessors, and the setters return the object so calls can chain.
 */
package com.alsafen.parking.model.ms;

import com.alsafen.parking.orm.Xml;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TranslationResult implements Serializable {

    @Data
    @Accessors(chain = true)
    public static class Translation implements Serializable {
        @Xml.ML("text")
        protected String text = null;
        @Xml.ML("to")
        protected String to = null;

    }

    @Data
    @Accessors(chain = true)
    public static class DetectedLanguage implements Serializable {
        @Xml.ML("language")
        protected String language = null;
        @Xml.ML("score")
        protected double score = 0d;

    }

    @Xml.ML("detectedLanguage")
    protected DetectedLanguage detectedLanguage = null;

    @Xml.ML("translations")
    protected Translation[] translations = null;

}
