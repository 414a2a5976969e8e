/*
 * Tests the Bend client library against a local HTTP server started for each test. It covers
 * users, object collections, RPC calls, file uploads, the response cache and installation records.
 * Every asynchronous call reports into a BendTestSupport.Rec, and await(n) waits for n callbacks.
 * After that, code(), last(), failures, values, cached and progress expose what came back. Signing
 * up sets BendUser's current user and BendClient's auth token, process-wide state that later calls
 * in the same test depend on. pointClientAt sends the client to another base address and app
 * secret until it is pointed back.
 */
package com.melronex.bend;

import static com.melronex.bend.BendLruCache.CachePolicy.CacheOnly;
import static com.melronex.bend.BendLruCache.CachePolicy.CacheThenNetwork;
import static com.melronex.bend.BendLruCache.CachePolicy.NetworkOnly;
import static com.melronex.bend.BendTestSupport.Rec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;
import com.melronex.bendserver.BendStandInServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BendClientTest {
    private BendStandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = BendTestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Requires zero failures and puts the answer code in the failure message. Returns the last
     * value delivered to the callback, which is the new user.
     */
    private BendUser signup(String username, String password) throws Exception {
        Rec rec = new Rec();
        new BendUserCollection().signup(username, password, rec);
        rec.await(1);
        assertEquals("signup answered " + rec.code(), 0, rec.failures);
        return rec.last();
    }

    /**
     * Waits for one callback and returns the Rec for status checks: 201 for a new object and 200
     * for an existing one, as the fixed-id case below shows.
     */
    private static Rec save(BendObjectCollection collection, BendObject object) throws Exception {
        Rec rec = new Rec();
        collection.save(object, null, rec);
        return rec.await(1);
    }

    /**
     * Keeps the order the server returned, so sort and paging assertions can compare whole lists.
     */
    private static List<String> names(Rec rec) {
        List<String> names = new ArrayList<>();
        for (BendObject object : rec.<List<BendObject>>last()) {
            names.add((String) object.get("name"));
        }
        return names;
    }

    @Test
    public void signupSaveQueryAndRpcReachTheServer() throws Exception {
        BendUser user = signup("ann", "secret1");
        // Signup makes the very instance it returns the current user and stores a token.
        assertSame(user, BendUser.getCurrentUser());
        assertNotNull(BendClient.getAuthToken());

        BendObjectCollection notes = new BendObjectCollection("notes");
        BendObject note = new BendObject();
        note.put("name", "first");
        note.put("n", 3);
        // Saving writes the assigned id and creation date into the same object.
        assertEquals(201, save(notes, note).code());
        assertNotNull(note.getId());
        assertNotNull(note.getCreatedAtDate());

        Rec query = new Rec();
        // GreaterThan 2 matches the single object with n = 3.
        notes.query(new BendQuery("n", BendQuery.BendOperation.GreaterThan, 2), null, NetworkOnly, query);
        assertEquals(Collections.singletonList("first"), names(query.await(1)));

        Rec rpc = new Rec();
        Map<String, Object> params = new HashMap<>();
        params.put("events", Collections.singletonList(Collections.singletonMap("event", "Test.Event")));
        BendRpc.callRpc("save-events", params, NetworkOnly, rpc);
        assertEquals(200, rpc.await(1).code());
        // The server records the event and attaches the signed-in user's id.
        assertEquals("Test.Event", mServer.getEvents().get(0).get("event"));
        assertEquals(user.getId(), mServer.getEvents().get(0).get("userID"));

        // Without parameters the call still goes out (an empty body) and the server's answer comes back.
        Rec empty = new Rec();
        // A null params map still sends a request. The server answers 400 and adds no event, so
        // the count stays at one.
        BendRpc.callRpc("save-events", null, NetworkOnly, empty);
        assertEquals(400, empty.await(1).code());
        assertEquals(1, mServer.getEvents().size());
    }

    @Test
    public void usersAreCheckedByAppSecretPasswordAndToken() throws Exception {
        BendUser ann = signup("ann", "secret1");
        BendUserCollection users = new BendUserCollection();
        // logout clears the token but leaves the user on the server for the login attempts below.
        users.logout();
        assertNull(BendClient.getAuthToken());
        String url = "http://127.0.0.1:" + mServer.getPort();

        Rec wrong = new Rec();
        users.login("ann", "nope", wrong);
        assertEquals(401, wrong.await(1).code());
        assertNull(BendUser.getCurrentUser());

        // A wrong app secret gives 401 even with correct credentials; the client is pointed back
        // before continuing.
        BendTestSupport.pointClientAt(url, "bad-secret");
        Rec badApp = new Rec();
        users.login("ann", "secret1", badApp);
        assertEquals(401, badApp.await(1).code());
        BendTestSupport.pointClientAt(url, BendTestSupport.SECRET);

        // A duplicate username gives 409. Creating a new user gives 201 and, unlike signup, signs
        // nobody in.
        Rec duplicate = new Rec();
        users.create(new BendUser("ann", "other"), duplicate);
        assertEquals(409, duplicate.await(1).code());
        BendUser bob = new BendUser("bob", "secret2");
        bob.put("email", "bob@example.com");
        Rec created = new Rec();
        users.create(bob, created);
        assertEquals(201, created.await(1).code());
        assertNull("create does not sign in", BendUser.getCurrentUser());

        Rec login = new Rec();
        users.login("ann", "secret1", login);
        BendUser current = login.await(1).last();
        assertEquals(ann.getId(), current.getId());
        // The logged-in user keeps the password it was given locally, while the lookup below shows
        // the server never returns one.
        assertEquals("secret1", current.getPassword());

        Rec lookup = new Rec();
        users.lookupByEmail("bob@example.com", lookup);
        BendUser found = lookup.await(1).last();
        assertEquals(bob.getId(), found.getId());
        assertFalse("passwords never leave the server", found.containsKey("password"));
        Rec missing = new Rec();
        users.lookupByUsername("nobody", missing);
        assertEquals(404, missing.await(1).code());

        current.put("email", "ann@example.com");
        Rec update = new Rec();
        users.update(current, update);
        assertEquals(200, update.await(1).code());
        // Updating another user's record while signed in is refused with 403.
        Rec foreign = new Rec();
        users.update(bob, foreign);
        assertEquals(403, foreign.await(1).code());

        // Without a token the current user's name and password are sent; a bad token is refused.
        BendClient.setAuthToken(null);
        Rec load = new Rec();
        users.load(ann.getId(), null, NetworkOnly, load);
        assertEquals("ann@example.com", load.await(1).<BendUser>last().get("email"));
        BendClient.setAuthToken("forged");
        Rec forged = new Rec();
        users.load(ann.getId(), null, NetworkOnly, forged);
        assertEquals(401, forged.await(1).code());

        Rec delete = new Rec();
        users.delete(bob, delete);
        // Delete answers 204, and the deleted user can no longer log in.
        assertEquals(204, delete.await(1).code());
        Rec gone = new Rec();
        users.login("bob", "secret2", gone);
        assertEquals(401, gone.await(1).code());
    }

    @Test
    public void objectQueriesSortPageResolveCountGroupReloadDelete() throws Exception {
        BendUser ann = signup("ann", "secret1");
        BendObjectCollection scores = new BendObjectCollection("scores");
        List<BendObject> saved = new ArrayList<>();
        // Five objects p1 to p5 with scores 10 to 50. even is true for p2 and p4, and each holds a
        // reference to the signed-in user as owner.
        for (int i = 1; i <= 5; i++) {
            BendObject score = new BendObject();
            score.put("name", "p" + i);
            score.put("score", i * 10);
            score.put("even", i % 2 == 0);
            score.put("owner", new BendRef("user", ann.getId()));
            save(scores, score);
            saved.add(score);
        }

        // Worked example: scores of at least 20 are p2 to p5. Sorted descending they run p5, p4,
        // p3, p2, so skip 1 and limit 2 leave p4 and p3.
        BendQuery page = new BendQuery("score", BendQuery.BendOperation.GreaterThanOrEquals, 20)
                .addSorting(new BendSorting("score", BendSorting.BendSortingDirection.Desc));
        page.limit = 2;
        page.skip = 1;
        Rec paged = new Rec();
        scores.query(page, null, NetworkOnly, paged);
        assertEquals(Arrays.asList("p4", "p3"), names(paged.await(1)));
        Rec joined = new Rec();
        // A raw send with a query string and a limit parameter returns JSON text, here one of the
        // two even objects.
        BendClient.getInstance().send("GET", "/appdata/:apiKey/scores/?query=" + BendHttpUtils.urlEncodeUTF8("{\"even\":true}"),
                Collections.singletonMap("limit", 1), NetworkOnly, joined);
        assertEquals(1, BendJsonUtils.mapsFromJson(joined.await(1).<String>last()).size());

        // Worked example: name in p1 or p5 gives p1 and p5. Score below 30 and even gives p2. The
        // or of both, sorted by name, is p1, p2, p5.
        BendQuery in = new BendQuery("name", BendQuery.BendOperation.In, Arrays.asList("p1", "p5"));
        BendQuery either = in.or(new BendQuery("score", BendQuery.BendOperation.LessThan, 30)
                .addCondition("even", BendQuery.BendOperation.Equals, true));
        Rec or = new Rec();
        scores.query(either.addSorting(new BendSorting("name", BendSorting.BendSortingDirection.Asc)), null, NetworkOnly, or);
        assertEquals(Arrays.asList("p1", "p2", "p5"), names(or.await(1)));

        Rec regex = new Rec();
        // The case-insensitive pattern matches p2 and p3, and score not equal to 30 drops p3.
        // Listing owner among the resolved fields lets the reference yield the user object with
        // its username.
        scores.query(new BendQuery().addRegExpCondition("name", "^P[23]$", "i")
                .addCondition("score", BendQuery.BendOperation.NotEquals, 30), new String[]{"owner"}, NetworkOnly, regex);
        List<BendObject> matched = regex.await(1).last();
        assertEquals(1, matched.size());
        assertEquals("ann", new BendRef((Map) matched.get(0).get("owner")).getBendObject().get("username"));

        HashMap<String, Object> unknown = new HashMap<>();
        // An unsupported operator is answered with 400, and the callback still delivers an empty
        // list rather than null.
        unknown.put("score", Collections.singletonMap("$near", 1));
        Rec bad = new Rec();
        scores.query(new BendQuery(unknown), null, NetworkOnly, bad);
        assertEquals(400, bad.await(1).code());
        assertTrue(bad.<List<BendObject>>last().isEmpty());

        Rec count = new Rec();
        // even = false counts p1, p3 and p5, so the count is 3.
        scores.count(new BendQuery("even", BendQuery.BendOperation.Equals, false), null, count);
        assertEquals(3, count.await(1).<Number>last().intValue());
        Rec sum = new Rec();
        // Summing by even, the false group is 10 + 30 + 50 = 90. It comes back first, under the
        // key count, as a double.
        scores.group(null, BendReduceFunction.Sum("score"), Collections.singletonList("even"), sum);
        List<HashMap<String, Object>> groups = BendJsonUtils.mapsFromJson(sum.await(1).<String>last());
        assertEquals(2, groups.size());
        assertEquals(false, groups.get(0).get("even"));
        assertEquals(90.0, groups.get(0).get("count"));
        Rec average = new Rec();
        // With no grouping key one row covers all five objects: the average is 150 / 5 = 30 and
        // the minimum is 10.
        scores.group(null, BendReduceFunction.Average("score"), null, average);
        assertEquals(30.0, BendJsonUtils.mapsFromJson(average.await(1).<String>last()).get(0).get("count"));
        Rec min = new Rec();
        scores.group(null, BendReduceFunction.Min("score"), null, min);
        assertEquals(10.0, BendJsonUtils.mapsFromJson(min.await(1).<String>last()).get(0).get("count"));

        BendObject first = saved.get(0);
        // The local change to 99 is overwritten when reload brings back the stored 10.
        first.put("score", 99);
        Rec reload = new Rec();
        scores.reload(first, null, reload);
        reload.await(1);
        assertEquals(10, ((Number) first.get("score")).intValue());

        BendObject fixed = new BendObject();
        // With an id set by the caller, the first save creates (201) and the second updates (200).
        // Deleting twice gives 204 then 404, and loading the gone id counts as one failure.
        fixed.setId("fixed-id");
        assertEquals(201, save(scores, fixed).code());
        assertEquals(200, save(scores, fixed).code());
        Rec delete = new Rec();
        scores.delete("fixed-id", null, delete);
        assertEquals(204, delete.await(1).code());
        Rec again = new Rec();
        scores.delete("fixed-id", null, again);
        assertEquals(404, again.await(1).code());
        Rec load = new Rec();
        scores.load("fixed-id", null, NetworkOnly, load);
        assertEquals(1, load.await(1).failures);
    }

    @Test
    public void filesUploadToTheHandedOutUrlThenQueryLoadDelete() throws Exception {
        signup("ann", "secret1");
        // The byte pattern repeats, so a truncated or reordered transfer fails the byte
        // comparison.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        BendFileCollection files = new BendFileCollection();
        Rec upload = new Rec();
        files.upload("data.bin", true, bytes, "application/octet-stream", upload);
        BendFile file = upload.await(1).last();
        assertEquals(0, upload.failures);
        // The last progress report equals the full length, and downloading from the file's URL
        // returns the same bytes.
        assertEquals(20000L, (long) upload.progress.get(upload.progress.size() - 1));
        assertArrayEquals(bytes, IOUtils.toByteArray(new URL(file.getDownloadUrl())));
        // A file object that was never saved goes through the upload overload that takes it. The
        // download then reports the content type given at upload.
        BendFile image = new BendFile(false);
        Rec unsaved = new Rec();
        files.upload(image, bytes, "image/png", unsaved);
        assertEquals(200, unsaved.await(1).code());
        assertEquals("image/png", new URL(image.getDownloadUrl()).openConnection().getContentType());

        // The metadata query is retried until its size field shows the full length, since that can
        // trail the upload.
        BendTestSupport.waitFor(() -> {
            Rec query = new Rec();
            files.query(new BendQuery("_filename", BendQuery.BendOperation.Equals, "data.bin"), null, NetworkOnly, query);
            List<BendFile> found = query.await(1).last();
            return found.size() == 1 && "20000".equals(found.get(0).get("size"));
        });

        Rec forged = new Rec();
        // Changing the signature parameter of the issued upload URL gets the upload refused with
        // 403.
        BendClient.getInstance().upload(file.getUploadUrl().replace("sig=", "sig=x"), bytes, "application/octet-stream", forged);
        assertEquals(403, forged.await(1).code());

        Rec delete = new Rec();
        // After the delete, load delivers null with 404.
        files.delete(file.getId(), null, delete);
        assertEquals(204, delete.await(1).code());
        Rec load = new Rec();
        files.load(file.getId(), null, NetworkOnly, load);
        assertNull(load.await(1).last());
        assertEquals(404, load.code());
    }

    @Test
    public void cachePoliciesServeAndRefreshStoredResponses() throws Exception {
        signup("ann", "secret1");
        BendObjectCollection notes = new BendObjectCollection("notes");
        BendObject note = new BendObject();
        note.put("name", "v1");
        save(notes, note);
        // Requests sent so far; the baseline for counting which of the following loads reach the
        // network.
        int sent = mServer.getRequests().size();

        // CacheOnly misses before anything is cached, and NetworkOnly answers are marked as not
        // cached and leave the cache empty.
        Rec miss = new Rec();
        notes.load(note.getId(), null, CacheOnly, miss);
        assertEquals(1, miss.await(1).failures);
        Rec network = new Rec();
        notes.load(note.getId(), null, NetworkOnly, network);
        assertFalse(network.await(1).cached.get(0));
        Rec stillMiss = new Rec();
        notes.load(note.getId(), null, CacheOnly, stillMiss);
        assertEquals("network-only answers are not cached", 1, stillMiss.await(1).failures);

        // The first CacheThenNetwork load finds nothing cached, so it delivers one callback and
        // stores v1. After v2 is saved, the second load delivers the cached v1 and then the
        // network v2.
        Rec first = new Rec();
        notes.load(note.getId(), null, CacheThenNetwork, first);
        first.await(1);
        note.put("name", "v2");
        save(notes, note);
        Rec second = new Rec();
        notes.load(note.getId(), null, CacheThenNetwork, second);
        second.await(2);
        assertEquals(Arrays.asList(true, false), second.cached);
        assertEquals("v1", ((BendObject) second.values.get(0)).get("name"));
        assertEquals("v2", second.<BendObject>last().get("name"));
        assertEquals(1, first.values.size());

        // Worked count: the network-only load, the first cache-then-network load, the v2 save and
        // the second cache-then-network load make four requests. The cache-only hit adds none.
        int before = mServer.getRequests().size();
        Rec hit = new Rec();
        notes.load(note.getId(), null, CacheOnly, hit);
        assertEquals("v2", hit.await(1).<BendObject>last().get("name"));
        assertTrue(hit.cached.get(0));
        assertEquals(before, mServer.getRequests().size());
        assertEquals(sent + 4, before);

        // Kept across a restart of the same app version, dropped for another version.
        String version = BendInstallation.getCurrentInstallation().getAppVersion();
        // Reinitialising with the same version keeps the cached entry, while a different version
        // string empties it.
        BendLruCache.getInstance().initialize(RuntimeEnvironment.getApplication(), version);
        Rec restarted = new Rec();
        notes.load(note.getId(), null, CacheOnly, restarted);
        assertEquals(0, restarted.await(1).failures);
        BendLruCache.getInstance().initialize(RuntimeEnvironment.getApplication(), version + ".1");
        Rec upgraded = new Rec();
        notes.load(note.getId(), null, CacheOnly, upgraded);
        assertEquals(1, upgraded.await(1).failures);
    }

    @Test
    public void installationSyncNeedsTokenAndLinksTheUser() throws Exception {
        Rec anonymous = new Rec();
        // With no user signed in, the sync fails with no HTTP response at all.
        BendInstallation.synchronizeCurrentInstallation(anonymous);
        assertEquals(1, anonymous.await(1).failures);
        assertNull(anonymous.response);
        // A refused first save leaves no stored id behind, so the sync after sign-up creates it.
        BendInstallation.getCurrentInstallation().remove("_id");
        // Without a stored id and with an expired token, the save is refused with 401.
        BendClient.setAuthToken("expired");
        Rec refused = new Rec();
        BendInstallation.synchronizeCurrentInstallation(refused);
        assertEquals(401, refused.await(1).code());
        BendClient.setAuthToken(null);

        // Signup syncs the installation in the background. The test waits for the id before
        // syncing again, which must then succeed.
        BendUser ann = signup("ann", "secret1");
        BendTestSupport.waitFor(() -> BendInstallation.getCurrentInstallation().getId() != null);
        Rec sync = new Rec();
        BendInstallation.synchronizeCurrentInstallation(sync);
        assertEquals(0, sync.await(1).failures);

        Rec query = new Rec();
        // Exactly one installation record exists. It carries the current installation's id,
        // Android as the system name, and a user reference that resolves to the signed-up user.
        new BendObjectCollection("installation").query(null, new String[]{"user"}, NetworkOnly, query);
        List<BendObject> installations = query.await(1).last();
        assertEquals(1, installations.size());
        BendObject installation = installations.get(0);
        assertEquals(BendInstallation.getCurrentInstallation().getId(), installation.getId());
        assertEquals("Android", installation.get("systemName"));
        assertEquals(ann.getId(), new BendRef((Map) installation.get("user")).getBendObject().getId());
    }
}
