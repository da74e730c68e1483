/*
 * Reads and writes rows of the SQLite "events" table through the database handle inherited from
 * BaseDatabaseAdapter. It serves schedule counts and distinct dates, per-date and per-start-time
 * listings, overlap checks, attendance and sync flags, a per-event canAttend counter, ratings with
 * a JSON comment history, and a speaker search. The isAttending, isSynced and isRattingSynced
 * columns hold 0/1 integers and are matched against the strings "0" and "1". Methods that return a
 * Cursor leave closing it to the caller. Rows are keyed by eventId: saveEvent inserts or updates
 * by it, and the other writers update the matching row in place.
 */
package com.rallelin.wiroc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.model.EventDataItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database Adapter for events
 */
public class EventsDbAdapter extends BaseDatabaseAdapter {

    /**
     * Projection for both count methods, which need only the number of rows and so fetch a single
     * column.
     */
    static final String[] eventIdColumns = new String[]{"eventId"};


    public EventsDbAdapter(Context context) {
        super(context);
    }

    /**
     * Counts every row of the events table regardless of attendance.
     */
    public int getEventCount() {
        Cursor cursor = database.query("events", eventIdColumns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts only rows whose isAttending flag is 0, with the flag bound as the string "0".
     */
    public int getNotAttendingEventCount() {
        String selection = "isAttending=?";
        String[] selectionArgs = new String[]{"0"};

        Cursor cursor = database.query("events", eventIdColumns, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns each distinct event date once, in ascending order. The query sorts by date, so after
     * de-duplication stored dates 3, 3, 5 become [3, 5]. The list is empty when there are no
     * events.
     */
    public ArrayList<Long> getEventDates() {
        String[] dateColumn = new String[]{"date"};
        String orderBy = "date ASC ";

        Cursor cursor = database.query("events", dateColumn, null, null, null, null, orderBy);
        ArrayList<Long> dates = new ArrayList<>(cursor.getCount());

        String str_date;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            str_date = cursor.getString(0);
            EventDataItems item = new EventDataItems();
            item.setConferenceId(str_date);
            dates.add(cursor.getLong(0));
            cursor.moveToNext();
        }
        if (dates.size() > 0) {

            // drop duplicate dates, keeping their order
            Set<Long> uniqueDates = new LinkedHashSet<>(dates);
            dates.clear();
            dates.addAll(uniqueDates);

        }
        cursor.close();
        return dates;
    }

    /**
     * Same as getEventDates but limited to rows with isAttending 0, so a date appears only while
     * it still has an unattended event.
     */
    public ArrayList<Long> getNotAttendingEventDates() {
        String[] dateColumn = new String[]{"date"};
        String selection = "isAttending=?";
        String[] selectionArgs = new String[]{"0"};
        String orderBy = "date ASC ";

        Cursor cursor = database.query("events", dateColumn, selection, selectionArgs, null, null, orderBy);
        ArrayList<Long> dates = new ArrayList<>(cursor.getCount());

        String str_date;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            str_date = cursor.getString(0);
            EventDataItems item = new EventDataItems();
            item.setConferenceId(str_date);
            dates.add(cursor.getLong(0));
            cursor.moveToNext();
        }
        if (dates.size() > 0) {

            // drop duplicate dates, keeping their order
            Set<Long> uniqueDates = new LinkedHashSet<>(dates);
            dates.clear();
            dates.addAll(uniqueDates);

        }
        cursor.close();
        return dates;
    }

    /**
     * Finds events on the same date whose time range overlaps start to end, leaving out the event
     * with the given id. The test startTime<end AND endTime>start treats touching ranges as not
     * overlapping: for start 10 and end 12, a row from 11 to 13 matches but one from 12 to 14 does
     * not. The result is the overlapping ids when every one is attended, an empty list when none
     * overlap, and null otherwise.
     */
    public ArrayList<String> findConflictingEvents(long start, long end, long date, String id) {
        String selection = "date=? AND startTime<? AND endTime>? AND eventId!=?";
        String[] selectionArgs = new String[]{String.valueOf(date), String.valueOf(end), String.valueOf(start), id};
        String[] columns = new String[]{"eventId", "canAttend", "startTime", "endTime", "isAttending"};

        Cursor cursor = database.query("events", columns, selection, selectionArgs, null, null, null);
        ArrayList<String> conflictingEventIds = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            conflictingEventIds.add(cursor.getString(0));
            // an overlapping event that is not attended yields null
            if (cursor.getInt(4) == 0) {
                conflictingEventIds = null;
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return conflictingEventIds;
    }

    /**
     * Writes both flags in one update on the row matched by eventId; nothing changes when the id
     * is unknown.
     */
    public void setAttendingAndSynced(String id, int attending, int synced) {
        Log.d("IsSynced", "" + synced);
        ContentValues args = new ContentValues();
        args.put("isAttending", attending);
        args.put("isSynced", synced);
        database.update("events", args, "eventId = ?", new String[]{id});
    }

    /**
     * Sets only the isSynced flag, leaving isAttending untouched.
     */
    public void setSynced(String id, int isSync) {
        ContentValues args = new ContentValues();
        args.put("isSynced", isSync);
        database.update("events", args, "eventId = ?", new String[]{id});
    }

    /**
     * Returns eventId and isAttending for rows flagged as synced; the caller must close the
     * cursor.
     */
    public Cursor getSyncedEvents() {
        return database.query("events", new String[]{"eventId", "isAttending"}, "isSynced=?", new String[]{"1"}, null, null, null);
    }

    /**
     * Read-modify-write of the canAttend counter: it reads the stored value, adds or subtracts
     * one, writes it back and returns the new value. A stored 2 becomes 3 with add true and 1 with
     * add false, and a decrement from 0 stores -1. It expects a row with this id to exist, since
     * the value is read straight after moveToFirst.
     */
    public int adjustCanAttend(String id, boolean add) {
        Cursor cursor = database.query("events", new String[]{"canAttend"}, "eventId=?", new String[]{id}, null, null, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();

        if (add) {
            count++;
        } else {
            count--;
        }

        ContentValues args = new ContentValues();
        args.put("canAttend", count);
        database.update("events", args, "eventId = ?", new String[]{id});

        Log.d("Block Count", "" + count);
        return count;
    }

    /**
     * Start times of every event on the given date, earliest first; the same start time appears
     * once per event sharing that slot.
     */
    public Cursor getStartTimesForDate(long date) {
        String[] selectColumns = new String[]{"startTime"};
        String selection = "date=?";
        String[] selectionArgs = new String[]{String.valueOf(date)};
        String orderBy = "startTime ASC ";

        return database.query("events", selectColumns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Start times of the date's events with isAttending 0; the caller must close the cursor.
     */
    public Cursor getNotAttendingStartTimesForDate(long date) {
        String[] selectColumns = new String[]{"startTime"};
        String selection = "date=? AND isAttending=?";
        Log.d("date in get method", AppConstant.formatDate(date));
        String[] selectionArgs = new String[]{String.valueOf(date), String.valueOf(0)};
        String orderBy = "date ASC ";

        return database.query("events", selectColumns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * All events that begin at the given start time on the given date, ordered by address. Column
     * indexes 0 to 12 follow selectColumns, with speakers last.
     */
    public Cursor getEventsByStartTimeAndDate(long startTime, long date) {
        String[] selectColumns = new String[]{"conferenceId", "eventId", "title", "address", "date", "startTime", "endTime", "newStartTime", "newEndTime", "isAttending", "isCancelled", "canAttend", "speakers"};
        String selection = "startTime=? AND date=?";
        String[] selectionArgs = new String[]{String.valueOf(startTime), String.valueOf(date)};
        String orderBy = "address ASC ";

        return database.query("events", selectColumns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Same projection minus speakers, for the unattended events of one date sorted by start time.
     */
    public Cursor getNotAttendingEventsForDate(long date) {
        String[] selectColumns = new String[]{"conferenceId", "eventId", "title", "address", "date", "startTime", "endTime", "newStartTime", "newEndTime", "isAttending", "isCancelled", "canAttend"};
        String selection = "date=? AND isAttending=?";
        String[] selectionArgs = new String[]{String.valueOf(date), String.valueOf(0)};
        String orderBy = "startTime ASC ";

        return database.query("events", selectColumns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Inserts or updates the row for id with every field passed. canAttend is put only on the
     * insert path, so updating an existing event keeps the counter maintained by adjustCanAttend.
     */
    public void saveEvent(String id, String title, String address, long date, long startTime, long endTime, long newStartTime, long newEndTime, int isAttending, int isCancelled, String speakerListJson, String image, String desc, String note, String link, String conferenceId, String addressId) {

        ContentValues values = new ContentValues();
        values.put("conferenceId", conferenceId);
        values.put("eventId", id);
        values.put("title", title);
        values.put("address", address);
        values.put("date", date);
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("newStartTime", newStartTime);
        values.put("newEndTime", newEndTime);
        values.put("isAttending", isAttending);
        values.put("isCancelled", isCancelled);
        values.put("speakers", speakerListJson);
        values.put("image", image);
        values.put("desc", desc);
        values.put("note", note);
        values.put("link", link);
        values.put("address_id", addressId);


        Cursor cursor = getEventIdCursor(id);
        if (cursor.getCount() > 0) {

            database.update("events", values, "eventId = ?", new String[]{id});
        } else {

            values.put("canAttend", 0);
            database.insert("events", null, values);
        }
        cursor.close();
    }

    /**
     * Deletes the row only after getEventIdCursor has confirmed it exists.
     */
    public void deleteEvent(String id) {
        Cursor cursor = getEventIdCursor(id);

        if (cursor.moveToFirst()) {
            database.delete("events", "eventId=?", new String[]{id});
        }

        cursor.close();
    }

    /**
     * Full row for the id; the caller must close the cursor.
     */
    public Cursor getEventById(String id) {
        return database.rawQuery("SELECT * FROM events WHERE eventId =?", new String[]{String.valueOf(id)});
    }

    /**
     * One-column cursor that saveEvent and deleteEvent use as an existence check through its count
     * or moveToFirst.
     */
    public Cursor getEventIdCursor(String id) {
        String sql = "SELECT eventId FROM events WHERE eventId=?";
        return database.rawQuery(sql, new String[]{String.valueOf(id)});
    }

    /**
     * Returns the stored JSON comment array text, or an empty string when no row has this id.
     */
    public String getEventComment(String id) {
        String sql = "SELECT comment_event FROM events WHERE eventId=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});
        String string_comment = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            string_comment = cursor.getString(0);
        }


        cursor.close();
        return string_comment;
    }

    /**
     * Returns the stored rating, or 0 when no row has this id.
     */
    public int getEventRating(String id) {
        String sql = "SELECT ratting FROM events WHERE eventId=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});

        int rating = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rating = cursor.getInt(0);
        }

        cursor.close();
        return rating;
    }

    /**
     * Stores the rating and always sets isRattingSynced to 1. With isSynced true, the comment is
     * added as a JSON object to the array already in comment_event, or starts a new one-element
     * array when that value is null or empty. An order of "is_private" sets is_private to true,
     * and any other value sets is_public. With isSynced false, the existing comment text is
     * written back unchanged. Throws JSONException if the stored comment is not a valid JSON
     * array.
     */
    public void saveRatingAndComment(String id, int rating, String comment, String order, boolean isSynced) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("ratting", rating);
        values.put("isRattingSynced", 1);
        if (isSynced) {
            String existing_comment = getEventComment(id);
            if (existing_comment != null && !existing_comment.equals("")) {
                // Parsing and re-serialising keeps earlier comments, so the array grows by one
                // object per call.
                JSONArray commentArray = new JSONArray(existing_comment);
                JSONObject commentObject = new JSONObject();
                if (order.equals("is_private")) {
                    commentObject.put("is_private", true);
                } else {
                    commentObject.put("is_public", true);
                }
                commentObject.put("event", id);
                // The timestamp is taken from AppConstant at save time, not supplied by the
                // caller.
                commentObject.put("created_on", AppConstant.getCurrentDateTime());
                commentObject.put("comment", comment);
                commentArray.put(commentObject);
                Log.d("Comment", commentArray.toString());
                values.put("comment_event", commentArray.toString());
            } else {
                JSONObject commentObject = new JSONObject();
                if (order.equals("is_private")) {
                    commentObject.put("is_private", true);
                } else {
                    commentObject.put("is_public", true);
                }
                commentObject.put("event", id);
                commentObject.put("created_on", AppConstant.getCurrentDateTime());
                commentObject.put("comment", comment);
                JSONArray commentArray = new JSONArray();
                commentArray.put(commentObject);
                Log.d("First Comment", commentArray.toString());
                values.put("comment_event", commentArray.toString());
            }


        } else {
            values.put("comment_event", getEventComment(id));
        }

        database.update("events", values, "eventId = ?", new String[]{id});

    }


    /**
     * Updates only the rating, leaving the comment history and the isRattingSynced flag as they
     * were.
     */
    public void setRating(String id, int rating) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("ratting", rating);
        database.update("events", values, "eventId = ?", new String[]{id});

    }

    /**
     * Empties the comment history and resets isRattingSynced to 0, which removes the row from
     * getRatingSyncedEventIds.
     */
    public void clearComment(String id) throws JSONException {

        ContentValues values = new ContentValues();
        values.put("comment_event", "");
        values.put("isRattingSynced", 0);

        database.update("events", values, "eventId = ?", new String[]{id});

    }

    /**
     * Ids of events whose rating was stored through saveRatingAndComment and not cleared since;
     * the caller must close the cursor.
     */
    public Cursor getRatingSyncedEventIds() {
        return database.query("events", new String[]{"eventId"}, "isRattingSynced=?", new String[]{"1"}, null, null, null);
    }

    /**
     * Scans all events in start-time order and parses each speakers column as a JSON array of
     * names. One item is built for every array position equal to speaker_name, so a name listed
     * twice in one event yields two items. setSlotPosition records that array index. Rows whose
     * speakers text is "[]" or fails to parse add nothing.
     */
    public ArrayList<EventDataItems> getEventsBySpeaker(String speaker_name) {
        ArrayList<EventDataItems> matchedSpeakers = new ArrayList<>();
        String selection = null;
        String[] select_columns = new String[]{"conferenceId", "eventId", "title", "address", "date", "startTime", "endTime", "newStartTime", "newEndTime", "isAttending", "isCancelled", "canAttend", "speakers"};
        String[] selectArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "startTime ASC ";
        Cursor cursor = database.query("events", select_columns, selection, selectArgs, groupBy, having, orderBy);

        String str_speakers;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            str_speakers = cursor.getString(12);
            // Skips parsing for the empty-list text.
            if (!str_speakers.equals("[]")) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(cursor.getString(12));
                } catch (Exception ignored) {
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            if (jsonArray.getString(i).equals(speaker_name)) {
                                EventDataItems item = new EventDataItems();
                                item.setType(1);
                                item.setConferenceId(cursor.getString(0));
                                item.setId(cursor.getString(1));
                                Log.d("title", cursor.getString(2));
                                item.setTitle(cursor.getString(2));
                                item.setAddress(cursor.getString(3));
                                item.setDate(cursor.getLong(4));
                                item.setStartTime(cursor.getLong(5));
                                item.setEndTime(cursor.getLong(6));
                                item.setNewStartTime(cursor.getLong(7));
                                item.setNewEndTime(cursor.getLong(8));
                                item.setAttending(cursor.getInt(9));
                                item.setStatus(cursor.getInt(10));
                                item.setBlocked(cursor.getInt(11));
                                item.setSlotPosition(i);
                                matchedSpeakers.add(item);


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }

            cursor.moveToNext();
        }
        for (int i = 0; i < matchedSpeakers.size(); i++) {
            Log.d("Adapter", "Item" + matchedSpeakers.get(i).getTitle());
        }
        return matchedSpeakers;

    }


}
