/*
 * Lazily created singleton of the login storage that adds a flag recording whether purchases were
 * uploaded on start. The holder class creates the instance on the first getInstance call, and
 * init(Context) is still required before use.
 */
package com.evnotra.oto.leveraged.storage;

public class ChestSharedPreferencesStorage extends AMSharedPreferencesStorage {

    public static ChestSharedPreferencesStorage getInstance() {
        return Holder.sInstance;
    }

    public void dropUsersData() {
    }

    public boolean isPurchasesUploadedOnStart() {
        return appSharedPrefs.getBooleanData("isPurchasesUploadedOnStart");
    }

    /**
     * Only ever stores true; nothing shown here resets it.
     */
    public void setPurchasesUploadedOnStart() {
        appSharedPrefs.saveData("isPurchasesUploadedOnStart", true);
    }

    protected static class Holder {
        static final ChestSharedPreferencesStorage sInstance = new ChestSharedPreferencesStorage();
    }
}
