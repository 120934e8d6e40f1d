/*
 * Holds a notice text with an associated link as a mutable pair; the no-argument constructor
 * starts both as empty strings rather than null.
 */
package com.cyrara.baseradio.models;

public class Notice {
    private String notice;
    private String link;

    public Notice() {
        this.notice = "";
        this.link = "";
    }

    public Notice(String notice, String link) {
        this.notice = notice;
        this.link = link;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
