/*
 * Holds one question read from a JSON object: its id, flags, the user's chosen answer, the body
 * and instruction with their images, the correct and wrong answer lists, an explanation and a
 * topic. Companion.parse reads required keys with throwing getters and optional ones with
 * defaults, then hands all values to the constructor. The constructor rejects null for the id,
 * body, instruction text and both answer lists. Only bookmarked and chosenAnswer can change
 * afterwards, and both take part in equals and hashCode with every other field.
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Question implements Serializable {
    /**
     * The shared parser instance, reached as Question.Companion.
     */
    public static final Companion Companion = new Companion();


    private String questionId;
    private boolean standalone;
    private boolean bookmarked;
    private boolean skipped;
    /**
     * Null when the JSON has no chosenAnswer or when it cannot be built.
     */
    private ChosenAnswer chosenAnswer;
    /**
     * Read with getInt in parse, so a missing or non-numeric value makes parsing fail.
     */
    private int typeOfQuestion;
    private String timeAdded;
    private QuestionExplanation explanation;
    private String questionBody;
    /**
     * Both image fields are null when their key is absent or holds the text "null"; otherwise they
     * keep the raw string.
     */
    private String questionImage;
    private String instructionText;
    private String instructionImage;
    /**
     * Both answer lists are non-null: the constructor checks them, and parse substitutes empty
     * lists for absent keys.
     */
    private ArrayList<Answer> correctAnswers;
    private ArrayList<Answer> wrongAnswers;
    private Topic topic;

    /**
     * The Intrinsics checks throw for a null argument, and the error for questionId names it _id.
     * The lists are stored as given, not copied.
     */
    public Question(String questionId, boolean standalone, boolean bookmarked, boolean skipped, ChosenAnswer chosenAnswer, int typeOfQuestion, String timeAdded, QuestionExplanation explanation, String questionBody, String questionImage, String instructionText, String instructionImage, ArrayList<Answer> correctAnswers, ArrayList<Answer> wrongAnswers, Topic topic) {
        Intrinsics.checkNotNullParameter(questionId, "_id");
        Intrinsics.checkNotNullParameter(questionBody, "questionBody");
        Intrinsics.checkNotNullParameter(instructionText, "instructionText");
        Intrinsics.checkNotNullParameter(correctAnswers, "correctAnswers");
        Intrinsics.checkNotNullParameter(wrongAnswers, "wrongAnswers");
        this.questionId = questionId;
        this.standalone = standalone;
        this.bookmarked = bookmarked;
        this.skipped = skipped;
        this.chosenAnswer = chosenAnswer;
        this.typeOfQuestion = typeOfQuestion;
        this.timeAdded = timeAdded;
        this.explanation = explanation;
        this.questionBody = questionBody;
        this.questionImage = questionImage;
        this.instructionText = instructionText;
        this.instructionImage = instructionImage;
        this.correctAnswers = correctAnswers;
        this.wrongAnswers = wrongAnswers;
        this.topic = topic;
    }

    public final ChosenAnswer getChosenAnswer() {
        return this.chosenAnswer;
    }

    public final ArrayList<Answer> getCorrectAnswers() {
        return this.correctAnswers;
    }

    public final QuestionExplanation getExplanation() {
        return this.explanation;
    }

    public final String getInstructionImage() {
        return this.instructionImage;
    }

    public final String getInstructionText() {
        return this.instructionText;
    }

    @Override
    public boolean equals(Object other) {
        // Compares all fifteen fields, including the mutable bookmarked flag and chosenAnswer, so
        // setting either can change whether two questions are equal.
        if (this != other) {
            if (other instanceof Question) {
                Question question = (Question) other;
                if (Intrinsics.areEqual(this.questionId, question.questionId)
                        && this.standalone == question.standalone
                        && this.bookmarked == question.bookmarked
                        && this.skipped == question.skipped
                        && Intrinsics.areEqual(this.chosenAnswer, question.chosenAnswer)
                        && this.typeOfQuestion == question.typeOfQuestion
                        && Intrinsics.areEqual(this.timeAdded, question.timeAdded)
                        && Intrinsics.areEqual(this.explanation, question.explanation)
                        && Intrinsics.areEqual(this.questionBody, question.questionBody)
                        && Intrinsics.areEqual(this.questionImage, question.questionImage)
                        && Intrinsics.areEqual(this.instructionText, question.instructionText)
                        && Intrinsics.areEqual(this.instructionImage, question.instructionImage)
                        && Intrinsics.areEqual(this.correctAnswers, question.correctAnswers)
                        && Intrinsics.areEqual(this.wrongAnswers, question.wrongAnswers)
                        && Intrinsics.areEqual(this.topic, question.topic)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final String getQuestionBody() {
        return this.questionBody;
    }

    public final String getQuestionImage() {
        return this.questionImage;
    }

    public final Topic getTopic() {
        return this.topic;
    }

    @Override
    public int hashCode() {
        // Uses the same 31-based fold as equals and over the same fields. Toggling bookmarked from
        // false to true adds 1 at its step, which is then multiplied by 31 twelve times, so the
        // hash shifts by 31 to the 12th power, wrapped to int.
        int result = (this.questionId != null ? this.questionId.hashCode() : 0) * 31;
        result = (result + (this.standalone ? 1 : 0)) * 31;
        result = (result + (this.bookmarked ? 1 : 0)) * 31;
        result = (result + (this.skipped ? 1 : 0)) * 31;
        result = (result + (this.chosenAnswer != null ? this.chosenAnswer.hashCode() : 0)) * 31;
        result = (result + this.typeOfQuestion) * 31;
        result = (result + (this.timeAdded != null ? this.timeAdded.hashCode() : 0)) * 31;
        result = (result + (this.explanation != null ? this.explanation.hashCode() : 0)) * 31;
        result = (result + (this.questionBody != null ? this.questionBody.hashCode() : 0)) * 31;
        result = (result + (this.questionImage != null ? this.questionImage.hashCode() : 0)) * 31;
        result = (result + (this.instructionText != null ? this.instructionText.hashCode() : 0)) * 31;
        result = (result + (this.instructionImage != null ? this.instructionImage.hashCode() : 0)) * 31;
        result = (result + (this.correctAnswers != null ? this.correctAnswers.hashCode() : 0)) * 31;
        result = (result + (this.wrongAnswers != null ? this.wrongAnswers.hashCode() : 0)) * 31;
        return result + (this.topic != null ? this.topic.hashCode() : 0);
    }

    public final ArrayList<Answer> getWrongAnswers() {
        return this.wrongAnswers;
    }

    public final String getQuestionId() {
        return this.questionId;
    }

    public final boolean isBookmarked() {
        return this.bookmarked;
    }

    /**
     * Changes equals and hashCode results, so avoid calling this on a question stored in a
     * hash-based collection.
     */
    public final void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    /**
     * Accepts null to clear the choice; like bookmarked, this value takes part in equals and
     * hashCode.
     */
    public final void setChosenAnswer(ChosenAnswer chosenAnswer) {
        this.chosenAnswer = chosenAnswer;
    }

    @Override
    public String toString() {
        // The labels use the JSON key names, such as _id and isStandalone, rather than the field
        // names.
        return "Question(_id=" + this.questionId + ", isStandalone=" + this.standalone + ", isBookmarked="
                + this.bookmarked + ", isSkipped=" + this.skipped + ", chosenAnswer=" + this.chosenAnswer
                + ", typeOfQuestion=" + this.typeOfQuestion + ", timeAdded=" + this.timeAdded + ", explanation="
                + this.explanation + ", questionBody=" + this.questionBody + ", questionImage=" + this.questionImage
                + ", instructionText=" + this.instructionText + ", instructionImage=" + this.instructionImage
                + ", correctAnswers=" + this.correctAnswers + ", wrongAnswers=" + this.wrongAnswers + ", topic="
                + this.topic + ")";
    }

    public static final class Companion {
        private Companion(){}

        /**
         * Throws JSONException when _id, isStandalone, typeOfQuestion, questionBody or
         * instructionText is missing. Only chosenAnswer is guarded by a try. Errors while reading
         * the explanation, the answer arrays or the topic are not caught and end the whole parse.
         */
        public final Question parse(JSONObject json) throws JSONException {
            ChosenAnswer chosenAnswer;
            QuestionExplanation explanation;
            String questionImage;
            String instructionImage;
            ArrayList<Answer> correctAnswers;
            ArrayList<Answer> wrongAnswers;
            Topic topic;
            Intrinsics.checkNotNullParameter(json, "json");
            String questionId = json.getString("_id");
            boolean standalone = json.getBoolean("isStandalone");
            boolean skipped = false;
            // Absent flags default to false.
            boolean bookmarked = json.has("isBookmarked") ? json.getBoolean("isBookmarked") : false;
            if (json.has("isSkipped")) {
                skipped = json.getBoolean("isSkipped");
            }
            try {
                // Any exception, whether chosenAnswer is not an object or ChosenAnswer cannot
                // build from it, leaves the choice null instead of failing the question.
                if (json.has("chosenAnswer")) {
                    JSONObject chosenAnswerObject = json.getJSONObject("chosenAnswer");
                    chosenAnswer = new ChosenAnswer(chosenAnswerObject);
                } else {
                    chosenAnswer = null;
                }
            } catch (Exception e) {
                chosenAnswer = null;
            }
            int typeOfQuestion = json.getInt("typeOfQuestion");
            // Stays null when the key is absent.
            String timeAdded = json.has("timeAdded") ? json.getString("timeAdded") : null;
            if (json.has("explanation")) {
                QuestionExplanation.Companion parser = QuestionExplanation.Companion;
                JSONObject explanationObject = json.getJSONObject("explanation");
                Intrinsics.checkNotNullExpressionValue(explanationObject, "json.getJSONObject(\"explanation\")");
                explanation = parser.parse(explanationObject);
            } else {
                explanation = null;
            }
            String questionBody = json.getString("questionBody");
            // The server may send the literal text "null" for a missing image.
            String questionImageValue = json.has("questionImage") ? json.getString("questionImage") : null;
            // For example, "img.png" is kept, "null" becomes null, and an absent key is already
            // null.
            if (questionImageValue == null || !Intrinsics.areEqual(questionImageValue, "null")) {
                questionImage = questionImageValue;
            } else {
                questionImage = null;
            }
            String instructionText = json.getString("instructionText");
            String instructionImageValue = json.has("instructionImage") ? json.getString("instructionImage") : null;
            // Applies the same rule as for questionImage, with the test written the other way
            // round.
            if (instructionImageValue != null && Intrinsics.areEqual(instructionImageValue, "null")) {
                instructionImage = null;
            } else {
                instructionImage = instructionImageValue;
            }
            // Absent answer arrays become empty lists, which meets the constructor's non-null
            // requirement.
            if (json.has("correctAnswers")) {
                Answer.AnswerParser parser = Answer.Companion;
                JSONArray correctArray = json.getJSONArray("correctAnswers");
                Intrinsics.checkNotNullExpressionValue(correctArray, "json.getJSONArray(\"correctAnswers\")");
                correctAnswers = parser.parseList(correctArray);
            } else {
                correctAnswers = new ArrayList<>();
            }
            if (json.has("wrongAnswers")) {
                Answer.AnswerParser parser = Answer.Companion;
                JSONArray wrongArray = json.getJSONArray("wrongAnswers");
                Intrinsics.checkNotNullExpressionValue(wrongArray, "json.getJSONArray(\"wrongAnswers\")");
                wrongAnswers = parser.parseList(wrongArray);
            } else {
                wrongAnswers = new ArrayList<>();
            }
            if (json.has("topic")) {
                JSONObject topicObject = json.getJSONObject("topic");
                topic = new Topic(topicObject);
            } else {
                topic = null;
            }
            // A missing required key has already thrown JSONException above; these checks only
            // guard the values passed on to the constructor.
            Intrinsics.checkNotNullExpressionValue(questionId, "_id");
            Intrinsics.checkNotNullExpressionValue(questionBody, "questionBody");
            Intrinsics.checkNotNullExpressionValue(instructionText, "instructionText");
            return new Question(questionId, standalone, bookmarked, skipped, chosenAnswer, typeOfQuestion, timeAdded, explanation, questionBody, questionImage, instructionText, instructionImage, correctAnswers, wrongAnswers, topic);
        }

    }

}
