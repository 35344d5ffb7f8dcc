/*
 * Declares listener hooks for the stages and outcomes of an update.
 */
package com.welrarel.update;

public interface UpdateCallback {

    void onUpdateAvailable();
    void onUpdateError(String error);
    void onUpdateStarted();
    void onUpdateFinished();
    void onUpdateDismissed();

}
