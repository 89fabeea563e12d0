/*
 * Feeds JSON strings straight to VadResultParser and records, in order, which VadListener
 * callbacks they fire. parseResult's return tells whether the JSON was VAD or volume and so was
 * handled (true), or was left for the engine (false). The last test checks JsonUtils.isErrorJson
 * on its own.
 */
package com.quavador.vad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.JsonUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the engines read VAD and error JSON by.
 */
public class VadResultParserTest {
    private final List<String> events = new ArrayList<>();
    private final VadResultParser parser = new VadResultParser(new VadListener() {
        @Override public void onSpeechStart() { events.add("start"); }
        @Override public void onSpeechEnd() { events.add("end"); }
        @Override public void onVolumeChange(float dB) { events.add("volume " + dB); }
    });

    @Test
    public void speechStartsOnlyFromIdleAndEndsOnce() {
        // Status 1 with no earlier 0 starts nothing, yet still counts as handled.
        assertTrue(parser.parseResult("{\"vad_status\":1}"));
        assertEquals(0, events.size());
        // The run 0, 1, 1, 2, 2 fires one start and one end: repeats fire nothing more.
        parser.parseResult("{\"vad_status\":0}");
        parser.parseResult("{\"vad_status\":1}");
        parser.parseResult("{\"vad_status\":1}");
        parser.parseResult("{\"vad_status\":2}");
        parser.parseResult("{\"vad_status\":2}");
        assertEquals(List.of("start", "end"), events);
    }

    @Test
    public void volumeIsReportedAndOtherJsonIsLeftToTheEngine() {
        assertTrue(parser.parseResult("{\"volume\":42.5}"));
        assertFalse(parser.parseResult("{\"eof\":1,\"result\":{\"rec\":\"x\"}}"));
        assertEquals(List.of("volume 42.5"), events);
    }

    @Test
    public void errorJsonIsKnownByItsKeysInAnyCase() {
        // Matches errId, Error in any case, or errorId nested in result; a result without these
        // keys, or text that is not JSON, is not an error.
        assertTrue(JsonUtils.isErrorJson("{\"errId\":70200}"));
        assertTrue(JsonUtils.isErrorJson("{\"Error\":\"x\"}"));
        assertTrue(JsonUtils.isErrorJson("{\"result\":{\"errorId\":1}}"));
        assertFalse(JsonUtils.isErrorJson("{\"result\":{\"rec\":\"x\"}}"));
        assertFalse(JsonUtils.isErrorJson("not json"));
    }
}
