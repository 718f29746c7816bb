/*
 * Wraps a StandInServer rooted in a JUnit temp folder, loads the plug-in through the test class
 * loader and feeds it scripted console lines. run executes each line followed by one tick and
 * returns only the output printed since the previous run, so successive calls in one test see
 * fresh lines. plugin and store reach the loaded plug-in's state directly, for seeding and
 * checking without commands. preset edits a jar resource into the data folder, either before
 * construction or before a reload command.
 */
package com.zenleto.kastcustomtitle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenleto.kastcustomtitle.data.PlayerStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;

/** The stand-in server with the plug-in loaded from the classpath, driven by console lines. */
final class TestServer implements AutoCloseable {
    private final File root;
    private final StandInServer server;
    private final KastCustomTitlePlugin plugin;
    /**
     * Number of output lines already handed out by run; the next run starts its slice here.
     */
    private int read;

    TestServer(File root) throws Exception {
        this.root = root;
        this.server = new StandInServer(root, null);
        // The plug-in comes from the test classpath, so the cast gives tests direct access to its
        // store and services.
        this.plugin = (KastCustomTitlePlugin) server.load(TestServer.class.getClassLoader());
    }

    /** Writes a file of the jar into the data folder before the start, each pair of texts replaced. */
    static void preset(File root, String resource, String... replacements) throws IOException {
        String text;
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Texts are taken in (old, new) pairs; the loop needs i + 1 in range, so an odd trailing
        // text is skipped. The assertion fails the test when an old text is absent from the
        // resource, so an edit never silently does nothing.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            assertTrue(text.contains(replacements[i]), replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        File file = new File(root, "plugins/KastCustomTitle/" + resource);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Runs console lines, a tick after each, and returns what they printed. */
    List<String> run(String... lines) {
        for (String line : lines) {
            server.execute(line);
            server.tick();
        }
        List<String> all = server.output();
        // Returns the lines past the previous mark, then moves read to the current size so the
        // next call starts after them.
        List<String> out = all.subList(read, all.size());
        read = all.size();
        return out;
    }

    static void assertHas(List<String> out, String line) {
        // The failure message, listing the whole output, is built only when the line is missing.
        assertTrue(out.contains(line), () -> "missing: " + line + "\nin:\n" + String.join("\n", out));
    }

    static UUID uuid(String name) {
        return StandInServer.offlineUuid(name);
    }

    KastCustomTitlePlugin plugin() {
        return plugin;
    }

    PlayerStore store() {
        return plugin.getStore();
    }

    File data(String path) {
        return new File(root, "plugins/KastCustomTitle/" + path);
    }

    @Override
    public void close() {
        server.stop();
    }
}
