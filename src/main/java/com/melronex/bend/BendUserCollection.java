/*
 * Signs users in and out, and creates, changes, fetches and looks up records in the fixed "user"
 * collection. Signup chains create and then login with the same credentials. Login posts the
 * credentials, stores the returned auth token and current user, then puts the typed password back
 * on that user. Creating, deleting and the private login run inside BendClient.runAnonymously,
 * while update, load and lookup call the client directly. Each request callback reports failure
 * with a null error when a non-cached reply is missing or has an unexpected status.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Map;

public class BendUserCollection extends BendBaseCollection {

    public BendUserCollection() {
        // Binds this collection to the name "user", with BendUser as its class.
        super("user", BendUser.class);
    }

    private BendUserCollection(final String collectionName) {
        super(collectionName);
    }

    /**
     * Sign in via username and password pair
     *
     * @param username - user name
     * @param password - password
     * @param listener - user is retreived.
     */
    public void login(@NonNull final String username, @NonNull final String password, @Nullable final BendUserListener listener) {
        // The two entries form the JSON body of the login POST.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("username", username);
            put("password", password);
        }};
        // After success the current user gets the password the caller typed, whatever the reply
        // held. This relies on the private login calling setCurrentUser before it calls onSuccess,
        // so getCurrentUser returns the user just signed in.
        login(params, new BendUserListener() {
            @Override
            public void onSuccess(@Nullable Response response, @Nullable BendUser user, boolean cache) {
                //HACK password from BendUser object
                BendUser.getCurrentUser().setPassword(password);
                if (listener != null) {
                    listener.onSuccess(response, BendUser.getCurrentUser(), cache);
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });
    }

    /**
     * Sign in with raw HashMap request
     *
     * @param params   - HashMap of credentials
     * @param listener - user is retreived.
     */
    private void login(@NonNull final Map<String, Object> params, @Nullable final BendUserListener listener) {
        BendClient.runAnonymously(new Runnable() {
            @Override
            public void run() {
                // The POST always bypasses the cache.
                BendClient.getInstance().send("POST", "/user/:apiKey/login/", params, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, String json, boolean cache) {
                        // Only 200 counts as a successful login.
                        if (!cache && (response == null || response.code() != 200)) {
                            if (listener != null) {
                                listener.onFailure(response, null);
                            }
                        } else {
                            BendUser user = BendJsonUtils.bendUserFromJson(json);
                            // The order is token, then current user, then listener. The token is
                            // read from the "authtoken" entry of the user's metadata map and cast
                            // to String.
                            BendClient.setAuthToken((String) user.getBmd().get("authtoken"));
                            BendUser.setCurrentUser(user);
                            if (listener != null) {
                                listener.onSuccess(response, user, cache);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                        if (listener != null) {
                            listener.onFailure(response, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the current user without any request and without touching the auth token, so any
     * earlier token stays in place.
     */
    public void forceLogin(BendUser user) {
        BendUser.setCurrentUser(user);
    }

    /**
     * Sign out and cut off a session
     */
    public void logout() {
        // Clearing the user also updates and synchronizes the installation through setCurrentUser.
        // The token is cleared afterwards, and no logout request is sent.
        BendUser.setCurrentUser(null);
        BendClient.setAuthToken(null);
    }

    /**
     * Create a new user and then automatically signs him/her in
     *
     * @param username - user name
     * @param password - password
     * @param listener - user is created
     */
    public void signup(@NonNull final String username, @NonNull final String password,
                       @Nullable final BendUserListener listener) {
        // The new user carries the username and password as its request body.
        final BendUser newUser = new BendUser(username, password);
        create(newUser, new BendListener() {
            @Override
            public void onSuccess(@Nullable Response response) {
                // Signup succeeds only when both steps succeed. If create succeeds but login
                // fails, the account exists yet the caller receives onFailure.
                login(username, password, new BendUserListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, @Nullable BendUser user, boolean cache) {
                        if (listener != null) {
                            listener.onSuccess(response, user, cache);
                        }
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                        if (listener != null) {
                            listener.onFailure(response, error);
                        }
                    }
                });
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });

    }

    /**
     * Create a new user, but it does not sign in with this user.
     *
     * @param user     - user object
     * @param listener - user is created
     */
    public void create(@NonNull final BendUser user, @Nullable final BendListener listener) {
        BendClient.runAnonymously(new Runnable() {
            @Override
            public void run() {
                BendClient.getInstance().send(
                        "POST",
                        "/user/:apiKey/",
                        user,
                        BendLruCache.CachePolicy.NetworkOnly,
                        new BendJsonListener() {
                            @Override
                            public void onSuccess(@Nullable Response response, @Nullable String json, boolean cache) {
                                // Creation expects exactly 201. The current user and the auth
                                // token are left unchanged.
                                if (!cache && (response == null || response.code() != 201)) {
                                    if (listener != null) {
                                        listener.onFailure(response, null);
                                    }
                                } else {
                                    Map createdUser = BendJsonUtils.bendUserFromJson(json);
                                    // Merges the fields of the reply into the caller's object, so
                                    // that same instance reflects the record the server returned.
                                    user.putAll(createdUser);
                                    if (listener != null) {
                                        listener.onSuccess(response);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                                if (listener != null) {
                                    listener.onFailure(response, error);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Delete a user.
     *
     * @param user     - user object
     * @param listener - user is deleted
     */
    public void delete(@NonNull final BendUser user, @Nullable final BendListener listener) {
        // The id is inserted as it is, with no encoding, and a null id becomes the text "null" in
        // the path.
        final String path = String.format("/user/:apiKey/%s", user.getId());
        BendClient.runAnonymously(new Runnable() {
            @Override
            public void run() {
                // The whole user map is sent as the body of the DELETE, inside runAnonymously like
                // create.
                BendClient.getInstance().send(
                        "DELETE",
                        path,
                        user,
                        BendLruCache.CachePolicy.NetworkOnly,
                        new BendJsonListener() {
                            @Override
                            public void onSuccess(@Nullable Response response, @Nullable String json, boolean cache) {
                                // Only 204 counts as success, and the body is ignored.
                                if (!cache && (response == null || response.code() != 204)) {
                                    if (listener != null) {
                                        listener.onFailure(response, null);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onSuccess(response);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                                if (listener != null) {
                                    listener.onFailure(response, error);
                                }
                            }
                        }
                );
            }
        });


    }

    /**
     * Update a user.
     *
     * @param user     - user object
     * @param listener - user is updated
     */
    public void update(@NonNull final BendUser user, @Nullable final BendListener listener) {
        // Sends the whole user map, including any password entry, as the PUT body outside
        // runAnonymously. The path is built the same way as in delete.
        final String path = String.format("/user/:apiKey/%s", user.getId());
        BendClient.getInstance().send(
                "PUT",
                path,
                user,
                BendLruCache.CachePolicy.NetworkOnly,
                new BendJsonListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, @Nullable String json, boolean cache) {
                        // Only 200 counts. On success the fields of the reply overwrite or extend
                        // the caller's object.
                        if (!cache && (response == null || response.code() != 200)) {
                            if (listener != null) {
                                listener.onFailure(response, null);
                            }
                        } else {
                            Map updatedUser = BendJsonUtils.bendUserFromJson(json);
                            user.putAll(updatedUser);
                            if (listener != null) {
                                listener.onSuccess(response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                        if (listener != null) {
                            listener.onFailure(response, error);
                        }
                    }
                }
        );
    }

    public void load(
            @NonNull String id,
            @Nullable String[] resolve,
            BendLruCache.CachePolicy cachePolicy,
            @Nullable final BendUserListener listener) {
        // The id replaces :id as it is, with no encoding, and a non-empty resolve array adds a
        // query string.
        String path = "/user/:apiKey/:id/".replace(":id", id);
        if (resolve != null && resolve.length > 0) {
            path = path + "?" + BendHttpUtils.resolvesToString(resolve);
        }
        // The caller's cache policy is used here, so a cached user may be delivered with the cache
        // flag set to true.
        BendClient.getInstance().send("GET", path, null, cachePolicy, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cache) {
                if (!cache && (response == null || response.code() != 200)) {
                    if (listener != null) {
                        listener.onFailure(response, null);
                    }
                } else {
                    final BendUser user = BendJsonUtils.bendUserFromJson(json);
                    if (listener != null) {
                        listener.onSuccess(response, user, cache);
                    }
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });
    }

    public void lookupByEmail(@NonNull final String email, @Nullable BendUserListener listener) {
        // The lookup body is a single-key map, {"email": <email>}.
        final Map<String, Object> params = new HashMap<String, Object>() {{
            put("email", email);
        }};
        lookup(params, listener);
    }

    public void lookupByUsername(@NonNull final String username, @Nullable BendUserListener listener) {
        // The lookup body is a single-key map, {"username": <username>}.
        final Map<String, Object> params = new HashMap<String, Object>() {{
            put("username", username);
        }};
        lookup(params, listener);
    }

    public void lookup(@NonNull Map<String, Object> params, @Nullable final BendUserListener listener) {
        // POSTs any criteria map to _lookup without caching and parses the reply as one BendUser.
        // The current user is not changed.
        String path = "/user/:apiKey/_lookup";
        BendClient.getInstance().send("POST", path, params, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cache) {
                // Only 200 counts as a successful lookup.
                if (!cache && (response == null || response.code() != 200)) {
                    if (listener != null) {
                        listener.onFailure(response, null);
                    }
                } else {
                    BendUser user = BendJsonUtils.bendUserFromJson(json);
                    if (listener != null) {
                        listener.onSuccess(response, user, cache);
                    }
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });
    }
}
