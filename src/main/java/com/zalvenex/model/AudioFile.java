package com.zalvenex.model;

/**
 * An audio file of the device's media store, offered as a personal tone. The size is in bytes.
 */
public class AudioFile {

    private int id;
    private String fullPath;
    private String displayName;
    private int size;

    public AudioFile () {
        fullPath = "";
        displayName = "";
    }

    public void setId(int newId) {
        id = newId;
    }

    public String getFullPath() { return fullPath; }

    public void setFullPath(String newFullPath) {
        fullPath = newFullPath;
    }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String newDisplayName) {
        displayName = newDisplayName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int newSize) {
        size = newSize;
    }
}
