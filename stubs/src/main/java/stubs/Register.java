package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the map's registration server, mapserver.example/register.php
 * ?id=N (or d=1 when the phone has no Id yet)[&username=&password=][&friends=a,b][&nickName=]
 * with the phone's places in ADR_<name> headers. A new caller gets a new Id, a known Id is
 * recognised (an Id from an earlier run of the server is taken on as known); username, password,
 * nickName, friends and places are kept per Id.
 * The answer is "key:value" lines ending with "End", as ServerSyncAlert reads them: Id,
 * Info, MobileZoo on a new Id (the phone then runs its device report), and the lines of
 * the data file register.txt (the latest suite version and the tile versions).
 */
final class Register implements Endpoint {

    /** A registered user: Id, username, password, nickName, friends, places, last position. */
    static final class User {
        final int id;
        String username;
        String password;
        String nickName;
        List<String> friends = new ArrayList<>();
        final Map<String, String> places = new LinkedHashMap<>();
        double lat = Double.NaN;
        double lon;
        long time;

        User(int id) {
            this.id = id;
        }

        /** Whether others know this user by this name (its nickName or username). */
        boolean isCalled(String name) {
            return name.equals(nickName) || name.equals(username);
        }
    }

    private final List<String[]> notices = Data.read("register.txt");
    final Map<Integer, User> users = new TreeMap<>();
    private int lastId;

    /** The user with this Id (a number, as the phone sends it), or null. */
    synchronized User user(String id) {
        return users.get((int) Data.number(id));
    }

    /** The user others know by this name (nickName or username), or null. */
    synchronized User called(String name) {
        for (User u : users.values()) {
            if (u.isCalled(name)) {
                return u;
            }
        }
        return null;
    }

    public synchronized Answer answer(Request r) {
        StringBuilder b = new StringBuilder();
        String info = null;
        double id = Data.number(r.param("id") == null ? "" : r.param("id"));
        User u = id > 0 ? users.get((int) id) : null;
        if (u == null && id > 0) {
            u = new User((int) id);
        } else if (u == null) {
            u = new User(lastId + 1);
            info = "Welcome: you are registered as user " + u.id;
            b.append("MobileZoo:1\n");
        }
        users.put(u.id, u);
        lastId = Math.max(lastId, u.id);

        String username = r.param("username");
        if (username != null && username.length() > 0) {
            u.username = username;
            u.password = r.param("password") == null ? "" : r.param("password");
        }
        if (r.param("friends") != null) {
            u.friends = list(r.param("friends"));
        }
        if (r.param("nickName") != null) {
            u.nickName = r.param("nickName");
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            if (h.getKey().startsWith("adr_")) {
                u.places.put(h.getValue().split("!")[0], h.getValue());
            }
        }
        String name = u.nickName != null ? u.nickName : u.username;
        b.insert(0, "Id:" + u.id + "\n");
        if (info == null) {
            info = "Welcome back" + (name != null ? " " + name : "");
        }
        b.append("Info:").append(info).append('\n');
        for (String[] line : notices) {
            b.append(line[0]).append('\n');
        }
        return new Answer(200, b.append("End\n").toString());
    }

    private static List<String> list(String csv) {
        List<String> names = new ArrayList<>();
        for (String name : (csv == null ? "" : csv).split(",")) {
            if (name.trim().length() > 0) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
