/*
 * Checks HttpStream's uploads against a stub server started once for the class. One test sends
 * text fields and a binary file, then reads both back from what the server stored. The other
 * expects execute to throw for a rejected user key and for a file path that does not exist.
 */
package com.be.commotion.util;

import static org.junit.Assert.*;

import com.be.commotion.stub.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** The multipart form as the server reads it, and the failures execute reports. */
public class HttpStreamTest {
    private static StubServer server;
    private static String wall;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start();
        wall = server.coreUrl() + "stubfm_droid/message/core";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void fieldsAndFilePartReachTheServer() throws Exception {
        // Holds a high byte, CR LF and "--", so a part body that resembles a line end or boundary
        // start must still come through unchanged.
        byte[] clip = {0, 1, 2, (byte) 0xFF, '\r', '\n', '-', '-'};
        HttpStream http = new HttpStream(null, wall);
        http.writeFormField("userkey", "seed-sam-userkey", false);
        http.writeFormField("msg", "Grüße ☕ — \"quoted\"\r\nsecond line", true);
        http.writeFile("audio", "audio.m4a", new ByteArrayInputStream(clip));

        JSONObject sent = new JSONObject(http.execute()).getJSONArray("stream").getJSONObject(0);
        JSONObject stored = server.stream("stubfm").getJSONObject(0);
        assertEquals(sent.getString("streamuuid"), stored.getString("streamuuid"));
        assertEquals("Grüße ☕ — \"quoted\"\r\nsecond line", stored.getJSONObject("detail").getString("msg"));
        try (InputStream in = new URL(stored.getJSONObject("detail").getString("media")).openStream()) {
            assertArrayEquals(clip, in.readAllBytes());
        }
    }

    @Test
    public void errorStatusAndUnreadableFileThrow() {
        HttpStream refused = new HttpStream(null, wall);
        refused.writeFormField("userkey", "nobody", false);
        refused.writeFormField("msg", "hi", true);
        IOException e = assertThrows(IOException.class, refused::execute);
        // The stub answers 403 for an unknown userkey; the exception message must begin with that
        // status.
        assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 403"));

        HttpStream missing = new HttpStream(null, wall);
        missing.writeFormField("userkey", "seed-sam-userkey", false);
        missing.writeFile("audio", "audio.m4a", "/no/such/clip.m4a");
        assertThrows(java.io.FileNotFoundException.class, missing::execute);
    }
}
