/*
 * An object collection fixed to the "installation" class name, through which installation records
 * are saved.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;

/**
 * Collection of the installation objects
 */
class BendInstallationCollection extends BendObjectCollection {

    public BendInstallationCollection() {
        super("installation");
    }

    private BendInstallationCollection(@NonNull String className) {
        super(className);
    }
}
