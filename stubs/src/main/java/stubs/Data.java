package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * What the endpoints share: their data files (stubs/src/main/resources/stubs/NAME, one entry a
 * line, fields separated by '|', '#' starts a comment line), XML text and distances on the earth.
 */
final class Data {

    private Data() {
    }

    /** The entries of a data file, each split into its fields. */
    static List<String[]> read(String name) {
        List<String[]> entries = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Data.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    entries.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    /** Text for an XML attribute or element. */
    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A number of the request, or NaN when it is missing or no number. */
    static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Metres between two points (great circle). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** How long ago a time was, as people say it: "40 s", "5 min", "3 h", "2 days". */
    static String ago(long millis) {
        long s = (System.currentTimeMillis() - millis) / 1000;
        return s < 60 ? s + " s" : s < 3600 ? s / 60 + " min" : s < 86400 ? s / 3600 + " h" : s / 86400 + " days";
    }
}
