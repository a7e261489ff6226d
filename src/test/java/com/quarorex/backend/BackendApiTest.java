/*
 * Runs the backend's jobs through its controllers with MockMvc, in a full Spring context backed by
 * an in-memory H2 database. The chart download goes through TestRestTemplate against the server on
 * its random port. All tests share the storage folder files and the pointer file
 * storageLocation.txt in the working directory; both are reset once before the class. The move
 * test puts the folder back in its finally block so the other tests still find it. Helpers build
 * chart and target CSV text, upload it, request indicators and projects, and poll a project's
 * status until it settles.
 */
package com.quarorex.backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quarorex.backend.services.FileService;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/**
 * The jobs of the backend through its controllers (the download through the server itself), with the default storage folder under the
 * tests' working directory.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:backend")
@AutoConfigureMockMvc
class BackendApiTest {

    /**
     * The pointer file that names the storage folder. STORAGE is the folder FileService settles on
     * when that file is empty or missing, as the first test checks.
     */
    private static final Path STORAGE_LOCATION = Path.of("storageLocation.txt").toAbsolutePath();
    private static final String STORAGE = Path.of("files").toAbsolutePath().toString();
    /**
     * Data rows in every generated chart and target file; sma and targetDataSet assume the same
     * count.
     */
    private static final int ROWS = 20;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TestRestTemplate http;

    private final ObjectMapper json = new ObjectMapper();

    @BeforeAll
    static void emptyStorage() throws Exception {
        // Starts the class from an empty storage folder and an empty pointer, so no file or name
        // from an earlier run is in the way.
        FileSystemUtils.deleteRecursively(Path.of(STORAGE));
        Files.writeString(STORAGE_LOCATION, "");
    }

    @Test
    void startWritesTheDefaultStorageLocation() throws Exception {
        // An empty pointer file and a missing one must both yield the default and write it back.
        Files.writeString(STORAGE_LOCATION, "");
        assertEquals(STORAGE, new FileService().initStorageLocation());
        assertEquals(STORAGE, Files.readString(STORAGE_LOCATION));
        Files.delete(STORAGE_LOCATION);
        assertEquals(STORAGE, new FileService().initStorageLocation());
        assertEquals(STORAGE, Files.readString(STORAGE_LOCATION));
    }

    @Test
    void usersRegisterListAndLogIn() throws Exception {
        String id = register("user@example.com");
        // A JSONPath filter picks the new user out of the full list, which may also hold users
        // from other tests.
        mvc.perform(get("/user")).andExpect(jsonPath("$[?(@.id == '" + id + "')].email").value("user@example.com"));
        mvc.perform(post("/user/login").param("email", "user@example.com").param("password", "secret"))
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.password").doesNotExist());
        mvc.perform(post("/user/login").param("email", "user@example.com").param("password", "wrong"))
                .andExpect(status().isBadRequest());
        // A user with no projects gets an empty array here; once a project exists, the same call
        // lists it.
        mvc.perform(get("/user/" + id)).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void filesUploadMeasureAndRead() throws Exception {
        // The second upload of the same name must not overwrite the first; it is stored as
        // same1.csv.
        String first = body(mvc.perform(chartUpload("same.csv", chart(",", "yyyy-MM-dd", true))));
        uploadChart("same.csv", chart(",", "yyyy-MM-dd", true));
        assertTrue(new File(STORAGE + "/temp/same.csv").isFile());
        assertTrue(new File(STORAGE + "/temp/same1.csv").isFile());
        File outside = new File("outside.csv").getAbsoluteFile();
        Files.deleteIfExists(outside.toPath());
        // A name carrying an absolute path outside the storage folder is refused with 400, and
        // nothing is written at that path.
        mvc.perform(chartUpload(outside.getPath(), chart(",", "yyyy-MM-dd", true))).andExpect(status().isBadRequest());
        assertFalse(outside.exists());

        String target = "t\n1\n2\n";
        // A target data set is kept in temp under its upload name, and the read further down
        // depends on that.
        String targetId = body(mvc.perform(multipart("/file/targetDataSet")
                .file(new MockMultipartFile("file", "measured.csv", "text/csv", target.getBytes()))));
        assertFalse(targetId.isEmpty() || first.isEmpty());

        // The expected size is the byte sum of every regular file under temp at this moment,
        // including files other tests left there, so it is taken just before the request.
        long size = Files.walk(Path.of(STORAGE, "temp")).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        assertEquals(String.valueOf(size), body(mvc.perform(get("/file/dataSize"))));

        // The returned text lacks the file's trailing newline.
        mvc.perform(get("/file/readFileContent").param("filePath", STORAGE + "/temp/measured.csv"))
                .andExpect(result -> assertEquals("t\n1\n2", result.getResponse().getContentAsString()));
        // A path that climbs out of the storage folder through .. is refused, even though the file
        // it names exists.
        mvc.perform(get("/file/readFileContent").param("filePath", STORAGE + "/../storageLocation.txt"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void storageFolderMoves() throws Exception {
        uploadChart("moving.csv", chart(",", "yyyy-MM-dd", true));
        // Any folder left by an earlier run is removed so the move starts from nothing.
        String moved = Path.of("moved").toAbsolutePath().toString();
        FileSystemUtils.deleteRecursively(Path.of(moved));
        try {
            // The move must carry the contents across, remove the old folder and write the new
            // path into the pointer file.
            mvc.perform(put("/file/changeStorageLocation").param("newPath", moved));
            assertEquals(moved, Files.readString(STORAGE_LOCATION));
            assertTrue(new File(moved + "/temp/moving.csv").isFile());
            assertFalse(new File(STORAGE).exists());
        } finally {
            // Moves back even when an assertion above fails, so later tests keep using STORAGE;
            // the check after it shows the file made the round trip.
            mvc.perform(put("/file/changeStorageLocation").param("newPath", STORAGE));
        }
        assertTrue(new File(STORAGE + "/temp/moving.csv").isFile());
    }

    @Test
    void indicatorsAreGeneratedFromChartsInAnyLayout() throws Exception {
        String ascending = uploadChart("ascending.csv", chart(",", "yyyy-MM-dd", true));
        // The range [3,5] is inclusive, giving one file for each period 3, 4 and 5. Each file is
        // named after the lowercase indicator, column and source, and holds one value per chart
        // row, oldest first, with NaN for the first n − 1 rows.
        List<String> files = generate("SMA($BASECHART$())[3,5]::Close", ascending);
        assertEquals(3, files.size());
        for (int n = 3; n <= 5; n++) {
            String file = STORAGE + "/temp/sma(close(source))[" + n + "].csv";
            assertTrue(files.contains(file));
            assertArrayEquals(sma(n, 4), readValues(file), 1e-3f);
        }

        // The descending chart uses ; and day-first dates. The converter picks ; because it splits
        // the header into five cells against one for the comma. It takes dd.MM.yyyy because every
        // earlier pattern fails strictly on the first data cell, and it finds the last row's date
        // before the first, so ascending is false. The values must still come out oldest first and
        // match sma(4, 1).
        String descending = uploadChart("descending.csv", chart(";", "dd.MM.yyyy", false));
        assertEquals(List.of(STORAGE + "/temp/sma(open(source))[4].csv"), generate("SMA($BASECHART$())[4]::Open", descending));
        assertArrayEquals(sma(4, 1), readValues(STORAGE + "/temp/sma(open(source))[4].csv"), 1e-3f);

        mvc.perform(generateRequest("SMA($BASECHART$())[4]::Open", "unknown")).andExpect(status().isBadRequest());
        // The appended row has no date, yet layout detection still succeeds: the first data row
        // sets the pattern, and a last cell that fails to parse counts as ascending. The failure
        // comes later as an UncheckedIOException, which MockMvc rethrows wrapped, so the test
        // checks getCause.
        String badTime = uploadChart("bad-time.csv", chart(",", "yyyy-MM-dd", true) + "no date,1,2,3,4\n");
        Exception unreadable = assertThrows(Exception.class, () -> mvc.perform(generateRequest("SMA($BASECHART$())[4]::Open", badTime)));
        assertTrue(unreadable.getCause() instanceof UncheckedIOException);
        // An unknown indicator must fail with its lowercased name in the message and must leave no
        // output file behind.
        Exception unknown = assertThrows(Exception.class, () -> mvc.perform(generateRequest("FOO($BASECHART$())[4]::Open", descending)));
        assertTrue(unknown.getCause().getMessage().contains("foo"));
        assertFalse(new File(STORAGE + "/temp/foo(open(source))[4].csv").exists());
    }

    @Test
    void indicatorCatalogueListsSmaWithItsParameters() throws Exception {
        JsonNode catalogue = json.readTree(body(mvc.perform(get("/indicator/all"))));
        // Only the entry count and the first parameter name of the entry at index 7 are checked; n
        // is the first parameter in SMA's metadata.
        assertEquals(46, catalogue.size());
        assertEquals("n", catalogue.get(7).get("parameters").get(0).get("name").asText());
    }

    @Test
    void projectTrainsIsShownUpdatedRerunAndDeleted() throws Exception {
        String user = register("owner@example.com");
        String chartId = uploadChart("project.csv", chart(",", "yyyy-MM-dd", true));
        List<String> files = generate("SMA($BASECHART$())[2,3]::Close", chartId);
        String target = targetDataSet("project-target.csv", true);

        // An unknown user id is refused with 400 before any project is made.
        mvc.perform(projectRequest("nobody", target, chartId, files)).andExpect(status().isBadRequest());
        JsonNode project = json.readTree(body(mvc.perform(projectRequest(user, target, chartId, files))
                .andExpect(jsonPath("$.status").value("LOADING"))));
        String id = project.get("id").asText();
        // Creating the project copies the chart, target and indicator files into folders named by
        // the project id.
        assertTrue(new File(STORAGE + "/charts/" + id + "/project.csv").isFile());
        assertTrue(new File(STORAGE + "/targetDataSets/" + id + "/project-target.csv").isFile());
        assertTrue(new File(STORAGE + "/indicators/" + id + "/sma(close(source))[3].csv").isFile());

        String prediction = awaitStatus(id, "FINISHED").get("statusText").asText();
        // The weights file sits beside the prediction file, with the same name apart from its
        // prefix and extension.
        String weights = prediction.replace("prediction-", "weights-").replace(".csv", ".txt");
        // Seven entries: the four price columns, the two SMA files for periods 2 and 3, and one
        // more; the date column adds none.
        assertEquals(1 + 4 + 2, Files.readAllLines(Path.of(weights)).get(0).split(",").length, "chart columns and indicators are the inputs");
        assertTrue(body(mvc.perform(get("/file/readFileContent").param("filePath", prediction))).startsWith("target,prediction"));

        mvc.perform(get("/project/" + id))
                .andExpect(jsonPath("$.referenceCharts[0].id").value(chartId))
                .andExpect(jsonPath("$.indicators[0].filePaths.length()").value(2));
        mvc.perform(post("/indicator/getIndicatorFiles").param("projectId", id)).andExpect(jsonPath("$.length()").value(2));
        mvc.perform(get("/user/" + user)).andExpect(jsonPath("$[0].id").value(id));
        // Goes through the real server, and must return the uploaded chart text unchanged.
        assertEquals(chart(",", "yyyy-MM-dd", true), http.getForObject("/project/file/" + chartId, String.class));

        ((ObjectNode) project).put("name", "renamed");
        mvc.perform(put("/project/" + id).contentType(MediaType.APPLICATION_JSON).content(project.toString()))
                .andExpect(jsonPath("$.name").value("renamed"));
        mvc.perform(get("/project/" + id)).andExpect(jsonPath("$.name").value("renamed"));

        // A rerun finishes asynchronously, so the results folder is polled. The first run left its
        // prediction and weights files, and a count of four shows the rerun wrote its own pair.
        mvc.perform(get("/project/rerun/" + id)).andExpect(jsonPath("$.id").value(id));
        File results = new File(STORAGE + "/results/" + id);
        long deadline = System.currentTimeMillis() + 20000;
        while (results.list().length < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(4, results.list().length);

        // Deleting removes the project's chart and indicator folders, after which its record, its
        // status and its indicator files can no longer be fetched.
        mvc.perform(delete("/project/" + id)).andExpect(jsonPath("$.id").value(id));
        mvc.perform(get("/project/" + id)).andExpect(status().isBadRequest());
        assertFalse(new File(STORAGE + "/charts/" + id).exists());
        assertFalse(new File(STORAGE + "/indicators/" + id).exists());
        mvc.perform(post("/indicator/getIndicatorFiles").param("projectId", id)).andExpect(jsonPath("$.length()").value(0));
        mvc.perform(get("/project/" + id + "/status")).andExpect(status().isBadRequest());
    }

    @Test
    void targetWithoutNumbersEndsInError() throws Exception {
        String user = register("error@example.com");
        String chartId = uploadChart("error.csv", chart(",", "yyyy-MM-dd", true));
        List<String> files = generate("SMA($BASECHART$())[6]::High", chartId);
        // Every target cell is the word none, so the project must end in ERROR with the
        // no-usable-row text.
        String target = targetDataSet("words.csv", false);
        String id = json.readTree(body(mvc.perform(projectRequest(user, target, chartId, files)))).get("id").asText();
        assertTrue(awaitStatus(id, "ERROR").get("statusText").asText().contains("No usable row"));
    }

    @Test
    void cleanTempRemovesUnassignedRecordsAndFiles() throws Exception {
        String chartId = uploadChart("unassigned.csv", chart(",", "yyyy-MM-dd", true));
        String target = targetDataSet("unassigned-target.csv", true);
        // Element 1 of the response lists the removed charts and element 2 the removed target data
        // sets. The uploads made here belong to no project, so both ids must appear and temp must
        // end up empty.
        JsonNode cleaned = json.readTree(body(mvc.perform(delete("/project/cleanTemp"))));
        assertTrue(cleaned.get(1).findValuesAsText("id").contains(chartId));
        assertTrue(cleaned.get(2).findValuesAsText("id").contains(target));
        assertEquals(0, new File(STORAGE + "/temp").list().length);
    }

    /**
     * Twenty days with Open 10 + i and Close 100 + i * i, in the given layout.
     */
    private static String chart(String separator, String datePattern, boolean ascending) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ROWS; i++) {
            String date = LocalDate.of(2024, 1, 1).plusDays(i).format(DateTimeFormatter.ofPattern(datePattern));
            // Example for i = 3: Open 13.0, High 203.0, Low 3.0, Close 109.0, that is 10 + i, 200
            // + i, i and 100 + i².
            rows.add(String.join(separator, date, (10 + i) + ".0", (200 + i) + ".0", i + ".0", (100 + i * i) + ".0"));
        }
        // Only the data rows are reversed; the header stays first.
        if (!ascending) {
            Collections.reverse(rows);
        }
        return String.join(separator, "Date", "Open", "High", "Low", "Close") + "\n" + String.join("\n", rows) + "\n";
    }

    /**
     * The n-period moving average of column 1 (Open) or 4 (Close) of the chart, oldest first.
     */
    private static float[] sma(int n, int column) {
        float[] values = new float[ROWS];
        for (int i = 0; i < ROWS; i++) {
            double sum = 0;
            // For i < n − 1 the loop reaches negative j, but that sum is discarded because the
            // value becomes NaN. Example n = 3, Close, i = 2: (100 + 101 + 104) / 3 ≈ 101.667.
            for (int j = i - n + 1; j <= i; j++) {
                sum += column == 1 ? 10 + j : 100 + j * j;
            }
            values[i] = i + 1 < n ? Float.NaN : (float) (sum / n);
        }
        return values;
    }

    private static float[] readValues(String file) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(file));
        float[] values = new float[lines.size()];
        for (int i = 0; i < values.length; i++) {
            // One value per line with no header; Float.parseFloat reads the leading NaN lines, and
            // assertArrayEquals counts NaN as equal to NaN.
            values[i] = Float.parseFloat(lines.get(i));
        }
        return values;
    }

    private String register(String email) throws Exception {
        // The response must not echo the password; its id is what later calls pass as the user.
        return json.readTree(body(mvc.perform(post("/user").contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"" + email + "\",\"password\":\"secret\"}"))
                .andExpect(jsonPath("$.password").doesNotExist()))).get("id").asText();
    }

    private MockHttpServletRequestBuilder chartUpload(String name, String content) {
        // The chart's metadata goes as a JSON part and the CSV as a file part carrying the given
        // name; the response body is the new chart's id.
        return multipart("/file")
                .file(new MockMultipartFile("referenceChart", "", "application/json", "{\"name\":\"DAX\"}".getBytes()))
                .file(new MockMultipartFile("file", name, "text/csv", content.getBytes()));
    }

    private String uploadChart(String name, String content) throws Exception {
        return body(mvc.perform(chartUpload(name, content)));
    }

    /**
     * A target of 3 * Close - Open a row, or one without any number.
     */
    private String targetDataSet(String name, boolean numbers) throws Exception {
        StringBuilder content = new StringBuilder("Date,Target\n");
        for (int i = 0; i < ROWS; i++) {
            // Example for i = 2: 3 × 104 − 12 = 300; without numbers, every cell is the word none.
            content.append("2024-01-").append(i + 1).append(',').append(numbers ? String.valueOf(3 * (100 + i * i) - (10 + i)) : "none").append('\n');
        }
        return body(mvc.perform(multipart("/file/targetDataSet")
                .file(new MockMultipartFile("file", name, "text/csv", content.toString().getBytes()))));
    }

    private MockHttpServletRequestBuilder generateRequest(String indicatorString, String chartId) {
        // Both values go as request parameters, the chart by its id.
        return post("/indicator/generate").param("indicatorString", indicatorString).param("referenceChartId", chartId);
    }

    private List<String> generate(String indicatorString, String chartId) throws Exception {
        List<String> files = new ArrayList<>();
        json.readTree(body(mvc.perform(generateRequest(indicatorString, chartId)))).forEach(file -> files.add(file.asText()));
        return files;
    }

    private MockHttpServletRequestBuilder projectRequest(String user, String target, String chartId, List<String> files) throws Exception {
        // The project part links the user and the target; the indicators part ties the generated
        // file paths to the chart they came from.
        String project = "{\"name\":\"p\",\"userId\":\"" + user + "\",\"targetDataSetId\":\"" + target + "\"}";
        String indicators = "[{\"referenceChartId\":\"" + chartId + "\",\"filePaths\":" + json.writeValueAsString(files) + "}]";
        return multipart("/project")
                .file(new MockMultipartFile("project", "", "application/json", project.getBytes()))
                .file(new MockMultipartFile("referenceCharts", "", "application/json", ("[\"" + chartId + "\"]").getBytes()))
                .file(new MockMultipartFile("indicators", "", "application/json", indicators.getBytes()));
    }

    private JsonNode awaitStatus(String id, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        JsonNode status;
        // Polls every 100 ms for up to 20 seconds; if the expected status never comes, the final
        // assert fails with the last status seen.
        do {
            Thread.sleep(100);
            status = json.readTree(body(mvc.perform(get("/project/" + id + "/status"))));
        } while (!status.get("status").asText().equals(expected) && System.currentTimeMillis() < deadline);
        assertEquals(expected, status.get("status").asText());
        return status;
    }

    private static String body(ResultActions result) throws Exception {
        // Returns the response text. With MockMvc, an unhandled controller exception is thrown by
        // perform itself, before this line is reached.
        return result.andReturn().getResponse().getContentAsString();
    }

}
