/*
 * Opens the app's single SQLite database and creates its eleven tables on first use; subclasses
 * add per-table queries on top. Callers construct an adapter, call open() to get a writable handle
 * in database, run queries, then close(). Every query method in the subclasses reads the database
 * field, so it must follow open(). The context is stored in a static field, so it is shared by all
 * adapters.
 */
package com.rallelin.wiroc.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

/**
 * This class is responsible to manage all the operation related to database
 * like connection,reset table and delete table etc.
 * 
 */

public class BaseDatabaseAdapter {
	public DbHelper dbHelper;
	public SQLiteDatabase database;
	/**
	 * Static, so every new adapter overwrites the context used by all adapters' later open()
	 * calls.
	 */
	public static Context context;
	public BaseDatabaseAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new helper on each call and asks it for a writable database, which triggers
	 * onCreate when the database file does not exist yet. Returns this so calls can be chained,
	 * e.g. new CommonTables(ctx).open().
	 */
	public BaseDatabaseAdapter open() throws SQLException {
		dbHelper = new DbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Relies on open() having set dbHelper; closing the helper also closes the database it handed
	 * out.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Deletes every row, then removes the table's sqlite_sequence entry so an AUTOINCREMENT id
	 * restarts at 1 on the next insert. The name is concatenated into the SQL text, so it must be
	 * an exact table name.
	 */
	public void resetTable(String tableName) {
		database.execSQL("DELETE FROM " + tableName);
		database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = " + "'" + tableName + "'");
	}

	/**
	 * Opens the database named "Wiroc2015" at schema version 1. onCreate runs only for a new
	 * database file, so changes to these CREATE statements reach existing installs only through
	 * onUpgrade.
	 */
	public static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, "Wiroc2015", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all eleven tables in one pass; the order does not matter because no table
			// references another.
			createConferenceTable(db);
			createCommunityTable(db);
			createSpeakerTable(db);
			createDelegatesTable(db);
			createMealsTable(db);
			createEventsTable(db);
			createCategoryTable(db);
			createAnswerTable(db);
			createAttachmentTable(db);
			createExhibitorsTable(db);
			createCommitteeTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		//Create table exhibitors
		private void createExhibitorsTable(SQLiteDatabase db) {
			// The id is assigned by AUTOINCREMENT. CommonTables reads these columns by index, in
			// the order id, name, description, images, contact, url.
			String createExhibitorsSql = "CREATE TABLE " + "exhibitors" + "(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"exhibitorName TEXT," +
					"exhibitorDesc TEXT," +
					"exhibitorImages TEXT," +
					"exhibitorContact TEXT," +
					"exhibitorUrl TEXT" +
					")";
			db.execSQL(createExhibitorsSql);
		}

		private void createDelegatesTable(SQLiteDatabase db) {
			// No key or uniqueness constraint, so inserting the same delegate twice stores two
			// rows.
			String createDelegatesSql = "CREATE TABLE " + "delegates" + "(" +
					"name TEXT," +
					"contact TEXT," +
					"email TEXT," +
					"image TEXT," +
					"education TEXT," +
					"contact1 TEXT" +
					")";

			db.execSQL(createDelegatesSql);
		}
		private void createCommitteeTable(SQLiteDatabase db) {
			// All seven columns are TEXT and there is no key. CommitteeDbAdapter inserts with
			// positional placeholders, so this column order must match its bind indexes 1 to 7.
			String createCommitteeSql = "CREATE TABLE " + "committee" + "(" +
					"Committeename TEXT," +
					"Committeecontact TEXT," +
					"Committeeemail TEXT," +
					"Committeeimage TEXT," +
					"Committeeeducation TEXT," +
					"Committeecontact1 TEXT," +
					"CommitteeId TEXT" +
					")";

			db.execSQL(createCommitteeSql);
		}

		private void createConferenceTable(SQLiteDatabase db) {
			// One of the two AUTOINCREMENT tables, which is why sqlite_sequence exists for
			// resetTable to clear.
			String createConferenceSql = "CREATE TABLE " + "Conference" + "(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"conferenceData TEXT," +
					"identifier TEXT ," +
					"startDate INTEGER ," +
					"endDate INTEGER " +
					")";

			db.execSQL(createConferenceSql);
		}

		private void createCommunityTable(SQLiteDatabase db) {
			String createCommunitySql = "CREATE TABLE " + "community" + "(" +
					"communityId TEXT," +
					"conference TEXT," +
					"communityData TEXT " +
					")";

			db.execSQL(createCommunitySql);
		}

		private void createSpeakerTable(SQLiteDatabase db) {
			// speakerData is the third column, which CommonTables.getSpeakerData reads by index 2
			// from a SELECT *.
			String createSpeakerSql = "CREATE TABLE " + "speaker" + "(" + "conference TEXT," + "speaker_id TEXT," + "speakerData TEXT " + ")";

			db.execSQL(createSpeakerSql);
		}

		private void createMealsTable(SQLiteDatabase db) {
			// mealDate holds a time in milliseconds. Meal dates are grouped on it, and meal types
			// on a date are ordered by startDate.
			String createMealSql = "CREATE TABLE " + "meals" + "(" +
					"conference TEXT," +
					"mealId TEXT, " +
					"mealItem TEXT," +
					"mealPrice TEXT," +
					"mealType TEXT," +
					"startDate INTEGER," +
					"endDate INTEGER," +
					"mealDate INTEGER " +
					")";

			db.execSQL(createMealSql);
		}
		// create table events in db
		private void createEventsTable(SQLiteDatabase db) {
			// Dates and times are stored as INTEGER values, and flag columns such as isCancelled
			// and isSynced are also INTEGER.
			String createEventsSql = "CREATE TABLE " + "events" + "(" +
					"conferenceId TEXT," +
					"eventId TEXT, " +
					"title TEXT, " +
					"date INTEGER, " +
					"startTime INTEGER, " +
					"endTime INTEGER, " +
					"desc TEXT, " +
					"image TEXT, " +
					"address TEXT, " +
					"speakers TEXT, " +
					"newStartTime INTEGER, " +
					"newEndTime INTEGER, " +
					"note TEXT, " +
					"isCancelled INTEGER, " +
					"canAttend INTEGER, " +
					"isAttending INTEGER, " +
					"isSynced INTEGER, " +
					"calendarId INTEGER, " +
					"link TEXT, " +
					"address_id TEXT, " +
					"ratting INTEGER, " +
					"comment_event TEXT, " +
					"isRattingSynced INTEGER " +
					")";
			db.execSQL(createEventsSql);
		}
		// create table categories for questions
		public void createCategoryTable(SQLiteDatabase db) {
			// The column name tatal_quetion is spelled this way in every query that uses it, so
			// any rename must change them all together.
			String createCategoryTable = "CREATE TABLE " + "category" + "(" +
					"category_id TEXT," +
					"conference TEXT," +
					"category_data TEXT," +
					"tatal_quetion INTEGER," +
					"attended_quiz INTEGER," +
					"right_answer INTEGER," +
					"total_time INTEGER, " +
					"answer_submit INTEGER" +
					")";
			db.execSQL(createCategoryTable);
		}
		// create table answer for questions
		public void createAnswerTable(SQLiteDatabase db) {
			// Rows are keyed in practice by the pair category_id plus quetion_id, which
			// CommonTables uses to decide between update and insert.
			String createAnswerTable = "CREATE TABLE " + "answer" + "(" +
					"category_id TEXT," +
					"quetion_id TEXT," +
					"quetion TEXT," +
					"answer TEXT," +
					"answer_data TEXT," +
					"user_answer TEXT, " +
					"is_right TEXT" +
					")";
			db.execSQL(createAnswerTable);
		}

		public void createAttachmentTable(SQLiteDatabase db){
			// attachment_progress and is_downloaded are integers; is_downloaded is updated by
			// attachment_id.
			String createAttachmentTable = "CREATE TABLE " + "attachment" + "(" +
					"attachment_id TEXT," +
					"attachment_name TEXT," +
					"attachment_desc TEXT," +
					"attachment_path TEXT," +
					"attachment_file TEXT," +
					"attachment_type TEXT," +
					"attachment_progress INTEGER, " +
					"is_downloaded INTEGER" +
					")";
			db.execSQL(createAttachmentTable);
		}
	}

}
