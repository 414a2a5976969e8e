/*
 * Keeps one shared installation record, a map describing this device and app, and synchronizes it
 * with the server's "installation" collection. initializeCurrentInstallation fills the device,
 * system and app-version fields from Android. synchronizeCurrentInstallation requires an auth
 * token. When the shared record has no id, it either loads the record whose id is stored in shared
 * preferences or creates one with a fresh id. It then merges the local fields over that record,
 * swaps it in as the shared instance, and calls itself again to save with the "user" reference
 * resolved.
 */
package com.melronex.bend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melronex.bend.utils.BendSharedPreferenceStorage;
import com.squareup.okhttp.Response;

import java.util.Map;
import java.util.UUID;

public class BendInstallation extends BendObject {

    /**
     * This is the shared record returned by getCurrentInstallation. After a create or a load it is
     * replaced rather than updated, so a reference obtained earlier can go stale.
     */
    private static BendInstallation sCurrentInstallation;

    static {
        // The record starts as an empty map with no id, which sends the first synchronization down
        // the load-or-create path.
        sCurrentInstallation = new BendInstallation();
    }

    private BendInstallation() {
        super();
    }

    /**
     * Copies every entry of the given map. It is used to take snapshots of the shared record and
     * to wrap loaded objects.
     */
    BendInstallation(Map map) {
        super(map);
    }

    @Nullable
    public String getDeviceId() {
        return (String) get("deviceId");
    }

    void setDeviceId(@Nullable String deviceId) {
        // A null value removes the key instead of storing null, and the same holds for every
        // setter below.
        setNullOrValue("deviceId", deviceId);
    }

    @Nullable
    public String getDeviceName() {
        return (String) get("deviceName");
    }

    void setDeviceName(@Nullable String deviceName) {
        setNullOrValue("deviceName", deviceName);
    }

    @Nullable
    public String getDeviceVersion() {
        return (String) get("deviceVersion");
    }

    void setDeviceVersion(@Nullable String deviceVersion) {
        setNullOrValue("deviceVersion", deviceVersion);
    }

    @Nullable
    public String getDeviceModel() {
        return (String) get("deviceModel");
    }

    void setDeviceModel(@Nullable String deviceModel) {
        setNullOrValue("deviceModel", deviceModel);
    }

    @Nullable
    public String getAppVersion() {
        return (String) get("appVersion");
    }

    void setAppVersion(@Nullable String appVersion) {
        setNullOrValue("appVersion", appVersion);
    }

    @Nullable
    public String getSystemVersion() {
        return (String) get("systemVersion");
    }

    void setSystemVersion(@Nullable String systemVersion) {
        setNullOrValue("systemVersion", systemVersion);
    }

    @Nullable
    public String getSystemName() {
        return (String) get("systemName");
    }

    void setSystemName(@Nullable String systemName) {
        setNullOrValue("systemName", systemName);
    }

    @Nullable
    public String getGcmRegistrationId() {
        return (String) get("gcmRegistrationId");
    }

    public void setGcmRegistrationId(@Nullable String gcmToken) {
        setNullOrValue("gcmRegistrationId", gcmToken);
    }

    /**
     * A null user removes the reference. A user without an id throws AssertionError, because the
     * reference is built from that id.
     */
    void setUser(@Nullable BendUser user) {
        if (user == null) {
            remove("user");
        } else {
            if (TextUtils.isEmpty(user.getId()))
                throw new AssertionError("user's bend object id must be set");

            put("user", new BendRef("user", user.getId()));
        }
    }

    @Nullable
    public BendUser getUser() {
        BendUser result = null;

        // Returns null when no reference is stored, or when the stored reference carries no
        // object, for example when the user was not resolved in the reply.
        if (containsKey("user")) {
            BendRef ref = new BendRef((Map) get("user"));
            BendObject refBendObj = ref.getBendObject();
            if (refBendObj != null) {
                result = new BendUser(ref.getBendObject());
            }
        }

        return result;
    }

    @NonNull
    public static BendInstallation getCurrentInstallation() {
        return sCurrentInstallation;
    }

    private static void loadCurrentInstallationIfNecessary(@Nullable final BendInstallationListener listener) {
        // There are three cases. If the shared record already has an id, it is reported at once
        // with a null response. If no id is stored, a record is created. Otherwise the stored id
        // is loaded.
        if (sCurrentInstallation.getId() != null) {
            if (listener != null) listener.onSuccess(null, sCurrentInstallation, false);
        } else {
            String currentInstallationId = BendSharedPreferenceStorage.getInstance().getCurrentInstallationId();
            if (TextUtils.isEmpty(currentInstallationId)) {
                // A UUID has 36 characters; removing its 4 dashes leaves 32. The id is persisted
                // before the save, so later calls take the load branch; a failed save clears it, so
                // the next call creates the installation again.
                currentInstallationId = UUID.randomUUID().toString().replace("-", "");
                BendSharedPreferenceStorage.getInstance().setCurrentInstallationId(currentInstallationId);

                // The save works on a copy, so the shared record keeps no id if the save fails.
                final BendInstallation currentInstallationSnapshot = new BendInstallation(sCurrentInstallation);
                currentInstallationSnapshot.setId(currentInstallationId);

                new BendInstallationCollection().save(currentInstallationSnapshot, null, new BendListener() {
                    @Override
                    public void onSuccess(@Nullable Response response) {
                        //putting back properties on the object that was set but not saved (e.g. user)
                        currentInstallationSnapshot.putAll(sCurrentInstallation);

                        // The snapshot is swapped in only after a successful save.
                        sCurrentInstallation = currentInstallationSnapshot;

                        if (listener != null)
                            listener.onSuccess(response, sCurrentInstallation, false);
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        BendSharedPreferenceStorage.getInstance().setCurrentInstallationId(null);
                        if (listener != null) listener.onFailure(response, throwable);
                    }
                });
            } else {
                // The record is loaded from the server every time, bypassing the cache. It is
                // handed to the listener but not stored as the shared record here.
                new BendObjectCollection("installation").load(currentInstallationId, null, BendLruCache.CachePolicy.NetworkOnly, new BendObjectListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, @Nullable BendObject object, boolean cachedResponse) {
                        if (object != null) {

                            BendInstallation currentInstallationSnapshot = new BendInstallation(object);
                            if (listener != null)
                                listener.onSuccess(response, currentInstallationSnapshot, cachedResponse);

                        } else {
                            // A missing record is reported as success with a null installation,
                            // which synchronize turns into a failure.
                            if (listener != null) listener.onSuccess(response, null, cachedResponse);
                        }
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        if (listener != null) listener.onFailure(response, throwable);
                    }
                });
            }
        }
    }

    private void fillWithDefaults(@NonNull Context context) {
        setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setDeviceName(Build.MODEL);
        Resources resources = context.getResources();
        // The value is chosen from the is_tablet boolean resource.
        setDeviceModel(resources.getBoolean(R.bool.is_tablet) ? "Tablet" : "Phone");
        setDeviceVersion(Build.MANUFACTURER + " " + Build.PRODUCT);
        setSystemName("Android");
        // The API level is stored as text; for example, 23 becomes "23".
        setSystemVersion(Build.VERSION.SDK_INT + "");
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version name and code are joined by a dot; for example, "1.2" and 7 give
            // "1.2.7". If the package is not found, appVersion stays unset.
            setAppVersion(String.format("%s.%d", pInfo.versionName, pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    static void initializeCurrentInstallation(@NonNull Context context) {
        sCurrentInstallation.fillWithDefaults(context);
    }

    public static void synchronizeCurrentInstallation(@Nullable final BendListener listener) {
        // Without an auth token, nothing is sent and the listener gets onFailure with both
        // arguments null.
        if (BendClient.getAuthToken() != null) {
            if (sCurrentInstallation.getId() != null) {

                // A copy is saved with "user" resolved, so the save never changes the shared
                // record itself.
                final BendInstallation currentInstallationSnapshot = new BendInstallation(sCurrentInstallation);
                new BendInstallationCollection().save(currentInstallationSnapshot, new String[] { "user" }, listener);

            } else {
                loadCurrentInstallationIfNecessary(new BendInstallationListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, @Nullable BendInstallation object, boolean cachedResponse) {
                        // nothing was loaded, so there is nothing to synchronize
                        if (object == null) {
                            if (listener != null) listener.onFailure(response, null);
                            return;
                        }

                        // Fields set locally overwrite the same keys from the loaded record.
                        if (sCurrentInstallation.size() > 0) {
                            object.putAll(sCurrentInstallation);
                        }

                        sCurrentInstallation = object;

                        // The method runs again. When the swapped-in record carries an id, this
                        // time the save branch is taken.
                        BendInstallation.synchronizeCurrentInstallation(listener);
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        if (listener != null) listener.onFailure(response, throwable);
                    }
                });
            }
        } else {
            if (listener != null) listener.onFailure(null, null);
        }
    }

}
