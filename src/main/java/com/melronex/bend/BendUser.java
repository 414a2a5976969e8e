/*
 * A BendObject subclass that keeps username and password as ordinary map entries. It also holds
 * one process-wide current user, shared through static accessors.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

public class BendUser extends BendObject {

    private static BendUser sCurrentUser;

    public BendUser() {
    }

    public BendUser(@NonNull Map map) {
        super(map);
    }

    public BendUser(@NonNull String username, @NonNull String password) {
        put("username", username);
        put("password", password);
    }

    @NonNull
    public String getUsername() {
        // The cast throws ClassCastException for a non-String value, and a missing key returns
        // null despite the @NonNull annotation. The same applies to getPassword.
        return (String) get("username");
    }

    public void setUsername(@NonNull String username) {
        put("username", username);
    }

    @NonNull
    public String getPassword() {
        return (String) get("password");
    }

    public void setPassword(@NonNull String password) {
        put("password", password);
    }

    @Nullable
    public static BendUser getCurrentUser() {
        return sCurrentUser;
    }

    /**
     * Each change, including null on logout, also stores the user on the current installation and
     * asks BendInstallation to synchronize with a null listener, so the outcome of that step is
     * not reported.
     */
    public static void setCurrentUser(@Nullable BendUser user) {
        sCurrentUser = user;
        //HACK to change Bend session installation info.
        BendInstallation.getCurrentInstallation().setUser(user);
        BendInstallation.synchronizeCurrentInstallation(null);
    }

}
