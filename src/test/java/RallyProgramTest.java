/*
 * Gives each test a fresh stub server and a temporary working directory, which are held in the
 * fields dir, stub and server. The server is started before and stopped after every test. A test
 * writes its input files into dir, then starts a program through run as a child Java process that
 * is pointed at the server by the rally.server system property. run answers the program's prompts
 * and returns its exit code and merged output. The test then reads the server's state back through
 * the Rally REST client with query, only, nameOf and ref, or seeds it first with create.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallydev.rest.RallyRestApi;
import com.rallydev.rest.request.CreateRequest;
import com.rallydev.rest.request.QueryRequest;
import com.rallydev.rest.util.QueryFilter;
import com.sun.net.httpserver.HttpServer;
import net.iharder.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the Rally stand-in from stubs/ for each test and runs the programs the way a user does:
 * as their own process, in a working directory that holds the files the test writes.
 */
abstract class RallyProgramTest {

    /**
     * These are the credentials that query and create log in with, and writeSettings writes the
     * same pair into the settings file; create asserts that each request succeeds with them.
     */
    static final String USER = "tester@example.com";
    static final String PASSWORD = "tester-secret";

    @TempDir
    Path dir;
    HttpServer stub;
    String server;

    record Run(int exit, String out) {
    }

    @BeforeEach
    void startStub() throws IOException {
        // Port 0 is passed and the real port is read back from the bound address, so server always
        // names the port that this test's stub listens on.
        stub = RallyStub.start(0, "stubs/rally-data.json");
        server = "http://localhost:" + stub.getAddress().getPort();
    }

    @AfterEach
    void stopStub() {
        stub.stop(0);
    }

    void write(String file, String... lines) throws IOException {
        Files.write(dir.resolve(file), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** The settings of TEMP and export_TC_TR_to_Rally, with a plain password. */
    void writeSettings(String file) throws IOException {
        write(file, "user.name=" + USER, "user.password=" + PASSWORD, "workspace=Northwind", "project=Web Shop",
                "testset=Smoke", "release=Summer 2026", "build=B-9");
    }

    /** rally.properties holding the password in the form pwd_encrypt writes. */
    void writeEncodedPassword(String password) throws IOException {
        write("rally.properties", "user.password=" + Base64.encodeObject(password));
    }

    /** Runs a program; prompts holds pairs of a prompt and the line typed once it has appeared. */
    Run run(String program, String[] prompts, String... args) throws Exception {
        // The child uses the same java binary and classpath as the test JVM, so any program class
        // on the test classpath can be started by name.
        List<String> command = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Drally.server=" + server, "-cp", System.getProperty("java.class.path"), program));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so error messages land in out in the order they were
        // printed. The working directory is the temp dir, so relative names like tc.csv resolve to
        // the files the test wrote.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // StringBuffer is synchronized, which matters because the reader thread appends to it
        // while this thread searches it with indexOf.
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)) {
                for (int c = r.read(); c >= 0; c = r.read()) {
                    out.append((char) c);
                }
            } catch (IOException e) {
                // An I/O failure is added to the output text rather than thrown, so it shows up in
                // the assertion messages.
                out.append(e);
            }
        });
        reader.start();
        // Closing the writer at the end of this block closes the child's stdin. A program that
        // asks for more input than prompts supplies then reads end of stream instead of waiting
        // out the 180 second limit.
        try (Writer typed = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            int seen = 0;
            for (int i = 0; i < prompts.length; i += 2) {
                // Each prompt gets its own 60 second window, and the loop below polls the output
                // every 50 ms.
                long deadline = System.currentTimeMillis() + 60000;
                while (out.indexOf(prompts[i], seen) < 0) {
                    if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                        // Gives the reader up to 5 seconds to take in what the process printed
                        // before it exited, so the failure message shows its last output.
                        reader.join(5000);
                        fail("no prompt \"" + prompts[i] + "\" in:\n" + out);
                    }
                    Thread.sleep(50);
                }
                // seen moves just past the matched prompt, so a prompt text that repeats must
                // appear again before the next answer is typed. Example: with {"select: ", "Web
                // Shop"}, once "select: " shows up, "Web Shop\n" is written and flushed.
                seen = out.indexOf(prompts[i], seen) + prompts[i].length();
                typed.write(prompts[i + 1] + "\n");
                typed.flush();
            }
        }
        assertTrue(p.waitFor(180, TimeUnit.SECONDS), program + " did not end:\n" + out);
        // Joining the reader after the process exits ensures out holds everything the process
        // printed before it is returned.
        reader.join();
        return new Run(p.exitValue(), out.toString());
    }

    Run run(String program, String... args) throws Exception {
        return run(program, new String[0], args);
    }

    /** Reads objects back from the stand-in with the toolkit's own query. */
    JsonArray query(String type, QueryFilter filter) throws Exception {
        // Each call opens and closes its own client session, and a null filter lists the type's
        // objects with no condition.
        try (RallyRestApi api = new RallyRestApi(new URI(server), USER, PASSWORD)) {
            QueryRequest request = new QueryRequest(type);
            request.setQueryFilter(filter);
            return api.query(request).getResults();
        }
    }

    /** Creates objects on the stand-in, each from pairs of a field and its value. */
    void create(String type, String[]... objects) throws Exception {
        try (RallyRestApi api = new RallyRestApi(new URI(server), USER, PASSWORD)) {
            for (String[] fields : objects) {
                JsonObject o = new JsonObject();
                // fields must have an even length. Every pair is added as a string property, so a
                // reference is passed as its _ref URL string, as ref returns it.
                for (int i = 0; i < fields.length; i += 2) {
                    o.addProperty(fields[i], fields[i + 1]);
                }
                assertTrue(api.create(new CreateRequest(type, o)).wasSuccessful(), type + " " + o);
            }
        }
    }

    static QueryFilter where(String field, String value) {
        return new QueryFilter(field, "=", value);
    }

    /** The one object a query must find. */
    JsonObject only(String type, QueryFilter filter) throws Exception {
        JsonArray found = query(type, filter);
        assertEquals(1, found.size(), type + " for " + filter + ": " + found);
        return found.get(0).getAsJsonObject();
    }

    /** The name of the object a reference field names, or null. */
    static String nameOf(JsonObject o, String field) {
        JsonElement ref = o.get(field);
        // Returns null when the field is absent or JSON null; otherwise it returns the referenced
        // object's _refObjectName.
        return ref == null || ref.isJsonNull() ? null : ref.getAsJsonObject().get("_refObjectName").getAsString();
    }

    static String ref(JsonObject o) {
        return o.get("_ref").getAsString();
    }
}
