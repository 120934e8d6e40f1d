/*
 * Models one radio station as an ORMLite-mapped row of the station table. The convenience
 * constructors funnel into two full ones: the boolean one either rebuilds search_text from name
 * and description or blanks it, while the String one stores a given search_text unchanged.
 * setName, setDescription and update_data recompute search_text so it tracks those fields; other
 * setters leave it alone. equals and hashCode use the same set of fields, leaving out relay, the
 * playback counters and search_text, and equalsExceptFavorite compares that set without favorite.
 */
package com.cyrara.baseradio.models;

import com.cyrara.baseradio.utils.text.SearchTextFormatter;

import java.util.Arrays;

@com.j256.ormlite.table.DatabaseTable(tableName = "station")
public class Station {

    /** DATA */
    @com.j256.ormlite.field.DatabaseField(generatedId = true, canBeNull = false)
    private int id;
    /**
     * Unique, non-null key kept apart from the database-generated id; constructors that take no id
     * pass 0 for id.
     */
    @com.j256.ormlite.field.DatabaseField(canBeNull = false, unique = true)
    private int nid;
    @com.j256.ormlite.field.DatabaseField
    private String name;
    @com.j256.ormlite.field.DatabaseField
    private String description;
    @com.j256.ormlite.field.DatabaseField
    private String streaming;
    @com.j256.ormlite.field.DatabaseField
    private String relay;
    @com.j256.ormlite.field.DatabaseField
    private String imagen;
    /**
     * Holds "Y" or "N"; constructors not given a value use "N", and getFavoriteImage treats
     * anything but "Y" as not a favorite.
     */
    @com.j256.ormlite.field.DatabaseField
    private String favorite;
    @com.j256.ormlite.field.DatabaseField
    private int sorter;
    @com.j256.ormlite.field.DatabaseField
    private int _status;
    /**
     * Seconds since the epoch of the last add_playback call; 0 until then unless a constructor or
     * setter supplies it.
     */
    @com.j256.ormlite.field.DatabaseField
    private int last_playback;
    @com.j256.ormlite.field.DatabaseField
    private int play_count;
    @com.j256.ormlite.field.DatabaseField
    private int player_type;
    /**
     * Derived from name and description by refresh_search_text, though the no-argument constructor
     * and the boolean false path leave it empty.
     */
    @com.j256.ormlite.field.DatabaseField
    private String search_text;
    /**
     * Every constructor starts it at 0, whatever else is passed.
     */
    @com.j256.ormlite.field.DatabaseField
    private int last_check;

    /** METHODS */
    public Station() {
        // Matches the boolean overload with false, so search_text starts empty rather than being
        // computed from the blank name and description.
        this(0, 0, "", "", "", "", "", "N", 0, 0, 0, 0, 0, false);
    }

    /**
     * Argument order differs here: status and player type come right after nid, unlike the other
     * nid-first overloads, which take them after imagen.
     */
    public Station(int nid, int _status, int player_type, String name, String description, String streaming, String relay, String imagen) {
        this(0, nid, name, description, streaming, relay, imagen, "N", 0, _status, 0, 0, player_type, true);
    }

    public Station(int id, int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int sorter, int _status, int last_playback, int play_count, int player_type) {
        this(id, nid, name, description, streaming, relay, imagen, favorite, sorter, _status, last_playback, play_count, player_type, true);
    }

    /**
     * Stores search_text as given without recomputing it; last_check is still reset to 0.
     */
    public Station(int id, int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int sorter, int _status, int last_playback, int play_count, int player_type, String search_text) {
        this.id = id;
        this.nid = nid;
        this.name = name;
        this.description = description;
        this.streaming = streaming;
        this.relay = relay;
        this.imagen = imagen;
        this.favorite = favorite;
        this.sorter = sorter;
        this._status = _status;
        this.last_playback = last_playback;
        this.play_count = play_count;
        this.player_type = player_type;
        this.search_text = search_text;
        this.last_check = 0;
    }

    /**
     * With true, search_text is rebuilt after name and description are assigned, which must come
     * first since refresh_search_text reads them; with false it becomes an empty string.
     */
    public Station(int id, int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int sorter, int _status, int last_playback, int play_count, int player_type, boolean force_refresh_search_text) {
        this.id = id;
        this.nid = nid;
        this.name = name;
        this.description = description;
        this.streaming = streaming;
        this.relay = relay;
        this.imagen = imagen;
        this.favorite = favorite;
        this.sorter = sorter;
        this._status = _status;
        this.last_playback = last_playback;
        this.play_count = play_count;
        this.player_type = player_type;
        this.last_check = 0;
        if (force_refresh_search_text)
            refresh_search_text();
        else
            this.search_text = "";
    }

    public Station(int nid, String name, String description, String streaming, String relay, String imagen, int _status, int player_type) {
        this(0, nid, name, description, streaming, relay, imagen, "N", 0, _status, 0, 0, player_type, true);
    }

    public Station(int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int _status, int player_type) {
        this(0, nid, name, description, streaming, relay, imagen, favorite, 0, _status, 0, 0, player_type, true);
    }

    public Station(int nid, String name, String description, String streaming, String relay, String imagen, String favorite, int sorter, int _status, int last_playback, int play_count, int player_type) {
        this(0, nid, name, description, streaming, relay, imagen, favorite, sorter, _status, last_playback, play_count, player_type, true);
    }

    /**
     * Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Boxes the arguments into an array and hashes them in order, so the order of fields passed in
     * changes the result.
     */
    public static int hash(Object... objects) {
        return Arrays.hashCode(objects);
    }

    /**
     * Increments play_count and stamps last_playback with the current time in whole seconds, so
     * 1,700,000,000,500 ms becomes 1,700,000,000.
     */
    public void add_playback() {
        this.play_count++;
        this.last_playback = (int) (System.currentTimeMillis() / 1000);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Station station = (Station) o;
        // Equal only when status, id, last_check, nid, player_type, sorter, description, favorite,
        // imagen, name and streaming all match; relay, last_playback, play_count and search_text
        // do not count.
        return _status == station._status &&
                id == station.id &&
                last_check == station.last_check &&
                nid == station.nid &&
                player_type == station.player_type &&
                sorter == station.sorter &&
                equals(description, station.description) &&
                equals(favorite, station.favorite) &&
                equals(imagen, station.imagen) &&
                equals(name, station.name) &&
                equals(streaming, station.streaming);
    }

    /**
     * Same field comparison as equals but ignoring favorite, so a station whose heart was toggled
     * still matches; the argument must not be null.
     */
    public boolean equalsExceptFavorite(Station station) {
        return _status == station._status
                && id == station.id
                && last_check == station.last_check
                && nid == station.nid
                && player_type == station.player_type
                && sorter == station.sorter
                && equals(description, station.description)
                && equals(imagen, station.imagen)
                && equals(name, station.name)
                && equals(streaming, station.streaming);
    }

    public String getDescription() {
        return description;
    }

    public String getFavorite() {
        return favorite;
    }

    public String getFavoriteImage() {
        // favorite must be non-null since equals is called on it; "Y" gives "heart_selected", and
        // "N" or any other value gives "heart".
        return favorite.equals("Y") ? "heart_selected" : "heart";
    }

    public int getId() {
        return id;
    }

    public String getImagen() {
        return imagen;
    }

    public int getLast_check() {
        return last_check;
    }

    public int getLast_playback() {
        return last_playback;
    }

    public String getName() {
        return name;
    }

    public int getNid() {
        return nid;
    }

    public int getPlay_count() {
        return play_count;
    }

    public int getPlayer_type() {
        return player_type;
    }

    public String getRelay() {
        return relay;
    }

    public String getSearch_text() {
        return search_text;
    }

    public int getSorter() {
        return sorter;
    }

    public String getStreaming() {
        return streaming;
    }

    public int get_status() {
        return this._status;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal stations always share a hash code.
        return hash(_status, description, favorite, id, imagen, last_check, name, nid, player_type, sorter, streaming);
    }

    public void refresh_search_text() {
        // Joins name, a space and description before formatting; a null name or description is
        // concatenated as the text null.
        search_text = SearchTextFormatter.format(name + " " + description);
    }

    public void setDescription(String description) {
        this.description = description;
        // Keeps search_text in step with the new description.
        refresh_search_text();
    }

    public void setFavorite(String favorite) {
        // No refresh is needed, because favorite is not part of search_text.
        this.favorite = favorite;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public void setLast_check(int last_check) {
        this.last_check = last_check;
    }

    public void setLast_playback(int last_playback) {
        this.last_playback = last_playback;
    }

    public void setName(String name) {
        this.name = name;
        // Keeps search_text in step with the new name.
        refresh_search_text();
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public void setPlay_count(int play_count) {
        this.play_count = play_count;
    }

    public void setPlayer_type(int player_type) {
        this.player_type = player_type;
    }

    public void setRelay(String relay) {
        this.relay = relay;
    }

    public void setSearch_text(String search_text) {
        // Overwrites the derived text directly; a later setName, setDescription or update_data
        // replaces it again.
        this.search_text = search_text;
    }

    public void setSorter(int sorter) {
        this.sorter = sorter;
    }

    public void setStreaming(String streaming) {
        this.streaming = streaming;
    }

    public void set_status(int _status) {
        this._status = _status;
    }

    /**
     * Bulk update that leaves id, nid, favorite, sorter, the playback counters and last_check
     * untouched, then rebuilds search_text once for the new name and description.
     */
    public void update_data(String name, String description, String streaming, String relay, String imagen, int status, int playerType) {
        this.name = name;
        this.description = description;
        this.streaming = streaming;
        this.relay = relay;
        this.imagen = imagen;
        this._status = status;
        this.player_type = playerType;
        refresh_search_text();
    }
}
