/*
 * Scans a tab-separated city file line by line and returns the cities whose names start with the
 * query. One call reads, filters, parses and closes the stream, and it stops reading as soon as
 * enough matches are found.
 */
package app.showweather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import logging.Logger2;

/**
 * Looks cities up by name in a city file: one city per line, "name TAB country TAB latitude TAB
 * longitude"; lines starting with '#' are comments.
 */
public class CitySearch {
    /**
     * Cities whose name starts with the query (case and surrounding blanks ignored), in file
     * order, at most maxResults; never null. Closes the stream.
     */
    public static CityResult[] search(String query, InputStream cityData, int maxResults) {
        ArrayList<CityResult> found = new ArrayList<>();
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(cityData, StandardCharsets.UTF_8))) {
            String line;
            // A blank query reads nothing and returns an empty array. The size test stops reading
            // once maxResults matches exist, so a maxResults of zero or less also returns an empty
            // array.
            while (!wanted.isEmpty() && found.size() < maxResults && (line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\t");
                // Lines with fewer than four fields are skipped and extra fields are ignored.
                // Matching is by prefix, so "par" matches both "Paris" and "Parma".
                if (fields.length < 4 || !fields[0].toLowerCase(Locale.ROOT).startsWith(wanted))
                    continue;
                try {
                    found.add(new CityResult(fields[0], fields[1], Double.parseDouble(fields[2]), Double.parseDouble(fields[3])));
                } catch (NumberFormatException e) {
                    // A line whose coordinate does not parse is logged and skipped, and the scan
                    // continues.
                    Logger2.ErrorLog.log("CitySearch", "bad line: " + line);
                }
            }
        } catch (IOException e) {
            // A read error ends the scan, and the matches collected before it are still returned.
            Logger2.ErrorLog.log("CitySearch", "read failed: " + e);
        }
        return found.toArray(new CityResult[0]);
    }
}
