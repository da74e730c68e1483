/*
 * Keeps the "delegates" table as a local copy of a member list: saveMembers replaces every row in
 * one transaction, and getMembers reads them back sorted by name. Both use the same six-field
 * order of name, contact, email, image, education and contact1. The positional insert relies on
 * that order matching the table's columns.
 */
package com.rallelin.wiroc.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.rallelin.wiroc.model.MemberListItem;

import java.util.ArrayList;

public class MembersDbAdapter extends BaseDatabaseAdapter {
    /**
     * getMembers reads each field by its index 0 to 5 in this projection.
     */
    static final String[] memberColumns = new String[]{"name", "contact","email","image","education","contact1"};

    public MembersDbAdapter(Context context) {
        super(context);
    }

    /**
     * Counts stored members by querying the six member columns.
     */
    public int getMemberCount() {
        Cursor cursor = database.query("delegates", memberColumns, null, null, null, null, null);
        return cursor.getCount();
    }



    /**
     * Opens the database, deletes all members and inserts the list within one transaction, then
     * ends the transaction and closes in finally. A failed open is only printed. bindString
     * rejects null, so every field of every item must be non-null.
     */
    public void saveMembers(ArrayList<MemberListItem> list) {

        try {
            open();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // VALUES has no column list, so parameters 1 to 6 fill the table's columns in their
        // declared order.
        SQLiteStatement stmt = database.compileStatement("INSERT INTO delegates VALUES (?,?,?,?,?,?)");

        database.beginTransaction();
        try {
            // The delete is part of the transaction, so a failed insert keeps the stored members.
            deleteAllMembers();

            for (int i = 0; i < list.size(); i++) {
                stmt.clearBindings();
                stmt.bindString(1, list.get(i).getName());
                stmt.bindString(2, list.get(i).getCell());
                stmt.bindString(3, list.get(i).getEmail());
                stmt.bindString(4, list.get(i).getImage());
                stmt.bindString(5, list.get(i).getDesignation());
                stmt.bindString(6, list.get(i).getCell2());
                stmt.execute();
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close();
        }
    }


    public ArrayList<MemberListItem> getMembers() {
        ArrayList<MemberListItem> list = new ArrayList<>();

        String orderBy = "name ASC ";
        Cursor cursor = database.query("delegates", memberColumns, null, null, null, null, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MemberListItem item = new MemberListItem();

            item.setName(cursor.getString(0));
            item.setCell(cursor.getString(1));
            item.setEmail(cursor.getString(2));
            item.setImage(cursor.getString(3));
            item.setDesignation(cursor.getString(4));
            item.setCell2(cursor.getString(5));


            list.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Removes every row; saveMembers calls it inside its transaction.
     */
    public void deleteAllMembers() {
        database.execSQL("DELETE FROM " + "delegates");
    }
}
