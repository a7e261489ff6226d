/*
 * Runs one project's training on a background thread and reports it only through the volatile
 * fields inherited from Sender. send starts the thread; train reads every file with readRows,
 * pairs rows by position, and builds a Network that standardizes the data. It then runs a fixed
 * number of epochs while raising progress, and lets the network write its weights and predictions,
 * whose files become resultFiles. Any exception on the way ends the job in the error state with a
 * message instead of propagating. A poller sees started at once, inProgress only once training
 * begins, then finished or error.
 */
package com.quarorex.NeuronalNetwork;

import com.quarorex.backend.services.FileService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Trains a small feed-forward network (one tanh hidden layer, a linear output) in this process,
 * by backpropagation on standardized values. Row r of every input file, joined, predicts the last
 * number of row r of the target data set.
 */
public class SenderLocalNN extends Sender {

    /**
     * Number of tanh units in the one hidden layer; it sizes hiddenBias, outputWeights and the
     * rows of hiddenWeights, and the weights file gets one hidden line per unit.
     */
    private static final int HIDDEN = 8;
    private static final int EPOCHS = 200;
    /**
     * Step size of every gradient update in epoch, applied to standardized values.
     */
    private static final double LEARNING_RATE = 0.01;

    public SenderLocalNN(String projectId) {
        super(projectId);
    }

    /**
     * Starts the training in a background thread and returns at once.
     */
    @Override
    public void send(List<File> inputFiles, File targetDataSet, String[] parameters) {
        // Set before the thread exists, so a status check right after send already sees the job as
        // started while the files are still being read.
        started = true;
        Thread training = new Thread(() -> train(inputFiles, targetDataSet), "nn-" + projectId);
        // A daemon thread does not keep the JVM alive, so a shutdown ends any training still
        // running, without results.
        training.setDaemon(true);
        training.start();
    }

    private void train(List<File> inputFiles, File targetDataSet) {
        try {
            List<List<double[]>> inputs = new ArrayList<>();
            for (File inputFile : inputFiles) {
                inputs.add(readRows(inputFile));
            }
            List<double[]> targets = readRows(targetDataSet);
            // Only rows present in every file can be paired: with 100 target rows and inputs of 90
            // and 120 rows, rows becomes 90 and the tails of the longer files are ignored.
            int rows = targets.size();
            for (List<double[]> input : inputs) {
                rows = Math.min(rows, input.size());
            }

            List<double[]> x = new ArrayList<>();
            List<Double> y = new ArrayList<>();
            for (int r = 0; r < rows; r++) {
                final int position = r;
                // Concatenates row r of each input file in list order: rows [1,2] and [3] give
                // [1,2,3]. Every joined row must hold as many numbers as the first one, or Network
                // indexes past an array and the job ends in error.
                double[] row = inputs.stream().flatMapToDouble(input -> Arrays.stream(input.get(position))).toArray();
                double[] targetRow = targets.get(r);
                double target = targetRow[targetRow.length - 1];
                // readRows accepts the text NaN as a number, so such rows are dropped here; x and
                // y skip the row together and stay aligned.
                if (Arrays.stream(row).noneMatch(Double::isNaN) && !Double.isNaN(target)) {
                    x.add(row);
                    y.add(target);
                }
            }
            // Network reads rows.get(0), which would fail on an empty list; this check turns that
            // case into a readable message.
            if (x.isEmpty()) {
                throw new IllegalArgumentException("No usable row: the input files and the target data set share no row of numbers without NaN");
            }

            Network network = new Network(x, y);
            // inProgress turns true only now, after all reading and filtering; a failure before
            // this point goes straight from started to error.
            inProgress = true;
            for (int epoch = 0; epoch < EPOCHS; epoch++) {
                network.epoch();
                // Integer division: with 200 epochs the first pass reports 0, the second 1 and the
                // last 100.
                progress = (epoch + 1) * 100 / EPOCHS;
            }
            // resultFiles is written before finished; both are volatile, so a thread that reads
            // finished as true also sees the new file list.
            resultFiles = network.write(x, y);
            finished = true;
            inProgress = false;
        } catch (Exception e) {
            // Some exceptions carry no message; toString then gives at least the exception class.
            // The message is set before error, so whoever sees error also sees it.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            error = true;
            started = false;
            inProgress = false;
        }
    }

    /**
     * The numbers of each line that holds any; lines with none, such as headers, are skipped.
     */
    private static List<double[]> readRows(File file) throws IOException {
        // A missing path or a directory fails here with its path named, rather than inside
        // readAllLines.
        if (!file.isFile()) {
            throw new IOException("File not found: " + file.getPath());
        }
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            // Cells split on semicolon, comma, tab or pipe and non-numbers are dropped: date,1.5,2
            // gives [1.5, 2.0], and a header open;close gives nothing and is skipped.
            // Files.readAllLines decodes the file as UTF-8.
            double[] numbers = Arrays.stream(line.split("[;,\t|]"))
                    .map(String::trim)
                    .filter(SenderLocalNN::isNumber)
                    .mapToDouble(Double::parseDouble)
                    .toArray();
            if (numbers.length > 0) {
                rows.add(numbers);
            }
        }
        return rows;
    }

    /**
     * Whatever Double.parseDouble accepts counts, including NaN and Infinity, which is why train
     * filters NaN itself.
     */
    private static boolean isNumber(String cell) {
        try {
            Double.parseDouble(cell);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The network with its standardization of inputs and target.
     */
    private final class Network {

        /**
         * Standardized training rows and targets, fixed at construction; every epoch visits each
         * of them once.
         */
        private final double[][] x;
        private final double[] y;
        /**
         * Per-column statistics of the raw inputs; standardize and the weights file both use them,
         * so predicting on new rows needs the same values.
         */
        private final double[] inputMean;
        private final double[] inputStd;
        /**
         * Raw target scale, used in write to turn the network's standardized output back into
         * target units.
         */
        private final double targetMean;
        private final double targetStd;
        private final double[][] hiddenWeights;
        private final double[] hiddenBias = new double[HIDDEN];
        private final double[] outputWeights = new double[HIDDEN];
        private double outputBias;
        /**
         * The fixed seed makes the initial weights and each epoch's shuffle repeat, so the same
         * data gives the same numbers in the result files.
         */
        private final Random random = new Random(42);

        /**
         * Input width comes from the first row, and each column is standardized with statistics of
         * the whole column: a column 2, 4 has mean 3 and standard deviation 1 and becomes -1, 1.
         */
        private Network(List<double[]> rows, List<Double> targets) {
            int inputs = rows.get(0).length;
            inputMean = new double[inputs];
            inputStd = new double[inputs];
            for (int i = 0; i < inputs; i++) {
                final int column = i;
                double[] values = rows.stream().mapToDouble(row -> row[column]).toArray();
                inputMean[i] = mean(values);
                inputStd[i] = std(values, inputMean[i]);
            }
            double[] values = targets.stream().mapToDouble(Double::doubleValue).toArray();
            targetMean = mean(values);
            targetStd = std(values, targetMean);

            x = new double[rows.size()][];
            y = new double[rows.size()];
            for (int r = 0; r < rows.size(); r++) {
                x[r] = standardize(rows.get(r));
                // values holds the targets in row order, so y[r] pairs with x[r].
                y[r] = (values[r] - targetMean) / targetStd;
            }

            hiddenWeights = new double[HIDDEN][inputs];
            // Hidden weights start uniform within plus or minus 1/sqrt(inputs), for 4 inputs
            // within 0.5, output weights within 1/sqrt(8); all biases start at zero.
            double scale = 1 / Math.sqrt(inputs);
            for (int h = 0; h < HIDDEN; h++) {
                for (int i = 0; i < inputs; i++) {
                    hiddenWeights[h][i] = (random.nextDouble() * 2 - 1) * scale;
                }
                outputWeights[h] = (random.nextDouble() * 2 - 1) / Math.sqrt(HIDDEN);
            }
        }

        private double[] standardize(double[] row) {
            double[] result = new double[row.length];
            for (int i = 0; i < row.length; i++) {
                result[i] = (row[i] - inputMean[i]) / inputStd[i];
            }
            return result;
        }

        /**
         * Each unit is tanh of its bias plus its weights dotted with the standardized input, so
         * activations lie between -1 and 1.
         */
        private double[] hidden(double[] input) {
            double[] activation = new double[HIDDEN];
            for (int h = 0; h < HIDDEN; h++) {
                double sum = hiddenBias[h];
                for (int i = 0; i < input.length; i++) {
                    sum += hiddenWeights[h][i] * input[i];
                }
                activation[h] = Math.tanh(sum);
            }
            return activation;
        }

        /**
         * Linear output in standardized target units; write rescales it.
         */
        private double output(double[] activation) {
            double sum = outputBias;
            for (int h = 0; h < HIDDEN; h++) {
                sum += outputWeights[h] * activation[h];
            }
            return sum;
        }

        /**
         * One pass of stochastic gradient descent on the squared error, rows in random order.
         */
        private void epoch() {
            List<Integer> order = new ArrayList<>();
            for (int r = 0; r < x.length; r++) {
                order.add(r);
            }
            Collections.shuffle(order, random);
            for (int r : order) {
                // The activations come from before any update for this row, so every gradient
                // below belongs to the same forward pass.
                double[] activation = hidden(x[r]);
                // delta is prediction minus target, the derivative of half the squared error with
                // respect to the output.
                double delta = output(activation) - y[r];
                for (int h = 0; h < HIDDEN; h++) {
                    // Must read outputWeights[h] before the next line changes it; 1 - a² is the
                    // tanh derivative at activation a.
                    double hiddenDelta = delta * outputWeights[h] * (1 - activation[h] * activation[h]);
                    outputWeights[h] -= LEARNING_RATE * delta * activation[h];
                    for (int i = 0; i < x[r].length; i++) {
                        hiddenWeights[h][i] -= LEARNING_RATE * hiddenDelta * x[r][i];
                    }
                    hiddenBias[h] -= LEARNING_RATE * hiddenDelta;
                }
                // The output bias gradient is delta itself.
                outputBias -= LEARNING_RATE * delta;
            }
        }

        /**
         * Writes the weights and a CSV of target and prediction a row under
         * results/<projectId>/, named for this run.
         */
        private List<File> write(List<double[]> rows, List<Double> targets) throws IOException {
            // Every run of a project writes into one folder below the location FileService
            // reports; the random UUID keeps each run's two files from overwriting earlier ones.
            File folder = new File(new FileService().initStorageLocation() + "/results/" + projectId);
            folder.mkdirs();
            String run = UUID.randomUUID().toString();
            File weights = new File(folder, "weights-" + run + ".txt");
            File predictions = new File(folder, "prediction-" + run + ".csv");
            // Lines: inputMean and inputStd per column, the target mean and deviation, one hiddenN
            // line per unit with its weights then its bias, and an output line with the weights
            // then the bias.
            try (PrintWriter pw = new PrintWriter(weights)) {
                pw.println("inputMean," + join(inputMean));
                pw.println("inputStd," + join(inputStd));
                pw.println("target," + targetMean + "," + targetStd);
                for (int h = 0; h < HIDDEN; h++) {
                    pw.println("hidden" + h + "," + join(hiddenWeights[h]) + "," + hiddenBias[h]);
                }
                pw.println("output," + join(outputWeights) + "," + outputBias);
            }
            try (PrintWriter pw = new PrintWriter(predictions)) {
                pw.println("target,prediction");
                for (int r = 0; r < rows.size(); r++) {
                    // Re-standardizes the raw row, runs the network and maps the result back: with
                    // targetMean 10 and targetStd 2, an output of 0.5 becomes 11.
                    double prediction = output(hidden(standardize(rows.get(r)))) * targetStd + targetMean;
                    pw.println(targets.get(r) + "," + prediction);
                }
            }
            return List.of(weights, predictions);
        }
    }

    /**
     * Gives 0 for an empty array instead of failing.
     */
    private static double mean(double[] values) {
        return Arrays.stream(values).average().orElse(0);
    }

    private static double std(double[] values, double mean) {
        // Population variance, divided by n. A constant column has variance 0; returning 1 instead
        // keeps standardize from dividing by zero and maps that column to 0.
        double variance = Arrays.stream(values).map(v -> (v - mean) * (v - mean)).average().orElse(0);
        return variance > 0 ? Math.sqrt(variance) : 1;
    }

    /**
     * Comma-separated Double.toString values, as the weights file lines use.
     */
    private static String join(double[] values) {
        return String.join(",", Arrays.stream(values).mapToObj(Double::toString).toArray(String[]::new));
    }

}
