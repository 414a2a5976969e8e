/*
 * Runs work that needs a signed-in Bend user, restoring that user from stored credentials when
 * none is cached. Subclasses supply run() for the work and fail() for errors, and callers start it
 * with execute(). Each path through execute ends in a call to run or to fail, either directly or
 * from the user query's listener.
 */
package com.evnotra.oto.leveraged.sync;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evnotra.oto.leveraged.storage.ChestSharedPreferencesStorage;
import com.melronex.bend.BendClient;
import com.melronex.bend.BendLruCache;
import com.melronex.bend.BendObject;
import com.melronex.bend.BendObjectsListener;
import com.melronex.bend.BendQuery;
import com.melronex.bend.BendUser;
import com.melronex.bend.BendUserCollection;
import com.squareup.okhttp.Response;

import java.util.List;

public abstract class BendExecutionTask {

    @SuppressWarnings("unused")
    private final String TAG = BendExecutionTask.class.getSimpleName();

    /**
     * A cached current user skips the restore and calls run synchronously; otherwise the outcome
     * arrives later through the query listener.
     */
    public void execute() {
        BendUser currentUser = BendUser.getCurrentUser();
        if (currentUser == null) {
            String loginToken = ChestSharedPreferencesStorage.getInstance().getLoginToken();
            String loginUserObjectId = ChestSharedPreferencesStorage.getInstance().getLoginUserObjectId();
            if (loginToken != null && loginUserObjectId != null) {
                // The token is set on the client before the query so that the user lookup runs
                // with the restored session.
                BendClient.setAuthToken(loginToken);
                BendUserCollection bendUserCollection = new BendUserCollection();
                BendQuery query = new BendQuery().addCondition("_id", BendQuery.BendOperation.Equals, loginUserObjectId);
                bendUserCollection.query(query, null, BendLruCache.CachePolicy.NetworkOnly, new BendObjectsListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, @NonNull List<BendObject> bendObjects, boolean b) {
                        // Only the first match is used; if the query by _id returns nothing, fail
                        // receives null rather than an exception.
                        if (bendObjects.size() >= 1) {
                            BendUser bendUser = (BendUser) bendObjects.get(0);
                            BendUser.setCurrentUser(bendUser);
                            BendExecutionTask.this.run();
                        } else {
                            BendExecutionTask.this.fail(null);
                        }
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        BendExecutionTask.this.fail(throwable);
                    }
                });
            } else {
                fail(new Throwable("BendExecutionTask: token or userObjectId null"));
            }
        } else {
            run();
        }
    }

    protected abstract void run();

    protected abstract void fail(Throwable error);

}
