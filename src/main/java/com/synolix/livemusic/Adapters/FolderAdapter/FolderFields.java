package com.synolix.livemusic.Adapters.FolderAdapter;

/**
 * A folder that holds tracks: its path, its name and how many tracks it holds.
 */
public class FolderFields {

    String path;
    String title;
    int count;

    public FolderFields(String path, String title, int count) {
        this.path = path;
        this.title = title;
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public void changeCount(int count) {
        this.count = count;
    }
}
