// Stand-in of the messaging server (test support, not part of the app): the in-memory state, seeded from
// stub-seed.json, and the JSON shapes the app reads (users, subjects, groups, messages, polls, events, files).
package com.tibco.tibbr.stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.tibco.tibbr.stubserver.Json.obj;

@SuppressWarnings("unchecked")
public final class Store {
    /** Personal subject of user N has id PERSONAL+N; the subject of group N has id GROUP_SUBJECT+N. */
    public static final int PERSONAL = 1000, GROUP_SUBJECT = 2000;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    static final String[] PROFILE_KEYS = {"first_name", "last_name", "title", "department", "company", "email", "phone",
            "mobile", "office", "location", "description", "city", "country", "status_message", "specialities", "time_zone"};

    public static final class User {
        public int id; public String login, password; public boolean privateProfile; public String chatStatus = "offline";
        public final Map<String, Object> f = new LinkedHashMap<>();
        public Double lat, lng; public String place; public long lastRead, lastReadId, privateSeen, vipSeen, updated = System.currentTimeMillis();
        public final Set<Integer> idols = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(), vipUsers = new LinkedHashSet<>(),
                vipSubjects = new LinkedHashSet<>(), starred = new LinkedHashSet<>(), muted = new LinkedHashSet<>(),
                followerRequests = new LinkedHashSet<>();
        public byte[] image; public String imageType;
        public String s(String k) { Object v = f.get(k); return v == null ? "" : String.valueOf(v); }
        public String name() { return (s("first_name") + " " + s("last_name")).trim(); }
    }

    public static final class Subject {
        public int id, userId, groupId; public Integer parentId; public String name, displayName, description = "", scope = "public", stype = "custom";
        public boolean allowChildren = true, deleted; public Double lat, lng; public String place; public long created = System.currentTimeMillis();
        public final Set<Integer> owners = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>(), paused = new LinkedHashSet<>(),
                pending = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
        public final List<Map<String, Object>> pages = new ArrayList<>(), links = new ArrayList<>();
        public byte[] image; public String imageType;
    }

    public static final class Group {
        public int id, ownerId; public String name, description = "", scope = "public"; public boolean deleted;
        public final Set<Integer> owners = new LinkedHashSet<>(), members = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
        public int subjectId() { return GROUP_SUBJECT + id; }
    }

    public static final class Opt { public int id, createdBy; public String label; public long created; public final Set<Integer> voters = new LinkedHashSet<>(); }
    public static final class Poll { public boolean multi, allowAdd = true; public long expires; public final List<Opt> opts = new ArrayList<>(); }
    public static final class Event { public String start, duration = "1:00", location = "", moreInfo = ""; public boolean showGuest = true; public final Map<Integer, String> rsvp = new LinkedHashMap<>(); }

    public static final class Msg {
        public int id, userId; public long sort, posted, created, updated; public Integer parentId, replyOfReply, queryId, embeddedId, acceptedBy;
        public String content = "", rich = "", type = "plain", mtype, app, queryTitle; public boolean priv, edited, deleted, globalAnn;
        public long annUntil; public Double lat, lng; public String place;
        public final List<Integer> subjects = new ArrayList<>(), replies = new ArrayList<>(), files = new ArrayList<>();
        public final Set<Integer> likes = new LinkedHashSet<>(), annSubjects = new LinkedHashSet<>();
        public final Map<Integer, Integer> votes = new LinkedHashMap<>();
        public final List<Map<String, Object>> links = new ArrayList<>(), versions = new ArrayList<>();
        public Poll poll; public Event ev;
    }

    public static final class Note { public int id, to, from; public String ntype, text; public long time; public boolean read; }
    public static final class FileRes { public int id, userId, messageId; public String name, type; public byte[] data; public long created; }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Subject> subjects = new LinkedHashMap<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final Map<Integer, Msg> msgs = new LinkedHashMap<>();
    public final List<Note> notes = new ArrayList<>();
    public final Map<Integer, FileRes> files = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    public final List<Map<String, Object>> communities = new ArrayList<>(), apps = new ArrayList<>(), filters = new ArrayList<>(),
            problems = new ArrayList<>(), features = new ArrayList<>(), invites = new ArrayList<>();
    /** Usage tracking calls received ("login:activity[:resource]"). */
    public final List<String> usage = new ArrayList<>();
    public String tenant = "tibbr", apiVersion = "6.0.0", serverVersion = "6.0.0";
    public int entitySeq = 500, msgSeq = 0, noteSeq = 0, fileSeq = 0, optSeq = 0;
    public long sortSeq = 0;
    /** Base URL ("https://host/a") of the request being answered; absolute URLs in the answers start with it. */
    public static final ThreadLocal<String> BASE = ThreadLocal.withInitial(() -> "https://127.0.0.1/a");

    // ------------------------------------------------------------------ seed

    public void load(String json) {
        Map<String, Object> root = (Map<String, Object>) Json.parse(json);
        long now = System.currentTimeMillis();
        if (root.get("tenant") != null) tenant = (String) root.get("tenant");
        if (root.get("api_version") != null) apiVersion = (String) root.get("api_version");
        for (Map<String, Object> o : list(root.get("users"))) {
            User u = new User();
            u.id = i(o.get("id")); u.login = (String) o.get("login"); u.password = (String) o.get("password");
            for (String k : PROFILE_KEYS) if (o.get(k) != null) u.f.put(k, o.get(k));
            u.privateProfile = Boolean.TRUE.equals(o.get("private_profile"));
            u.lat = d(o.get("lat")); u.lng = d(o.get("lng")); u.place = (String) o.get("place");
            ints(o.get("follows"), u.idols); ints(o.get("vip_users"), u.vipUsers); ints(o.get("vip_subjects"), u.vipSubjects);
            ints(o.get("follower_requests"), u.followerRequests); ints(o.get("blocked"), u.blocked);
            users.put(u.id, u);
            personal(u);
        }
        for (Map<String, Object> o : list(root.get("subjects"))) {
            Subject s = new Subject();
            s.id = i(o.get("id")); s.name = (String) o.get("name");
            s.displayName = o.get("display_name") == null ? s.name : (String) o.get("display_name");
            if (o.get("description") != null) s.description = (String) o.get("description");
            if (o.get("scope") != null) s.scope = (String) o.get("scope");
            s.parentId = o.get("parent_id") == null ? null : i(o.get("parent_id"));
            s.userId = o.get("owner") == null ? 1 : i(o.get("owner")); s.owners.add(s.userId); ints(o.get("owners"), s.owners);
            ints(o.get("subscribers"), s.subscribers); ints(o.get("pending"), s.pending); ints(o.get("invited"), s.invited);
            s.lat = d(o.get("lat")); s.lng = d(o.get("lng")); s.place = (String) o.get("place");
            s.allowChildren = !Boolean.FALSE.equals(o.get("allow_children"));
            s.created = now - 60000L * l(o.get("ago"), 60 * 24 * 30);
            s.pages.addAll(list(o.get("pages"))); s.links.addAll(list(o.get("links")));
            subjects.put(s.id, s);
        }
        for (Map<String, Object> o : list(root.get("groups"))) {
            Group g = new Group();
            g.id = i(o.get("id")); g.name = (String) o.get("name");
            if (o.get("description") != null) g.description = (String) o.get("description");
            if (o.get("scope") != null) g.scope = (String) o.get("scope");
            ints(o.get("owners"), g.owners); g.ownerId = g.owners.isEmpty() ? 1 : g.owners.iterator().next();
            ints(o.get("members"), g.members); g.members.addAll(g.owners); ints(o.get("followers"), g.followers);
            groups.put(g.id, g);
            groupSubject(g);
        }
        // Messages and replies are created oldest first, so ids and sort ids follow the seed's times.
        List<Object[]> seeds = new ArrayList<>();
        for (Map<String, Object> o : list(root.get("messages"))) {
            seeds.add(new Object[]{o, null});
            for (Map<String, Object> r : list(o.get("replies"))) seeds.add(new Object[]{r, o});
        }
        seeds.sort(Comparator.comparingLong(a -> -l(((Map<String, Object>) a[0]).get("ago"), 0)));
        Map<Object, Msg> made = new IdentityHashMap<>();
        for (Object[] sd : seeds) {
            Map<String, Object> o = (Map<String, Object>) sd[0];
            Msg parent = sd[1] == null ? null : made.get(sd[1]);
            Msg m = seedMessage(o, parent, now - 60000L * l(o.get("ago"), 0));
            made.put(o, m);
        }
        for (Map<String, Object> o : list(root.get("notifications"))) {
            Note n = note(i(o.get("to")), i(o.get("from")), (String) o.get("ntype"), (String) o.get("text"));
            n.time = now - 60000L * l(o.get("ago"), 0); n.read = Boolean.TRUE.equals(o.get("read"));
        }
        communities.addAll(list(root.get("communities")));
        apps.addAll(list(root.get("apps")));
        filters.addAll(list(root.get("filters")));
        features.addAll(list(root.get("features")));
    }

    private Msg seedMessage(Map<String, Object> o, Msg parent, long time) {
        Msg m = new Msg();
        m.userId = i(o.get("user"));
        m.content = (String) o.getOrDefault("content", "");
        m.rich = o.get("rich_content") == null ? m.content : (String) o.get("rich_content");
        if (o.get("msg_type") != null) m.type = (String) o.get("msg_type");
        m.mtype = (String) o.get("mtype"); m.app = (String) o.get("app");
        m.priv = Boolean.TRUE.equals(o.get("private"));
        m.lat = d(o.get("lat")); m.lng = d(o.get("lng")); m.place = (String) o.get("place");
        for (Object t : list(o.get("to"))) {
            String s = String.valueOf(t);
            int id = Integer.parseInt(s.substring(2));
            m.subjects.add(s.startsWith("u:") ? PERSONAL + id : s.startsWith("g:") ? GROUP_SUBJECT + id : id);
        }
        if (o.get("poll") != null) {
            Map<String, Object> p = (Map<String, Object>) o.get("poll");
            m.poll = new Poll(); m.type = "question";
            m.poll.multi = Boolean.TRUE.equals(p.get("multi"));
            m.poll.allowAdd = !Boolean.FALSE.equals(p.get("allow_add"));
            if (p.get("expires_in_days") != null) m.poll.expires = time + 86400000L * l(p.get("expires_in_days"), 0);
            for (Map<String, Object> po : list(p.get("options"))) {
                Opt op = addOption(m, (String) po.get("label"), m.userId); ints(po.get("voters"), op.voters);
            }
        }
        if (o.get("calendar") != null) {
            Map<String, Object> c = (Map<String, Object>) o.get("calendar");
            m.type = "calendar"; m.ev = new Event();
            LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(l(c.get("in_days"), 1));
            m.ev.start = day + "T" + c.getOrDefault("at", "10:00") + ":00+0000";
            if (c.get("duration") != null) m.ev.duration = (String) c.get("duration");
            if (c.get("location") != null) m.ev.location = (String) c.get("location");
            if (c.get("more_info") != null) m.ev.moreInfo = (String) c.get("more_info");
            Map<String, Object> rs = (Map<String, Object>) c.get("rsvp");
            if (rs != null) for (Map.Entry<String, Object> e : rs.entrySet()) m.ev.rsvp.put(Integer.valueOf(e.getKey()), (String) e.getValue());
        }
        if (o.get("query") != null) { m.type = "query"; m.queryTitle = (String) ((Map<String, Object>) o.get("query")).get("title"); }
        if ("answer".equals(m.type) && parent != null) m.queryId = parent.id;
        if (Boolean.TRUE.equals(o.get("accepted")) && parent != null) m.acceptedBy = parent.userId;
        if (Boolean.TRUE.equals(o.get("announcement"))) { m.globalAnn = true; }
        ints(o.get("subject_announcement"), m.annSubjects);
        insert(m, parent, time);
        ints(o.get("likes"), m.likes);
        for (Object u : list(o.get("starred_by"))) { User su = users.get(i(u)); if (su != null) su.starred.add(m.id); }
        for (Object u : list(o.get("muted_by"))) { User su = users.get(i(u)); if (su != null) su.muted.add(m.id); }
        for (Map<String, Object> lk : list(o.get("links"))) m.links.add(link((String) lk.get("url"), (String) lk.get("title"), m.id));
        if (o.get("file") != null) {
            Map<String, Object> fo = (Map<String, Object>) o.get("file");
            String text = (String) fo.getOrDefault("text", "stand-in file " + fo.get("name"));
            FileRes fr = addFile(m.userId, (String) fo.get("name"), (String) fo.get("type"), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            attach(m, fr);
        }
        return m;
    }

    // ------------------------------------------------------------------ state changes

    public Subject personal(User u) {
        Subject s = subjects.get(PERSONAL + u.id);
        if (s == null) {
            s = new Subject(); s.id = PERSONAL + u.id; s.stype = "user"; s.userId = u.id; s.allowChildren = false;
            s.owners.add(u.id); subjects.put(s.id, s);
        }
        s.name = u.login; s.displayName = u.name();
        return s;
    }

    public Subject groupSubject(Group g) {
        Subject s = subjects.get(g.subjectId());
        if (s == null) { s = new Subject(); s.id = g.subjectId(); s.stype = "group"; s.groupId = g.id; s.allowChildren = false; subjects.put(s.id, s); }
        s.name = g.name; s.displayName = g.name; s.userId = g.ownerId; s.scope = g.scope; s.description = g.description;
        return s;
    }

    /** Gives the message its ids, links it to its parent and moves the parent thread up to just below the reply, so reading its newest reply reads the thread. */
    public void insert(Msg m, Msg parent, long time) {
        m.id = ++msgSeq; m.sort = m.posted = ++sortSeq; m.created = time; m.updated = time;
        if (m.subjects.isEmpty() && parent == null) m.subjects.add(PERSONAL + m.userId);
        if (parent != null) {
            m.parentId = parent.id; parent.replies.add(m.id); parent.sort = m.sort; m.sort = m.posted = ++sortSeq; parent.updated = time;
            if (m.priv || parent.priv) m.priv = true;
        }
        msgs.put(m.id, m);
    }

    public Opt addOption(Msg m, String label, int by) {
        Opt op = new Opt(); op.id = ++optSeq; op.label = label; op.createdBy = by; op.created = System.currentTimeMillis();
        m.poll.opts.add(op);
        return op;
    }

    public FileRes addFile(int userId, String name, String type, byte[] data) {
        FileRes f = new FileRes(); f.id = ++fileSeq; f.userId = userId; f.name = name == null ? "file" + f.id : name;
        f.type = type == null || type.isEmpty() ? guessType(f.name) : type; f.data = data; f.created = System.currentTimeMillis();
        files.put(f.id, f);
        return f;
    }

    public void attach(Msg m, FileRes f) { f.messageId = m.id; m.files.add(f.id); }

    public Note note(int to, int from, String ntype, String text) {
        Note n = new Note(); n.id = ++noteSeq; n.to = to; n.from = from; n.ntype = ntype; n.text = text; n.time = System.currentTimeMillis();
        notes.add(n);
        return n;
    }

    /** Notifies `to` (unless it is the actor) with a text such as "@[User:1|Ann Lee] liked @[Message:5|hi]". */
    public void notify(int to, User from, String ntype, String verb, Msg m) {
        if (to == from.id || !users.containsKey(to)) return;
        String t = "@[User:" + from.id + "|" + from.name() + "] " + verb;
        if (m != null) t += " @[Message:" + (m.parentId != null ? m.parentId : m.id) + "|" + snippet(m.content) + "]";
        note(to, from.id, ntype, t);
    }

    static String snippet(String s) { s = s == null ? "" : s.replaceAll("[\\[\\]|]", " ").trim(); return s.length() > 40 ? s.substring(0, 40) : s; }

    public String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.id);
        return t;
    }

    /** Recipients tagged in rich text: @[Subject:id|..], @[User:id|..], @[Group:id|..]. */
    public List<Integer> tagged(String rich) {
        List<Integer> out = new ArrayList<>();
        Matcher mt = Pattern.compile("@\\[(Subject|User|Group):(\\d+)").matcher(rich == null ? "" : rich);
        while (mt.find()) {
            int id = Integer.parseInt(mt.group(2));
            int sid = mt.group(1).equals("User") ? PERSONAL + id : mt.group(1).equals("Group") ? GROUP_SUBJECT + id : id;
            if (subjects.containsKey(sid) && !out.contains(sid)) out.add(sid);
        }
        return out;
    }

    /** A target value from the type-ahead lists: a subject id, a user id or a group id, as subject id. */
    public Integer targetSubject(String v) {
        try {
            String t = v.trim();
            if (t.matches("[usg]:\\d+")) { int id = Integer.parseInt(t.substring(2)); return t.charAt(0) == 'u' ? PERSONAL + id : t.charAt(0) == 'g' ? GROUP_SUBJECT + id : id; }
            int id = Integer.parseInt(t);
            if (subjects.containsKey(id)) return id;
            if (users.containsKey(id)) return PERSONAL + id;
            if (groups.containsKey(id)) return GROUP_SUBJECT + id;
        } catch (NumberFormatException ignored) { }
        return null;
    }

    public Map<String, Object> link(String url, String title, Integer linkable) {
        return obj("id", ++entitySeq, "url", url, "title", title == null ? url : title, "description", "", "preview_image", "",
                "linkable_id", linkable, "created_at", date(System.currentTimeMillis()));
    }

    // ------------------------------------------------------------------ queries

    public boolean subscribed(User v, Subject s) {
        if (s.groupId != 0) { Group g = groups.get(s.groupId); return g != null && (g.members.contains(v.id) || g.followers.contains(v.id)); }
        return s.subscribers.contains(v.id) || s.stype.equals("user") && s.userId == v.id;
    }

    public boolean visible(Msg m, User v) {
        if (m.deleted) return false;
        if (m.parentId != null) { Msg p = msgs.get(m.parentId); return p != null && visible(p, v); }
        if (m.userId == v.id) return true;
        if (m.priv) return m.subjects.contains(PERSONAL + v.id);
        for (int sid : m.subjects) {
            Subject s = subjects.get(sid);
            if (s != null && !s.scope.equals("private")) return true;
            if (s != null && subscribed(v, s)) return true;
        }
        return false;
    }

    public boolean onWall(Msg m, User v) {
        if (m.parentId != null || !visible(m, v)) return false;
        if (m.userId == v.id || v.idols.contains(m.userId)) return true;
        for (int sid : m.subjects) {
            Subject s = subjects.get(sid);
            if (s != null && subscribed(v, s) && !s.paused.contains(v.id)) return true;
        }
        return false;
    }

    public boolean mentions(Msg m, User v) {
        return m.subjects.contains(PERSONAL + v.id) && m.userId != v.id || m.rich.contains("@[User:" + v.id + "|");
    }

    /** A thread is news to v when another user posted it, or another user's reply to it came, after the mark, whoever started it. */
    public boolean news(Msg m, User v, long since) {
        return m.sort > since && (m.posted > since && m.userId != v.id || replies(m).stream().anyMatch(y -> y.sort > since && y.userId != v.id));
    }

    public List<Msg> replies(Msg m) {
        List<Msg> r = new ArrayList<>();
        for (int id : m.replies) { Msg x = msgs.get(id); if (x != null && !x.deleted) r.add(x); }
        return r;
    }

    public int posts(User u) { int n = 0; for (Msg m : msgs.values()) if (m.userId == u.id && !m.deleted) n++; return n; }

    public List<User> followers(User u) {
        List<User> r = new ArrayList<>();
        for (User x : users.values()) if (x.idols.contains(u.id)) r.add(x);
        return r;
    }

    public List<User> usersOf(Collection<Integer> ids) {
        List<User> r = new ArrayList<>();
        for (int id : ids) { User u = users.get(id); if (u != null) r.add(u); }
        return r;
    }

    public List<Subject> subscriptions(User u) {
        List<Subject> r = new ArrayList<>();
        for (Subject s : subjects.values()) if (!s.deleted && s.stype.equals("custom") && s.subscribers.contains(u.id)) r.add(s);
        return r;
    }

    public int unreadNotes(User v) { int n = 0; for (Note x : notes) if (x.to == v.id && !x.read) n++; return n; }

    // ------------------------------------------------------------------ JSON shapes

    public static String date(long ms) { return DATE.format(Instant.ofEpochMilli(ms)); }

    static String csv(String path) {
        return "thumb," + path + "_thumb.png,medium," + path + "_medium.png,small," + path + "_small.png";
    }

    public static String userImage(int id) { return csv("/users/" + id + "/profile_image/" + id); }
    public static String subjectImage(int id) { return csv("/subjects/" + id + "/subject_image/" + id); }
    public static String groupImage(int id) { return csv("/groups/" + id + "/image/" + id); }

    public String subjectImageOf(Subject s) {
        return s.stype.equals("user") ? userImage(s.userId) : s.groupId != 0 ? groupImage(s.groupId) : subjectImage(s.id);
    }

    String userActions(User u, User v) {
        if (v == null || u.id == v.id) return "edit";
        List<String> a = new ArrayList<>();
        a.add(v.idols.contains(u.id) ? "unfollow" : u.followerRequests.contains(v.id) ? "pending" : "follow");
        a.add(v.blocked.contains(u.id) ? "unblock" : "block");
        if (v.vipUsers.contains(u.id)) a.add("remove_vip");
        return String.join(",", a);
    }

    public Map<String, Object> user(User u, User v) {
        Map<String, Object> m = obj("id", u.id, "login", u.login);
        for (String k : PROFILE_KEYS) m.put(k, u.s(k));
        m.put("display_name", u.name());
        m.put("updated_at", date(u.updated));
        m.put("profile_image_url", userImage(u.id));
        m.put("deleted", false); m.put("broadcast", false); m.put("enabled", true);
        Msg last = null;
        for (Msg x : msgs.values()) if (x.userId == u.id && !x.deleted) last = x;
        m.put("last_message_id", last == null ? -1 : last.id);
        m.put("posts_count", posts(u));
        m.put("current_status", u.chatStatus);
        m.put("private_profile", u.privateProfile);
        m.put("linkedin_profile_url", "");
        m.put("actions", userActions(u, v));
        if (u.lat != null) m.put("geo_location", geo(u.lat, u.lng, u.place));
        return m;
    }

    /** The full profile: the User keys plus custom_properties, subscriptions, followers, idols, privileges. */
    public Map<String, Object> userFull(User u, User v) {
        Map<String, Object> m = user(u, v);
        m.put("custom_properties", obj("phone", u.s("phone"), "office", u.s("office"), "mobile", u.s("mobile"), "location", u.s("location")));
        List<Object> subs = new ArrayList<>();
        for (Subject s : subscriptions(u)) subs.add(subject(s, v));
        m.put("subscriptions", obj("total_entries", subs.size(), "items", subs));
        m.put("followers", people(followers(u), v));
        m.put("idols", people(usersOf(u.idols), v));
        m.put("privileges", u.id == (v == null ? -1 : v.id) ? List.of(obj("target_class", "User", "privileges", "update")) : List.of());
        m.put("user_ancestors", List.of());
        return m;
    }

    /** What login, token login and community login answer. */
    public Map<String, Object> loginUser(User u, String token) {
        Map<String, Object> m = user(u, u);
        m.put("auth_token", token);
        m.put("terms_accepted", true);
        m.put("chat_subject_name", "chat_" + u.login);
        m.put("tenant", obj("name", tenant, "id", 1));
        return m;
    }

    Map<String, Object> people(List<User> l, User v) {
        List<Object> items = new ArrayList<>();
        for (User x : l) items.add(user(x, v));
        return obj("total_entries", items.size(), "items", items);
    }

    static Map<String, Object> geo(Double lat, Double lng, String place) {
        return obj("latitude", lat, "longitude", lng, "place", place == null ? "" : place);
    }

    String subjectActions(Subject s, User v) {
        List<String> a = new ArrayList<>();
        if (s.stype.equals("custom")) {
            if (s.subscribers.contains(v.id)) {
                a.add("unsubscribe"); a.add(s.paused.contains(v.id) ? "play" : "pause");
                a.add("msg_create"); a.add("msg_reply"); a.add("invite");
            } else a.add(s.pending.contains(v.id) ? "pending" : "subscribe");
            if (s.owners.contains(v.id)) { a.add("edit"); a.add("delete"); }
            if (v.vipSubjects.contains(s.id)) a.add("remove_vip");
        } else { a.add("msg_create"); a.add("msg_reply"); }
        return String.join(",", a);
    }

    /** A subject as message m carries it: m's author and the subject's owners may remove it from m. */
    Map<String, Object> subject(Subject s, User v, Msg m) {
        Map<String, Object> o = subject(s, v);
        if (m.userId == v.id || s.owners.contains(v.id)) o.put("actions", (o.get("actions") + ",remove_from_message").replaceFirst("^,", ""));
        return o;
    }

    public Map<String, Object> subject(Subject s, User v) {
        boolean kids = false;
        for (Subject c : subjects.values()) if (!c.deleted && Objects.equals(c.parentId, s.id)) kids = true;
        Msg last = null;
        for (Msg x : msgs.values()) if (!x.deleted && x.subjects.contains(s.id)) last = x;
        Map<String, Object> m = obj("id", s.id, "name", s.name, "display_name", s.displayName, "description", s.description,
                "scope", s.scope, "stype", s.stype, "owner_type", "User", "user_id", s.userId, "parent_id", s.parentId == null ? -1 : s.parentId,
                "allow_children", s.allowChildren, "has_children", kids, "deleted", s.deleted, "created_at", date(s.created),
                "last_message_id", last == null ? -1 : last.id, "subject_image_url", subjectImageOf(s), "broadcast_postable", true,
                "subscribers_count", s.subscribers.size(), "actions", subjectActions(s, v));
        if (s.lat != null) m.put("geo_location", geo(s.lat, s.lng, s.place));
        User owner = users.get(s.userId);
        if (owner != null) m.put("user", user(owner, v));
        return m;
    }

    /** The subject page: tabs, widgets, timeline, pages and counts. */
    public Map<String, Object> subjectFull(Subject s, User v) {
        Map<String, Object> m = subject(s, v);
        m.put("tabs", List.of(obj("name", "home", "position", 1), obj("name", "post", "position", 2), obj("name", "People", "position", 3),
                obj("name", "Files", "position", 4), obj("name", "Links", "position", 5), obj("name", "Bookmarks", "position", 6)));
        List<Object> widgets = new ArrayList<>();
        if (!s.pages.isEmpty()) widgets.add(obj("name", "subject_page", "custom_properties", obj("url", s.pages.get(0).get("url"))));
        m.put("widgets", widgets);
        m.put("timeline_metadata", timeline(s, null));
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> p : s.pages)
            pages.add(obj("name", p.get("name"), "url", p.get("url"), "subject_id", s.id, "created_at", date(s.created), "updated_at", date(s.created)));
        m.put("pages", obj("total_entries", pages.size(), "items", pages));
        m.put("context_properties", obj("subscription_request_state", s.pending.contains(v.id) ? "pending" : ""));
        int nfiles = subjectFiles(s).size();
        m.put("shared_resources", obj("total_entries", nfiles));
        m.put("subscribers", obj("total_entries", s.subscribers.size()));
        m.put("links", obj("total_entries", subjectLinks(s).size()));
        m.put("assets", obj("total_entries", nfiles));
        m.put("owners", people(usersOf(s.owners), v));
        return m;
    }

    public List<FileRes> subjectFiles(Subject s) {
        List<FileRes> r = new ArrayList<>();
        for (FileRes f : files.values()) { Msg m = msgs.get(f.messageId); if (m != null && !m.deleted && root(m).subjects.contains(s.id)) r.add(f); }
        return r;
    }

    public List<Map<String, Object>> subjectLinks(Subject s) {
        List<Map<String, Object>> r = new ArrayList<>(s.links);
        for (Msg m : msgs.values()) if (!m.deleted && root(m).subjects.contains(s.id)) r.addAll(m.links);
        return r;
    }

    public Msg root(Msg m) { while (m.parentId != null && msgs.containsKey(m.parentId)) m = msgs.get(m.parentId); return m; }

    /** Months (of one year, or the last four with messages) in which the subject has messages. */
    public Map<String, Object> timeline(Subject s, Integer year) {
        TreeSet<String> months = new TreeSet<>(Comparator.reverseOrder());
        for (Msg m : msgs.values()) {
            if (m.deleted || !m.subjects.contains(s.id)) continue;
            LocalDate d = LocalDate.ofInstant(Instant.ofEpochMilli(m.created), ZoneOffset.UTC);
            if (year == null || d.getYear() == year) months.add(String.format("%04d-%02d", d.getYear(), d.getMonthValue()));
        }
        List<Object> ms = new ArrayList<>(); Set<String> years = new LinkedHashSet<>();
        for (String k : months) {
            int y = Integer.parseInt(k.substring(0, 4)), mo = Integer.parseInt(k.substring(5));
            long st = LocalDate.of(y, mo, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            long en = LocalDate.of(y, mo, 1).plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1000;
            if (year != null || ms.size() < 4) ms.add(obj("month", String.valueOf(mo), "year", String.valueOf(y), "start_time", date(st), "end_time", date(en)));
            years.add(String.valueOf(y));
        }
        List<Object> ys = new ArrayList<>();
        for (String y : years) ys.add(obj("year", y));
        return obj("months", ms, "years", ys);
    }

    public Map<String, Object> group(Group g, User v) {
        Subject gs = groupSubject(g);
        List<String> a = new ArrayList<>();
        a.add(g.followers.contains(v.id) ? "unfollow" : "follow");
        if (g.owners.contains(v.id)) { a.add("edit"); a.add("delete"); a.add("invite"); }
        Msg last = null;
        for (Msg x : msgs.values()) if (!x.deleted && x.subjects.contains(gs.id)) last = x;
        List<Object> owners = new ArrayList<>();
        for (User o : usersOf(g.owners)) owners.add(user(o, v));
        return obj("id", g.id, "name", g.name, "display_name", g.name, "description", g.description, "scope", g.scope, "stype", "group",
                "allow_children", false, "user_id", g.ownerId, "has_children", false, "parent_id", -1, "created_at", date(gs.created),
                "last_message_id", last == null ? -1 : last.id, "deleted", g.deleted, "profile_image_url", groupImage(g.id),
                "subject_image_url", groupImage(g.id), "actions", String.join(",", a), "owners", owners,
                "public_subject", obj("id", gs.id, "name", gs.name), "private_subject", obj("id", gs.id, "name", gs.name),
                "members", people(usersOf(g.members), v), "followers", people(usersOf(g.followers), v),
                "context_properties", obj("owner", g.owners.contains(v.id), "member", g.members.contains(v.id)));
    }

    String msgActions(Msg m, User v) {
        List<String> a = new ArrayList<>();
        a.add(m.likes.contains(v.id) ? "unlike" : "like");
        a.add(v.starred.contains(m.id) ? "unstar" : "star");
        a.add("msg_reply");
        if (m.parentId == null) a.add(v.muted.contains(m.id) ? "unmute" : "mute");
        if (m.userId == v.id) {
            a.add("edit"); a.add("delete"); a.add("remove_subject");
            if (m.parentId == null && m.type.equals("plain")) a.add("convert_to_query");
            if (m.parentId == null) a.add("global_announcement");
        }
        Msg p = m.parentId == null ? null : msgs.get(m.parentId);
        if (p != null && p.type.equals("query") && m.type.equals("plain") && p.userId == v.id) a.add("convert_to_answer");
        return String.join(",", a);
    }

    /** A message as the lists and the detail screens read it; replies newest first, at most maxReplies (-1 = all). */
    public Map<String, Object> message(Msg m, User v, int maxReplies) { return message(m, v, maxReplies, true); }

    Map<String, Object> message(Msg m, User v, int maxReplies, boolean withFiles) {
        List<Msg> reps = replies(m);
        Map<String, Object> o = obj("id", m.id);
        if (m.parentId != null) o.put("parent_id", m.parentId);
        o.put("user_id", m.userId); o.put("sort_id", m.sort);
        o.put("content", m.content); o.put("rich_content", m.rich);
        o.put("created_at", date(m.created)); o.put("updated_at", date(m.updated));
        o.put("msg_type", m.type);
        if (m.mtype != null) o.put("mtype", m.mtype);
        if (m.app != null) o.put("application_definition_name", m.app);
        o.put("private_message", m.priv); o.put("edited", m.edited); o.put("broadcast", false);
        o.put("states", news(m, v, v.lastRead) ? "unread" : "read");
        o.put("replies_count", reps.size()); o.put("likes_count", m.likes.size());
        int emb = 0;
        for (Msg x : msgs.values()) if (!x.deleted && Objects.equals(x.embeddedId, m.id)) emb++;
        o.put("embedding_messages_count", emb);
        o.put("actions", msgActions(m, v));
        User au = users.get(m.userId);
        if (au != null) o.put("user", user(au, v));
        List<Object> subs = new ArrayList<>();
        for (int sid : root(m).subjects) { Subject s = subjects.get(sid); if (s != null) subs.add(subject(s, v, root(m))); }
        o.put("subjects", subs);
        o.put("links", new ArrayList<>(m.links));
        List<Object> likers = new ArrayList<>();
        for (User u : usersOf(m.likes)) likers.add(user(u, v));
        o.put("like_to", likers);
        List<Object> rs = new ArrayList<>();
        for (int k = reps.size() - 1; k >= 0 && (maxReplies < 0 || rs.size() < maxReplies); k--) rs.add(message(reps.get(k), v, 0, withFiles));
        o.put("messages", rs);
        if (m.replyOfReply != null) {
            Msg rr = msgs.get(m.replyOfReply);
            if (rr != null && users.containsKey(rr.userId)) o.put("reply_of_reply", obj("id", rr.id, "user", user(users.get(rr.userId), v)));
        }
        if (m.lat != null) o.put("geo_location", geo(m.lat, m.lng, m.place));
        if (m.poll != null) o.put("question", poll(m, v));
        if (m.type.equals("query")) o.put("query", query(m, v));
        if (m.queryId != null) o.put("answer", answer(m, v));
        if (m.ev != null) o.put("calendar", event(m, v));
        if (m.embeddedId != null) {
            o.put("embedded_message_id", m.embeddedId);
            Msg e = msgs.get(m.embeddedId);
            if (e != null && !e.deleted && users.containsKey(e.userId)) {
                User eu = users.get(e.userId);
                List<Object> es = new ArrayList<>();
                for (int sid : e.subjects) { Subject s = subjects.get(sid); if (s != null) es.add(subject(s, v)); }
                if (!es.isEmpty())
                    o.put("embedded_message", obj("id", e.id, "content", e.content, "rich_content", e.rich, "likes_count", e.likes.size(),
                            "replies_count", replies(e).size(), "created_at", date(e.created),
                            "user", obj("id", eu.id, "display_name", eu.name(), "profile_image_url", userImage(eu.id)), "subjects", es));
            }
        }
        List<Object> res = new ArrayList<>();
        if (withFiles) for (int fid : m.files) { FileRes f = files.get(fid); if (f != null) res.add(file(f, v, false)); }
        o.put("resources", res);
        return o;
    }

    public Map<String, Object> poll(Msg m, User v) {
        List<Object> opts = new ArrayList<>();
        int pos = 1;
        for (Opt op : m.poll.opts)
            opts.add(obj("id", op.id, "question_id", m.id, "option_label", op.label, "position", pos++, "created_by", op.createdBy,
                    "created_at", date(op.created), "updated_at", date(op.created), "option_users_count", op.voters.size(),
                    "actions", op.voters.contains(v.id) ? "unselect" : ""));
        boolean active = m.poll.expires == 0 || m.poll.expires > System.currentTimeMillis();
        return obj("id", m.id, "message_id", m.id, "allow_others_to_add_options", m.poll.allowAdd, "multi_select", m.poll.multi,
                "is_active", active, "expires_at?", m.poll.expires == 0 ? null : date(m.poll.expires), "created_at", date(m.created),
                "updated_at", date(m.updated), "actions", active ? "answer" : "", "question_options", opts);
    }

    public List<Msg> answers(Msg q) {
        List<Msg> r = new ArrayList<>();
        for (Msg x : msgs.values()) if (!x.deleted && Objects.equals(x.queryId, q.id)) r.add(x);
        return r;
    }

    Map<String, Object> query(Msg m, User v) {
        List<Msg> ans = answers(m);
        int votes = 0;
        for (Msg a : ans) for (int x : a.votes.values()) votes += x;
        List<Object> items = new ArrayList<>();
        for (int k = ans.size() - 1; k >= 0; k--) items.add(message(ans.get(k), v, 0, false));
        return obj("id", m.id, "message_id", m.id, "title", m.queryTitle == null ? snippet(m.content) : m.queryTitle,
                "answers_count", ans.size(), "votes_count", votes, "user_id", m.userId, "created_at", date(m.created),
                "updated_at", date(m.updated), "answer_messages", obj("total_entries", items.size(), "items", items));
    }

    public Map<String, Object> answer(Msg m, User v) {
        Msg q = msgs.get(m.queryId);
        int votes = 0;
        for (int x : m.votes.values()) votes += x;
        List<String> a = new ArrayList<>();
        if (q != null && q.userId == v.id) a.add(m.acceptedBy != null ? "unaccept" : "accept");
        Integer mine = m.votes.get(v.id);
        if (mine == null || mine < 0) a.add("vote_up");
        if (mine == null || mine > 0) a.add("vote_down");
        return obj("id", m.id, "message_id", m.id, "query_id", m.queryId, "user_id", m.userId, "accepted", m.acceptedBy != null,
                "accepted_by", m.acceptedBy, "votes_count", votes, "deleted", m.deleted, "created_at", date(m.created),
                "updated_at", date(m.updated), "actions", String.join(",", a));
    }

    /** The event's title, which the app lists as plain text: the message's text without the composer's leading
     *  "@<target> " words and without the editor's HTML (the message's content keeps both, as for any message). */
    String eventTitle(Msg m) {
        String t = Api.plain(m.content);
        for (boolean cut = true; cut; ) {
            cut = false;
            for (Subject sj : subjects.values()) if (sj.name != null && t.startsWith("@" + sj.name + " ")) { t = t.substring(sj.name.length() + 2); cut = true; }
        }
        t = t.replaceAll("<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
        java.util.regex.Matcher c = java.util.regex.Pattern.compile("&#(\\d+);").matcher(t);
        StringBuilder out = new StringBuilder();
        while (c.find()) c.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(c.group(1))))));
        return c.appendTail(out).toString().replace("&amp;", "&").trim();
    }

    public Map<String, Object> event(Msg m, User v) {
        int[] c = new int[3];
        List<Object> cu = new ArrayList<>();
        for (Map.Entry<Integer, String> e : m.ev.rsvp.entrySet()) {
            String st = e.getValue();
            c[st.equals("attending") ? 0 : st.equals("may_be_attending") ? 1 : 2]++;
            User u = users.get(e.getKey());
            if (u != null) cu.add(obj("status", st, "user_id", u.id, "user", user(u, v)));
        }
        return obj("id", m.id, "message_id", m.id, "message_content", eventTitle(m), "start_date_time", m.ev.start, "duration", m.ev.duration,
                "location", m.ev.location, "more_info", m.ev.moreInfo, "show_guest", m.ev.showGuest,
                "current_user_status", m.ev.rsvp.getOrDefault(v.id, ""), "attending_count", c[0], "may_be_attending_count", c[1],
                "not_attending_count", c[2], "calendar_users", cu, "user_id", m.userId, "created_at", date(m.created));
    }

    public String fileUrl(FileRes f, String kind) { return BASE.get() + "/files/" + f.id + "/" + kind + "/" + f.name.replace(' ', '_'); }

    public Map<String, Object> file(FileRes f, User v, boolean withShare) {
        boolean img = f.type.startsWith("image");
        String dl = fileUrl(f, "download"), pv = img ? fileUrl(f, "preview") : "";
        List<Object> cp = new ArrayList<>();
        Object[] kv = {"file_name", f.name, "file_content_type", f.type, "file_size", f.data.length, "file_download_url", dl,
                "file_preview_url", pv, "file_icon_image", "", "file_thumbnail_url", pv, "file_original_width", 64,
                "file_original_height", 64, "file_preview_width", 64, "file_preview_height", 64};
        for (int k = 0; k < kv.length; k += 2) cp.add(obj("name", kv[k], "value", kv[k + 1]));
        Map<String, Object> o = obj("id", String.valueOf(f.id), "title", f.name, "type", "og:file", "resource_type", "og:file", "description", "",
                "url", dl, "key", String.valueOf(f.id), "image", pv, "app_id", 1, "created_at", date(f.created),
                "application_definition", obj("id", 1, "guid", "tibbr_native_files", "app_type", "native", "name", "Files", "icon_url", "",
                        "large_icon_url", "", "promo_icon_1_url", "", "promo_icon_2_url", "", "publisher", "stand-in", "scope", "public",
                        "short_description", "Files", "version", "1.0", "created_at", date(f.created), "updated_at", date(f.created),
                        "deleted", false, "featured", false, "gloabally_subscribed", true),
                "custom_properties", cp,
                "action_links", List.of(obj("id", f.id, "url", dl, "label", "Download", "display_target", "_self", "authorize", false),
                        obj("id", f.id, "url", img ? pv : dl, "label", "Preview", "display_target", "_self", "authorize", false)));
        Msg m = msgs.get(f.messageId);
        User u = users.get(f.userId);
        if (withShare && m != null && u != null) o.put("recent_actions", obj("og_share", obj("message", message(m, v, 0, false), "user", user(u, v))));
        return o;
    }

    /** The pre-4.1 attachment shape (subject_assets, home page data). */
    public Map<String, Object> asset(FileRes f) {
        String dl = fileUrl(f, "download");
        return obj("id", f.id, "created_at", date(f.created), "data_file_name", f.name, "data_content_type", f.type,
                "data_file_size", f.data.length, "download_url", dl, "preview_url", fileUrl(f, "preview"),
                "preview_location", fileUrl(f, "preview"), "original_location", dl, "attachable_id", f.messageId, "height", 64, "width", 64);
    }

    public Map<String, Object> noteJson(Note n) {
        return obj("id", String.valueOf(n.id), "ntype", n.ntype, "ntime", date(n.time), "status", n.read ? "read" : "unread",
                "text", n.text, "profile_image_url", userImage(n.from), "unread", !n.read);
    }

    // ------------------------------------------------------------------ helpers

    static String guessType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "text/plain";
    }

    static List<Map<String, Object>> list(Object o) { return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o; }
    static int i(Object o) { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o)); }
    static long l(Object o, long def) { return o == null ? def : ((Number) o).longValue(); }
    static Double d(Object o) { return o == null ? null : ((Number) o).doubleValue(); }
    static void ints(Object o, Collection<Integer> into) { if (o != null) for (Object x : (List<Object>) o) into.add(i(x)); }
}
