/*
 * Checks ContentClient against the shared RecordingServer, whose backend is seeded with one
 * product before each test. One test reads the product's JSON metadata, downloads its package into
 * a cache file, and expects an unknown product to raise the server's 404. The other shows that
 * FileUtil.copyStreamLocked returns false and leaves the file as it was while another holder has
 * the file locked.
 */
package com.quatefen.open.api;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.client.http.HttpResponseException;
import com.quatefen.open.BuildConfig;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J13/J18: product contents (metadata and the present package) come from the content host of the
 * server setting; an unknown product is the server's 404.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentClientTest {
    private RecordingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = RecordingServer.shared();
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, server.url());
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        // This product is the only one seeded, so any other id, such as "missing", is unknown to
        // the backend.
        server.backend().data().addContentProduct("theme-1", "{\"title\":\"Spring\",\"size\":4}",
                "application/zip", "PK..".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    @Test
    public void metadataAndPackageOfAProduct() throws Exception {
        ContentClient client = new ContentClient(context);
        JsonNode meta = client.fetchMetadata("theme-1", 100, 300);
        assertEquals("Spring", meta.get("title").asText());
        // The assertion message carries the actual request line, so a failure shows what was asked
        // for.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("GET /product/metadata"));

        File target = new File(context.getCacheDir(), "contents/theme-1.zip");
        FileSource source = client.getPresentContent("theme-1", 100, 300, target);
        // The returned FileSource points at the requested target file.
        assertEquals(target, source.file);
        // The downloaded file holds exactly the package bytes that were seeded.
        assertEquals("PK..", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        try {
            client.fetchMetadata("missing", 100, 300);
            fail();
        } catch (HttpResponseException e) {
            // An unknown product comes back as an HttpResponseException carrying the 404.
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void aFileLockedByAnotherWriterKeepsItsContents() throws Exception {
        File target = new File(context.getCacheDir(), "contents/locked.zip");
        // The parent directory is created first, because Files.write does not create missing
        // directories.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The exclusive lock on the whole file is held for the entire try block. Resources close
        // in reverse order, so the lock is released before its file is closed.
        try (RandomAccessFile other = new RandomAccessFile(target, "rw"); FileLock lock = other.getChannel().lock()) {
            assertFalse(FileUtil.copyStreamLocked(new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)), target, 200, 100));
        }
        // After the lock is released, the file still holds the text written before the copy was
        // tried.
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
