// Stand-in for the app's API server, for tests and local runs: the in-memory state and its rules.
package apistub;

import static apistub.Http.error;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** All state; callers hold the ApiStub lock. Rule breaks throw Http.ApiError. */
final class Store {
    // privacyFlags bits, as util/DashesAPIUtils reads them
    static final int ADD_CONTENT = 0x10, COMMENT = 0x100, LIKE_DISLIKE = 0x1000, SHARE = 0x10000, ADD_MEMBERS = 0x100000;

    // activity types, as model/DashEventTypes numbers them
    static final int TEXT_ADD = 11, IMAGE_ADD = 21, VIDEO_ADD = 31, LIKE = 4, DISLIKE = 5;
    static final int COMMENT_ADD_TEXT = 41, COMMENT_ADD_IMAGE = 51, COMMENT_ADD_VIDEO = 61;
    static final int COMMENT_LIKE = 71, COMMENT_DISLIKE = 72;
    static final int DASH_MEMBER_ADDED = 101, DASH_EDIT = 102, CREATE_DASH = 1107;

    static final class User {
        int id;
        String email, password, displayName, bio = "";
        Integer photoFileId;
    }

    record Token(String access, String refresh, int personaId) {}

    static final class Dash {
        int id, ownerId, flags;
        String name, description;
        long created;
        Integer coverItemId;
    }

    static final class Contributor {
        int id, dashId, personaId;
    }

    /** Who liked, disliked and flagged an item or a comment. */
    static final class Votes {
        final Set<Integer> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>(), flags = new LinkedHashSet<>();
    }

    static final class Item {
        int id, dashId, personaId;
        String type; // txt, img, vid
        String text; // the text of a text item, the description of a photo or video
        Integer fileId;
        long created;
        final Votes votes = new Votes();
    }

    static final class Comment {
        int id, itemId, personaId;
        String text;
        long created;
        final Votes votes = new Votes();
    }

    static final class Follow {
        int id, followerId, followeeId;
    }

    static final class Group {
        int id, ownerId;
        String name;
        long created;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    static final class Activity {
        int id, personaId, dashId, type;
        long date;
        Integer itemId, commentId;
        String text;
        final Set<Integer> readBy = new LinkedHashSet<>();
    }

    record StoredFile(int id, byte[] bytes, String contentType, Integer dashId) {}

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<Integer, Dash> dashes = new LinkedHashMap<>();
    final Map<Integer, Contributor> contributors = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Follow> follows = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Activity> activities = new LinkedHashMap<>();
    final Map<Integer, StoredFile> files = new HashMap<>();
    /** personaId -> dashId -> id of the newest activity in that dash when the persona last viewed it. */
    final Map<Integer, Map<Integer, Integer>> lastSeen = new HashMap<>();
    final List<ApiStub.View> views = new ArrayList<>();
    final List<ApiStub.Invite> invites = new ArrayList<>();
    final List<ApiStub.ForgotRequest> forgotRequests = new ArrayList<>();
    final List<ApiStub.Feedback> feedback = new ArrayList<>();

    int newId() {
        return nextId++;
    }

    long now() {
        return System.currentTimeMillis();
    }

    // ---- users and tokens ----

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw error(404, "no user " + id);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User register(String email, String password) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+")) throw error(400, "a valid email is needed");
        if (password == null || password.isEmpty()) throw error(400, "a password is needed");
        if (userByEmail(email) != null) throw error(409, "email already registered: " + email);
        User u = new User();
        u.id = newId();
        u.email = email.trim();
        u.password = password;
        u.displayName = u.email.substring(0, u.email.indexOf('@'));
        users.put(u.id, u);
        return u;
    }

    Token issueToken(int personaId) {
        Token t = new Token(randomToken(), randomToken(), personaId);
        tokens.put(t.access(), t);
        refreshTokens.put(t.refresh(), t);
        return t;
    }

    Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null) return null;
        tokens.remove(old.access());
        return issueToken(old.personaId());
    }

    private String randomToken() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- follows ----

    Follow followLink(int followerId, int followeeId) {
        for (Follow f : follows.values()) if (f.followerId == followerId && f.followeeId == followeeId) return f;
        return null;
    }

    Follow follow(int followerId, int followeeId) {
        user(followerId);
        user(followeeId);
        if (followerId == followeeId) throw error(400, "one cannot follow oneself");
        Follow f = followLink(followerId, followeeId);
        if (f != null) return f;
        f = new Follow();
        f.id = newId();
        f.followerId = followerId;
        f.followeeId = followeeId;
        follows.put(f.id, f);
        return f;
    }

    void unfollow(int caller, int linkId) {
        Follow f = follows.get(linkId);
        if (f == null) throw error(404, "no follow link " + linkId);
        if (f.followerId != caller) throw error(403, "only the follower can remove a follow link");
        follows.remove(linkId);
        for (Group g : groups.values()) if (g.ownerId == caller) g.members.remove(f.followeeId);
    }

    /** The people a persona follows (its contacts), by display name. */
    List<User> following(int personaId) {
        List<User> list = new ArrayList<>();
        for (Follow f : follows.values()) if (f.followerId == personaId) list.add(users.get(f.followeeId));
        list.sort(byName());
        return list;
    }

    int followersCount(int personaId) {
        int n = 0;
        for (Follow f : follows.values()) if (f.followeeId == personaId) n++;
        return n;
    }

    static Comparator<User> byName() {
        return Comparator.comparing((User u) -> u.displayName.toLowerCase(Locale.ROOT)).thenComparingInt(u -> u.id);
    }

    // ---- dashes ----

    static int privacyFlags(boolean membersCanShareContent, boolean membersCanAddMembers) {
        return COMMENT | LIKE_DISLIKE | (membersCanShareContent ? ADD_CONTENT | SHARE : 0)
                | (membersCanAddMembers ? ADD_MEMBERS : 0);
    }

    Dash dash(int id) {
        Dash d = dashes.get(id);
        if (d == null) throw error(404, "no dash " + id);
        return d;
    }

    /** "O" for the owner, "C" for a contributor, null for anyone else. */
    String participation(Dash d, int personaId) {
        if (d.ownerId == personaId) return "O";
        return contributorLink(d.id, personaId) != null ? "C" : null;
    }

    Dash readableDash(int caller, int dashId) {
        Dash d = dash(dashId);
        if (participation(d, caller) == null) throw error(403, "not a member of dash " + dashId);
        return d;
    }

    /** The owner may always; a contributor when the dash's flag allows it. */
    void require(Dash d, int caller, int flag, String what) {
        String p = participation(d, caller);
        if ("O".equals(p) || ("C".equals(p) && (d.flags & flag) != 0)) return;
        throw error(403, "not allowed to " + what + " in dash " + d.id);
    }

    Dash createDash(int owner, String name, String description, boolean share, boolean addMembers) {
        user(owner);
        if (name == null || name.isBlank()) throw error(400, "a dash needs a name");
        Dash d = new Dash();
        d.id = newId();
        d.ownerId = owner;
        d.name = name.trim();
        d.description = description == null ? "" : description;
        d.flags = privacyFlags(share, addMembers);
        d.created = now();
        dashes.put(d.id, d);
        record(owner, d.id, CREATE_DASH, null, null, d.name);
        return d;
    }

    void updateDash(int caller, int dashId, String name, Boolean addMembers, Boolean share) {
        Dash d = dash(dashId);
        if (d.ownerId != caller) throw error(403, "only the owner changes a dash's settings");
        if (name != null) {
            if (name.isBlank()) throw error(400, "a dash needs a name");
            d.name = name.trim();
        }
        if (addMembers != null) d.flags = addMembers ? d.flags | ADD_MEMBERS : d.flags & ~ADD_MEMBERS;
        if (share != null) d.flags = share ? d.flags | SHARE | ADD_CONTENT : d.flags & ~(SHARE | ADD_CONTENT);
        record(caller, d.id, DASH_EDIT, null, null, d.name);
    }

    void deleteDash(int caller, int dashId) {
        Dash d = dash(dashId);
        if (d.ownerId != caller) throw error(403, "only the owner deletes a dash");
        dashes.remove(dashId);
        contributors.values().removeIf(c -> c.dashId == dashId);
        List<Integer> gone = new ArrayList<>();
        for (Item i : items.values()) if (i.dashId == dashId) gone.add(i.id);
        items.keySet().removeAll(gone);
        comments.values().removeIf(c -> gone.contains(c.itemId));
        activities.values().removeIf(a -> a.dashId == dashId);
        files.values().removeIf(f -> Integer.valueOf(dashId).equals(f.dashId()));
    }

    /** Dashes the persona owns or contributes to, newest activity first. */
    List<Dash> dashesOf(int personaId) {
        List<Dash> list = new ArrayList<>();
        for (Dash d : dashes.values()) if (participation(d, personaId) != null) list.add(d);
        list.sort(Comparator.comparingInt((Dash d) -> {
            Activity a = lastActivity(d.id);
            return a == null ? 0 : a.id;
        }).thenComparingInt(d -> d.id).reversed());
        return list;
    }

    Activity lastActivity(int dashId) {
        Activity last = null;
        for (Activity a : activities.values()) if (a.dashId == dashId) last = a;
        return last;
    }

    void viewDash(int caller, int dashId) {
        readableDash(caller, dashId);
        views.add(new ApiStub.View(dashId, caller, Http.date(now())));
        Activity last = lastActivity(dashId);
        lastSeen.computeIfAbsent(caller, k -> new HashMap<>()).put(dashId, last == null ? 0 : last.id);
    }

    /** Activities by others in the dash since the persona last viewed it. */
    int pendingNotifications(Dash d, int personaId) {
        int seen = lastSeen.getOrDefault(personaId, Map.of()).getOrDefault(d.id, 0);
        int n = 0;
        for (Activity a : activities.values()) if (a.dashId == d.id && a.personaId != personaId && a.id > seen) n++;
        return n;
    }

    int viewerCount(int dashId) {
        Set<Integer> viewers = new LinkedHashSet<>();
        for (ApiStub.View v : views) if (v.dashId() == dashId) viewers.add(v.personaId());
        return viewers.size();
    }

    // ---- contributors ----

    Contributor contributorLink(int dashId, int personaId) {
        for (Contributor c : contributors.values()) if (c.dashId == dashId && c.personaId == personaId) return c;
        return null;
    }

    List<Contributor> contributorsOf(int dashId) {
        List<Contributor> list = new ArrayList<>();
        for (Contributor c : contributors.values()) if (c.dashId == dashId) list.add(c);
        return list;
    }

    Contributor addContributor(int caller, int dashId, int personaId) {
        Dash d = dash(dashId);
        require(d, caller, ADD_MEMBERS, "add members");
        User added = user(personaId);
        if (d.ownerId == personaId) throw error(400, "the owner is already part of the dash");
        Contributor c = contributorLink(dashId, personaId);
        if (c != null) return c;
        c = new Contributor();
        c.id = newId();
        c.dashId = dashId;
        c.personaId = personaId;
        contributors.put(c.id, c);
        record(personaId, dashId, DASH_MEMBER_ADDED, null, null, added.displayName);
        return c;
    }

    void removeContributor(int caller, int contributorId) {
        Contributor c = contributors.get(contributorId);
        if (c == null) throw error(404, "no contributor " + contributorId);
        Dash d = dash(c.dashId);
        if (caller != d.ownerId && caller != c.personaId) throw error(403, "only the owner removes a contributor");
        contributors.remove(contributorId);
    }

    // ---- items, comments, feedback ----

    Item item(int id) {
        Item i = items.get(id);
        if (i == null) throw error(404, "no dash item " + id);
        return i;
    }

    List<Item> itemsOf(int dashId) {
        List<Item> list = new ArrayList<>();
        for (Item i : items.values()) if (i.dashId == dashId) list.add(i);
        return list;
    }

    Item addItem(int caller, int dashId, String type, String text, byte[] bytes, String contentType, boolean cover) {
        Dash d = dash(dashId);
        require(d, caller, ADD_CONTENT, "add items");
        if (type.equals("txt") && (text == null || text.isBlank())) throw error(400, "a text item needs text");
        if (!type.equals("txt") && (bytes == null || bytes.length == 0)) throw error(400, "the upload holds no file");
        Item i = new Item();
        i.id = newId();
        i.dashId = dashId;
        i.personaId = caller;
        i.type = type;
        i.text = text == null ? "" : text;
        i.created = now();
        if (bytes != null && !type.equals("txt")) {
            StoredFile f = new StoredFile(newId(), bytes, contentType, dashId);
            files.put(f.id(), f);
            i.fileId = f.id();
        }
        items.put(i.id, i);
        if (cover && type.equals("img")) d.coverItemId = i.id;
        int activity = switch (type) {
            case "img" -> IMAGE_ADD;
            case "vid" -> VIDEO_ADD;
            default -> TEXT_ADD;
        };
        record(caller, dashId, activity, i.id, null, i.text);
        return i;
    }

    /** Item feedback toggles like and dislike (they exclude each other); a flag stays set. */
    Item itemFeedback(int caller, int itemId, String action) {
        Item i = item(itemId);
        Dash d = dash(i.dashId);
        require(d, caller, LIKE_DISLIKE, "give feedback");
        boolean added = vote(i.votes, caller, action, true);
        feedback.add(new ApiStub.Feedback(caller, itemId, null, action));
        if (added && !action.equals("flagged")) {
            int base = switch (i.type) {
                case "img" -> 20;
                case "vid" -> 30;
                default -> 10;
            };
            record(caller, d.id, base + (action.equals("like") ? LIKE : DISLIKE), i.id, null, i.text);
        }
        return i;
    }

    /** Comment feedback sets like, dislike or flag (like and dislike exclude each other). */
    Comment commentFeedback(int caller, int commentId, String action) {
        Comment c = comments.get(commentId);
        if (c == null) throw error(404, "no comment " + commentId);
        Item i = item(c.itemId);
        require(dash(i.dashId), caller, LIKE_DISLIKE, "give feedback");
        boolean added = vote(c.votes, caller, action, false);
        feedback.add(new ApiStub.Feedback(caller, null, commentId, action));
        if (added && !action.equals("flagged")) {
            record(caller, i.dashId, action.equals("like") ? COMMENT_LIKE : COMMENT_DISLIKE, i.id, c.id, c.text);
        }
        return c;
    }

    /** Applies one feedback action; returns whether it newly set something. */
    private static boolean vote(Votes v, int persona, String action, boolean toggle) {
        Set<Integer> mine, other;
        switch (action == null ? "" : action) {
            case "like" -> { mine = v.likes; other = v.dislikes; }
            case "dislike" -> { mine = v.dislikes; other = v.likes; }
            case "flagged" -> { return v.flags.add(persona); }
            default -> throw error(400, "feedbackAction must be like, dislike or flagged, not " + action);
        }
        if (mine.contains(persona)) {
            if (toggle) mine.remove(persona);
            return false;
        }
        other.remove(persona);
        return mine.add(persona);
    }

    /** Comments of an item, newest first. */
    List<Comment> commentsOf(int itemId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.itemId == itemId) list.add(0, c);
        return list;
    }

    Comment addComment(int caller, int itemId, String text) {
        Item i = item(itemId);
        require(dash(i.dashId), caller, COMMENT, "comment");
        if (text == null || text.isBlank()) throw error(400, "a comment needs text");
        Comment c = new Comment();
        c.id = newId();
        c.itemId = itemId;
        c.personaId = caller;
        c.text = text;
        c.created = now();
        comments.put(c.id, c);
        int type = switch (i.type) {
            case "img" -> COMMENT_ADD_IMAGE;
            case "vid" -> COMMENT_ADD_VIDEO;
            default -> COMMENT_ADD_TEXT;
        };
        record(caller, i.dashId, type, i.id, c.id, text);
        return c;
    }

    // ---- contact groups ----

    Group addGroup(int owner, String name) {
        user(owner);
        if (name == null || name.isBlank()) throw error(400, "a group needs a name");
        Group g = new Group();
        g.id = newId();
        g.ownerId = owner;
        g.name = name.trim();
        g.created = now();
        groups.put(g.id, g);
        return g;
    }

    List<Group> groupsOf(int owner) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.ownerId == owner) list.add(g);
        return list;
    }

    Group ownGroup(int caller, int groupId) {
        Group g = groups.get(groupId);
        if (g == null || g.ownerId != caller) throw error(404, "no contact group " + groupId);
        return g;
    }

    void changeGroups(int caller, int contactId, List<Integer> added, List<Integer> removed) {
        if (followLink(caller, contactId) == null) throw error(404, "persona " + contactId + " is not a contact");
        for (int id : added) ownGroup(caller, id);
        for (int id : removed) ownGroup(caller, id);
        for (int id : added) groups.get(id).members.add(contactId);
        for (int id : removed) groups.get(id).members.remove(contactId);
    }

    // ---- activities ----

    void record(int persona, int dashId, int type, Integer itemId, Integer commentId, String text) {
        Activity a = new Activity();
        a.id = newId();
        a.personaId = persona;
        a.dashId = dashId;
        a.type = type;
        a.date = now();
        a.itemId = itemId;
        a.commentId = commentId;
        a.text = text;
        activities.put(a.id, a);
    }

    /** Activities by others in the persona's dashes, newest first. */
    List<Activity> feed(int personaId) {
        List<Activity> list = new ArrayList<>();
        for (Activity a : activities.values()) {
            Dash d = dashes.get(a.dashId);
            if (a.personaId != personaId && d != null && participation(d, personaId) != null) list.add(0, a);
        }
        return list;
    }
}
