/*
 * Mutable holder of a song name with an integer id and an integer last_update value; the
 * no-argument constructor sets both numbers to zero and the name to an empty string, and no setter
 * checks its input.
 */
package com.cyrara.baseradio.models;

public class SongName {
    private int _id;
    private String name;
    private int last_update;

    public SongName() {
        this._id = 0;
        this.name = "";
        this.last_update = 0;
    }

    public SongName(int _id, String name, int last_update) {
        this._id = _id;
        this.name = name;
        this.last_update = last_update;
    }

    public int getLast_update() {
        return last_update;
    }

    public void setLast_update(int last_update) {
        this.last_update = last_update;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int get_id() {
        return this._id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }
}
