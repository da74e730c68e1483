package com.rallelin.wiroc.QuetionAnswer;

/**
 * The "Quiz & Polls" section opened from the dashboard. QuestionAnswerFragment is that screen;
 * QuestionAnswerAdapter reaches its static views, so this must be that class.
 */
public class QAFrag extends QuestionAnswerFragment {
}
