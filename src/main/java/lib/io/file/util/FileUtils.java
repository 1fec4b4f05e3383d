package lib.io.file.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Small file helpers. */
public class FileUtils {

    /**
     * The file's lines without line ends. Never empty: a file that can't be read, or has no lines,
     * gives a list holding one empty string.
     */
    public static List<String> readFileByLine(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException | RuntimeException e) {
            lines.clear();
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }
}
