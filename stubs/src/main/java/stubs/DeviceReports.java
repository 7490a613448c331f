package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the device-report collector DeviceReporter talks to, devicereport.example:
 * - jobs.php: a new 8-character id and the jobs of jobs.txt, as DeviceReporter reads them:
 *   'M', the id, the jobs separated by '|' (its first byte 'M' gives the mask key 0: plain text);
 * - hunterupload1.4.php: keeps each report as received (headers and body, which the phone
 *   masks: it is kept masked and not read), answers "OK".
 */
public final class DeviceReports implements Endpoint {

    /** A received report: its headers (names in lower case) and its body as received. */
    public static final class Report {
        public final Map<String, String> headers;
        public final byte[] body;

        Report(Map<String, String> headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private static final List<Report> REPORTS = new ArrayList<>();

    private final List<String[]> jobs = Data.read("jobs.txt");
    private int lastId;

    /** The reports received so far, oldest first. */
    public static synchronized List<Report> received() {
        return new ArrayList<>(REPORTS);
    }

    public Answer answer(Request r) {
        if (r.path.equals("/jobs.php")) {
            StringBuilder b = new StringBuilder("M");
            synchronized (this) {
                b.append(String.format("H%07d", ++lastId));
            }
            for (String[] job : jobs) {
                b.append(b.length() > 9 ? "|" : "").append(job[0]);
            }
            return new Answer(200, "application/octet-stream", b.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        if (r.path.equals("/hunterupload1.4.php")) {
            synchronized (DeviceReports.class) {
                REPORTS.add(new Report(new TreeMap<>(r.headers), r.body));
            }
            return new Answer(200, "OK");
        }
        return new Answer(404, "no such page " + r.path);
    }
}
