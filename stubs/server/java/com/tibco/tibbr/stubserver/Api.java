// Stand-in of the messaging server (test support, not part of the app): the REST routes under /a, answered from
// the Store's state.
package com.tibco.tibbr.stubserver;

import com.tibco.tibbr.stubserver.Store.*;
import com.tibco.tibbr.stubserver.StubServer.Part;
import com.tibco.tibbr.stubserver.StubServer.Request;
import com.tibco.tibbr.stubserver.StubServer.Response;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import static com.tibco.tibbr.stubserver.Json.obj;

@SuppressWarnings("unchecked")
final class Api {
    final Store st;
    private final Map<String, byte[]> pngs = new HashMap<>();

    Api(Store st) { this.st = st; }

    static Response ok(Object v) { return Response.json(200, v); }
    static Response err(int code, String msg) { return Response.json(code, obj("error", msg)); }

    Response route(Request r) {
        String p = r.path;
        if (p.startsWith("/a/c/")) { int k = p.indexOf('/', 5); p = k < 0 ? "/a" : "/a" + p.substring(k); } // community URLs
        if (p.startsWith("/tibbr/users/")) p = "/a" + p.substring(6); // the community invite's directory search is sent under /tibbr
        if (!p.startsWith("/a/")) return web(p);
        p = p.substring(2);
        String[] s = p.replaceAll("\\.json$", "").split("/");
        String m = r.method;
        if (p.equals("/users/login_redirect_url.json")) return ok(obj("url", ""));
        if (p.equals("/users/login.json")) return login(r);
        if (s.length >= 3 && s[1].equals("users") && s[2].equals("login_by_access_token")) {
            Integer uid = st.tokens.get(r.p("access_token"));
            if (uid == null) return err(401, "Invalid access token");
            return ok(st.loginUser(st.users.get(uid), r.p("access_token")));
        }
        if (s.length == 3 && s[1].equals("users") && (s[2].equals("external_auth_redirect") || s[2].equals("external_login"))) return external(r, s[2]);
        Response media = media(s);
        if (media != null) return media;
        String tok = r.header("auth_token") != null ? r.header("auth_token") : r.p("auth_token");
        User v = tok == null ? null : st.users.get(st.tokens.get(tok));
        if (p.equals("/features.json")) return ok(features());
        if (v == null) return err(401, "Invalid or expired session, please log in again");
        switch (s[1]) {
            case "users": return users(r, v, s, m, tok);
            case "messages": return messages(r, v, s, m);
            case "questions": return questions(r, v, s);
            case "answers": return answers(r, v, s);
            case "queries": return queries(r, v, s);
            case "subjects": return subjects(r, v, s, m);
            case "groups": return groups(r, v, s);
            case "notifications": return notifications(r, v, s);
            case "communities": return communities(r, v, s);
            case "calendars": return calendars(r, v, s);
            case "chat": return chat(r, v, s);
            case "analytics": return analytics(r, v, s);
            case "application_definitions": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> a : st.apps) { Map<String, Object> o = new LinkedHashMap<>(a); o.put("icon_url", abs((String) a.get("icon_url"))); l.add(o); }
                return ok(env(r, l));
            }
            case "temp_asset_files": {
                Part f = r.files.isEmpty() ? null : r.files.get(0);
                if (f == null) return err(422, "No file");
                return ok(obj("id", st.addFile(v.id, f.filename, f.contentType, f.data).id));
            }
            case "links": {
                String url = r.p("params.url");
                if (url == null) return err(422, "No url");
                String host = url.replaceFirst("^[a-z]+://", "").replaceFirst("[/?#].*$", "");
                return ok(st.link(url, host, null));
            }
            case "web": {
                Part f = r.files.isEmpty() ? null : r.files.get(0);
                st.problems.add(obj("user", v.id, "desc", r.p("problem.desc"), "type", r.p("problem.type"),
                        "file", f == null ? null : f.filename, "size", f == null ? 0 : f.data.length));
                return ok(obj("status", "received"));
            }
            case "usage": st.usage.add(v.login + ":" + r.p("activity") + (r.p("resource") == null ? "" : ":" + r.p("resource"))); return ok(obj("status", "tracked"));
            default: return err(404, "Not found: " + p);
        }
    }

    // ------------------------------------------------------------------ sign-in

    Response login(Request r) {
        String login = r.p("params.login"), pw = r.p("params.password");
        for (User u : st.users.values())
            if (u.login.equalsIgnoreCase(login == null ? "" : login.trim()) && u.password.equals(pw)) {
                u.chatStatus = "online";
                return ok(st.loginUser(u, token(u)));
            }
        return err(400, "Invalid login or password"); // LoginTask reads 400 as "not authorised"
    }

    /** Browser sign-in: redirects to client_url?auth_token=... (signed in by header/query token, or through a small form). */
    Response external(Request r, String step) {
        String back = Optional.ofNullable(r.p("client_url")).orElse("tibbrapp://external");
        String tok = r.header("auth_token") != null ? r.header("auth_token") : r.p("auth_token");
        User u = tok == null ? null : st.users.get(st.tokens.get(tok));
        if (u == null && step.equals("external_login"))
            for (User x : st.users.values()) if (x.login.equalsIgnoreCase(String.valueOf(r.p("login"))) && x.password.equals(r.p("password"))) u = x;
        if (u != null) {
            Response res = Response.bytes("text/html; charset=utf-8", new byte[0]);
            res.status = 302;
            res.headers.put("Location", back + (back.contains("?") ? "&" : "?") + "auth_token=" + token(u));
            return res;
        }
        String form = "<html><body><form method=\"post\" action=\"/a/users/external_login\"><input name=\"login\"/>"
                + "<input name=\"password\" type=\"password\"/><input type=\"hidden\" name=\"client_url\" value=\""
                + back.replace("\"", "") + "\"/><button type=\"submit\">Sign in</button></form></body></html>";
        return Response.bytes("text/html; charset=utf-8", form.getBytes(StandardCharsets.UTF_8));
    }

    /** Issues a session token and hands it to the chat server's auth script (stubs/chat). */
    String token(User u) {
        String t = st.newToken(u);
        try {
            String dir = System.getProperty("stub.chat.tokens", System.getenv().getOrDefault("STUB_CHAT_TOKENS", "/tmp/stub-chat/tokens"));
            Files.createDirectories(Paths.get(dir));
            Files.writeString(Paths.get(dir, u.login.toLowerCase(Locale.ROOT)), t + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) { }
        return t;
    }

    List<Object> features() {
        if (!st.features.isEmpty()) {
            List<Object> l = new ArrayList<>(); // a community URL starting with "/" names a path on this server
            for (Map<String, Object> f : st.features) l.add("user_community_url".equals(f.get("name")) ? obj("name", f.get("name"), "value", abs((String) f.get("value"))) : f);
            return l;
        }
        return List.of(obj("name", "auth_type", "value", "default"), obj("name", "chat", "enable", true),
                obj("name", "groups", "enable", true, "interactive_groups", true), obj("name", "maps", "enable", true, "api_key", ""));
    }

    // ------------------------------------------------------------------ paging

    static int num(String v, int def) {
        try { return v == null || v.isEmpty() ? def : (int) Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    static long lnum(String v, long def) {
        try { return v == null || v.isEmpty() ? def : (long) Double.parseDouble(v); } catch (NumberFormatException e) { return def; }
    }

    static int perPage(Request r, int def) { return Math.max(1, num(r.p("params.per_page", "per_page", "params.perpage"), def)); }

    /** {total_entries, total_pages, items} for one page (params[page]/page, params[per_page]/per_page). */
    static Map<String, Object> env(Request r, List<?> all) {
        int pp = perPage(r, 20), page = Math.max(1, num(r.p("params.page", "page"), 1));
        int from = Math.min(all.size(), (page - 1) * pp), to = Math.min(all.size(), from + pp);
        return obj("total_entries", all.size(), "total_pages", (all.size() + pp - 1) / pp, "items", new ArrayList<>(all.subList(from, to)));
    }

    Map<String, Object> people(Request r, Collection<User> users, User v) {
        List<Object> l = new ArrayList<>();
        for (User u : users) l.add(st.user(u, v));
        return env(r, l);
    }

    /** A message list: newest first (or as given), the sort-id cursors, one page, each message with its replies. */
    Map<String, Object> msgList(Request r, User v, List<Msg> list, boolean keepOrder) {
        if (!keepOrder) list.sort((a, b) -> Long.compare(b.sort, a.sort));
        int pp = perPage(r, 20);
        long below = lnum(r.p("params.start_after", "params.less_than_id", "params.sort_id_less_than", "messages_before", "params.messages_before"), -1);
        long since = lnum(r.p("params.messages_since", "messages_since"), -1);
        List<Msg> sel = list;
        if (since >= 0) sel = list.stream().filter(x -> x.sort > since).collect(Collectors.toList());
        int total = sel.size();
        List<Msg> page;
        int at = -1; // in a list kept in its own order (popular, by date) the cursor is the position of that message
        for (int k = 0; keepOrder && k < sel.size(); k++) if (sel.get(k).sort == below) at = k;
        if (below > 0 && at >= 0) page = sel.subList(at + 1, Math.min(sel.size(), at + 1 + pp));
        else if (below > 0) page = sel.stream().filter(x -> x.sort < below).limit(pp).collect(Collectors.toList());
        else {
            int pg = Math.max(1, num(r.p("params.page", "page"), 1));
            int from = Math.min(sel.size(), (pg - 1) * pp);
            page = sel.subList(from, Math.min(sel.size(), from + pp));
        }
        int maxReplies = num(r.p("replies_per_page"), -1);
        List<Object> items = new ArrayList<>();
        for (Msg x : page) items.add(st.message(x, v, maxReplies));
        return obj("total_entries", total, "total_pages", (total + pp - 1) / pp, "last_read_message_id", v.lastReadId, "items", items);
    }

    List<Msg> where(User v, Predicate<Msg> p) {
        List<Msg> l = new ArrayList<>();
        for (Msg x : st.msgs.values()) if (st.visible(x, v) && p.test(x)) l.add(x);
        return l;
    }

    /** A thread's first post by one of v's VIP users or in one of v's VIP subjects: the VIP wall's posts. */
    static boolean vipPost(User v, Msg x) {
        return x.parentId == null && (v.vipUsers.contains(x.userId) || x.subjects.stream().anyMatch(v.vipSubjects::contains));
    }

    static boolean has(String text, String q) { return text != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)); }

    static double km(double la1, double lo1, double la2, double lo2) {
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance in miles (the unit the app reads) from params[lat]/params[lng] when both are given and the point is within params[range] (miles, default 50, at least 2); else null / -1. */
    static Double near(Request r, Double lat, Double lng) {
        String la = r.p("params.lat"), ln = r.p("params.lng");
        if (la == null || ln == null) return null;
        if (lat == null || lng == null) return -1.0;
        double d = km(Double.parseDouble(la), Double.parseDouble(ln), lat, lng) / 1.609;
        double range = Double.parseDouble(Optional.ofNullable(r.p("params.range")).filter(x -> !x.isEmpty()).orElse("50"));
        return d <= Math.max(range, 2) ? d : -1.0;
    }

    // ------------------------------------------------------------------ /users

    Response users(Request r, User v, String[] s, String m, String tok) {
        if (s.length == 3 && s[2].equals("find_by_auth_token")) return ok(st.loginUser(v, tok));
        if (s.length < 3) return err(404, "Not found");
        User u;
        try { u = st.users.get(Integer.parseInt(s[2])); } catch (NumberFormatException e) { u = null; }
        if (u == null) return err(404, "User not found");
        if (s.length == 3) {
            if (m.equals("GET")) return ok(st.userFull(u, v));
            if (u.id != v.id) return err(422, "You can only edit your own profile");
            for (String k : Store.PROFILE_KEYS) if (r.p("user." + k) != null) u.f.put(k, r.p("user." + k));
            if (r.p("user.geo_location.latitude") != null) {
                u.lat = Double.valueOf(r.p("user.geo_location.latitude"));
                u.lng = Double.valueOf(Optional.ofNullable(r.p("user.geo_location.longitude")).orElse("0"));
                u.place = r.p("user.geo_location.place");
            }
            for (Part f : r.files) if (f.name.startsWith("user")) { u.image = f.data; u.imageType = f.contentType; }
            u.updated = System.currentTimeMillis();
            st.personal(u);
            return ok(st.userFull(u, v));
        }
        String a = s[3];
        switch (a) {
            case "messages": {
                if (r.p("params.wall_message_type") != null) {
                    if (r.p("params.start_after") == null) v.vipSeen = st.sortSeq; // the VIP wall's newest page is seen
                    return ok(msgList(r, v, where(v, x -> vipPost(v, x)), false));
                }
                if (r.p("params.include_wall_message_types") != null)
                    return ok(msgList(r, v, where(v, x -> x.parentId == null && x.app != null && has(r.p("params.include_wall_message_types"), x.app)), false));
                String types = r.p("params.msg_types");
                if (types != null) return ok(msgList(r, v, where(v, x -> x.parentId == null && x.type.equals(types)), false));
                User w = u;
                List<Msg> l = where(v, x -> w.id == v.id ? st.onWall(x, v) : x.parentId == null && (x.userId == w.id || x.subjects.contains(Store.PERSONAL + w.id)));
                if ("created_at".equals(r.p("params.sort_preference"))) { l.sort((x, y) -> Long.compare(y.created, x.created)); return ok(msgList(r, v, l, true)); }
                return ok(msgList(r, v, l, false));
            }
            case "private_messages": {
                if (r.p("params.start_after") == null) v.privateSeen = st.sortSeq; // the private wall's newest page is seen
                return ok(msgList(r, v, where(v, x -> x.parentId == null && x.priv), false));
            }
            case "starred_messages": return ok(msgList(r, v, where(v, x -> v.starred.contains(x.id)), false));
            case "mentioned_messages": return ok(msgList(r, v, where(v, x -> st.mentions(x, v)), false));
            case "question_messages": return ok(msgList(r, v, where(v, x -> x.parentId == null && x.poll != null), false));
            case "global_announcements": return ok(msgList(r, v, where(v, x -> x.globalAnn && announced(x)), false));
            case "subject_announcements": {
                int sid = num(r.p("params.subject_id"), -1);
                return ok(msgList(r, v, where(v, x -> announced(x) && (x.annSubjects.contains(sid) || x.globalAnn && x.subjects.contains(sid))), false));
            }
            case "subject_messages": return ok(msgList(r, v, subjectMessages(r, v), false));
            case "message_search": return search(r, v);
            case "set_last_read_message": {
                Msg byId = st.msgs.get((int) lnum(r.p("params.message_id"), 0));
                if (byId != null && byId.sort > v.lastRead) { v.lastRead = byId.sort; v.lastReadId = byId.id; } // its order when read
                return ok(obj("last_read_message_id", v.lastReadId));
            }
            case "badges": {
                long since = lnum(r.p("params.messages_since"), v.lastRead);
                long n = st.msgs.values().stream().filter(x -> st.onWall(x, v) && st.news(x, v, since)).count();
                // new private posts and new posts of the VIPs, since the wall was read and since their own wall was opened
                int p = where(v, x -> st.news(x, v, Math.max(since, v.privateSeen)) && x.parentId == null && x.priv).size();
                int vp = where(v, x -> st.news(x, v, Math.max(since, v.vipSeen)) && vipPost(v, x)).size();
                int reqs = v.followerRequests.size();
                for (Subject sj : st.subjects.values()) if (sj.owners.contains(v.id)) reqs += sj.pending.size();
                return ok(obj("badges", obj("unread", n, "private_unread", p, "vip_unread", vp), "notifications", obj("total_unread", st.unreadNotes(v)),
                        "subscription_requests", obj("total_entries", reqs)));
            }
            case "combined_apis": return ok(combined(v));
            case "community_badges": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> c : myCommunities(v))
                    if (Store.l(c.get("unread"), 0) > 0)
                        l.add(obj("community_name", c.get("name"), "community_url", guid(c),
                                "community_badges", obj("badges", obj("unread", String.valueOf(c.get("unread"))))));
                return ok(l);
            }
            case "user_communities": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> c : myCommunities(v)) l.add(menu(c));
                return ok(env(r, l));
            }
            case "message_filters": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> f : st.filters)
                    if (f.get("user") == null || Store.i(f.get("user")) == v.id) l.add(menu(f));
                return ok(env(r, l));
            }
            case "search_users": {
                String q = Optional.ofNullable(r.p("params.search_str")).orElse("");
                String fol = r.p("params.following"), fos = r.p("params.followers");
                List<Object> l = new ArrayList<>();
                for (User x : st.users.values()) {
                    if (!q.isEmpty() && !(has(x.name(), q) || has(x.login, q) || has(x.s("email"), q))) continue;
                    if (fol != null && !fol.isEmpty() && !st.users.get(num(fol, 0)).idols.contains(x.id)) continue;
                    if (fos != null && !fos.isEmpty() && !x.idols.contains(num(fos, 0))) continue;
                    Double d = near(r, x.lat, x.lng);
                    if (d != null && d < 0) continue;
                    Map<String, Object> o = st.user(x, v);
                    if (d != null) o.put("geo_distance", d);
                    l.add(o);
                }
                return ok(env(r, l));
            }
            case "followers": {
                String sid = r.p("params.subject_id");
                if (sid != null) return subscribers(r, v, num(sid, -1));
                return ok(people(r, st.followers(st.users.getOrDefault(num(r.p("params.user_id"), u.id), u)), v));
            }
            case "idols": {
                User w = st.users.getOrDefault(num(r.p("params.user_id"), u.id), u);
                return ok(people(r, st.usersOf(w.idols), v));
            }
            case "subscribers": return subscribers(r, v, num(r.p("params.subject_id"), -1));
            case "shared_connections": {
                List<Object> us = new ArrayList<>(), ss = new ArrayList<>();
                for (User x : st.usersOf(u.idols))
                    if (v.idols.contains(x.id)) us.add(obj("id", x.id, "json_class", "User", "display_name", x.name(), "profile_image_url", Store.userImage(x.id), "login", x.login));
                for (Subject x : st.subscriptions(u))
                    if (x.subscribers.contains(v.id)) ss.add(obj("id", x.id, "json_class", "Subject", "display_name", x.displayName, "subject_image_url", st.subjectImageOf(x), "name", x.name));
                return ok(obj("shared_users", obj("total_entries", us.size(), "items", us), "shared_subjects", obj("total_entries", ss.size(), "items", ss),
                        "shared_apps", obj("total_entries", 0, "items", List.of())));
            }
            case "search_skills": {
                String q = Optional.ofNullable(r.p("params.skill_name")).orElse("");
                Set<String> skills = new TreeSet<>();
                for (User x : st.users.values())
                    for (String k : x.s("specialities").split(",")) if (!k.trim().isEmpty() && has(k, q)) skills.add(k.trim());
                List<Object> l = new ArrayList<>();
                for (String k : skills) l.add(obj("name", k));
                return ok(l);
            }
            case "influence_data": {
                int score = st.posts(u) * 2 + st.followers(u).size() * 5;
                return ok(obj("current_score", score, "last_score", Math.max(0, score - 3)));
            }
            case "list_users": return ok(targets(r, v, true));
            case "list_message_targets": return ok(targets(r, v, false));
            case "list_hash_tags": {
                String q = Optional.ofNullable(r.p("params.search_str")).orElse("").replace("#", "");
                Set<String> tags = new TreeSet<>();
                for (Msg x : st.msgs.values()) {
                    java.util.regex.Matcher mt = java.util.regex.Pattern.compile("#(\\w+)").matcher(x.content);
                    while (mt.find()) if (has(mt.group(1), q)) tags.add(mt.group(1));
                }
                List<Object> l = new ArrayList<>();
                for (String t : tags) l.add(obj("caption", "#" + t, "value", t, "image", "", "t", "h"));
                return ok(l);
            }
            case "meta_details": {
                List<Object> l = new ArrayList<>();
                for (String k : new String[]{"description", "first_name", "last_name", "title", "department", "company", "phone", "mobile", "office", "email", "location"})
                    l.add(obj("key", k, "editable", true));
                return ok(l);
            }
            case "follow": case "unfollow": case "block": case "unblock": {
                User t = st.users.get(num(r.p("params.id"), -1));
                if (t == null || t.id == v.id) return err(422, "Unknown person");
                if (a.equals("follow")) {
                    if (t.privateProfile) t.followerRequests.add(v.id); else v.idols.add(t.id);
                    st.notify(t.id, v, "follow", t.privateProfile ? "asked to follow you" : "started following you", null);
                } else if (a.equals("unfollow")) { v.idols.remove(t.id); t.followerRequests.remove(v.id); }
                else if (a.equals("block")) v.blocked.add(t.id); else v.blocked.remove(t.id);
                return ok(st.user(t, v));
            }
            case "add_vips": case "remove_vips": {
                boolean add = a.equals("add_vips");
                for (String x : csv(r.p("user_ids", "params.user_ids"))) { if (add) v.vipUsers.add(num(x, -1)); else v.vipUsers.remove(num(x, -1)); }
                for (String x : csv(r.p("subject_ids", "params.subject_ids"))) { if (add) v.vipSubjects.add(num(x, -1)); else v.vipSubjects.remove(num(x, -1)); }
                return ok(obj("status", "ok"));
            }
            case "search_subjects": return searchSubjects(r, v);
            case "search_groups": {
                String q = Optional.ofNullable(r.p("params.search_str")).orElse("");
                int fol = num(r.p("params.follower"), -1), mem = num(r.p("params.member"), -1);
                List<Object> l = new ArrayList<>();
                for (Group g : st.groups.values()) {
                    if (g.deleted || fol > 0 && !g.followers.contains(fol) || mem > 0 && !g.members.contains(mem)) continue;
                    if (!q.isEmpty() && !has(g.name, q) && !has(g.description, q)) continue;
                    l.add(st.group(g, v));
                }
                return ok(env(r, l));
            }
            case "subject_links": {
                Subject sj = st.subjects.get(num(r.p("params.subject_id"), -1));
                return sj == null ? err(404, "Subject not found") : ok(env(r, st.subjectLinks(sj)));
            }
            case "subject_assets": {
                Subject sj = st.subjects.get(num(r.p("params.subject_id"), -1));
                if (sj == null) return err(404, "Subject not found");
                List<Object> l = new ArrayList<>();
                for (FileRes f : st.subjectFiles(sj)) l.add(st.asset(f));
                return ok(env(r, l));
            }
            case "search_resources": return ok(env(r, resources(r, v)));
            case "subscribe": case "unsubscribe": case "pause": case "play": case "delete": {
                Subject sj = st.subjects.get(num(r.p("params.subject_id"), -1));
                if (sj == null) return err(404, "Subject not found");
                switch (a) {
                    case "subscribe":
                        if (!sj.scope.equals("public") && !sj.invited.contains(v.id) && !sj.owners.contains(v.id)) sj.pending.add(v.id);
                        else sj.subscribers.add(v.id);
                        sj.invited.remove(v.id); break;
                    case "unsubscribe": sj.subscribers.remove(v.id); sj.invited.remove(v.id); sj.pending.remove(v.id); sj.paused.remove(v.id); break;
                    case "pause": sj.paused.add(v.id); break;
                    case "play": sj.paused.remove(v.id); break;
                    default:
                        if (!sj.owners.contains(v.id)) return err(422, "Only an owner can delete this subject");
                        sj.deleted = true;
                }
                return ok(st.subject(sj, v));
            }
            case "approve": case "reject": {
                Subject sj = st.subjects.get(num(r.p("params.subject_id"), -1));
                int who = num(r.p("params.user_id"), -1);
                if (sj == null || !sj.pending.remove(who)) return err(422, "No such request");
                if (a.equals("approve")) sj.subscribers.add(who);
                return ok(st.subject(sj, v));
            }
            case "accept_follower_request": case "reject_follower_request": {
                int who = num(r.p("params.follower_id"), -1);
                if (!v.followerRequests.remove(who)) return err(422, "No such request");
                if (a.startsWith("accept")) st.users.get(who).idols.add(v.id);
                return ok(obj("status", "ok"));
            }
            case "accept_community_invitation": case "ignore_community_invitation": {
                String url = r.p("params.community_url");
                for (Map<String, Object> c : st.communities)
                    if (url != null && (url.equals(guid(c)) || url.equals(c.get("guid")))) {
                        Set<Integer> inv = new LinkedHashSet<>(); Store.ints(c.get("invited"), inv); inv.remove(v.id); c.put("invited", new ArrayList<>(inv));
                        if (a.startsWith("accept")) { Set<Integer> mem = new LinkedHashSet<>(); Store.ints(c.get("members"), mem); mem.add(v.id); c.put("members", new ArrayList<>(mem)); }
                        return ok(obj("status", "ok"));
                    }
                return err(404, "Community not found");
            }
            case "recommend_a_subject": {
                Subject sj = st.subjects.get(num(r.p("params.subject_id"), -1));
                if (sj == null) return err(404, "Subject not found");
                List<String> ids = new ArrayList<>(r.all("params.user_ids"));
                for (String x : ids) for (String y : csv(x)) {
                    User t = st.users.get(num(y, -1));
                    if (t == null) continue;
                    if (!sj.subscribers.contains(t.id)) sj.invited.add(t.id);
                    st.note(t.id, v.id, "recommend", "@[User:" + v.id + "|" + v.name() + "] recommended @[Subject:" + sj.id + "|" + sj.displayName + "] "
                            + Optional.ofNullable(r.p("params.recommendation_text")).orElse(""));
                }
                if (r.p("params.emails") != null && !r.p("params.emails").isEmpty())
                    st.invites.add(obj("by", v.id, "subject", sj.id, "emails", r.p("params.emails")));
                return ok(obj("status", "ok"));
            }
            case "share_message": {
                Msg x = st.msgs.get(num(r.p("params.message_id"), -1));
                if (x == null) return err(404, "Message not found");
                for (String y : r.all("params.user_ids")) for (String z : csv(y))
                    if (st.users.containsKey(num(z, -1))) st.notify(num(z, -1), v, "share", "shared", x);
                return ok(obj("status", "ok"));
            }
            case "invite_to_community": { // status only: the app's task reads an empty 200 as success
                List<String> to = new ArrayList<>(r.all("params.emails")); to.addAll(r.all("params.external_emails"));
                if (to.isEmpty()) return err(422, "No one to invite");
                st.invites.add(obj("by", v.id, "emails", to, "text", Optional.ofNullable(r.p("params.recommendation_text")).orElse("")));
                return new Response();
            }
            default: return err(404, "Not found: users/" + a);
        }
    }

    static List<String> csv(String v) {
        List<String> l = new ArrayList<>();
        if (v != null) for (String x : v.split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return l;
    }

    boolean announced(Msg x) { return x.annUntil == 0 || x.annUntil > System.currentTimeMillis(); }

    Response subscribers(Request r, User v, int sid) {
        Subject sj = st.subjects.get(sid);
        if (sj == null) return err(404, "Subject not found");
        if (sj.groupId != 0) return ok(people(r, st.usersOf(st.groups.get(sj.groupId).members), v));
        return ok(people(r, st.usersOf(sj.subscribers), v));
    }

    List<Msg> subjectMessages(Request r, User v) {
        String sid = Optional.ofNullable(r.p("params.subject_id")).orElse("");
        if (!sid.matches("-?\\d+")) // the chat-history "subject" is the chat_subject_name string
            return where(v, x -> x.parentId == null && "chat".equals(x.mtype) && (x.userId == v.id || x.subjects.contains(Store.PERSONAL + v.id)));
        int id = Integer.parseInt(sid);
        Subject sj = st.subjects.get(id);
        int gid = sj == null ? (st.groups.containsKey(id) ? Store.GROUP_SUBJECT + id : id) : id;
        return where(v, x -> x.parentId == null && x.subjects.contains(gid));
    }

    Response search(Request r, User v) {
        String q = Optional.ofNullable(r.p("params.search_str")).orElse("");
        boolean replies = "true".equals(r.p("params.include_replies"));
        String hash = r.p("params.hash_tags");
        String ex = r.p("params.exclude_mtype");
        int author = num(r.p("params.user_id"), -1);
        String sid = r.p("params.subject_id");
        String gt = r.p("params.calendar_start_date_time_greater_than"), eq = r.p("params.calendar_start_date_time_equals");
        String qtype = r.p("params.advanced_search_options.msg_type"), qf = r.p("params.query_filters.types");
        Map<String, Object> filter = null;
        if (r.p("params.message_filter_id") != null)
            for (Map<String, Object> f : st.filters) if (String.valueOf(f.get("id")).equals(r.p("params.message_filter_id"))) filter = f;
        if (r.p("params.message_filter_id") != null && filter == null) return err(404, "Filter not found");
        Map<String, Object> fl = filter;
        List<Msg> l = where(v, x -> {
            if (x.parentId != null && !(replies && (!q.isEmpty() || hash != null))) return false;
            if (!q.isEmpty() && !has(x.content, q)) return false;
            if (hash != null && !has(x.content, "#" + hash.replace("#", ""))) return false;
            if (ex != null && ex.equals(x.mtype)) return false;
            if ("public".equals(r.p("params.scope")) && x.priv) return false;
            if (author > 0 && x.userId != author) return false;
            if (sid != null && !sid.isEmpty() && !x.subjects.contains(num(sid, -1))) return false;
            if (fl != null) {
                if (fl.get("search_str") != null && !has(x.content, (String) fl.get("search_str"))) return false;
                if (fl.get("subject_id") != null && !x.subjects.contains(Store.i(fl.get("subject_id")))) return false;
                if (fl.get("user_id") != null && x.userId != Store.i(fl.get("user_id"))) return false;
            }
            if (qtype != null && !x.type.equals(qtype)) return false;
            if ("unanswered".equals(qf) && !st.answers(x).isEmpty()) return false;
            if (gt != null || eq != null) {
                if (x.ev == null) return false;
                String day = x.ev.start.substring(0, 10);
                if (gt != null && day.compareTo(gt.substring(0, Math.min(10, gt.length()))) < 0) return false;
                if (eq != null && !day.equals(eq.substring(0, Math.min(10, eq.length())))) return false;
                int uid = num(r.p("params.advanced_search_options.user_ids"), -1), su = num(r.p("params.advanced_search_options.subject_ids"), -1),
                        gr = num(r.p("params.advanced_search_options.group_ids"), -1);
                if (uid > 0 && x.userId != uid && !x.ev.rsvp.containsKey(uid)) return false;
                if (su > 0 && !x.subjects.contains(su)) return false;
                if (gr > 0 && !x.subjects.contains(Store.GROUP_SUBJECT + gr)) return false;
            }
            if (r.p("params.lat") != null) { Double d = near(r, x.lat, x.lng); if (d == null || d < 0) return false; }
            String before = r.p("params.advanced_search_options.messages_less_than");
            if (before != null && !before.isEmpty()) {
                long lim = before.matches("\\d{4}-\\d{1,2}")
                        ? LocalDate.of(Integer.parseInt(before.substring(0, 4)), Integer.parseInt(before.substring(5)), 1).plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                        : lnum(before, Long.MAX_VALUE);
                if (lim < 1e11) lim *= 1000; // seconds
                if (x.created >= lim) return false;
            }
            return true;
        });
        if (gt != null || eq != null) { l.sort(Comparator.comparing((Msg x) -> x.ev.start)); return ok(msgList(r, v, l, true)); }
        if ("popular".equals(qf)) { l.sort((a, b) -> Integer.compare(b.likes.size() + st.answers(b).size(), a.likes.size() + st.answers(a).size())); return ok(msgList(r, v, l, true)); }
        return ok(msgList(r, v, l, false));
    }

    Response searchSubjects(Request r, User v) {
        String q = Optional.ofNullable(r.p("params.search_str")).orElse("");
        int subs = num(r.p("params.subscribers"), -1);
        boolean self = "true".equals(r.p("params.include_self"));
        List<Object> l = new ArrayList<>();
        if (self && subs > 0 && st.users.containsKey(subs)) l.add(st.subject(st.personal(st.users.get(subs)), v));
        for (Subject sj : st.subjects.values()) {
            if (sj.deleted || !sj.stype.equals("custom")) continue;
            if (subs > 0 && !sj.subscribers.contains(subs)) continue;
            if (!q.isEmpty() && !(has(sj.name, q) || has(sj.displayName, q) || has(sj.description, q))) continue;
            Double d = near(r, sj.lat, sj.lng);
            if (d != null && d < 0) continue;
            Map<String, Object> o = st.subject(sj, v);
            if (d != null) o.put("geo_distance", d);
            l.add(o);
        }
        return ok(env(r, l));
    }

    List<Object> resources(Request r, User v) {
        int on = num(r.p("params.subject_filters.og_share_on_id", "params.subject_filters.id"), -1);
        int by = num(r.p("params.user_filters.og_share_by_id"), -1);
        String q = Optional.ofNullable(r.p("params.search_str")).orElse("");
        List<FileRes> fs = new ArrayList<>(st.files.values());
        Collections.reverse(fs);
        List<Object> l = new ArrayList<>();
        for (FileRes f : fs) {
            Msg m = st.msgs.get(f.messageId);
            if (m == null || !st.visible(m, v)) continue;
            List<Integer> to = st.root(m).subjects;
            if (on > 0 && !to.contains(on) && !to.contains(Store.GROUP_SUBJECT + on)) continue;
            if (by > 0 && f.userId != by) continue;
            if (!q.isEmpty() && !has(f.name, q)) continue;
            l.add(st.file(f, v, true));
        }
        return l;
    }

    List<Object> targets(Request r, User v, boolean usersOnly) {
        String q = Optional.ofNullable(r.p("params.search_str", "params.users_filters.search_str", "params.subjects_filters.search_str")).orElse("");
        boolean email = "email".equals(r.p("params.value_type"));
        Set<String> excl = new HashSet<>();
        for (String k : new String[]{"params.exclude_id", "params.users_filters.exclude_id", "params.subjects_filters.exclude_id"}) excl.addAll(r.all(k));
        List<Object> l = new ArrayList<>();
        for (User u : st.users.values())
            if ((q.isEmpty() || has(u.name(), q) || has(u.login, q)) && !excl.contains(String.valueOf(u.id)))
                l.add(obj("caption", u.name(), "value", email ? u.s("email") : u.id, "image", Store.userImage(u.id), "t", "u", "s", "public",
                        "login", u.login, "email", u.s("email")));
        if (!usersOnly) {
            for (Subject s : st.subjects.values())
                if (!s.deleted && s.stype.equals("custom") && (q.isEmpty() || has(s.displayName, q) || has(s.name, q)) && !excl.contains(String.valueOf(s.id)))
                    l.add(obj("caption", s.displayName, "value", s.id, "image", st.subjectImageOf(s), "t", "s", "s", s.scope));
            for (Group g : st.groups.values())
                if (!g.deleted && (q.isEmpty() || has(g.name, q)))
                    l.add(obj("caption", g.name, "value", g.id, "image", Store.groupImage(g.id), "t", "g", "s", g.scope));
        }
        return l;
    }

    List<Map<String, Object>> myCommunities(User v) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : st.communities) {
            Set<Integer> mem = new HashSet<>(); Store.ints(c.get("members"), mem);
            if (c.get("members") == null || mem.contains(v.id)) l.add(c);
        }
        return l;
    }

    /** A community's URL; seed values starting with "/" name a path on this server (e.g. "/c/partners" → https://host/a/c/partners). */
    static String guid(Map<String, Object> c) {
        String g = String.valueOf(c.getOrDefault("guid", ""));
        return g.startsWith("/") ? Store.BASE.get() + g : g;
    }

    static String abs(String u) { return u == null ? "" : u.startsWith("/") ? Store.BASE.get() + u : u; }

    static Map<String, Object> menu(Map<String, Object> c) {
        return obj("id", c.get("id"), "name", c.get("name"), "icon_url", abs((String) c.get("icon_url")), "guid", guid(c),
                "app_type", c.getOrDefault("app_type", ""));
    }

    Map<String, Object> combined(User v) {
        List<Object> ci = new ArrayList<>(), si = new ArrayList<>(), sr = new ArrayList<>(), fr = new ArrayList<>();
        for (Map<String, Object> c : st.communities) {
            Set<Integer> inv = new HashSet<>(); Store.ints(c.get("invited"), inv);
            if (inv.contains(v.id))
                ci.add(obj("community", obj("name", c.get("name"), "guid", guid(c), "icon_url", c.getOrDefault("icon_url", ""),
                        "created_at", Store.date(System.currentTimeMillis()), "id", c.get("id"))));
        }
        for (Subject s : st.subjects.values()) {
            if (s.deleted) continue;
            User owner = st.users.get(s.userId);
            if (s.invited.contains(v.id))
                si.add(obj("id", s.id, "display_name", s.displayName, "subject_image_url", st.subjectImageOf(s), "actions", "subscribe,unsubscribe",
                        "created_at", Store.date(s.created), "user?", owner == null ? null : st.user(owner, v), "subject", st.subject(s, v)));
            if (s.owners.contains(v.id))
                for (User p : st.usersOf(s.pending))
                    sr.add(obj("id", s.id, "user", st.user(p, v), "subject", st.subject(s, v), "created_at", Store.date(s.created)));
        }
        for (User f : st.usersOf(v.followerRequests))
            fr.add(obj("id", f.id, "follower", st.user(f, v), "created_at", Store.date(f.updated)));
        return obj("community_invitations", ci, "subject_invitations", obj("total_entries", si.size(), "items", si),
                "subscription_requests", obj("total_entries", sr.size(), "items", sr), "follower_requests", obj("total_entries", fr.size(), "items", fr),
                "notifications", notes(v, 10, -1, false));
    }

    Map<String, Object> notes(User v, int count, int before, boolean unreadOnly) {
        List<Object> l = new ArrayList<>();
        for (int k = st.notes.size() - 1; k >= 0 && (count <= 0 || l.size() < count); k--) {
            Note n = st.notes.get(k);
            if (n.to == v.id && (before < 0 || n.id < before) && (!unreadOnly || !n.read)) l.add(st.noteJson(n));
        }
        return obj("total_unread", st.unreadNotes(v), "notifications", l);
    }

    // ------------------------------------------------------------------ /messages

    Msg msg(String id) { try { return st.msgs.get(Integer.parseInt(id)); } catch (NumberFormatException e) { return null; } }

    Response messages(Request r, User v, String[] s, String m) {
        if (s.length == 2) {
            if (m.equals("POST")) return post(r, v);
            String cond = r.p("conditions");
            Msg x = cond != null && cond.startsWith("id=") ? msg(cond.substring(3)) : null;
            List<Msg> l = new ArrayList<>();
            if (x != null && st.visible(x, v)) l.add(x);
            return ok(msgList(r, v, l, false));
        }
        Msg x = msg(s[2]);
        if (x == null || !st.visible(x, v)) return err(404, "Message not found");
        if (s.length == 3) {
            if (m.equals("GET")) return ok(st.message(x, v, r.p("paginate_replies") != null ? num(r.p("replies_per_page"), -1) : -1));
            String rich = r.p("message.rich_content"), content = r.p("message.content");
            if (rich != null || content != null) {
                if (x.userId != v.id) return err(422, "Only the author can edit this message");
                x.versions.add(obj("id", x.versions.size() + 1, "message_id", x.id, "rich_content", x.rich, "created_at", Store.date(x.updated),
                        "user_id", x.userId, "user", st.user(st.users.get(x.userId), v)));
                x.rich = rich != null ? rich : content;
                x.content = content != null ? content : plain(rich);
                x.edited = true; x.updated = System.currentTimeMillis();
            }
            return ok(st.message(x, v, -1));
        }
        switch (s[3]) {
            case "replies": {
                List<Msg> l = st.replies(x);
                return ok(msgList(r, v, l, false));
            }
            case "versions": {
                List<Object> l = new ArrayList<>(x.versions);
                Collections.reverse(l);
                return ok(env(r, l));
            }
            case "like_users": return ok(people(r, st.usersOf(x.likes), v));
            case "like":
                if (x.likes.add(v.id)) st.notify(x.userId, v, "like", "liked", x);
                break;
            case "unlike": x.likes.remove(v.id); break;
            case "star": v.starred.add(x.id); break;
            case "unstar": v.starred.remove(x.id); break;
            case "mute": v.muted.add(x.id); break;
            case "unmute": v.muted.remove(x.id); break;
            case "delete":
                if (x.userId != v.id) return err(422, "Only the author can delete this message");
                x.deleted = true;
                break;
            case "set_announcement": {
                x.globalAnn = true;
                double days = Double.parseDouble(Optional.ofNullable(r.p("announcement.days")).filter(d -> !d.isEmpty()).orElse("0"));
                x.annUntil = days > 0 ? System.currentTimeMillis() + (long) (days * 86400000L) : 0;
                for (int sid : x.subjects) if (st.subjects.containsKey(sid) && st.subjects.get(sid).stype.equals("custom")) x.annSubjects.add(sid);
                break;
            }
            case "add_subjects": case "remove_subjects": {
                Msg root = st.root(x);
                for (String t : r.all("params.subject_ids")) for (String y : csv(t)) {
                    Integer sid = st.targetSubject(y);
                    if (sid == null) continue;
                    if (s[3].startsWith("add")) { if (!root.subjects.contains(sid)) root.subjects.add(sid); }
                    else if (root.subjects.size() > 1) root.subjects.remove(sid);
                }
                break;
            }
            case "convert_to_query":
                if (x.userId != v.id) return err(422, "Only the author can convert this message");
                x.type = "query";
                x.queryTitle = Optional.ofNullable(r.p("message.query.title")).orElse(Store.snippet(x.content));
                if (r.p("message.content") != null) { x.content = r.p("message.content"); x.rich = x.content; }
                break;
            case "convert_to_answer": {
                Msg q = x.parentId == null ? null : st.msgs.get(x.parentId);
                if (q == null || !q.type.equals("query")) return err(422, "Not a reply to a question");
                x.type = "answer"; x.queryId = q.id;
                break;
            }
            default: return err(404, "Not found: messages/" + s[3]);
        }
        return ok(st.message(x, v, -1));
    }

    static String plain(String rich) { return rich == null ? "" : rich.replaceAll("@\\[[A-Za-z]+:\\d+\\|([^\\]]*)\\]", "$1"); }

    Response post(Request r, User v) {
        String content = r.p("message.content"), rich = r.p("message.rich_content");
        if ((content == null || content.trim().isEmpty()) && (rich == null || rich.trim().isEmpty()) && r.files.isEmpty())
            return err(422, "Message can't be blank");
        Msg m = new Msg();
        m.userId = v.id;
        m.rich = rich != null && !rich.isEmpty() ? rich : content == null ? "" : content;
        m.content = content != null ? content : plain(rich);
        if (r.p("message.msg_type") != null && !r.p("message.msg_type").isEmpty()) m.type = r.p("message.msg_type");
        Msg parent = msg(Optional.ofNullable(r.p("message.parent_id")).orElse(""));
        String pv = r.p("message.private_message");
        m.priv = "1".equals(pv) || "true".equals(pv);
        m.replyOfReply = msg(Optional.ofNullable(r.p("message.reply_of_reply_id")).orElse("")) == null ? null : num(r.p("message.reply_of_reply_id"), 0);
        Msg emb = msg(Optional.ofNullable(r.p("message.embedded_message_id")).orElse(""));
        if (emb != null) m.embeddedId = emb.id;
        if (r.p("message.query.title") != null) { m.type = "query"; m.queryTitle = r.p("message.query.title"); }
        Msg q = msg(Optional.ofNullable(r.p("message.answer.query_id")).orElse(""));
        if (q != null) { m.type = "answer"; m.queryId = q.id; if (parent == null) parent = q; }
        else if ("answer".equals(m.type) && parent != null && parent.type.equals("query")) m.queryId = parent.id;
        if (parent != null && !st.visible(parent, v)) return err(404, "Message not found");
        if (r.p("message.calendar.start_date_time") != null) {
            m.type = "calendar"; m.ev = new Event();
            m.ev.start = r.p("message.calendar.start_date_time");
            // the app posts "yyyy-MM-ddTHH:mm+00:00" and reads "yyyy-MM-dd'T'HH:mm:ssZ", the seeded events' form
            try { m.ev.start = OffsetDateTime.parse(m.ev.start).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")); } catch (DateTimeException e) { }
            if (r.p("message.calendar.duration") != null) m.ev.duration = r.p("message.calendar.duration");
            if (r.p("message.calendar.location") != null) m.ev.location = r.p("message.calendar.location");
            if (r.p("message.calendar.more_info") != null) m.ev.moreInfo = r.p("message.calendar.more_info");
            m.ev.showGuest = !"0".equals(r.p("message.calendar.show_guest")) && !"false".equals(r.p("message.calendar.show_guest"));
        }
        if (r.p("message.geo_location.latitude") != null) {
            m.lat = Double.valueOf(r.p("message.geo_location.latitude"));
            m.lng = Double.valueOf(Optional.ofNullable(r.p("message.geo_location.longitude")).orElse("0"));
            m.place = r.p("message.geo_location.place");
        }
        if (parent == null) {
            m.subjects.addAll(st.tagged(m.rich));
            for (String t : r.all("message.subject_ids")) for (String y : csv(t)) { Integer sid = st.targetSubject(y); if (sid != null && !m.subjects.contains(sid)) m.subjects.add(sid); }
            for (Subject sj : st.subjects.values()) if (sj.name != null && m.content.startsWith("@" + sj.name + " ") && !m.subjects.contains(sj.id)) m.subjects.add(sj.id); // "@<wall name> " leads a post to that wall
            for (java.util.regex.Matcher at = java.util.regex.Pattern.compile("\\G@(\\d+) ").matcher(m.rich); at.find(); ) { Integer sid = st.targetSubject(at.group(1)); if (sid != null && !m.subjects.contains(sid)) m.subjects.add(sid); } // the re-share screen leads with "@<chosen target's id> " per target
            m.rich = m.rich.replaceFirst("^(@\\d+ )+", ""); m.content = m.content.replaceFirst("^(@\\d+ )+", ""); // those words were read as targets, so off the text
        }
        st.insert(m, parent, System.currentTimeMillis());
        for (Map.Entry<String, List<String>> e : r.params.entrySet())
            if (e.getKey().startsWith("message.links")) for (String u : e.getValue()) if (u.startsWith("http")) m.links.add(st.link(u, null, m.id));
        for (Part f : r.files) st.attach(m, st.addFile(v.id, f.filename, f.contentType, f.data));
        if (parent != null) {
            st.notify(parent.userId, v, "reply", "replied to", m);
            if (m.replyOfReply != null && st.msgs.containsKey(m.replyOfReply)) st.notify(st.msgs.get(m.replyOfReply).userId, v, "reply", "replied to your reply on", m);
        }
        for (int sid : st.tagged(m.rich)) {
            Subject sj = st.subjects.get(sid);
            if (sj.stype.equals("user")) st.notify(sj.userId, v, "mention", "mentioned you in", m);
        }
        return ok(st.message(m, v, -1));
    }

    // ------------------------------------------------------------------ polls, answers, queries

    Response questions(Request r, User v, String[] s) {
        Msg x = s.length > 3 ? msg(s[2]) : null;
        if (x == null || x.poll == null || !st.visible(x, v)) return err(404, "Question not found");
        int oid = num(r.p("params.question_option_id", "params.question_options_id"), -1);
        Opt op = null;
        for (Opt o : x.poll.opts) if (o.id == oid) op = o;
        switch (s[3]) {
            case "answer":
                if (op == null) return err(404, "Option not found");
                if (x.poll.expires != 0 && x.poll.expires < System.currentTimeMillis()) return err(422, "This poll has ended");
                if (!x.poll.multi) for (Opt o : x.poll.opts) o.voters.remove(v.id);
                op.voters.add(v.id);
                return ok(st.poll(x, v));
            case "unanswer":
                if (op == null) return err(404, "Option not found");
                op.voters.remove(v.id);
                return ok(st.poll(x, v));
            case "add_question_option": {
                String label = r.p("params.question_option.option_label");
                if (label == null || label.trim().isEmpty()) return err(422, "Option can't be blank");
                if (!x.poll.allowAdd && x.userId != v.id) return err(422, "Options can't be added to this poll");
                st.addOption(x, label.trim(), v.id);
                return ok(st.poll(x, v));
            }
            case "get_option_users":
                if (op == null) return err(404, "Option not found");
                return ok(people(r, st.usersOf(op.voters), v));
            default: return err(404, "Not found");
        }
    }

    Response answers(Request r, User v, String[] s) {
        Msg x = s.length > 3 ? msg(s[2]) : null;
        if (x == null || x.queryId == null || !st.visible(x, v)) return err(404, "Answer not found");
        Msg q = st.msgs.get(x.queryId);
        switch (s[3]) {
            case "vote": x.votes.put(v.id, "vote_down".equals(r.p("vote")) ? -1 : 1); break;
            case "vote_revoke": x.votes.remove(v.id); break;
            case "accept": case "unaccept":
                if (q == null || q.userId != v.id) return err(422, "Only the person who asked can accept an answer");
                if (s[3].equals("accept")) { for (Msg a : st.answers(q)) a.acceptedBy = null; x.acceptedBy = v.id; } else x.acceptedBy = null;
                break;
            default: return err(404, "Not found");
        }
        return ok(st.answer(x, v));
    }

    Response queries(Request r, User v, String[] s) {
        if (s.length == 2) {
            String q = Optional.ofNullable(r.p("search_str", "params.search_str")).orElse("");
            List<Object> l = new ArrayList<>();
            for (Msg x : where(v, x -> x.type.equals("query") && (q.isEmpty() || has(x.queryTitle, q) || has(x.content, q)))) l.add(st.query(x, v));
            return ok(env(r, l));
        }
        Msg x = msg(s[2]);
        if (x == null || !x.type.equals("query") || !st.visible(x, v)) return err(404, "Question not found");
        return ok(msgList(r, v, st.answers(x), false));
    }

    // ------------------------------------------------------------------ /subjects, /groups

    Response subjects(Request r, User v, String[] s, String m) {
        if (s.length == 2) { // POST /subjects.json
            String name = r.p("subject.name");
            if (name == null || name.trim().isEmpty()) return err(422, "Name can't be blank");
            for (Subject x : st.subjects.values()) if (!x.deleted && x.name.equalsIgnoreCase(name.trim())) return err(422, "Name has already been taken");
            Subject x = new Subject();
            x.id = ++st.entitySeq; x.name = name.trim(); x.userId = v.id; x.owners.add(v.id); x.subscribers.add(v.id);
            editSubject(x, r);
            if (x.displayName == null) x.displayName = x.name;
            st.subjects.put(x.id, x);
            return ok(st.subject(x, v));
        }
        if (s[2].equals("roots") || s[2].equals("recent_subjects")) {
            List<Subject> l = new ArrayList<>();
            for (Subject x : st.subjects.values()) if (!x.deleted && x.stype.equals("custom") && (s[2].equals("recent_subjects") || x.parentId == null)) l.add(x);
            if (s[2].equals("recent_subjects")) l.sort((a, b) -> Long.compare(b.created, a.created));
            List<Object> o = new ArrayList<>();
            for (Subject x : l) o.add(st.subject(x, v));
            return ok(env(r, o));
        }
        Subject x = st.subjects.get(num(s[2], -1));
        if (x == null || x.deleted) return err(404, "Subject not found");
        if (s.length == 3) {
            if (m.equals("GET")) return ok(st.subjectFull(x, v));
            if (!r.params.isEmpty() || !r.files.isEmpty()) {
                if (!x.owners.contains(v.id)) return err(422, "Only an owner can edit this subject");
                if (r.p("subject.name") != null && !r.p("subject.name").trim().isEmpty()) x.name = r.p("subject.name").trim();
                editSubject(x, r);
            }
            return ok(st.subject(x, v));
        }
        switch (s[3]) {
            case "children": {
                List<Object> o = new ArrayList<>();
                for (Subject c : st.subjects.values()) if (!c.deleted && Objects.equals(c.parentId, x.id)) o.add(st.subject(c, v));
                return ok(env(r, o));
            }
            case "owners": return ok(people(r, st.usersOf(x.owners), v));
            case "timeline_metadata": return ok(st.timeline(x, r.p("params.year") == null ? null : num(r.p("params.year"), 0)));
            default: return err(404, "Not found");
        }
    }

    void editSubject(Subject x, Request r) {
        if (r.p("subject.render_name") != null && !r.p("subject.render_name").isEmpty()) x.displayName = r.p("subject.render_name");
        if (r.p("subject.description") != null) x.description = r.p("subject.description");
        if (r.p("subject.scope") != null && !r.p("subject.scope").isEmpty()) x.scope = r.p("subject.scope");
        if (r.p("subject.parent_id") != null && st.subjects.containsKey(num(r.p("subject.parent_id"), -1))) x.parentId = num(r.p("subject.parent_id"), -1);
        if (r.p("subject.allow_children") != null) x.allowChildren = !"0".equals(r.p("subject.allow_children"));
        if (r.p("subject.geo_location.latitude") != null && !r.p("subject.geo_location.latitude").isEmpty()) {
            x.lat = Double.valueOf(r.p("subject.geo_location.latitude"));
            x.lng = Double.valueOf(Optional.ofNullable(r.p("subject.geo_location.longitude")).orElse("0"));
            x.place = r.p("subject.geo_location.place");
        }
        for (Part f : r.files) if (f.name.startsWith("subject")) { x.image = f.data; x.imageType = f.contentType; }
    }

    Response groups(Request r, User v, String[] s) {
        Group g;
        if (s.length >= 3 && s[2].equals("find_by_subject_id")) {
            int sid = num(r.p("params.subject_id"), -1);
            g = st.groups.get(sid >= Store.GROUP_SUBJECT ? sid - Store.GROUP_SUBJECT : sid);
        } else g = s.length >= 3 ? st.groups.get(num(s[2], -1)) : null;
        if (g == null || g.deleted) return err(404, "Group not found");
        if (s.length <= 3 && !r.method.equals("GET")) {
            if (!g.owners.contains(v.id)) return err(422, "Only an owner can change this group");
            if (r.method.equals("DELETE")) g.deleted = true;
            if (r.p("group.name") != null && !r.p("group.name").trim().isEmpty()) g.name = r.p("group.name").trim();
            if (r.p("group.description") != null) g.description = r.p("group.description");
            if (r.p("group.scope") != null && !r.p("group.scope").isEmpty()) g.scope = r.p("group.scope");
        }
        if (s.length <= 3) return ok(st.group(g, v));
        switch (s[3]) {
            case "follow": g.followers.add(v.id); break;
            case "unfollow": g.followers.remove(v.id); break;
            case "members": return ok(people(r, st.usersOf(g.members), v));
            case "followers": return ok(people(r, st.usersOf(g.followers), v));
            default: return err(404, "Not found");
        }
        return ok(st.group(g, v));
    }

    // ------------------------------------------------------------------ notifications, communities, events, chat

    Response notifications(Request r, User v, String[] s) {
        if (s.length > 2 && s[2].equals("mark_as_read")) {
            for (String t : r.all("notification_ids")) for (String id : csv(t))
                for (Note n : st.notes) if (n.to == v.id && String.valueOf(n.id).equals(id)) n.read = true;
            return ok(obj("total_unread", st.unreadNotes(v)));
        }
        return ok(notes(v, num(r.p("count"), 10), num(r.p("start_before"), -1), "unread".equals(r.p("type"))));
    }

    /** The community's sub-domain: "https://robots.hub.example/portal" gives "robots". */
    static String subdomain(String url) { return url.trim().replaceFirst("^[a-zA-Z]+://", "").split("[./:]")[0].replaceAll("[^A-Za-z0-9-]", ""); }

    Response communities(Request r, User v, String[] s) {
        switch (s.length > 2 ? s[2] : "") {
            case "get_access_token": return ok(obj("access_token", token(v)));
            case "check_community_subdomain_availability": {
                String url = Optional.ofNullable(r.p("app.server_url")).orElse("").trim();
                if (url.isEmpty()) return err(422, "Community URL can't be blank");
                for (Map<String, Object> c : st.communities)
                    if (has(String.valueOf(c.get("guid")), url) || String.valueOf(c.get("guid")).equalsIgnoreCase("/c/" + subdomain(url)))
                        return err(422, "This community URL is already taken");
                return new Response(); // status only: the app's task reads an empty 200 as available
            }
            case "create_user_community": {
                String name = r.p("app.name"), url = r.p("app.server_url");
                if (name == null || name.trim().isEmpty() || url == null || url.trim().isEmpty()) return err(422, "Name and URL are required");
                st.communities.add(obj("id", ++st.entitySeq, "name", name.trim(), "guid", "/c/" + subdomain(url),
                        "icon_url", "", "app_type", "user_community", "members", new ArrayList<>(List.of((long) v.id)), "unread", 0));
                return ok(obj("status", "created"));
            }
            default: return err(404, "Not found");
        }
    }

    Response calendars(Request r, User v, String[] s) {
        if (s.length > 2 && s[2].equals("upcoming_events_for_user")) {
            String today = LocalDate.now(ZoneOffset.UTC).toString();
            List<Msg> l = where(v, x -> x.ev != null && x.ev.start.substring(0, 10).compareTo(today) >= 0);
            l.sort(Comparator.comparing((Msg x) -> x.ev.start));
            Map<String, Object> e = msgList(r, v, l, true);
            // One item shape for both readers: a Message that also carries the CalendarEvent keys at top level.
            for (Object o : (List<Object>) e.get("items")) {
                Map<String, Object> item = (Map<String, Object>) o;
                Map<String, Object> ev = (Map<String, Object>) item.get("calendar");
                for (Map.Entry<String, Object> k : ev.entrySet()) if (!item.containsKey(k.getKey())) item.put(k.getKey(), k.getValue());
            }
            return ok(e);
        }
        Msg x = s.length > 3 ? msg(s[2]) : null;
        if (x == null || x.ev == null || !st.visible(x, v)) return err(404, "Event not found");
        if (s[3].equals("create_rsvp")) {
            String status = r.p("params.status");
            if (!List.of("attending", "may_be_attending", "not_attending").contains(status)) return err(422, "Unknown status");
            x.ev.rsvp.put(v.id, status);
            return ok(st.event(x, v));
        }
        if (s[3].equals("users")) {
            String status = r.p("status");
            List<User> l = new ArrayList<>();
            for (Map.Entry<Integer, String> e : x.ev.rsvp.entrySet())
                if (status == null || status.equals(e.getValue())) l.add(st.users.get(e.getKey()));
            return ok(people(r, l, v));
        }
        return err(404, "Not found");
    }

    Response chat(Request r, User v, String[] s) {
        List<Object> l = new ArrayList<>();
        if (s.length > 2 && s[2].equals("presence")) {
            for (String login : r.all("users"))
                for (User u : st.users.values()) if (u.login.equalsIgnoreCase(login)) l.add(obj("login", u.login, "status", u.chatStatus));
            return ok(l);
        }
        for (User u : st.users.values())
            if (u.id != v.id) l.add(obj("login", u.login, "name", u.name(), "image", Store.userImage(u.id), "status", u.s("status_message")));
        return ok(l);
    }

    Response analytics(Request r, User v, String[] s) {
        if (s.length > 2 && s[2].equals("home_page_data")) {
            List<Object> l = new ArrayList<>();
            for (Object o : resources(r, v)) { Map<String, Object> f = (Map<String, Object>) o; f.put("json_class", "Resources"); l.add(f); }
            return ok(obj("top_document_downloaded", l));
        }
        String dim = Optional.ofNullable(r.p("dimensions")).orElse(""), met = Optional.ofNullable(r.p("metrics")).orElse("");
        List<Object> rows = new ArrayList<>();
        if (dim.startsWith("user") || met.startsWith("user") && dim.isEmpty()) {
            List<User> us = new ArrayList<>(st.users.values());
            if (dim.equals("user:object")) us.sort((a, b) -> st.posts(b) - st.posts(a));
            else if (dim.equals("user:followers")) us.sort((a, b) -> st.followers(b).size() - st.followers(a).size());
            else us.sort((a, b) -> b.id - a.id);
            for (User u : us) rows.add(List.of(st.user(u, v), st.posts(u), 0, 0, st.followers(u).size()));
        } else if (dim.contains("subject")) {
            List<Subject> ss = new ArrayList<>();
            for (Subject x : st.subjects.values()) if (!x.deleted && x.stype.equals("custom")) ss.add(x);
            Map<Integer, Integer> posts = new HashMap<>(), likes = new HashMap<>();
            for (Msg m : st.msgs.values()) if (!m.deleted) for (int sid : st.root(m).subjects) { posts.merge(sid, 1, Integer::sum); likes.merge(sid, m.likes.size(), Integer::sum); }
            ToIntFunction<Subject> act = x -> posts.getOrDefault(x.id, 0) + likes.getOrDefault(x.id, 0);
            if (dim.startsWith("followers")) ss.sort((a, b) -> b.subscribers.size() - a.subscribers.size());
            else ss.sort((a, b) -> act.applyAsInt(b) - act.applyAsInt(a));
            // followers:subject answers the followers (and activity); subject:object the metrics it asks, messages and likes
            for (Subject x : ss) rows.add(dim.startsWith("followers") ? List.of(st.subject(x, v), x.subscribers.size(), act.applyAsInt(x))
                    : List.of(st.subject(x, v), posts.getOrDefault(x.id, 0), likes.getOrDefault(x.id, 0)));
        } else if (dim.startsWith("message")) {
            List<Msg> ms = where(v, m -> m.parentId == null);
            ms.sort((a, b) -> (b.likes.size() + b.replies.size()) - (a.likes.size() + a.replies.size()));
            for (Msg m : ms) rows.add(List.of(st.message(m, v, 0), m.likes.size(), m.replies.size()));
        }
        return ok(obj("rows", rows.subList(0, Math.min(rows.size(), perPage(r, 10)))));
    }

    // ------------------------------------------------------------------ images, files, web pages

    Response media(String[] s) {
        if (s.length >= 4 && s[1].equals("users") && s[3].startsWith("profile_image")) {
            User u = st.users.get(num(s[2], -1));
            if (u == null) return err(404, "User not found");
            return u.image != null ? Response.bytes(u.imageType == null ? "image/jpeg" : u.imageType, u.image) : png("u" + u.id);
        }
        if (s.length >= 4 && s[1].equals("subjects") && s[3].equals("subject_image")) {
            Subject x = st.subjects.get(num(s[2], -1));
            if (x == null) return err(404, "Subject not found");
            return x.image != null ? Response.bytes(x.imageType == null ? "image/jpeg" : x.imageType, x.image) : png("s" + x.id);
        }
        if (s.length >= 4 && s[1].equals("groups") && s[3].equals("image")) return png("g" + s[2]);
        if (s.length >= 4 && s[1].equals("files")) {
            FileRes f = st.files.get(num(s[2], -1));
            if (f == null) return err(404, "File not found");
            if (s[3].equals("preview") && !f.type.startsWith("image")) return png("f" + f.id);
            return Response.bytes(f.type, f.data);
        }
        if (s.length >= 3 && s[1].equals("icons")) return png("i" + s[2]);
        return null;
    }

    Response png(String key) {
        byte[] b = pngs.computeIfAbsent(key, k -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((k.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new RuntimeException(e); }
            return out.toByteArray();
        });
        return Response.bytes("image/png", b);
    }

    Response web(String p) {
        if (p.contains("/oauth/authorizations/authorize") || p.startsWith("/m/") || p.startsWith("/tibbr")) {
            Response res = Response.bytes("text/html; charset=utf-8",
                    ("<html><head><title>App</title></head><body><h1>Stand-in app page</h1><p>" + p.replace("<", "") + "</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8));
            return res;
        }
        return err(404, "Not found: " + p);
    }
}
