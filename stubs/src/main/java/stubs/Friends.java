package stubs;

/**
 * Stands in for the map's friends service, maps.example, over the users register.php knows:
 * - locateMe.php?showLastLocations=true&id=N&lon=&lat=: keeps the caller's position and answers
 *   with a GPX waypoint at the last position of each of the caller's friends (by nickName or
 *   username) that has sent one, named as the caller's friend list names it, described by how
 *   long ago that was;
 * - addFriend.php?id=N&name=NICK: "OK" for a nick a user has (it joins the caller's friends),
 *   an error text otherwise.
 */
final class Friends implements Endpoint {

    private final Register register;

    Friends(Register register) {
        this.register = register;
    }

    public Answer answer(Request r) {
        synchronized (register) {
            Register.User caller = register.user(r.param("id"));
            if (r.path.equals("/addFriend.php")) {
                String name = r.param("name") == null ? "" : r.param("name").trim();
                if (register.called(name) == null) {
                    return new Answer(200, "Unknown nickname: " + name + "\n");
                }
                if (caller != null && !caller.friends.contains(name)) {
                    caller.friends.add(name);
                }
                return new Answer(200, "OK " + name + " is your friend\n");
            }
            if (!r.path.equals("/locateMe.php")) {
                return new Answer(404, "no such page " + r.path);
            }
            if (caller == null) {
                return new Answer(403, "unknown id " + r.param("id") + ": register first\n");
            }
            caller.lat = Data.number(r.param("lat"));
            caller.lon = Data.number(r.param("lon"));
            caller.time = System.currentTimeMillis();
            StringBuilder b = new StringBuilder("<gpx>");
            for (String friend : caller.friends) {
                Register.User f = register.called(friend);
                if (f != null && !Double.isNaN(f.lat)) {
                    b.append("<wpt lat=\"").append(f.lat).append("\" lon=\"").append(f.lon).append("\" name=\"")
                            .append(Data.xml(friend)).append("\" desc=\"").append(Data.ago(f.time)).append(" ago\"/>");
                }
            }
            return Answer.xml(b.append("</gpx>").toString());
        }
    }
}
