/*
 * Pins the three conversions of chatbot tags. convertToText keeps only messages that have text
 * around a tag. convertToMessage turns a tag into a "TAG:" face, an "IMG_URL:" address or null.
 * convertToImage maps face and other tag names to drawables. It runs as plain JUnit, since only
 * static methods and resource ids are used.
 */
package mibelio.chatapplib.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import mibelio.chatapplib.R;

import org.junit.Test;

public class TagConverterTest {

    @Test
    public void tagsBecomeFacesImagesOrNothing() {
        // A bare tag gives null, while a tag inside text is returned as is.
        assertNull(TagConverter.convertToText("<joy>"));
        assertEquals("I am <joy>", TagConverter.convertToText("I am <joy>"));

        // Some tags are aliases: <date> and <tsukiau> become joy, and <-tsukiau> becomes disgust.
        // With the emotion: prefix the name is mapped the same way, and bored is dropped. image:
        // keeps its URL, while link:, cat: and unknown tags give null.
        String[][] messages = {
                {"hello", "hello"}, {"<joy>", "TAG:<joy>"}, {"<cake>", "TAG:<cake>"},
                {"<date>", "TAG:<joy>"}, {"<tsukiau>", "TAG:<joy>"}, {"<-tsukiau>", "TAG:<disgust>"},
                {"<emotion:anger>", "TAG:<anger>"}, {"<emotion:date>", "TAG:<joy>"}, {"<emotion:bored>", null},
                {"<image:http://a.example/b.png>", "IMG_URL:http://a.example/b.png"},
                {"<link:http://a.example/>", null}, {"<cat:food>", null}, {"<unknown>", null},
        };
        // A null second argument is used for every case.
        for (String[] m : messages) assertEquals(m[0], m[1], TagConverter.convertToMessage(m[0], null));

        assertEquals(R.drawable.face_joie, TagConverter.convertToImage("<joy>"));
        assertEquals(R.drawable.face_degout, TagConverter.convertToImage("<disgust>"));
        // Besides the faces, <food>, <vide> and <invocation> map to other drawables.
        assertEquals(R.drawable.fritte, TagConverter.convertToImage("<food>"));
        assertEquals(R.drawable.face_surprise, TagConverter.convertToImage("<vide>"));
        assertEquals(R.drawable.monstre_ferme, TagConverter.convertToImage("<invocation>"));
    }
}
