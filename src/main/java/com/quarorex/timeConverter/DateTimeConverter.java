package com.quarorex.timeConverter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds out how a chart file lays out its dates.
 */
public class DateTimeConverter {

    private static final String[] SEPARATORS = {";", ",", "\t", "|"};

    /**
     * Patterns with a time come before the date-only ones, so that a date-only pattern never takes
     * the date part of a cell that holds a time as well.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm:ss",
            "dd.MM.yyyy HH:mm", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy"
    };

    /**
     * Reads the file and answers its separator, the first row and column whose cell is a date,
     * that date's pattern, and whether the dates ascend from that row to the last.
     */
    public FileInformation getTimeDetails(String filePath) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(filePath));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read chart file " + filePath, e);
        }
        lines.removeIf(String::isBlank);
        if (lines.isEmpty()) {
            throw new IllegalArgumentException("The chart file " + filePath + " is empty");
        }
        String separator = separator(lines.get(0));
        for (int row = 0; row < lines.size(); row++) {
            String[] cells = lines.get(row).split(separator);
            for (int column = 0; column < cells.length; column++) {
                for (String format : DATE_FORMATS) {
                    Date first = parse(cells[column], format);
                    if (first != null) {
                        String[] lastCells = lines.get(lines.size() - 1).split(separator);
                        Date last = column < lastCells.length ? parse(lastCells[column], format) : null;
                        boolean ascending = last == null || !last.before(first);
                        return new FileInformation(separator, column, format, row, ascending);
                    }
                }
            }
        }
        throw new IllegalArgumentException("The chart file " + filePath + " holds no date in a known format");
    }

    private static String separator(String firstLine) {
        String best = SEPARATORS[0];
        for (String separator : SEPARATORS) {
            if (firstLine.split(Pattern.quote(separator)).length > firstLine.split(Pattern.quote(best)).length) {
                best = separator;
            }
        }
        return best.equals("|") ? "\\|" : best;
    }

    /**
     * The date of a cell that the pattern parses completely and strictly, else null.
     */
    private static Date parse(String cell, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setLenient(false);
        String text = cell.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = dateFormat.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

}
