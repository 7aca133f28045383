package com.gardatra.utils;

/**
 * A song matched on the lyrics service: its id there, the name searched for, and the artist.
 */
public class Mp3Info {
    private String songId;
    private String songName;
    private String artist;

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
