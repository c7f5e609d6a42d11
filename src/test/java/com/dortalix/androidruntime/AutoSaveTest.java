/*
 * Checks the autosave part as the engine calls it. A byte array is saved and loaded back, and a
 * remote XML file is fetched from a local HTTP server. The fetched file is stored in the app's
 * files only when its version is newer than the given one. The server answers each request with
 * whatever remoteXml holds at that moment.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoSaveTest
{
    private SlamActivity activity;
    private HttpServer server;
    /**
     * Volatile: the test thread sets it and the server's handler thread reads it.
     */
    private volatile String remoteXml;

    @Before
    public void start() throws Exception
    {
        activity = Robolectric.setupActivity(SlamActivity.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config/levels.xml", exchange -> {
            byte[] body = remoteXml.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private boolean getRemoteXmlIfNewer(String url, float version)
    {
        return Engine.call(activity.mAutoSave, "get_remote_xml_if_newer", url, version);
    }

    @Test
    public void savesAndLoadsTheAutosave()
    {
        assertFalse((boolean)Engine.call(activity.mAutoSave, "does_file_exist"));

        // Holds 0 and a negative byte, so the round trip must keep the raw values.
        byte[] game = { 7, 0, 42, -1, 3 };
        assertTrue((boolean)Engine.call(activity.mAutoSave, "save_data", game));
        assertTrue((boolean)Engine.call(activity.mAutoSave, "does_file_exist"));
        assertArrayEquals(game, Engine.call(activity.mAutoSave, "load_data", game.length));
    }

    @Test
    public void remoteXmlIsStoredOnlyWhenNewer() throws Exception
    {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config/levels.xml";
        File stored = activity.getFileStreamPath("levels.xml");

        remoteXml = "<?xml version=\"1.0\"?>\n<?slam version=\"1.5\"?>\n<levels count=\"3\"/>\n";
        // The version 1.5 in the slam instruction is not newer than 1.5, so nothing is written.
        assertFalse(getRemoteXmlIfNewer(url, 1.5f));
        assertFalse(stored.exists());

        // Against 1.2 it is newer, and the stored file holds the body unchanged.
        assertTrue(getRemoteXmlIfNewer(url, 1.2f));
        assertEquals(remoteXml, new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        stored.delete();

        // Here only the xml declaration carries a version, and it does not count, so the call
        // returns false.
        remoteXml = "<?xml version=\"2.0\"?>\n<levels count=\"3\"/>\n";
        assertFalse(getRemoteXmlIfNewer(url, 1.2f));
        assertFalse(stored.exists());

        // With the server stopped the request fails, and the call returns false instead of
        // throwing.
        server.stop(0);
        assertFalse(getRemoteXmlIfNewer(url, 1.2f));
    }
}
