package com.zenvetia.videoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.Headers;

import org.junit.Test;

public class PlayerActivityTest extends PlayerTestBase {
    @Test public void guardClosesThePlayer() {
        assertTrue(launch(player(1).putExtra("server", "http://h/x")).isFinishing());
        assertTrue(launch(player(1).putExtra("token", (String) null)).isFinishing());
        assertTrue(launch(player(1).putExtra("deviceId", "")).isFinishing());
    }

    @Test public void missingMediaIdClosesThePlayer() {
        Intent intent = player(1);
        intent.removeExtra("mediaId");
        assertTrue(launch(intent).isFinishing());
    }

    @Test public void libraryTitleStreamsWithTheAccountHeadersAndResumes() throws Exception {
        play(player(1).putExtra("fileExtension", ".mp4").putExtra("resumePosition", 4000L));
        Headers headers = request("GET /api/media/1/stream").headers();
        assertEquals("Bearer tok", headers.getFirst("Authorization"));
        assertEquals("android", headers.getFirst("X-App-Client"));
        assertEquals("dev", headers.getFirst("X-App-Install"));
        assertEquals("pres", headers.getFirst("X-Client-Session"));
        assertEquals("Milenariotv/1.5.63 Android", headers.getFirst("User-Agent"));
        assertEquals(4000, player().getCurrentPosition());
        assertTrue(find(screen(), "Título 1") != null && find(screen(), "PELÍCULA · REPRODUCCIÓN") != null);
    }
}
