/*
 * Holds one quiz or poll category read from the category table, built once through the constructor
 * and read back through getters. Only the id, the category JSON and the attended flag have
 * getters; the class stores the remaining counts and the time without exposing them.
 */
package com.rallelin.wiroc.model;

/**
 * One quiz/poll category row: its id, the category JSON, the number of questions and the
 * attended/submitted flags and total time from the category table.
 */
public class QuetionAnswerData {

    private String categoryId;
    private String jsonData;
    private int questionCount;
    private int attended;
    private int submitted;
    private int totalTime;

    public QuetionAnswerData(String categoryId, String jsonData, int questionCount, int attended,
                             int submitted, int totalTime) {
        this.categoryId = categoryId;
        this.jsonData = jsonData;
        this.questionCount = questionCount;
        this.attended = attended;
        this.submitted = submitted;
        this.totalTime = totalTime;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getJsonData() {
        return jsonData;
    }

    public int getAttended() {
        return attended;
    }

}
