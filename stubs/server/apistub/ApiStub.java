// Stand-in for the app's API server, for tests and local runs: the HTTPS server, its seeding and inspection API.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1:443 answering every host of stubs/hosts from in-memory state.
 * Needs -Dstub.key=<PKCS12 file made by stubs/make-key.sh> (password stubpass). -Dstub.log=true logs each call.
 */
public final class ApiStub {
    public record UserInfo(int personaId, String email, String displayName, String bio) {}

    public record DashInfo(int id, String name, int ownerPersonaId, int privacyFlags, Integer coverItemId) {}

    /** type is txt, img or vid; text is the text of a text item or the description of a photo or video. */
    public record ItemInfo(int id, int dashId, int personaId, String type, String text, String url,
                           int likeCount, int dislikeCount, int flaggedCount, int commentsCount) {}

    public record CommentInfo(int id, int itemId, int personaId, String text,
                              int likeCount, int dislikeCount, int flaggedCount) {}

    public record GroupInfo(int id, String name, List<Integer> memberPersonaIds) {}

    public record View(int dashId, int personaId, String date) {}

    /** host is the one the invite was posted to (api.example or api.service.example). */
    public record Invite(String host, int inviterPersonaId, int dashId, String appUrl, String email) {}

    public record ForgotRequest(String email, String appUrl, boolean knownUser) {}

    /** One of dashItemId / dashItemCommentId is set; action is like, dislike or flagged. */
    public record Feedback(int personaId, Integer dashItemId, Integer dashItemCommentId, String action) {}

    private static ApiStub running;

    private Store store = new Store();
    private Api api = new Api(store);
    private volatile boolean offline;

    private ApiStub() {}

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized ApiStub start() {
        if (running != null) return running;
        String keyFile = System.getProperty("stub.key");
        if (keyFile == null) throw new IllegalStateException("-Dstub.key=<PKCS12 key from stubs/make-key.sh> is not set");
        try {
            char[] pass = "stubpass".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            ApiStub stub = new ApiStub();
            server.createContext("/", stub::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread takes the daemon status of the thread that starts it
            Thread starter = new Thread(server::start, "api-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = stub;
            return stub;
        } catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("the API stand-in cannot start on 127.0.0.1:443", e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        if (offline) { // the connection drops with no answer
            ex.close();
            return;
        }
        Http.Resp resp;
        String call = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        try {
            Http.Req req = new Http.Req(ex);
            synchronized (this) {
                resp = api.handle(req);
            }
        } catch (Http.ApiError e) {
            resp = Http.json(e.status, "error", e.error, "message", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Http.json(500, "error", "server_error", "message", String.valueOf(e));
        }
        if (Boolean.getBoolean("stub.log")) System.err.println("api-stub: " + call + " -> " + resp.status());
        ex.getResponseHeaders().set("Content-Type", resp.contentType());
        byte[] body = resp.body();
        ex.sendResponseHeaders(resp.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Forgets everything: users, tokens, dashes, items, files, follows, groups, activities, records. */
    public synchronized void reset() {
        store = new Store();
        api = new Api(store);
        offline = false;
    }

    /** While set, every call fails as when the network drops: the connection closes with no answer. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    // ---- seeding (the same rules as the calls; ids are personaIds, dash ids, item ids...) ----

    public synchronized int addUser(String email, String password, String displayName) {
        Store.User u = store.register(email, password);
        if (displayName != null && !displayName.isBlank()) u.displayName = displayName;
        return u.id;
    }

    /** Sets a user's bio and profile photo (photo may be null for none). */
    public synchronized void setProfile(int personaId, String bio, byte[] photo) {
        Store.User u = store.user(personaId);
        u.bio = bio == null ? "" : bio;
        u.photoFileId = null;
        if (photo != null) {
            Store.StoredFile f = new Store.StoredFile(store.newId(), photo, "image/png", null);
            store.files.put(f.id(), f);
            u.photoFileId = f.id();
        }
    }

    public synchronized int addDash(int ownerPersonaId, String name, boolean membersCanShareContent,
                                    boolean membersCanAddMembers) {
        return store.createDash(ownerPersonaId, name, "", membersCanShareContent, membersCanAddMembers).id;
    }

    /** Adds a contributor as the dash's owner does; returns the contributor link id. */
    public synchronized int addContributor(int dashId, int personaId) {
        return store.addContributor(store.dash(dashId).ownerId, dashId, personaId).id;
    }

    public synchronized int addTextItem(int dashId, int personaId, String text) {
        return store.addItem(personaId, dashId, "txt", text, null, null, false).id;
    }

    public synchronized int addImageItem(int dashId, int personaId, String description, byte[] png) {
        return addImageItem(dashId, personaId, description, png, false);
    }

    /** cover makes it the dash's picture, as isDefaultDashImage=true does. */
    public synchronized int addImageItem(int dashId, int personaId, String description, byte[] png, boolean cover) {
        return store.addItem(personaId, dashId, "img", description, png, "image/png", cover).id;
    }

    public synchronized int addVideoItem(int dashId, int personaId, String description, byte[] mp4) {
        return store.addItem(personaId, dashId, "vid", description, mp4, "video/mp4", false).id;
    }

    /** follower follows followee (who becomes one of follower's contacts); returns the link id. */
    public synchronized int follow(int followerPersonaId, int followeePersonaId) {
        return store.follow(followerPersonaId, followeePersonaId).id;
    }

    public synchronized int addComment(int itemId, int personaId, String text) {
        return store.addComment(personaId, itemId, text).id;
    }

    public synchronized int addGroup(int ownerPersonaId, String name) {
        return store.addGroup(ownerPersonaId, name).id;
    }

    /** Puts one of the group owner's contacts (someone the owner follows) into the group. */
    public synchronized void addToGroup(int groupId, int contactPersonaId) {
        Store.Group g = store.groups.get(groupId);
        if (g == null) throw new IllegalArgumentException("no contact group " + groupId);
        store.changeGroups(g.ownerId, contactPersonaId, List.of(groupId), List.of());
    }

    // ---- inspection ----

    /** The user with that email, or null. */
    public synchronized UserInfo user(String email) {
        Store.User u = store.userByEmail(email);
        return u == null ? null : new UserInfo(u.id, u.email, u.displayName, u.bio);
    }

    /** The newest dash with that name, or null. */
    public synchronized DashInfo dash(String name) {
        DashInfo found = null;
        for (Store.Dash d : store.dashes.values()) {
            if (d.name.equals(name)) found = new DashInfo(d.id, d.name, d.ownerId, d.flags, d.coverItemId);
        }
        return found;
    }

    /** A dash's items, oldest first. */
    public synchronized List<ItemInfo> items(int dashId) {
        List<ItemInfo> list = new ArrayList<>();
        for (Store.Item i : store.itemsOf(dashId)) {
            String url = i.fileId == null ? null
                    : i.type.equals("vid") ? Api.VIDEO_BASE + i.fileId + ".mp4" : Api.IMAGE_BASE + i.fileId;
            list.add(new ItemInfo(i.id, i.dashId, i.personaId, i.type, i.text, url, i.votes.likes.size(),
                    i.votes.dislikes.size(), i.votes.flags.size(), store.commentsOf(i.id).size()));
        }
        return list;
    }

    /** The bytes uploaded for a photo or video item, or null. */
    public synchronized byte[] uploadedBytes(int itemId) {
        Store.Item i = store.items.get(itemId);
        return i == null || i.fileId == null ? null : store.files.get(i.fileId).bytes().clone();
    }

    /** personaIds of a dash's contributors (the owner not included). */
    public synchronized List<Integer> contributors(int dashId) {
        List<Integer> ids = new ArrayList<>();
        for (Store.Contributor c : store.contributorsOf(dashId)) ids.add(c.personaId);
        return ids;
    }

    /** An item's comments, newest first. */
    public synchronized List<CommentInfo> comments(int itemId) {
        List<CommentInfo> list = new ArrayList<>();
        for (Store.Comment c : store.commentsOf(itemId)) {
            list.add(new CommentInfo(c.id, c.itemId, c.personaId, c.text, c.votes.likes.size(),
                    c.votes.dislikes.size(), c.votes.flags.size()));
        }
        return list;
    }

    public synchronized boolean follows(int followerPersonaId, int followeePersonaId) {
        return store.followLink(followerPersonaId, followeePersonaId) != null;
    }

    /** A user's contact groups, oldest first. */
    public synchronized List<GroupInfo> groups(int ownerPersonaId) {
        List<GroupInfo> list = new ArrayList<>();
        for (Store.Group g : store.groupsOf(ownerPersonaId)) list.add(new GroupInfo(g.id, g.name, List.copyOf(g.members)));
        return list;
    }

    /** Names of the owner's groups that hold the contact. */
    public synchronized List<String> contactGroups(int ownerPersonaId, int contactPersonaId) {
        List<String> names = new ArrayList<>();
        for (Store.Group g : store.groupsOf(ownerPersonaId)) if (g.members.contains(contactPersonaId)) names.add(g.name);
        return names;
    }

    public synchronized List<ForgotRequest> forgotPasswordRequests() {
        return List.copyOf(store.forgotRequests);
    }

    public synchronized List<Invite> invites() {
        return List.copyOf(store.invites);
    }

    public synchronized List<View> views() {
        return List.copyOf(store.views);
    }

    public synchronized List<Feedback> feedback() {
        return List.copyOf(store.feedback);
    }

    /** Runs the stand-in for a person using the app: one user, demo@example.com / demo. */
    public static void main(String[] args) throws InterruptedException {
        ApiStub stub = start();
        int demo = stub.addUser("demo@example.com", "demo", "Demo");
        System.out.println("API stand-in on https://127.0.0.1:443; user demo@example.com / demo has personaId " + demo);
        Thread.currentThread().join();
    }
}
