/*
 * Holds the query methods for the meals, speaker, category, answer, attachment and exhibitors
 * tables, all run on the inherited database field after open(). Most "save" methods first query by
 * id and then update or insert, while "insert" methods always add a row. Methods that return a
 * Cursor hand ownership to the caller, who must close it. The quiz methods keep question data in
 * the category and answer tables; on update they leave user progress columns untouched.
 */
package com.rallelin.wiroc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rallelin.wiroc.model.ExhibitorsData;

import java.util.ArrayList;

/**
 * This class holds all the sql queries which are concern with conference data
 * and no need to extra work on them at specific portion of code.
 * 
 * 
 */
public class CommonTables extends BaseDatabaseAdapter {
	/**
	 * Reassigned at the start of each insert or save, so its content only matters within that one
	 * call.
	 */
	ContentValues values;

	public CommonTables(Context context) {
		super(context);
	}

	/* meals queries started */

	static final String[] mealColumns = { "mealDate", "mealItem" };

	/**
	 * Always inserts, with no check for an existing mealId, so calling it twice for the same meal
	 * stores two rows.
	 */
	public void insertMeal(long dateInMiliseconds, String item, String mealtype, String mealId, String conJSON, long startDate, long endDate) {
		values = new ContentValues();
		Log.d("Meal Added", "Success--------------->" + item);
		values.put("mealDate", dateInMiliseconds);
		values.put("mealItem", item);
		values.put("mealType", mealtype);
		values.put("startDate", startDate);
		values.put("endDate", endDate);
		values.put("conference", conJSON);
		values.put("mealId", mealId);
		database.insert("meals", null, values);
	}

	/**
	 * Grouping by mealDate gives one row per distinct date. Rows dated 200, 100, 100 return 100
	 * then 200.
	 */
	public Cursor getMealDates() {
		String[] columns = { "mealDate" };
		return database.query("meals", columns, null, null, "mealDate", null, "mealDate" + " ASC ");
	}

	/**
	 * Not grouped, so a type listed for several items on the same date comes back once per item,
	 * ordered by startDate.
	 */
	public Cursor getMealTypes(long date) {
		String[] columns = { "mealType" };
		return database.query("meals", columns, "mealDate" + "=?", new String[] { String.valueOf(date) }, null, null, "startDate" + " ASC ");

	}

	/**
	 * The date is bound as its decimal string; SQLite's INTEGER column affinity lets it still
	 * match the stored number.
	 */
	public Cursor getMealItems(String type, long date) {
		final String[] columns = { "mealItem" };
		return database.query("meals", columns, "mealType" + "=? AND " + "mealDate" + "=?", new String[] { String.valueOf(type), String.valueOf(date) },
				null, null, null);
	}

	public Cursor findMeal(String mealId)
	{
		return database.rawQuery("SELECT " + "mealId" +
				" FROM " + "meals" + " WHERE " + "mealId" + "=?", new String[] { String.valueOf(mealId) });
	}
	/**
	 * The find cursor is closed here, and every row with the mealId is deleted.
	 */
	public void deleteMeal(String mealId)
	{
		Cursor cursor = findMeal(mealId);
		if (cursor.moveToFirst()) {
			database.delete("meals", "mealId" + "=?", // where clause
					new String[] { mealId }); // where params
		}
		cursor.close();
	}

	/* meals queries ended */

	/* speaker queries started */
	static final String[] speakerColumns = { "speakerData" };

	/**
	 * Inserts unconditionally; saveSpeaker is the variant that avoids duplicate speaker_id rows.
	 */
	public void insertSpeaker(String conJSON, String speakerId, String speakerData) {
		values = new ContentValues();
		values.put("conference", conJSON);
		values.put("speaker_id", speakerId);
		values.put("speakerData", speakerData);
		database.insert("speaker", null, values);
	}

	/**
	 * The update keys on speaker_id, so the id is added to the values only for the insert. On
	 * update, the conference and data columns are overwritten for every row with that id.
	 */
	public void saveSpeaker(String conJSON, String speakerId, String speakerData) {
		values = new ContentValues();
		values.put("conference", conJSON);
		values.put("speakerData", speakerData);
		Cursor cursor = database.query("speaker", speakerColumns, "speaker_id" + "=?", new String[] { speakerId }, null, null, null);

		if (cursor.moveToFirst()) {
			// speaker exists, update
			Log.d("In Update", "=====================>");
			database.update("speaker", values, "speaker_id" + " = ?", new String[] { speakerId });
		} else {
			// speaker does not exist, insert
			Log.d("In Insert", "--------------------->");
			values.put("speaker_id", speakerId);

			database.insert("speaker", null, values);
		}
		cursor.close();

	}

	public Cursor getSpeakers() {
		return database.query("speaker", speakerColumns, null, null, null, null, null);
	}

	public Cursor findSpeaker(String speakerId)
	{
		return database.rawQuery("SELECT " + "speaker_id" +
				" FROM " + "speaker" + " WHERE " + "speaker_id" + "=?", new String[] { String.valueOf(speakerId) });
	}

	/**
	 * Returns an empty string when no row has this id. With duplicate ids, only the first row's
	 * data is returned.
	 */
	public String getSpeakerData(String speakerId) {

		String data = "";

		Cursor cursor = database.rawQuery("SELECT * FROM " + "speaker" + " WHERE " + "speaker_id" + "=?", new String[] { String.valueOf(speakerId) });

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			// third column of the speaker table holds the speaker data
			data = cursor.getString(2);

		}

		return data;
	}

	/**
	 * The delete only runs when a match exists, and it removes every row with that speaker_id.
	 */
	public void deleteSpeaker(String speakerId)
	{
		if (findSpeaker(speakerId).moveToFirst()) {
			database.delete("speaker", "speaker_id" + "=?", // where clause
					new String[] { speakerId }); // where params
		}
	}
	/* speakers queries ended */

	/* categories queries started */
	static final String[] categoryColumns = { "category_data", "tatal_quetion", "attended_quiz", "answer_submit", "category_id", "total_time", "right_answer"};
	/**
	 * Used only to test whether a row exists, so one column is enough.
	 */
	static final String[] categoryIdColumn = {"category_id"};

	/**
	 * On update only the conference, id, data and question count are refreshed. The right_answer,
	 * attended_quiz, answer_submit and total_time columns are written only on first insert, so a
	 * re-sync keeps the user's quiz progress.
	 */
	public void saveCategory(String conJSON, String categoryId, String categoryData, int totalQuestion, int attendedQuiz, int answerSubmitted, int rightAnswer, int totalTime) {
		values = new ContentValues();
		values.put("conference", conJSON);
		values.put("category_id", categoryId);
		values.put("category_data", categoryData);
		values.put("tatal_quetion", totalQuestion);

		Cursor cursor = database.query("category", categoryIdColumn, "category_id" + "=?", new String[] { categoryId }, null, null, null);

		if (cursor.moveToFirst()) {
			// category exists update

			Log.d("Db Adapter", "Updated");
			database.update("category", values, "category_id" + " = ?", new String[] { categoryId });
		} else {
			// category does not exist add new

			Log.d("Db Adapter", "Added");
			values.put("right_answer", rightAnswer);
			values.put("attended_quiz", attendedQuiz);
			values.put("answer_submit", answerSubmitted);
			values.put("total_time", totalTime);
			database.insert("category", null, values);
		}
		cursor.close();
	}

	public Cursor getCategories() {
		return database.query("category", categoryColumns, null, null, null, null, null);
	}

	/**
	 * Counts by fetching every matching row; countAnswersForCategory gets the same number through
	 * COUNT(*).
	 */
	public int getAnswerCount(String category_id){
		Cursor cursor = database.rawQuery("SELECT * FROM " + "answer" + " WHERE " + "category_id" + "=?", new String[] { String.valueOf(category_id) });
		return cursor.getCount();
	}

	public Cursor getCategoryRow(String categoryId){
		return database.query("category", categoryColumns, "category_id" + "=?", new String[] {categoryId}, null, null, null);
	}

	public Cursor getAnswers(String category_id){
		final String[] columns ={"quetion_id", "quetion"};
		return database.query("answer", columns, "category_id" + "=?", new String[] {category_id}, null, null, null);
	}
	/**
	 * Overwrites all three progress values for the category; total_time is left unchanged.
	 */
	public void updateCategoryScore(String categoryId, int rightAnswer, int attendedQuiz, int answerSubmitted){
		ContentValues values = new ContentValues();
		values.put("right_answer", rightAnswer);
		values.put("attended_quiz", attendedQuiz);
		values.put("answer_submit", answerSubmitted);

		database.update("category", values, "category_id" + " = ?", new String[] { String.valueOf(categoryId) });
	}

	public void updateAttendedQuiz(String categoryId, int attendedQuiz) {
		ContentValues values = new ContentValues();
		values.put("attended_quiz", attendedQuiz);
		database.update("category", values, "category_id" + " = ?", new String[] { String.valueOf(categoryId) });
	}
	public Cursor findCategory(String categoryId)
	{
		return database.rawQuery("SELECT " + "category_id" +
				" FROM " + "category" + " WHERE " + "category_id" + "=?", new String[] { String.valueOf(categoryId) });
	}
	public void deleteCategory(String categoryId)
	{
		// Removes every category row with this id; answer rows for the category are not deleted.
		if (findCategory(categoryId).moveToFirst()) {
			database.delete("category", "category_id" + "=?", // where clause
					new String[] { categoryId }); // where params
		}
	}
	/* categories queries ended */

	/* answers queries started */
	public Cursor findAnswer(String question_id)
	{
		return database.rawQuery("SELECT " + "quetion_id" +
				" FROM " + "answer" + " WHERE " + "quetion_id" + "=?", new String[] { String.valueOf(question_id) });
	}

	/**
	 * Deletes by question id alone, so matching answers in every category are removed.
	 */
	public void deleteAnswer(String question_id)
	{
		if (findAnswer(question_id).moveToFirst()) {
			database.delete("answer", "quetion_id" + "=?", // where clause
					new String[] { question_id }); // where params
		}
	}

	/**
	 * Upserts on the pair category plus question. An update overwrites user_answer but keeps the
	 * stored is_right, while an insert sets both.
	 */
	public void saveAnswer(String categoryId, String questionId, String question, String answer, String answerData, String user_answer, String is_right) {
		values = new ContentValues();
		values.put("category_id", categoryId);
		values.put("quetion_id", questionId);
		values.put("quetion", question);
		values.put("answer", answer);
		values.put("answer_data", answerData);
		Cursor cursor = database.query("answer", categoryIdColumn, "category_id" + "=? AND " + "quetion_id" + "=?", new String[] { categoryId, questionId }, null, null, null);

		if (cursor.moveToFirst()) {
			// answer exists, update

			values.put("user_answer", user_answer);

			database.update("answer", values, "category_id" + "=? AND " + "quetion_id" + "=?", new String[] { categoryId, questionId });

		} else {
			// answer does not exist, insert

			values.put("user_answer", user_answer);
			values.put("is_right", is_right);

			database.insert("answer", null, values);
		}
		cursor.close();
	}

	/**
	 * On update neither user_answer nor is_right is written, so an answer the user already gave
	 * survives a re-sync. Only a new row takes the passed values.
	 */
	public void saveAnswerWithLog(String categoryId, String questionId, String question, String answer, String answerData, String user_answer, String is_right) {
		values = new ContentValues();
		values.put("category_id", categoryId);
		values.put("quetion_id", questionId);
		values.put("quetion", question);
		values.put("answer", answer);
		values.put("answer_data", answerData);
		Cursor cursor = database.query("answer", categoryIdColumn, "category_id" + "=? AND " + "quetion_id" + "=?", new String[] { categoryId, questionId }, null, null, null);

		if (cursor.moveToFirst()) {
			// answer exists, update
			Log.d("CommonTables" , "answer updated");
			database.update("answer", values, "category_id" + "=? AND " + "quetion_id" + "=?", new String[] { categoryId, questionId });

		} else {
			// answer does not exist, insert

			values.put("user_answer", user_answer);
			values.put("is_right", is_right);
			Log.d("CommonTables" , "answer added" + values.toString());
			database.insert("answer", null, values);
		}
		cursor.close();
	}

	/**
	 * The cursor's columns follow answerColumns, from category_id at index 0 to is_right at index
	 * 6.
	 */
	public Cursor getAnswerDetails(String categoryId) {
		return database.query("answer", answerColumns, "category_id" + "=?", new String[] { categoryId }, null, null, null);
	}

	public Cursor getCategoryDetails(String categoryId) {
		return database.query("category", categoryColumns , "category_id" + "=?", new String[] { categoryId }, null, null, null);
	}

	/**
	 * Matches on question id only, so the result is written to that question in every category.
	 */
	public void updateAnswerResult(String questionId, String user_answer, String is_right){
		ContentValues values = new ContentValues();
		values.put("user_answer", user_answer);
		values.put("is_right", is_right);
		database.update("answer", values, "quetion_id" + " = ?", new String[] { String.valueOf(questionId) });
	}

	/**
	 * Declared below its first use; as a static final field, it is still initialized before any
	 * method can run.
	 */
	static final String[] answerColumns = { "category_id", "quetion_id", "quetion", "answer", "answer_data", "user_answer", "is_right" };

	/* answers queries ended */

	/* attachment queries started */
	public void insertAttachment(String id, String name, String desc, String path, String file, String type, int progress, int is_downloaded){
		// Always inserts, so each call adds a new attachment row even when the attachment_id is
		// already stored.
		values = new ContentValues();
		values.put("attachment_id", id);
		values.put("attachment_name", name);
		values.put("attachment_desc", desc);
		values.put("attachment_path", path);
		values.put("attachment_file", file);
		values.put("attachment_type", type);
		values.put("attachment_progress", progress);
		values.put("is_downloaded", is_downloaded);

		database.insert("attachment", null, values);
	}

	public Cursor getAttachments(){
		return database.query("attachment", attachmentColumns, null, null, null, null, null);
	}

	/**
	 * Sets is_downloaded on every row with this attachment_id and leaves attachment_progress
	 * unchanged.
	 */
	public void markAttachmentDownloaded(String attachmentId, int downloaded){
		ContentValues values = new ContentValues();
		values.put("is_downloaded", downloaded);
		database.update("attachment", values, "attachment_id" + " = ?", new String[] { String.valueOf(attachmentId) });
	}

	static final String[] attachmentColumns = { "attachment_id", "attachment_name", "attachment_desc", "attachment_path", "attachment_file", "attachment_type", "attachment_progress", "is_downloaded" };

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst succeeds and a category with no
	 * answers returns 0.
	 */
	public int countAnswersForCategory(String categoryId){
		String rawQuery = "SELECT COUNT (*) FROM " + "answer" + " WHERE " + "category_id" + "=?";
		Cursor cursor = database.rawQuery(rawQuery, new String[] {String.valueOf(categoryId)});
		cursor.moveToFirst();

		return cursor.getInt(0);
	}
	//get values from database  for exhibitors

	static final String[] exhibitorColumns ={"id", "exhibitorName", "exhibitorDesc", "exhibitorImages", "exhibitorContact", "exhibitorUrl"};

	/**
	 * Returns an empty list when the table is empty. The id at column 0 is selected but never
	 * read.
	 */
	public ArrayList<ExhibitorsData> getExhibitors()
	{
		ArrayList<ExhibitorsData> exhibitorData = new ArrayList<ExhibitorsData>();
		Cursor  exhibitorcursor = database.query("exhibitors", exhibitorColumns, null, null, null, null, null);
		if(exhibitorcursor.getCount()>0)
		{
			exhibitorcursor.moveToFirst();
			while(!exhibitorcursor.isAfterLast())
			{
				ExhibitorsData exb_data = new ExhibitorsData();
				// Column 4, exhibitorContact, holds the product id.
				exb_data.setProductId(exhibitorcursor.getString(4));
				exb_data.setName(exhibitorcursor.getString(1));
				exb_data.setDescription(exhibitorcursor.getString(2));
				exb_data.setImages(exhibitorcursor.getString(3));
				exb_data.setUrl(exhibitorcursor.getString(5));

				exhibitorData.add(exb_data);
				exhibitorcursor.moveToNext();
			}
		}

		return exhibitorData;
	}

	//insert values in database for exhibitors
	public void insertExhibitor(String name, String desc, String images, String contact, String url)
	{
		// The id is left out so that AUTOINCREMENT assigns it.
		values = new ContentValues();
		values.put("exhibitorName", name);
		values.put("exhibitorDesc", desc);
		values.put("exhibitorImages", images);
		values.put("exhibitorContact", contact);
		values.put("exhibitorUrl", url);

		database.insert("exhibitors", null, values);
	}

	/**
	 * Unlike the base version, this keeps the sqlite_sequence entry, so AUTOINCREMENT ids for
	 * exhibitors or Conference continue above the last used value after a reset.
	 */
	@Override
	public void resetTable(String tableName) {
		database.execSQL("DELETE FROM " + tableName);
	}
}
