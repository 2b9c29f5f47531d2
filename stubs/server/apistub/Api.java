// Stand-in for the app's API server, for tests and local runs: the calls (host + path) and their JSON answers.
package apistub;

import static apistub.Http.error;
import static apistub.Http.json;
import static apistub.Http.obj;
import static apistub.Http.ok;

import apistub.Http.Part;
import apistub.Http.Req;
import apistub.Http.Resp;
import apistub.Store.Activity;
import apistub.Store.Comment;
import apistub.Store.Contributor;
import apistub.Store.Dash;
import apistub.Store.Follow;
import apistub.Store.Group;
import apistub.Store.Item;
import apistub.Store.StoredFile;
import apistub.Store.Token;
import apistub.Store.User;
import apistub.Store.Votes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {
    static final String READ = "ro-api.sample-service.example", WRITE = "rw-api.sample-service.example";
    static final String IMAGE_BASE = "https://" + READ + "/api/v1/images/";
    static final String VIDEO_BASE = "https://ro-api.feedhub.example/api/v1/videos/";
    /** Comment authors' photos are served by the comment service, to which the app sends its token. */
    static final String COMMENT_IMAGE_BASE = "https://ro-api.commentsvc.example/api/v1/images/";

    private interface Handler {
        Resp handle(Req r, Matcher m);
    }

    private record Route(String method, String host, Pattern path, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    final Store s;

    Api(Store store) {
        s = store;
        on("POST", WRITE, "/oauth/v2/token", this::token);
        on("GET", READ, "/api/v1/@me", (r, m) -> ok("result", me(s.user(persona(r)))));
        on("GET", READ, "/api/v1/users/(\\d+)", (r, m) -> ok("result", profile(s.user(id(m)), persona(r))));
        on("POST", WRITE, "/api/v1/users", this::register);
        on("PUT", WRITE, "/api/v1/users/(\\d+)", this::updateUser);
        on("POST", WRITE, "/api/v1/password/forgot", this::forgotPassword);
        on("GET", READ, "/api/v1/dashes", this::listDashes);
        on("GET", READ, "/api/v1/dashes/(\\d+)", (r, m) -> {
            int me = persona(r);
            return ok("result", dash(s.readableDash(me, id(m)), me));
        });
        on("POST", WRITE, "/api/v1/dashes", (r, m) -> {
            Dash d = s.createDash(persona(r), r.param("name"), r.param("description"),
                    bool(r, "membersCanShareContent", false), bool(r, "membersCanAddMembers", false));
            return ok("result", obj("dashId", d.id));
        });
        on("PUT", WRITE, "/api/v1/dashes/(\\d+)", this::updateDash);
        on("DELETE", WRITE, "/api/v1/dashes/(\\d+)", (r, m) -> {
            s.deleteDash(persona(r), id(m));
            return ok("result", obj("dashId", id(m)));
        });
        on("POST", WRITE, "/api/v1/dashviews", (r, m) -> {
            int dashId = intParam(r, "dashId");
            s.viewDash(persona(r), dashId);
            return ok("result", obj("dashId", dashId, "dashViewId", s.views.size()));
        });
        on("GET", READ, "/api/v1/dashitems", this::listItems);
        on("GET", READ, "/api/v1/dashitems/(\\d+)", (r, m) -> {
            int me = persona(r);
            Item i = s.item(id(m));
            s.readableDash(me, i.dashId);
            return ok("result", item(i, me));
        });
        on("POST", WRITE, "/api/v1/dashtextitems", (r, m) -> {
            Item i = s.addItem(persona(r), intParam(r, "dashId"), "txt", r.param("text"), null, null, false);
            return ok("result", obj("dashTextItemId", i.id));
        });
        on("POST", WRITE, "/api/v1/dashimageitems", (r, m) -> {
            Part p = file(r, "imageData");
            Item i = s.addItem(persona(r), intParam(r, "dashId"), "img", r.param("description"), p.data(),
                    p.contentType(), bool(r, "isDefaultDashImage", false));
            return ok("result", obj("dashImageItemId", i.id));
        });
        on("POST", WRITE, "/api/v1/dashvideoitems", (r, m) -> {
            Part p = file(r, "videoData");
            Item i = s.addItem(persona(r), intParam(r, "dashId"), "vid", r.param("description"), p.data(),
                    p.contentType(), false);
            return ok("result", obj("dashVideoItemId", i.id));
        });
        on("POST", WRITE, "/api/v1/itemfeedback", (r, m) -> {
            int me = persona(r);
            return ok("result", item(s.itemFeedback(me, intParam(r, "dashItemId"), r.param("feedbackAction")), me));
        });
        on("POST", WRITE, "/api/v1/followers", this::follow);
        on("DELETE", WRITE, "/api/v1/followers/(\\d+)", (r, m) -> {
            s.unfollow(persona(r), id(m));
            return ok("result", obj("followerId", id(m)));
        });
        on("GET", READ, "/api/v1/activities", this::activities);
        on("GET", READ, "/api/v1/images/(\\d+)(?:/original|/thumbnail)?", this::image);
        on("GET", "ro-api.feedhub.example", "/api/v1/videos/(\\d+)(?:\\.mp4)?", this::video);

        on("GET", "ro-api.userdirectory.example", "/api/v1/users", this::searchUsers);
        on("GET", "ro-api.service.example", "/api/v1/followers", this::meFollowing);
        on("GET", "ro-api.service.example", "/api/v1/dashcontributors", this::listContributors);
        on("POST", "rw-api.service.example", "/api/v1/dashcontributors", (r, m) -> {
            Contributor c = s.addContributor(persona(r), intParam(r, "dashId"), intParam(r, "personaId"));
            return ok("result", obj("dashContributorId", c.id, "id", c.id));
        });
        on("DELETE", "rw-api.service.example", "/api/v1/dashcontributors/(\\d+)", (r, m) -> {
            s.removeContributor(persona(r), id(m));
            return ok("result", obj("dashContributorId", id(m)));
        });
        on("POST", "api.service.example", "/api/v1/invite", this::invite);
        on("POST", "api.example", "/api/v1/invite", this::invite);

        on("GET", "ro-api.commentsvc.example", "/api/v1/dashitemcomments", this::listComments);
        on("GET", "ro-api.commentsvc.example", "/api/v1/images/(\\d+)(?:/thumbnail)?", this::image);
        on("POST", "rw-api.commentsvc.example", "/api/v1/dashitemcomments", (r, m) -> {
            Comment c = s.addComment(persona(r), intParam(r, "dashItemId"), r.param("text"));
            return ok("result", obj("dashItemCommentId", c.id));
        });
        on("POST", "api.feedback-service.example", "/api/v1/itemfeedback", (r, m) -> {
            int me = persona(r);
            return ok("result", comment(s.commentFeedback(me, intParam(r, "dashItemCommentId"), r.param("feedbackAction")), me));
        });

        on("GET", "ro-api.contacts-service.example", "/api/v1/contacts", this::listContacts);
        on("GET", "ro-api.contacts-service.example", "/api/v1/contacts/(\\d+)", (r, m) -> {
            int me = persona(r);
            if (s.followLink(me, id(m)) == null) throw error(404, "persona " + id(m) + " is not a contact");
            return ok("result", List.of(contact(s.user(id(m)), me)));
        });
        on("GET", "ro-api.contacts-service.example", "/api/v1/contactgroups", (r, m) -> {
            List<Object> result = new ArrayList<>();
            for (Group g : s.groupsOf(persona(r))) result.add(group(g));
            return result.isEmpty() ? json(404, "result", result) : ok("result", result);
        });
        on("POST", "rw-api.contacts-service.example", "/api/v1/contactgroups", (r, m) -> {
            Group g = s.addGroup(persona(r), r.param("name"));
            Map<String, Object> result = obj("contactGroupId", g.id);
            result.putAll(group(g));
            return ok("result", result);
        });
        on("PUT", "rw-api.contacts-service.example", "/api/v1/contacts/(\\d+)", (r, m) -> {
            int me = persona(r);
            s.changeGroups(me, id(m), Http.intArray(r.param("addedContactGroupIds")),
                    Http.intArray(r.param("deletedContactGroupIds")));
            return ok("result", contact(s.user(id(m)), me));
        });
    }

    private void on(String method, String host, String path, Handler h) {
        routes.add(new Route(method, host, Pattern.compile(path), h));
    }

    Resp handle(Req r) {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(path);
            if (!route.host().equals(r.host) || !m.matches()) continue;
            if (route.method().equals(r.method)) return route.handler().handle(r, m);
            pathKnown = true;
        }
        if (pathKnown) throw Http.error(405, r.method + " is not answered on " + r.host + path);
        throw error(404, "no such call: " + r.method + " https://" + r.host + path);
    }

    // ---- request helpers ----

    private Token bearer(Req r) {
        String b = r.bearer();
        Token t = b == null ? null : s.tokens.get(b);
        if (t == null) throw error(401, "a valid access token is needed");
        return t;
    }

    /** The signed-in user of the call's bearer token. */
    private int persona(Req r) {
        Token t = bearer(r);
        if (t.personaId() == 0) throw error(401, "this call needs a signed-in user's token");
        return t.personaId();
    }

    private static int id(Matcher m) {
        return Integer.parseInt(m.group(1));
    }

    private static int intParam(Req r, String name) {
        String v = r.param(name);
        if (v == null || v.isBlank()) throw error(400, name + " is missing");
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw error(400, name + " is not a number: " + v);
        }
    }

    private static int intParam(Req r, String name, int fallback) {
        return r.param(name) == null || r.param(name).isBlank() ? fallback : intParam(r, name);
    }

    private static Boolean bool(Req r, String name, Boolean fallback) {
        String v = r.param(name);
        if (v == null || v.isBlank()) return fallback;
        if (v.trim().equalsIgnoreCase("true") || v.trim().equals("1")) return true;
        if (v.trim().equalsIgnoreCase("false") || v.trim().equals("0")) return false;
        throw error(400, name + " must be true or false, not " + v);
    }

    private static Part file(Req r, String name) {
        Part p = r.files.get(name);
        if (p == null || p.data().length == 0) throw error(400, "the multipart file part " + name + " is missing");
        return p;
    }

    /** The value after "prefix:" of a pdq or q parameter, or null when it has another form. */
    private static String selector(Req r, String param, String prefix) {
        String v = r.query.get(param);
        return v != null && v.startsWith(prefix + ":") ? v.substring(prefix.length() + 1) : null;
    }

    private static int selectorId(Req r, String param, String prefix) {
        String v = selector(r, param, prefix);
        if (v == null) throw error(400, param + "=" + prefix + ":{id} is needed");
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw error(400, "not an id: " + v);
        }
    }

    /** One page of a list, with total and offset, as the dash lists answer. */
    private static Resp page(Req r, List<?> all) {
        int offset = Math.max(0, intParam(r, "offset", 0)), limit = intParam(r, "limit", 20);
        if (limit <= 0) limit = 20;
        List<?> slice = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
        return ok("total", all.size(), "offset", offset, "limit", limit, "result", slice);
    }

    // ---- calls ----

    private Resp token(Req r, Matcher m) {
        if (r.param("client_id") == null || r.param("client_id").isBlank()) {
            return json(401, "error", "invalid_client", "error_description", "client_id is missing");
        }
        String grant = r.param("grant_type");
        Token t;
        switch (grant == null ? "" : grant) {
            case "password" -> {
                String email = r.param("username");
                User u = email == null ? null : s.userByEmail(email);
                if (u == null || !u.password.equals(r.param("password"))) {
                    return json(400, "error", "invalid_grant", "error_description", "wrong email or password");
                }
                t = s.issueToken(u.id);
            }
            case "client_credentials" -> t = s.issueToken(0);
            case "refresh_token" -> {
                t = s.refresh(r.param("refresh_token"));
                if (t == null) return json(400, "error", "invalid_grant", "error_description", "unknown refresh token");
            }
            default -> {
                return json(400, "error", "unsupported_grant_type", "error_description", "grant_type " + grant);
            }
        }
        return ok("access_token", t.access(), "refresh_token", t.refresh(), "token_type", "bearer", "expires_in", 3600);
    }

    private Resp register(Req r, Matcher m) {
        bearer(r);
        User u = s.register(r.param("email"), r.param("password"));
        return ok("result", obj("userId", u.id));
    }

    private Resp updateUser(Req r, Matcher m) {
        int me = persona(r);
        if (me != id(m)) throw error(403, "one can only change one's own user");
        String name = r.param("displayName");
        if (name == null || name.isBlank()) throw error(400, "displayName is missing");
        User u = s.user(me);
        u.displayName = name.trim();
        return ok("result", profile(u, me));
    }

    private Resp forgotPassword(Req r, Matcher m) {
        bearer(r);
        String email = r.param("email");
        if (email == null || email.isBlank()) throw error(400, "email is missing");
        s.forgotRequests.add(new ApiStub.ForgotRequest(email.trim(), r.param("appUrl"), s.userByEmail(email) != null));
        return ok("result", obj("email", email.trim()));
    }

    private Resp listDashes(Req r, Matcher m) {
        int me = persona(r);
        String pdq = r.query.get("pdq");
        List<Object> result = new ArrayList<>();
        if ("myDashes".equals(pdq)) {
            for (Dash d : s.dashesOf(me)) result.add(dash(d, me));
        } else if (selector(r, "pdq", "commondashes") != null) {
            int other = selectorId(r, "pdq", "commondashes");
            s.user(other);
            for (Dash d : s.dashesOf(me)) if (s.participation(d, other) != null) result.add(dash(d, me));
        } else if (selector(r, "pdq", "searchAll") != null) {
            String q = selector(r, "pdq", "searchAll").trim().toLowerCase(Locale.ROOT);
            for (Dash d : s.dashesOf(me)) {
                if (!q.isEmpty() && d.name.toLowerCase(Locale.ROOT).contains(q)) result.add(dash(d, me));
            }
            if (result.isEmpty()) return json(404, "total", 0, "offset", 0, "result", result);
        } else {
            throw error(400, "pdq must be myDashes, commondashes:{personaId} or searchAll:{text}");
        }
        return page(r, result);
    }

    private Resp updateDash(Req r, Matcher m) {
        int me = persona(r), dashId = id(m);
        String bodyId = r.param("dashId");
        if (bodyId != null && !bodyId.trim().equals(String.valueOf(dashId))) throw error(400, "dashId differs from the path");
        String name = r.param("name");
        Boolean addMembers = bool(r, "membersCanAddMembers", null), share = bool(r, "membersCanShareContent", null);
        if (name == null && addMembers == null && share == null) throw error(400, "nothing to change");
        s.updateDash(me, dashId, name, addMembers, share);
        return ok("result", dash(s.dash(dashId), me));
    }

    private Resp listItems(Req r, Matcher m) {
        int me = persona(r);
        Dash d = s.readableDash(me, selectorId(r, "q", "dashId"));
        List<Object> result = new ArrayList<>();
        for (Item i : s.itemsOf(d.id)) result.add(item(i, me));
        return ok("total", result.size(), "result", result);
    }

    private Resp follow(Req r, Matcher m) {
        int me = persona(r);
        if (intParam(r, "isFollowedByPersonaId") != me) throw error(403, "isFollowedByPersonaId must be the caller");
        Follow f = s.follow(me, intParam(r, "isFollowingPersonaId"));
        return ok("result", obj("followerId", f.id));
    }

    private Resp activities(Req r, Matcher m) {
        int me = persona(r);
        List<Activity> all = s.feed(me);
        if (all.isEmpty()) return json(404, "total", 0, "offset", 0, "result", List.of());
        int offset = Math.max(0, intParam(r, "offset", 0)), limit = intParam(r, "limit", 20);
        if (limit <= 0) limit = 20;
        List<Object> result = new ArrayList<>();
        for (Activity a : all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit))) {
            result.add(activity(a, me));
            a.readBy.add(me);
        }
        return ok("total", all.size(), "offset", offset, "result", result);
    }

    private Resp image(Req r, Matcher m) {
        int me = persona(r);
        StoredFile f = s.files.get(id(m));
        if (f == null) throw error(404, "no image " + id(m));
        if (f.dashId() != null) s.readableDash(me, f.dashId());
        return fileResp(f);
    }

    /** Videos answer a bearer token or VideoPlayActivity's k = token[0,10) + base36(personaId) + token[10,20). */
    private Resp video(Req r, Matcher m) {
        StoredFile f = s.files.get(id(m));
        if (f == null || f.dashId() == null) throw error(404, "no video " + id(m));
        String k = r.query.get("k");
        int me;
        if (k == null) {
            me = persona(r);
        } else {
            me = -1;
            if (k.length() > 20) {
                String tokenStart = k.substring(0, 10) + k.substring(k.length() - 10);
                try {
                    int claimed = Integer.parseInt(k.substring(10, k.length() - 10), 36);
                    for (Token t : s.tokens.values()) {
                        if (t.personaId() == claimed && t.access().startsWith(tokenStart)) me = claimed;
                    }
                } catch (NumberFormatException e) {
                    // not a valid key
                }
            }
            if (me <= 0) throw error(401, "the video key k does not match a signed-in user's token");
        }
        s.readableDash(me, f.dashId());
        return fileResp(f);
    }

    private static Resp fileResp(StoredFile f) {
        byte[] b = f.bytes();
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "image/png"
                : b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' ? "image/gif"
                : f.contentType() != null ? f.contentType() : "application/octet-stream";
        return new Resp(200, type, b);
    }

    private Resp searchUsers(Req r, Matcher m) {
        int me = persona(r);
        String q = selector(r, "pdq", "searchAll");
        if (q == null) throw error(400, "pdq=searchAll:{text} is needed");
        q = q.trim().toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User u : s.users.values()) {
            if (u.id != me && !q.isEmpty() && u.displayName.toLowerCase(Locale.ROOT).contains(q)) found.add(u);
        }
        found.sort(Store.byName());
        List<Object> result = new ArrayList<>();
        for (User u : found) result.add(person(u, me));
        return result.isEmpty() ? json(404, "result", result) : ok("result", result);
    }

    private Resp meFollowing(Req r, Matcher m) {
        int me = persona(r);
        if (!"mefollowing".equals(r.query.get("pdq"))) throw error(400, "pdq=mefollowing is needed");
        List<Object> result = new ArrayList<>();
        for (User u : s.following(me)) result.add(person(u, me));
        return result.isEmpty() ? json(404, "result", result) : ok("result", result);
    }

    private Resp listContributors(Req r, Matcher m) {
        int me = persona(r);
        Dash d = s.readableDash(me, selectorId(r, "q", "dashId"));
        List<Object> result = new ArrayList<>();
        for (Contributor c : s.contributorsOf(d.id)) {
            result.add(obj("id", c.id, "dashId", c.dashId, "personaId", c.personaId,
                    "displayName", s.user(c.personaId).displayName));
        }
        return result.isEmpty() ? json(404, "result", result) : ok("result", result);
    }

    private Resp invite(Req r, Matcher m) {
        int me = persona(r);
        String email = r.param("email");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+")) throw error(400, "a valid email is needed");
        int dashId = intParam(r, "dashId", 0);
        if (dashId > 0) s.readableDash(me, dashId);
        s.invites.add(new ApiStub.Invite(r.host, me, dashId, r.param("appUrl"), email.trim()));
        return ok("result", obj("inviteId", s.invites.size()));
    }

    private Resp listComments(Req r, Matcher m) {
        int me = persona(r);
        Item i = s.item(selectorId(r, "q", "dashItemId"));
        s.readableDash(me, i.dashId);
        List<Object> result = new ArrayList<>();
        // oldest first: the comments screen reverses the list to show the newest on top
        for (Comment c : s.commentsOf(i.id)) result.add(0, comment(c, me));
        return result.isEmpty() ? json(404, "result", result) : ok("result", result);
    }

    private Resp listContacts(Req r, Matcher m) {
        int me = persona(r);
        Group g = selector(r, "pdq", "bygroupid") == null ? null : s.ownGroup(me, selectorId(r, "pdq", "bygroupid"));
        if (g == null && r.query.get("pdq") != null) throw error(400, "pdq must be bygroupid:{id}");
        List<Object> result = new ArrayList<>();
        for (User u : s.following(me)) if (g == null || g.members.contains(u.id)) result.add(contact(u, me));
        return result.isEmpty() ? json(404, "result", result) : ok("result", result);
    }

    // ---- JSON views ----

    private static String photo(User u) {
        return u.photoFileId == null ? null : IMAGE_BASE + u.photoFileId;
    }

    private static String photoThumb(User u) {
        return u.photoFileId == null ? null : IMAGE_BASE + u.photoFileId + "/thumbnail";
    }

    private Map<String, Object> me(User u) {
        int owned = 0, member = 0;
        for (Dash d : s.dashes.values()) {
            String p = s.participation(d, u.id);
            if ("O".equals(p)) owned++;
            else if ("C".equals(p)) member++;
        }
        return obj("personaId", u.id, "login", u.email, "displayName", u.displayName, "bio", u.bio,
                "profilePhotoUrl", photo(u), "profilePhotoThumbnailUrl", photoThumb(u),
                "followingCount", s.following(u.id).size(), "followersCount", s.followersCount(u.id),
                "dashOwnershipsCount", owned, "dashMembershipsCount", member);
    }

    private Map<String, Object> profile(User u, int viewer) {
        Follow f = s.followLink(viewer, u.id);
        return obj("personaId", u.id, "displayName", u.displayName, "bio", u.bio,
                "followedByMeLinkId", f == null ? null : f.id,
                "followingCount", s.following(u.id).size(), "followersCount", s.followersCount(u.id),
                "profilePhotoUrl", photo(u), "profilePhotoThumbnailUrl", photoThumb(u));
    }

    private Map<String, Object> person(User u, int viewer) {
        Follow f = s.followLink(viewer, u.id);
        return obj("displayName", u.displayName, "personaId", u.id, "followedByMeLinkId", f == null ? null : f.id,
                "profilePhotoUrl", photo(u), "profilePhotoThumbnailUrl", photoThumb(u));
    }

    private Map<String, Object> contact(User u, int viewer) {
        Map<String, Object> c = person(u, viewer);
        List<Object> groups = new ArrayList<>();
        for (Group g : s.groupsOf(viewer)) if (g.members.contains(u.id)) groups.add(obj("id", g.id, "name", g.name));
        c.put("contactGroups", groups);
        return c;
    }

    private static Map<String, Object> group(Group g) {
        return obj("id", g.id, "ownerPersonaId", g.ownerId, "contactCount", g.members.size(), "name", g.name,
                "isSystemDefined", false, "createdDate", Http.date(g.created));
    }

    private Map<String, Object> dash(Dash d, int viewer) {
        Item cover = d.coverItemId == null ? null : s.items.get(d.coverItemId);
        String participation = s.participation(d, viewer);
        Map<String, Object> json = obj("id", d.id, "name", d.name, "description", d.description,
                "ownerPersonaId", d.ownerId, "createdDate", Http.date(d.created),
                "myDashParticipation", participation == null ? "" : participation, "privacyFlags", d.flags,
                "contributorCount", s.contributorsOf(d.id).size(), "followerCount", s.viewerCount(d.id),
                "publishedCount", s.itemsOf(d.id).size(), "pendingNotificationCount", s.pendingNotifications(d, viewer),
                "imageUrl", cover == null ? null : IMAGE_BASE + cover.fileId,
                "thumbnailUrl", cover == null ? null : IMAGE_BASE + cover.fileId + "/thumbnail");
        Activity last = s.lastActivity(d.id);
        if (last != null) {
            User actor = s.user(last.personaId);
            json.put("lastActivity", obj("personaName", actor.displayName, "personaImageUrl", photoThumb(actor),
                    "activityDate", Http.date(last.date), "activityType", last.type));
        }
        List<Item> all = s.itemsOf(d.id);
        List<Object> strip = new ArrayList<>();
        for (Item i : all.subList(Math.max(0, all.size() - 10), all.size())) {
            strip.add(obj("id", i.id, "type", i.type,
                    "thumbnailUrl", i.type.equals("img") ? IMAGE_BASE + i.fileId + "/thumbnail" : null));
        }
        json.put("filmStrip", strip);
        return json;
    }

    private Map<String, Object> item(Item i, int viewer) {
        User author = s.user(i.personaId);
        Map<String, Object> json = obj("id", i.id, "dashId", i.dashId, "createdDate", Http.date(i.created),
                "personaId", i.personaId, "personaName", author.displayName);
        json.putAll(votes(i.votes, viewer));
        json.putAll(obj("commentsCount", s.commentsOf(i.id).size(),
                "profilePhotoThumbnailUrl", photoThumb(author), "profilePhotoUrl", photo(author)));
        switch (i.type) {
            case "img" -> {
                Dash d = s.dashes.get(i.dashId);
                json.put("imageItem", obj("description", i.text, "url", IMAGE_BASE + i.fileId,
                        "originalUrl", IMAGE_BASE + i.fileId + "/original",
                        "thumbnailUrl", IMAGE_BASE + i.fileId + "/thumbnail",
                        "isCoverPhoto", d != null && Integer.valueOf(i.id).equals(d.coverItemId)));
            }
            case "vid" -> json.put("videoItem", obj("description", i.text, "url", VIDEO_BASE + i.fileId + ".mp4"));
            default -> json.put("textItem", obj("text", i.text));
        }
        return json;
    }

    private Map<String, Object> comment(Comment c, int viewer) {
        User author = s.user(c.personaId);
        Map<String, Object> json = obj("id", c.id, "dashItemId", c.itemId, "personaId", c.personaId,
                "personaName", author.displayName, "text", c.text, "createdDate", Http.date(c.created));
        json.putAll(votes(c.votes, viewer));
        if (author.photoFileId != null) {
            json.putAll(obj("profilePhotoThumbnailUrl", COMMENT_IMAGE_BASE + author.photoFileId + "/thumbnail",
                    "profilePhotoUrl", COMMENT_IMAGE_BASE + author.photoFileId));
        }
        return json;
    }

    private static Map<String, Object> votes(Votes v, int viewer) {
        return obj("likeCount", v.likes.size(), "dislikeCount", v.dislikes.size(), "flaggedCount", v.flags.size(),
                "isLikedByMe", v.likes.contains(viewer), "isDislikedByMe", v.dislikes.contains(viewer),
                "isFlaggedByMe", v.flags.contains(viewer));
    }

    private Map<String, Object> activity(Activity a, int viewer) {
        User actor = s.user(a.personaId);
        Dash d = s.dash(a.dashId);
        Item i = a.itemId == null ? null : s.items.get(a.itemId);
        Item cover = d.coverItemId == null ? null : s.items.get(d.coverItemId);
        Item pictured = i != null ? (i.type.equals("img") ? i : null) : cover;
        return obj("activityId", a.id, "personaId", a.personaId, "dashId", a.dashId, "activityType", a.type,
                "isRead", a.readBy.contains(viewer), "activityDate", Http.date(a.date),
                "personaName", actor.displayName, "notificationText", a.text,
                "dashItemId", a.itemId, "dashItemType", i == null ? null : i.type, "dashItemCommentId", a.commentId,
                "profilePhotoThumbnailUrl", photoThumb(actor), "dashName", d.name,
                "thumbnailUrl", pictured == null ? null : IMAGE_BASE + pictured.fileId + "/thumbnail");
    }
}
