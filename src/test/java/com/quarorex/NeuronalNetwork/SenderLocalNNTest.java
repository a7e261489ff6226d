/*
 * Runs SenderLocalNN end to end on small CSV files written into a JUnit temporary folder. Each
 * test writes its files, starts a run through train, waits for the run's flags to settle, then
 * checks the result files or the error message. Before every test, storageLocation.txt in the
 * working directory is pointed at that folder, so the results land under it in results/project.
 */
package com.quarorex.NeuronalNetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rows, errors and the quality of the network's training, with results in a storage folder of
 * the test's own.
 */
class SenderLocalNNTest {

    @TempDir
    Path folder;

    @BeforeEach
    void storage() throws Exception {
        // Rewritten before each test because every test gets a new temporary folder; the check
        // that results sit in results/project under that folder relies on this path.
        Files.writeString(Path.of("storageLocation.txt"), folder.toString());
    }

    private File file(String name, String content) throws Exception {
        return Files.writeString(folder.resolve(name), content).toFile();
    }

    private static SenderLocalNN train(List<File> inputs, File target) throws Exception {
        SenderLocalNN sender = new SenderLocalNN("project");
        sender.send(inputs, target, new String[1]);
        // send must have set at least one of the three flags by the time it returns; if none is
        // set, the test fails here instead of waiting out the deadline.
        assertTrue(sender.started || sender.finished || sender.error);
        // Polls every 20 ms for up to 20 seconds; a run still going at the deadline is returned as
        // it is, and the caller's checks on finished then fail.
        long deadline = System.currentTimeMillis() + 20000;
        while (!sender.finished && !sender.error && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return sender;
    }

    @Test
    void rowsAreMatchedByPositionWithoutHeadersOrNaN() throws Exception {
        File chart = file("chart.csv", "Date,Open,Close\n2024-01-01,1,2\n2024-01-02,2,3\n2024-01-03,3,5\n2024-01-04,4,4\n2024-01-05,5,8\n");
        // The indicator has no header and one line fewer than the chart's five data rows. The
        // expected numbers fit only a match from the first data row: row 1 drops for its NaN and
        // row 5 for lacking an indicator value. That leaves rows 2 to 4, with Open mean (2+3+4)/3
        // = 3.0, Close mean (3+5+4)/3 = 4.0, indicator mean (2.5+4.0+4.5)/3 ≈ 3.667 and targets
        // 20, 30 and 40.
        File indicator = file("indicator.csv", "NaN\n2.5\n4.0\n4.5\n");
        File target = file("target.csv", "Date,Target\n2024-01-01,10\n2024-01-02,20\n2024-01-03,30\n2024-01-04,40\n2024-01-05,50\n");
        SenderLocalNN sender = train(List.of(chart, indicator), target);

        assertTrue(sender.finished, sender.errorMessage);
        assertEquals(100, sender.progress);
        assertEquals(folder.resolve("results/project").toFile(), sender.resultFiles.get(0).getParentFile());
        // The date column yields no mean, so only three inputs appear after the label.
        assertEquals("inputMean,3.0,4.0,3.6666666666666665", Files.readAllLines(sender.resultFiles.get(0).toPath()).get(0));
        List<String> predictions = Files.readAllLines(sender.resultFiles.get(1).toPath());
        assertEquals(List.of("20.0", "30.0", "40.0"), predictions.subList(1, 4).stream().map(row -> row.split(",")[0]).toList());
        // One header line plus the three kept rows.
        assertEquals(4, predictions.size());
    }

    @Test
    void missingFilesAndTargetsWithoutNumbersEndInError() throws Exception {
        File chart = file("chart.csv", "1\n2\n");
        // A missing input file must fail before the run counts as started, and the file's name
        // must appear in the message.
        SenderLocalNN missing = train(List.of(chart, folder.resolve("gone.csv").toFile()), chart);
        assertTrue(missing.error);
        assertFalse(missing.started || missing.inProgress || missing.finished);
        assertTrue(missing.errorMessage.contains("gone.csv"));

        // A target with no number in any row leaves nothing to train on.
        SenderLocalNN words = train(List.of(chart), file("words.csv", "a\nb\n"));
        assertTrue(words.error);
        assertTrue(words.errorMessage.contains("No usable row"));
    }

    @Test
    void trainingPredictsFarBetterThanTheMean() throws Exception {
        // A fixed seed keeps the data, and so the bound below, the same on every run.
        Random random = new Random(7);
        StringBuilder inputs = new StringBuilder();
        StringBuilder targets = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            double a = random.nextDouble() * 10;
            double b = random.nextDouble() * 10;
            inputs.append(a).append(',').append(b).append('\n');
            targets.append(2 * a - b + Math.sin(a)).append('\n');
        }
        SenderLocalNN sender = train(List.of(file("in.csv", inputs.toString())), file("out.csv", targets.toString()));
        assertTrue(sender.finished, sender.errorMessage);

        // The result file holds the target in its first column and the prediction in its second,
        // below one header line.
        List<String> rows = Files.readAllLines(sender.resultFiles.get(1).toPath());
        rows = rows.subList(1, rows.size());
        double mean = rows.stream().mapToDouble(row -> Double.parseDouble(row.split(",")[0])).average().orElseThrow();
        double errorOfMean = 0;
        double errorOfNetwork = 0;
        for (String row : rows) {
            double target = Double.parseDouble(row.split(",")[0]);
            double prediction = Double.parseDouble(row.split(",")[1]);
            errorOfMean += (target - mean) * (target - mean);
            errorOfNetwork += (target - prediction) * (target - prediction);
        }
        // The network's squared error must stay below 5% of the error of always predicting the
        // mean target, which amounts to R² above 0.95.
        assertTrue(errorOfNetwork < 0.05 * errorOfMean, errorOfNetwork + " against " + errorOfMean);
    }

}
