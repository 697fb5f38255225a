/*
 * Runs ModConfigService and ConfigEditor over a mod folder built in a temporary directory. read
 * parses a JSON or TOML config and finds its schema through a $schema member, a #:schema comment,
 * or a sibling file that takes .schema.json in place of the config's extension. It validates the
 * config and returns a ReadResult with any parse or schema error and a report of issues by
 * pointer. ConfigEditor refuses an edit that adds a schema error, and save keeps the old file as
 * .backup. Remote schemas come over HTTPS from HttpsStandIn and are kept in a cache directory.
 */
package org.zenlavel.launcher.core.mods.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zenlavel.standin.HttpsStandIn;

public class ModConfigTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File mod;

    /**
     * Creates the mod folder on first use, so each test starts with an empty one, and later reads
     * and services use the same folder.
     */
    private File write(String rel, String text) throws IOException {
        if (mod == null) mod = tmp.newFolder("mod");
        File file = new File(mod, rel);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String rel) throws IOException {
        return new String(Files.readAllBytes(new File(mod, rel).toPath()), StandardCharsets.UTF_8);
    }

    private ModConfigService service() {
        return new ModConfigService(new SchemaSource(mod, null, null));
    }

    @Test
    public void readsJsonWithCommentsAgainstARelativeReferenceWithFragment() throws Exception {
        write("schemas/all.json", "{\"$defs\": {\"game\": {\"properties\": {\"fps\":"
                + " {\"title\": \"FPS\", \"type\": \"integer\", \"maximum\": 120}}}}}");
        // The config carries line and block comments and a trailing comma, yet still parses. Its
        // $schema resolves against the config's own folder to schemas/all.json, and the fragment
        // selects $defs/game.
        write("config/game.json", "{ // frames\n \"$schema\": \"../schemas/all.json#/$defs/game\",\n"
                + " \"fps\": 200, /* too many */\n}");
        ModConfigService.ReadResult r = service().read("config/game.json");
        assertNull(r.parseError);
        assertNull(r.schemaError);
        // schemaMember is true when the schema is named by a $schema member in the file; the TOML
        // #:schema comment further down gives false.
        assertTrue(r.schemaMember);
        // fps 200 breaks the maximum of 120, which gives one issue at /fps, and the property's
        // title is recorded under the same pointer.
        assertEquals("FPS", r.report.titles.get("/fps"));
        assertEquals(1, r.report.at("/fps").size());
    }

    @Test
    public void refusesSchemaDocumentsOutsideTheMod() throws Exception {
        // config.schema.json beside config.json is its schema; its $ref leaves the mod folder, so
        // reading sets schemaError and validates nothing.
        write("config.schema.json", "{\"$ref\": \"../outside.json\"}");
        write("config.json", "{}");
        Files.write(new File(mod.getParentFile(), "outside.json").toPath(), "{}".getBytes());
        ModConfigService.ReadResult r = service().read("config.json");
        assertTrue(r.schemaError, r.schemaError.contains("is not in the directory of the mod"));
        assertTrue(r.report.errors.isEmpty());
    }

    @Test
    public void readsDraftsAsTheirSchemaKeywordNamesThem() throws Exception {
        // Each case is a schema followed by the sorted pointers expected to fail. Draft-04 reads
        // exclusiveMaximum as a flag on maximum, so n = 5 fails. Draft 2019-09 sends kid back
        // through the root via $recursiveRef, so kid.n = 1.5 is not an integer. An unknown
        // meta-schema still follows $dynamicRef, so kid.kid = 3 is not an object, and it reads
        // exclusiveMaximum as a number. A $ref to itself yields one error at the root instead of
        // looping.
        String[][] cases = {
            {"{\"$schema\": \"http://json-schema.org/draft-04/schema\","
                + " \"properties\": {\"n\": {\"maximum\": 5, \"exclusiveMaximum\": true}}}", "/n"},
            {"{\"$schema\": \"https://json-schema.org/draft/2019-09/schema\", \"$recursiveAnchor\": true,"
                + " \"properties\": {\"n\": {\"type\": \"integer\"}, \"kid\": {\"$recursiveRef\": \"#\"}}}",
                "/kid/n"},
            {"{\"$schema\": \"https://example.com/own-meta\", \"$defs\": {\"x\": {\"$dynamicAnchor\": \"x\","
                + " \"type\": \"object\", \"properties\": {\"kid\": {\"$dynamicRef\": \"#x\"}}}},"
                + " \"$ref\": \"#/$defs/x\", \"properties\": {\"n\": {\"exclusiveMaximum\": 5}}}", "/kid/kid", "/n"},
            {"{\"$ref\": \"#\"}", ""},
        };
        write("config.json", "{\"n\": 5, \"kid\": {\"n\": 1.5, \"kid\": 3}}");
        for (String[] c : cases) {
            write("config.schema.json", c[0]);
            ModConfigService.ReadResult r = service().read("config.json");
            assertEquals(c[0], List.of(c).subList(1, c.length),
                    new ArrayList<>(new TreeSet<>(r.report.errors.keySet())));
        }
    }

    @Test
    public void anAnchorInTheWrittenReferenceNamesTheRootsAnchorNotAnEmbeddedResourcesOfTheSameName()
            throws Exception {
        // The root and an embedded resource with its own $id both declare the anchor game; one
        // wants an integer port and the other a string.
        write("schemas/all.json", "{\"$schema\": \"https://json-schema.org/draft/2020-12/schema\","
                + " \"$defs\": {\"game\": {\"$anchor\": \"game\", \"properties\": {\"port\": {\"type\": \"integer\"}}},"
                + " \"legacy\": {\"$id\": \"legacy.json\", \"$defs\": {\"game\": {\"$anchor\": \"game\","
                + " \"properties\": {\"port\": {\"type\": \"string\"}}}}}}}");
        // #game resolves in the root resource, so 25565 passes; the embedded one would report a
        // type error.
        write("config/game.json", "{\"$schema\": \"../schemas/all.json#game\", \"port\": 25565}");
        ModConfigService.ReadResult r = service().read("config/game.json");
        assertNull(r.schemaError);
        assertTrue(r.report.errors.toString(), r.report.errors.isEmpty());
    }

    @Test
    public void editsThatAddASchemaErrorAreRefusedAndJsonIsSavedWithABackup() throws Exception {
        // The schema sits beside a.json; old is already 1, so the file fails its schema before any
        // edit.
        write("config/a.schema.json", "{\"properties\": {\"fps\": {\"maximum\": 120},"
                + " \"tags\": {\"items\": {\"type\": \"string\"}}, \"old\": {\"type\": \"string\"}}}");
        String original = "{\"fps\": 60, \"tags\": [\"x\"], \"old\": 1}";
        write("config/a.json", original);
        ModConfigService service = service();
        ConfigEditor editor = new ConfigEditor(service, "config/a.json", service.read("config/a.json"));

        // 200 exceeds the maximum, so the edit is refused with a reason that names 120, and the
        // document is left unchanged and clean.
        ConfigEditor.Outcome refused = editor.set(List.of("fps"), new JsonPrimitive(200));
        assertEquals(ConfigEditor.Problem.SCHEMA, refused.problem);
        assertTrue(refused.reason, refused.reason.contains("120"));
        // A number added to the string array is refused the same way.
        assertEquals(ConfigEditor.Problem.SCHEMA, editor.addElement(List.of("tags"), new JsonPrimitive(1)).problem);
        assertEquals(60, editor.get(List.of("fps")).getAsInt());
        assertFalse(editor.isDirty());

        // "old" already fails its schema: an edit beside it is taken all the same.
        assertTrue(editor.set(List.of("fps"), new JsonPrimitive(90)).taken);
        assertTrue(editor.addElement(List.of("tags"), new JsonPrimitive("y")).taken);
        assertTrue(editor.addMember(List.of(), "name", new JsonPrimitive("n")).taken);
        // Path segments are strings, and 0 picks the first array element, so tags goes from x, y
        // to y.
        assertTrue(editor.remove(List.of("tags", "0")).taken);
        assertEquals(1, editor.report().at("/old").size());
        editor.save();

        // save copied the original bytes to the backup and wrote JSON with two-space indents, the
        // members in their old order, the new member last and a final newline.
        assertEquals(original, read("config/a.json.backup"));
        assertEquals("{\n  \"fps\": 90,\n  \"tags\": [\n    \"y\"\n  ],\n  \"old\": 1,\n  \"name\": \"n\"\n}\n",
                read("config/a.json"));
    }

    @Test
    public void tomlIsEditedInPlaceOrWrittenAnewWhenAChangeCannotBePlaced() throws Exception {
        write("config/video.schema.json", "{\"properties\": {\"video\": {\"properties\": {\"fps\": {\"maximum\": 120}}}}}");
        String original = "# Video settings\n[video]\nfps = 60 # per second\n\n[sound]\nvolume = 3\n";
        write("config/video.toml", original);
        ModConfigService service = service();
        ConfigEditor editor = new ConfigEditor(service, "config/video.toml", service.read("config/video.toml"));

        // TOML has no null, so that member is refused with its own problem code, apart from schema
        // failures.
        assertEquals(ConfigEditor.Problem.SCHEMA, editor.set(List.of("video", "fps"), new JsonPrimitive(200)).problem);
        assertEquals(ConfigEditor.Problem.TOML_NULL, editor.addMember(List.of("video"), "x", JsonNull.INSTANCE).problem);
        assertTrue(editor.set(List.of("video", "fps"), new JsonPrimitive(90)).taken);
        assertTrue(editor.addMember(List.of("video"), "vsync", new JsonPrimitive(true)).taken);
        editor.save();
        assertEquals(original, read("config/video.toml.backup"));
        // Both edits fit the old text: only the fps value changed, keeping its comment, and vsync
        // went to the end of [video], ahead of the blank line.
        assertEquals("# Video settings\n[video]\nfps = 90 # per second\nvsync = true\n\n[sound]\nvolume = 3\n",
                read("config/video.toml"));

        // A table that becomes a number has no place in the old text.
        assertTrue(editor.set(List.of("sound"), new JsonPrimitive(1)).taken);
        editor.save();
        String rewritten = read("config/video.toml");
        // The second save rewrites the file from the data and drops every comment, and parsing
        // that text gives back the editor's root.
        assertFalse(rewritten, rewritten.contains("#"));
        assertTrue(JsonValues.equal(editor.root(), ConfigParser.parse("toml", rewritten)));
    }

    @Test
    public void tomlWithADateAndTimeSeparatedByASpaceIsStillEditedInPlace() throws Exception {
        // The first value has a space between date and time; the edit to seed still lands in place
        // and leaves that line and the comment untouched.
        write("config/world.toml", "# World\ncreated = 1979-05-27 07:32:00Z\nseed = 1 # fixed\n");
        ModConfigService service = service();
        ConfigEditor editor = new ConfigEditor(service, "config/world.toml", service.read("config/world.toml"));
        assertTrue(editor.set(List.of("seed"), new JsonPrimitive(42)).taken);
        editor.save();
        assertEquals("# World\ncreated = 1979-05-27 07:32:00Z\nseed = 42 # fixed\n", read("config/world.toml"));
    }

    @Test
    public void remoteSchemaIsFetchedOverHttpsAndItsCacheServesWhenTheDownloadFails() throws Exception {
        String url = "https://raw.githubusercontent.com/mod/x/main/config.schema.json";
        // The TOML file names a remote schema in a #:schema comment; fps 500 exceeds that schema's
        // maximum of 120.
        write("config.toml", "#:schema " + url + "\nfps = 500\n");
        File served = tmp.newFolder("served"), cache = tmp.newFolder("cache");
        // HttpsStandIn serves this folder, so the file sits under it at the URL's path.
        File schema = new File(served, "mod/x/main/config.schema.json");
        schema.getParentFile().mkdirs();
        Files.write(schema.toPath(), "{\"properties\": {\"fps\": {\"maximum\": 120}}}".getBytes(StandardCharsets.UTF_8));
        // One fetcher serves both the online source and the plain http check at the end.
        SchemaSource.Fetch https = SchemaFetch.https(new OkHttpClient());
        try {
            HttpsStandIn.start(served);
            SchemaSource online = new SchemaSource(mod, https, cache);
            // This fetcher always fails and shares the cache; it runs second, so its read can pass
            // only through the entry the online read stored.
            SchemaSource offline = new SchemaSource(mod, u -> { throw new IOException("offline"); }, cache);
            for (SchemaSource source : List.of(online, offline)) {
                ModConfigService.ReadResult r = new ModConfigService(source).read("config.toml");
                assertEquals(url, r.schemaRef);
                // schemaRef is the URL as written, and schemaMember is false because the reference
                // came from a comment.
                assertFalse(r.schemaMember);
                assertEquals(1, r.report.at("/fps").size());
            }
            assertTrue(new File(cache, SchemaSource.cacheEntryName(url)).isFile());
        } finally {
            HttpsStandIn.stop();
        }
        try {
            // A plain http URL is refused with a message saying it is not https.
            https.get("http://raw.githubusercontent.com/mod/x/main/config.schema.json");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not an https URL"));
        }
    }

    @Test
    public void readmeExample() throws Exception {
        write("config/video.toml", "[video]\nfps = 60\n");
        File modDir = mod, cacheDir = tmp.newFolder("schemas");
        // README: begin
        SchemaSource source = new SchemaSource(modDir, SchemaFetch.https(new OkHttpClient()), cacheDir);
        ModConfigService service = new ModConfigService(source);
        ModConfigService.ReadResult config = service.read("config/video.toml");
        ConfigEditor editor = new ConfigEditor(service, "config/video.toml", config);
        ConfigEditor.Outcome outcome = editor.set(List.of("video", "fps"), new JsonPrimitive(90));
        if (outcome.taken) editor.save();         // config/video.toml.backup keeps the old file
        else System.out.println(outcome.reason);  // what the schema refused
        // README: end
        assertEquals("[video]\nfps = 90\n", read("config/video.toml"));
    }
}
