package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for BuddyLocator's buddy server, location.example/location/:
 * - location.php?phoneNo=&password=&latitude=&longitude=&accuracy=&nick=&mood=&locationName=
 *   &buddyPhoneNoArray[i]=...: keeps the caller's report under its phoneNo with its password (a
 *   phoneNo known with another password gets "error" with errorCode:1) and answers, as
 *   ExternalLocationThread parses it, with a "key=value" record of each buddy asked for that has
 *   reported (timestamp: seconds since its last report; online while that is under
 *   ONLINE_SECONDS) and the messages waiting for the caller, each handed out once;
 * - message.php?from=&password=&to=&message= (form-encoded, as curl -G --data-urlencode sends
 *   them): leaves a message for "to", the way to send one by hand (a "from" known with another
 *   password is refused); it goes out as one msg:message line per line of text.
 */
final class Buddies implements Endpoint {

    static final int ONLINE_SECONDS = 300;

    /** A user's last report: phoneNo, password, nick, mood, locationName, latitude, longitude, accuracy. */
    private final Map<String, Map<String, String>> reports = new HashMap<>();
    private final Map<String, Long> reportTimes = new HashMap<>();
    /** Messages waiting, per phoneNo: sender, sender's nick, time sent, text. */
    private final Map<String, List<Object[]>> messages = new HashMap<>();

    public synchronized Answer answer(Request r) throws IOException {
        boolean message = r.path.endsWith("/message.php");
        String phoneNo = message ? form(r, "from") : r.param("phoneNo");
        String password = message ? form(r, "password") : value(r, "password");
        Map<String, String> known = reports.get(phoneNo);
        if (phoneNo == null || phoneNo.length() == 0 || known != null && !known.get("password").equals(password)) {
            return new Answer(200, "error\nerrorCode:1\nerrorMessage:Incorrect username and/or password\n");
        }
        if (message) {
            String to = form(r, "to");
            String text = form(r, "message");
            if (to.length() == 0 || text.length() == 0) {
                return new Answer(400, "message.php needs from, to and message\n");
            }
            String nick = known == null ? phoneNo : known.get("nick");
            messages.computeIfAbsent(to, k -> new ArrayList<>()).add(new Object[] {phoneNo, nick, System.currentTimeMillis(), text});
            return new Answer(200, "message for " + to + " kept until " + to + " reports\n");
        }
        if (!r.path.endsWith("/location.php")) {
            return new Answer(404, "no such page " + r.path);
        }
        Map<String, String> report = new HashMap<>();
        for (String key : new String[] {"password", "nick", "mood", "locationName", "latitude", "longitude", "accuracy"}) {
            report.put(key, value(r, key));
        }
        reports.put(phoneNo, report);
        reportTimes.put(phoneNo, System.currentTimeMillis());

        StringBuilder b = new StringBuilder();
        for (int i = 0; r.param("buddyPhoneNoArray[" + i + "]") != null; i++) {
            String buddy = r.param("buddyPhoneNoArray[" + i + "]");
            Map<String, String> last = reports.get(buddy);
            if (last != null) {
                long seconds = (System.currentTimeMillis() - reportTimes.get(buddy)) / 1000;
                b.append("phoneNo=").append(buddy).append('\n');
                for (String key : new String[] {"nick", "latitude", "longitude", "accuracy", "locationName", "mood"}) {
                    b.append(key).append('=').append(last.get(key)).append('\n');
                }
                b.append("timestamp=").append(seconds).append('\n');
                b.append("online=").append(seconds < ONLINE_SECONDS).append('\n');
                b.append("----////----=\n");
            }
        }
        List<Object[]> waiting = messages.remove(phoneNo);
        for (Object[] m : waiting == null ? new ArrayList<Object[]>() : waiting) {
            b.append("msg:senderUsername=").append(m[0]).append('\n');
            b.append("msg:senderNick=").append(m[1]).append('\n');
            b.append("msg:secsSinceSent=").append((System.currentTimeMillis() - (Long) m[2]) / 1000).append('\n');
            for (String line : ((String) m[3]).split("\n")) {
                b.append("msg:message=").append(line).append('\n');
            }
            b.append("----\\\\\\\\----=\n");
        }
        // The phone reads the answer a byte a character (ExternalLocationThread), so ISO-8859-1.
        return new Answer(200, "text/plain; charset=iso-8859-1", b.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A parameter of message.php, with the '+' that curl --data-urlencode writes for a space undone; "" when missing. */
    private static String form(Request r, String name) {
        String v = r.param(name);
        return v == null ? "" : v.replace('+', ' ');
    }

    /** A parameter as one line of the answer ("" when missing). */
    private static String value(Request r, String name) {
        String v = r.param(name);
        return v == null ? "" : v.replace('\r', ' ').replace('\n', ' ');
    }
}
