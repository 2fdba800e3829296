/*
 * Mutable record of title, artist, album, genre and a list of entries, tied to a MetadataParser.
 * The text fields start as empty strings and the list starts empty.
 */
package com.ixdenix.toquesparawhatsapp;

import java.util.ArrayList;
import java.util.List;

final class MetadataHolder {
    final MetadataParser owner;
    String title;
    String artist;
    String album;
    String genre;
    List entries;

    private MetadataHolder(MetadataParser owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.entries = new ArrayList();
    }

    MetadataHolder(MetadataParser owner, byte unused) {
        this(owner);
    }
}
