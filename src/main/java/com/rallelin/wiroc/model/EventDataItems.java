/*
 * Holds one entry of the agenda list, which mixes header entries and event rows in one sequence.
 * The two short constructors build headers from a type, a slot time and an optional count. The
 * long constructor always builds an event row with type 1 and maps its location argument into
 * address. Fields are plain values with accessors, except getSubtitle, which turns the speakers
 * JSON array into a display line.
 */
package com.rallelin.wiroc.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One agenda list entry: a header (type 0, with its slot time or day and a row count) or an event
 * row (type 1). isAttending uses the stored convention (0 = attending), status the isCancelled one
 * (0 = cancelled) and blocked the canAttend one (non-zero = blocked by an attended overlap).
 */
public class EventDataItems {

    /**
     * 0 for a header, 1 for an event row; the event constructor always sets 1.
     */
    private int type;
    /**
     * Time or day a header stands for; left at 0 on event rows.
     */
    private long slotTime;
    /**
     * Number of rows under a header; 0 when the two-argument constructor is used.
     */
    private int count;
    private String conferenceId;
    private String id;
    private String code;
    private String title;
    private String description;
    private String address;
    /**
     * Day of the event, kept apart from its start and end times.
     */
    private long date;
    private long startTime;
    private long endTime;
    private long newStartTime;
    private long newEndTime;
    /**
     * Kept as raw strings; speakers is expected to hold a JSON array of names, as getSubtitle
     * shows.
     */
    private String images;
    private String speakers;
    private String note;
    private String website;
    private int status;
    private int blocked;
    private int attending;
    private int slotPosition;

    public EventDataItems() {
    }

    public EventDataItems(int type, long slotTime) {
        this.type = type;
        this.slotTime = slotTime;
    }

    public EventDataItems(int type, long slotTime, int count) {
        this.type = type;
        this.slotTime = slotTime;
        this.count = count;
    }

    /**
     * The parameter order differs from the field order: location, description and images come
     * after endTime, and website comes last, so positional callers must follow this list.
     */
    public EventDataItems(String conferenceId, String id, String title, long date, long startTime, long endTime,
                          String location, String description, String images, String speakers,
                          long newStartTime, long newEndTime, String note, int status, int blocked,
                          int attending, String website) {
        this.type = 1;
        this.conferenceId = conferenceId;
        this.id = id;
        this.title = title;
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.address = location;
        this.description = description;
        this.images = images;
        this.speakers = speakers;
        this.newStartTime = newStartTime;
        this.newEndTime = newEndTime;
        this.note = note;
        this.status = status;
        this.blocked = blocked;
        this.attending = attending;
        this.website = website;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSlotTime() {
        return slotTime;
    }

    public int getCount() {
        return count;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setNewStartTime(long newStartTime) {
        this.newStartTime = newStartTime;
    }

    public void setNewEndTime(long newEndTime) {
        this.newEndTime = newEndTime;
    }

    public String getImages() {
        return images;
    }

    public String getSpeakers() {
        return speakers;
    }

    public void setSpeakers(String speakers) {
        this.speakers = speakers;
    }

    /** The speakers JSON array as one readable line ("A, B"). */
    public String getSubtitle() {
        // Missing speakers give an empty line rather than null.
        if (speakers == null) {
            return "";
        }
        try {
            // Joins the elements with ", ": ["A","B"] gives "A, B", and an empty array gives "".
            JSONArray names = new JSONArray(speakers);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < names.length(); i++) {
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(names.getString(i));
            }
            return line.toString();
        } catch (JSONException e) {
            // A value that is not a JSON array is shown as stored, so plain-text speaker lists
            // still display.
            return speakers;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBlocked() {
        return blocked;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public int getAttending() {
        return attending;
    }

    public void setAttending(int attending) {
        this.attending = attending;
    }

    public void setSlotPosition(int slotPosition) {
        this.slotPosition = slotPosition;
    }
}
