package com.synolix.livemusic;

/**
 * Told when a background task has finished.
 */
public interface OnTaskCompleted {
    void onTaskCompleted();
}
