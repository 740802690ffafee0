/*
 * One playlist track; Audio547331 lists its title and uses its location for downloads and tag
 * reads.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String title;
    final String location;
    final String description;
    final String trackType;

    AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
