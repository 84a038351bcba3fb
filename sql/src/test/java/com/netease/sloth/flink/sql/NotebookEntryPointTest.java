package com.netease.sloth.flink.sql;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.sloth.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class NotebookEntryPointTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the notebook up to block "b2" and checks both the written rows and the single lineage
     * post. It then expects an unknown block key to fail with that key in the message.
     */
    @Test
    public void runsNotebookAndPostsLineage() throws Exception {
        File out = tmp.newFolder("out");
        File run = tmp.newFile("run.json");
        File badKey = tmp.newFile("bad.json");
        Map<String, String> notebooks = new HashMap<>();
        notebooks.put("run", run.getPath());
        notebooks.put("bad", badKey.getPath());
        StandInServer server = StandInServer.start(0, resource("/notebook/metahub.json").toString(), notebooks);
        try {
            // The template placeholders BASE, OUT and KEY are replaced by the server URL, the
            // output folder and the block key.
            String doc = new String(Files.readAllBytes(resource("/notebook/notebook.json")), StandardCharsets.UTF_8)
                    .replace("BASE", server.getBaseUrl()).replace("OUT", out.toURI().toString());
            Files.write(run.toPath(), doc.replace("KEY", "b2").getBytes(StandardCharsets.UTF_8));
            Files.write(badKey.toPath(), doc.replace("KEY", "no_such_block").getBytes(StandardCharsets.UTF_8));

            NotebookEntryPoint.main(new String[]{"--config.url", server.getBaseUrl() + "/notebook/run"});

            List<Long> ids;
            try (Stream<Path> files = Files.walk(out.toPath())) {
                ids = files.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith("."))
                        .flatMap(f -> {
                            try {
                                return Files.readAllLines(f).stream();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }).map(line -> Long.valueOf(line.split(",")[0])).sorted().collect(Collectors.toList());
            }
            assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), ids);

            // Lineage is posted asynchronously. This loop polls up to 100 times at 100 ms, which
            // is about 10 seconds at most.
            for (int i = 0; i < 100 && server.getLineagePosts().isEmpty(); i++) {
                Thread.sleep(100);
            }
            List<String> posts = server.getLineagePosts();
            assertEquals(1, posts.size());
            JSONObject lineage = JSON.parseObject(posts.get(0));
            assertEquals(7, lineage.getIntValue("id"));
            assertEquals("magina_catalog.magina_database", find(lineage.getJSONArray("sources"), "src"));
            assertEquals("magina_catalog.magina_database", find(lineage.getJSONArray("sinks"), "dst"));
            // Each table must appear only on its own side of the lineage.
            assertNull(find(lineage.getJSONArray("sources"), "dst"));
            assertNull(find(lineage.getJSONArray("sinks"), "src"));

            try {
                NotebookEntryPoint.main(new String[]{"--config.url", server.getBaseUrl() + "/notebook/bad"});
                fail();
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("no_such_block"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void requiresConfigUrl() throws Exception {
        try {
            NotebookEntryPoint.main(new String[]{"--url", "x", "--config.url"});
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("--config.url"));
            assertTrue(e.getMessage(), e.getMessage().endsWith("--url,x,--config.url"));
        }
    }

    private static Path resource(String name) throws Exception {
        return Paths.get(NotebookEntryPointTest.class.getResource(name).toURI());
    }

    /** catalog.db of the entry naming the table, or null. */
    private static String find(JSONArray entries, String table) {
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (table.equals(entry.getString("table"))) {
                return entry.getString("catalog") + "." + entry.getString("db");
            }
        }
        return null;
    }
}
