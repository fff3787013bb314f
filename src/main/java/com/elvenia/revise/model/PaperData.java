/*
 * Models one exam paper. It holds the paper's identity and timing strings, the time given,
 * difficulty and grade, an optional Subject and Topic, a completion flag, four lists of question
 * numbers (bookmarked, skipped, right, wrong) and the parsed Question objects. companion.parse
 * turns a JSONObject into an instance. Some keys are required and throw JSONException when
 * missing; the rest fall back to empty strings, -1, null or empty lists. The constructor rejects
 * null for every string and list, but subject and topic may be null. equals and hashCode compare
 * all eighteen fields, lists included by content.
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaperData  implements Serializable {
    /**
     * paperId is read from the JSON key "_id", and toString prints it under that label.
     */
    private String paperId;

    private String  startedAt;
    private  int timeGiven;
    private String mode;
    private String endingAt;
    private String  type;
    private String createdBy;
    private String createdAt;
    private int difficulty;
    private int grade;
    private Subject subject;
    private Topic topic;
    private boolean isCompleted;
    /**
     * The four Integer lists hold values read straight from JSON arrays. Their order and any
     * repeats are kept as received, and no check ties them to the question list.
     */
    private ArrayList<Integer> bookmarkedQuestions;
    private ArrayList<Integer> skippedQuestions;
    private ArrayList<Integer> correctlyAnswered;
    private ArrayList<Integer> incorrectlyAnswered;
    private ArrayList<Question> questions;

    /**
     * Returns the stored list itself, not a copy, so any change a caller makes alters this paper's
     * equals and hashCode.
     */
    public ArrayList<Integer> getBookmarkedQuestions() {
        return this.bookmarkedQuestions;
    }

    public ArrayList<Integer> getCorrectlyAnswered() {
        return this.correctlyAnswered;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public int getDifficulty() {
        return this.difficulty;
    }

    public String getEndingAt() {
        return this.endingAt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PaperData) {
                PaperData paperData = (PaperData) obj;
                // Two papers are equal only when all eighteen fields match. Lists are compared
                // element by element in order, so the same numbers in a different order count as
                // unequal.
                if (Intrinsics.areEqual(this.paperId, paperData.paperId) && Intrinsics.areEqual(this.startedAt, paperData.startedAt) && this.timeGiven == paperData.timeGiven && Intrinsics.areEqual(this.mode, paperData.mode) && Intrinsics.areEqual(this.endingAt, paperData.endingAt) && Intrinsics.areEqual(this.type, paperData.type) && Intrinsics.areEqual(this.createdBy, paperData.createdBy) && Intrinsics.areEqual(this.createdAt, paperData.createdAt) && this.difficulty == paperData.difficulty && this.grade == paperData.grade && Intrinsics.areEqual(this.subject, paperData.subject) && Intrinsics.areEqual(this.topic, paperData.topic) && this.isCompleted == paperData.isCompleted && Intrinsics.areEqual(this.bookmarkedQuestions, paperData.bookmarkedQuestions) && Intrinsics.areEqual(this.skippedQuestions, paperData.skippedQuestions) && Intrinsics.areEqual(this.correctlyAnswered, paperData.correctlyAnswered) && Intrinsics.areEqual(this.incorrectlyAnswered, paperData.incorrectlyAnswered) && Intrinsics.areEqual(this.questions, paperData.questions)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int getGrade() {
        return this.grade;
    }

    public String getMode() {
        return this.mode;
    }

    public ArrayList<Question> getQuestions() {
        return this.questions;
    }

    @Override
    public int hashCode() {
        String currentPaperId = this.paperId;
        // Starts at 0 so that a null incorrectlyAnswered list adds nothing to the hash.
        int incorrectHash = 0;
        int paperIdHash = currentPaperId != null ? currentPaperId.hashCode() : 0;
        String currentStartedAt = this.startedAt;
        int startedAtHash = currentStartedAt != null ? currentStartedAt.hashCode() : 0;
        int currentTimeGiven = this.timeGiven;
        String currentMode = this.mode;
        // Folds paperId, startedAt, timeGiven and mode, then multiplies by 31 ahead of the next
        // term. Each partial sum below ends the same way, so the next value can simply be added.
        int headHash = ((((((paperIdHash * 31) + startedAtHash) * 31) + currentTimeGiven) * 31) + (currentMode != null ? currentMode.hashCode() : 0)) * 31;
        String currentEndingAt = this.endingAt;
        int endingAtHash = currentEndingAt != null ? currentEndingAt.hashCode() : 0;
        String currentType = this.type;
        int typeHash = currentType != null ? currentType.hashCode() : 0;
        String currentCreatedBy = this.createdBy;
        int createdByHash = currentCreatedBy != null ? currentCreatedBy.hashCode() : 0;
        String currentCreatedAt = this.createdAt;
        int createdAtHash = currentCreatedAt != null ? currentCreatedAt.hashCode() : 0;
        int currentDifficulty = this.difficulty;
        int currentGrade = this.grade;
        Subject subject = this.subject;
        int subjectHash = subject != null ? subject.hashCode() : 0;
        Topic topic = this.topic;
        int topicHash = topic != null ? topic.hashCode() : 0;
        boolean completed = this.isCompleted;
        // Adds endingAt, type, createdBy, createdAt, difficulty and grade in that order. Nulls
        // count as 0, and overflow wraps.
        int middleHash = (((((((((((headHash + endingAtHash) * 31) + typeHash) * 31) + createdByHash) * 31) + createdAtHash) * 31) + currentDifficulty) * 31) + currentGrade) * 31;
        ArrayList<Integer> bookmarked = this.bookmarkedQuestions;
        // isCompleted counts as 1 or 0 and comes before subject and topic here, which is not the
        // field order. Changing this order changes every hash value but not equals.
        int tailHash = (((((((((((middleHash + (completed ? 1 : 0)) * 31) + subjectHash) * 31) + topicHash) * 31) + (bookmarked != null ? bookmarked.hashCode() : 0)) * 31) + (this.skippedQuestions != null ? this.skippedQuestions.hashCode() : 0)) * 31) + (this.correctlyAnswered != null ? this.correctlyAnswered.hashCode() : 0)) * 31;
        if (this.incorrectlyAnswered != null) {
            incorrectHash = this.incorrectlyAnswered.hashCode();
        }
        // For example, if tailHash were 10 and the incorrect list hashed to 2, this would be
        // (10+2)*31 = 372, and the questions hash is then added as the final term.
        int beforeQuestions = (tailHash + incorrectHash) * 31;
        ArrayList<Question> currentQuestions = this.questions;
        return beforeQuestions + (currentQuestions != null ? currentQuestions.hashCode() : 0);
    }

    public String getStartedAt() {
        return this.startedAt;
    }

    public Subject getSubject() {
        return this.subject;
    }

    public int getTimeGiven() {
        return this.timeGiven;
    }

    public Topic getTopic() {
        return this.topic;
    }

    public String getType() {
        return this.type;
    }

    public String getPaperId() {
        return this.paperId;
    }

    @Override
    public String toString() {
        return "PaperData(_id=" + this.paperId + ", startedAt=" + this.startedAt + ", timeGiven=" + this.timeGiven + ", mode=" + this.mode + ", endingAt=" + this.endingAt + ", type=" + this.type + ", createdBy=" + this.createdBy + ", createdAt=" + this.createdAt + ", difficulty=" + this.difficulty + ", grade=" + this.grade + ", subject=" + this.subject + ", topic=" + this.topic + ", isCompleted=" + this.isCompleted + ", bookmarkedQuestions=" + this.bookmarkedQuestions + ", skippedQuestions=" + this.skippedQuestions + ", correctlyAnswered=" + this.correctlyAnswered + ", incorrectlyAnswered=" + this.incorrectlyAnswered + ", questions=" + this.questions + ")";
    }

    /**
     * Strings and lists must not be null, while subject and topic are left unchecked because parse
     * passes null for them when they are absent. The lists are stored by reference, so the
     * caller's lists and this paper share the same objects.
     */
    public PaperData(String _id, String startedAt, int timeGiven, String mode, String endingAt, String type, String createdBy, String createdAt, int difficulty, int grade, Subject subject, Topic topic, boolean isCompleted, ArrayList<Integer> bookmarkedQuestions, ArrayList<Integer> skippedQuestions, ArrayList<Integer> correctlyAnswered, ArrayList<Integer> incorrectlyAnswered, ArrayList<Question> questions) {
        Intrinsics.checkParameterIsNotNull(_id, "_id");
        Intrinsics.checkParameterIsNotNull(startedAt, "startedAt");
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        Intrinsics.checkParameterIsNotNull(endingAt, "endingAt");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(createdBy, "createdBy");
        Intrinsics.checkParameterIsNotNull(createdAt, "createdAt");
        Intrinsics.checkParameterIsNotNull(bookmarkedQuestions, "bookmarkedQuestions");
        Intrinsics.checkParameterIsNotNull(skippedQuestions, "skippedQuestions");
        Intrinsics.checkParameterIsNotNull(correctlyAnswered, "correctlyAnswered");
        Intrinsics.checkParameterIsNotNull(incorrectlyAnswered, "incorrectlyAnswered");
        Intrinsics.checkParameterIsNotNull(questions, "questions");
        this.paperId = _id;
        this.startedAt = startedAt;
        this.timeGiven = timeGiven;
        this.mode = mode;
        this.endingAt = endingAt;
        this.type = type;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.difficulty = difficulty;
        this.grade = grade;
        this.subject = subject;
        this.topic = topic;
        this.isCompleted = isCompleted;
        this.bookmarkedQuestions = bookmarkedQuestions;
        this.skippedQuestions = skippedQuestions;
        this.correctlyAnswered = correctlyAnswered;
        this.incorrectlyAnswered = incorrectlyAnswered;
        this.questions = questions;
    }

    /**
     * The private constructor means the only instance is the static companion field.
     */
    public static final class PaperDataCompanion {
        private PaperDataCompanion() {
        }

        /**
         * Reads required and optional keys separately. "_id", "timeGiven", "mode", "type",
         * "difficulty" and "isCompleted" are read without a has check, so a missing one throws
         * JSONException and no paper is returned.
         */
        public PaperData parse(JSONObject jsonObject) throws JSONException {
            String startedAt;
            Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
            String id = jsonObject.getString("_id");
            String createdAt = "";
            // startedAt, createdAt, endingAt and createdBy each fall back to an empty string when
            // absent, which keeps the constructor's non-null checks from failing.
            if (jsonObject.has("startedAt")) {
                String startedAtValue = jsonObject.getString("startedAt");
                Intrinsics.checkExpressionValueIsNotNull(startedAtValue, "jsonObject.getString(\"startedAt\")");
                startedAt = startedAtValue;
            } else {
                startedAt = "";
            }
            if (jsonObject.has("createdAt")) {
                String createdAtValue = jsonObject.getString("createdAt");
                Intrinsics.checkExpressionValueIsNotNull(createdAtValue, "jsonObject.getString(\"createdAt\")");
                createdAt = createdAtValue;
            }
            int timeGiven = jsonObject.getInt("timeGiven");
            String mode = jsonObject.getString("mode");
            String endingAt = "";
            if (jsonObject.has("endingAt")) {
                String endingAtValue = jsonObject.getString("endingAt");
                Intrinsics.checkExpressionValueIsNotNull(endingAtValue, "jsonObject.getString(\"endingAt\")");
                endingAt = endingAtValue;
            }
            String type = jsonObject.getString("type");
            String createdBy = jsonObject.has("createdBy") ? jsonObject.getString("createdBy") : "";
            Intrinsics.checkExpressionValueIsNotNull(createdBy, "jsonObject.getString(\"createdBy\")");
            int difficulty = jsonObject.getInt("difficulty");
            // An absent grade is stored as -1, unlike difficulty, which must be present.
            int grade = jsonObject.has("grade") ? jsonObject.getInt("grade") : -1;
            Subject subject = null;
            // Any exception, whether a missing key, a value that is not an object, or a failure
            // inside Subject.Companion.parse, is swallowed, and subject stays null.
            try {
                JSONObject subjectJson = jsonObject.getJSONObject("subject");
                Intrinsics.checkExpressionValueIsNotNull(subjectJson, "jsonObject!!.getJSONObject(\"subject\")");
                subject = Subject.Companion.parse(subjectJson);
            } catch (Exception e) {
                // A missing or malformed subject leaves it null
            }
            // Unlike subject, a "topic" key that is present but does not hold an object makes
            // getJSONObject throw, and that error is not caught here.
            Topic topic = jsonObject.has("topic") ? new Topic(jsonObject.getJSONObject("topic")) : null;
            boolean completed = jsonObject.getBoolean("isCompleted");
            // Each of the four index lists starts empty, so an absent key gives an empty list
            // rather than null.
            ArrayList<Integer> bookmarked = new ArrayList<>();
            if (jsonObject.has("bookmarkedQuestions")) {
                JSONArray bookmarkedArray = jsonObject.getJSONArray("bookmarkedQuestions");
                int bookmarkedCount = bookmarkedArray.length();
                for (int index = 0; index < bookmarkedCount; index++) {
                    // getInt throws JSONException for an element that cannot be read as an int, so
                    // a single bad entry fails the whole parse.
                    bookmarked.add(Integer.valueOf(bookmarkedArray.getInt(index)));
                }
            }
            ArrayList<Integer> skipped = new ArrayList<>();
            if (jsonObject.has("skippedQuestions")) {
                JSONArray skippedArray = jsonObject.getJSONArray("skippedQuestions");
                int skippedCount = skippedArray.length();
                for (int index = 0; index < skippedCount; index++) {
                    skipped.add(Integer.valueOf(skippedArray.getInt(index)));
                }
            }
            ArrayList<Integer> correct = new ArrayList<>();
            if (jsonObject.has("correctlyAnswered")) {
                JSONArray correctArray = jsonObject.getJSONArray("correctlyAnswered");
                int correctCount = correctArray.length();
                for (int index = 0; index < correctCount; index++) {
                    correct.add(Integer.valueOf(correctArray.getInt(index)));
                }
            }
            ArrayList<Integer> incorrect = new ArrayList<>();
            if (jsonObject.has("incorrectlyAnswered")) {
                JSONArray incorrectArray = jsonObject.getJSONArray("incorrectlyAnswered");
                int incorrectCount = incorrectArray.length();
                for (int index = 0; index < incorrectCount; index++) {
                    incorrect.add(Integer.valueOf(incorrectArray.getInt(index)));
                }
            }
            // Each array element must be a JSON object, and its parsing is left to
            // Question.Companion.parse; elements are kept in array order.
            ArrayList<Question> questionList = new ArrayList<>();
            if (jsonObject.has("questions")) {
                JSONArray questionArray = jsonObject.getJSONArray("questions");
                int questionCount = questionArray.length();
                for (int index = 0; index < questionCount; index++) {
                    Question.Companion companion = Question.Companion;
                    JSONObject questionJson = questionArray.getJSONObject(index);
                    Intrinsics.checkExpressionValueIsNotNull(questionJson, "array.getJSONObject(i)");
                    questionList.add(companion.parse(questionJson));
                }
            }
            // These checks run only after all parsing is done, and they guard the three required
            // strings before they reach the constructor.
            Intrinsics.checkExpressionValueIsNotNull(id, "_id");
            Intrinsics.checkExpressionValueIsNotNull(mode, "mode");
            Intrinsics.checkExpressionValueIsNotNull(type, "type");
            return new PaperData(id, startedAt, timeGiven, mode, endingAt, type, createdBy, createdAt, difficulty, grade, subject, topic, completed, bookmarked, skipped, correct, incorrect, questionList);
        }
    }

    /**
     * The single shared parser; callers use PaperData.companion.parse(jsonObject).
     */
    public static final PaperData.PaperDataCompanion companion = new PaperData.PaperDataCompanion();
}
