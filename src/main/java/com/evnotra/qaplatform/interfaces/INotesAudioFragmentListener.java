/*
 * Declares one parameterless callback, onChanged, for listeners to implement.
 */
package com.evnotra.qaplatform.interfaces;

public interface INotesAudioFragmentListener {

    void onChanged();
}
