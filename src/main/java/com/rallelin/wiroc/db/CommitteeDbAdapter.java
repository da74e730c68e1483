/*
 * Reads and writes committee members in the committee table. saveMembers opens and closes the
 * database itself and replaces the whole table inside one transaction. The other methods use the
 * inherited database field, so open() must have been called first. getMembers and saveMember map a
 * MemberListItem to and from the seven columns in a fixed order.
 */
package com.rallelin.wiroc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.rallelin.wiroc.model.MemberListItem;

import java.util.ArrayList;

public class CommitteeDbAdapter extends BaseDatabaseAdapter {
	public CommitteeDbAdapter(Context context) {
		super(context);
	}

	/**
	 * getMembers reads columns by position, so this order (name, contact, email, image, education,
	 * contact1, id) must match its getString indexes.
	 */
	static final String[] columns ={"Committeename", "Committeecontact", "Committeeemail", "Committeeimage", "Committeeeducation", "Committeecontact1", "CommitteeId"};
	public int getCommitteeCount() {
		Cursor committee=database.query("committee", columns, null, null, null, null, null);
		int count = committee.getCount();
		committee.close();
		return count;

	}
	/**
	 * If open() throws, the error is only printed and the method goes on with the previous
	 * database handle. bindString throws on null, so each member must have all seven fields set.
	 * The exception ends the transaction without committing and leaves the old rows in place.
	 */
	public void saveMembers(ArrayList<MemberListItem> members_data) {
		Log.d("CommitteeDbAdapter","Inserted Data");
		try {
			open();
		}catch (Exception e){
			e.printStackTrace();
		}
		// The VALUES form binds by position, so bind index 5 (designation) lands in
		// Committeeeducation and index 6 (cell2) in Committeecontact1, following the table's
		// column order.
		String INSERT_QUERY="INSERT INTO committee VALUES (?,?,?,?,?,?,?)";
		SQLiteStatement statement=database.compileStatement(INSERT_QUERY);

		// A single transaction makes the clearing and all inserts commit together as one write.
		database.beginTransaction();
		try {
			clearTable();
			for (int i = 0; i < members_data.size(); i++){
				statement.clearBindings();
				statement.bindString(1,members_data.get(i).getName());
				statement.bindString(2,members_data.get(i).getCell());
				statement.bindString(3,members_data.get(i).getEmail());
				statement.bindString(4,members_data.get(i).getImage());
				statement.bindString(5, members_data.get(i).getDesignation());
				statement.bindString(6, members_data.get(i).getCell2());
				statement.bindString(7, members_data.get(i).getId());
				statement.execute();
			}

			database.setTransactionSuccessful();
		} finally {
			// close() runs after endTransaction even when an insert fails, so the helper opened at
			// the start is always released.
			database.endTransaction();
			close();
		}
	}

	/**
	 * Returns an empty list for an empty table. On an empty cursor, moveToFirst leaves it after
	 * the last row, so the loop body never runs.
	 */
	public ArrayList<MemberListItem> getMembers() {
		ArrayList<MemberListItem> members = new ArrayList<MemberListItem>();
		Cursor committee_cursor = database.query("committee", columns, null, null, null, null, null);
		committee_cursor.moveToFirst();
		while (!committee_cursor.isAfterLast()) {
			MemberListItem member_item = new MemberListItem();
			member_item.setName(committee_cursor.getString(0));
			member_item.setCell(committee_cursor.getString(1));
			member_item.setEmail(committee_cursor.getString(2));
			member_item.setImage(committee_cursor.getString(3));
			member_item.setDesignation(committee_cursor.getString(4));
			member_item.setCell2(committee_cursor.getString(5));
			member_item.setId(committee_cursor.getString(6));



			members.add(member_item);
			committee_cursor.moveToNext();
		}

		committee_cursor.close();
		return members;
	}
	/**
	 * Updates every row with this CommitteeId if one exists, otherwise inserts a new row. The
	 * update sets all seven columns, including the id itself.
	 */
	public void saveMember(String comm_name, String comm_contact, String comm_contact1, String comm_email, String comm_education, String comm_image, String comm_id)
	{
		ContentValues cv = new ContentValues();
		cv.put("Committeename", comm_name);
		cv.put("Committeecontact", comm_contact);
		cv.put("Committeeemail", comm_email);
		cv.put("Committeeimage", comm_image);
		cv.put("Committeeeducation", comm_education);
		cv.put("Committeecontact1", comm_contact1);
		cv.put("CommitteeId", comm_id);
		Cursor cursor = findMember(comm_id);
		if(cursor.moveToFirst()) {
			// member exists, update
			database.update("committee", cv, "CommitteeId = ?", new String[] { String.valueOf(comm_id) });
		} else {
			Log.d("CommitteeDbAdapter","Inserted");
			database.insert("committee", null, cv);
		}

	}
	/**
	 * Returns an open cursor over matching ids; the caller owns it and must close it.
	 */
	public Cursor findMember(String comm_id)
	{
		return database.rawQuery("SELECT " + "CommitteeId" +
				" FROM " + "committee" + " WHERE " + "CommitteeId" + "=?", new String[] { String.valueOf(comm_id) });
	}
	/**
	 * The delete only runs when at least one row matches, and it removes every row with that id.
	 */
	public void deleteMember(String comm_id)
	{
		if (findMember(comm_id).moveToFirst()) {
			database.delete("committee", "CommitteeId" + "=?", // where clause
					new String[] { comm_id}); // where params
		}
	}
	/**
	 * Unlike resetTable, this does not touch sqlite_sequence; the committee table has no
	 * AUTOINCREMENT column, so there is nothing to reset.
	 */
	public void clearTable(){
		Log.d("CommitteeDbAdapter", "Table Reset");
		database.execSQL("DELETE FROM committee");
	}
}
