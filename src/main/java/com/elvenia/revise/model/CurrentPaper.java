/*
 * Describes a paper through a mode, id, type, start and end strings, an optional Subject and
 * Topic, and a grade. CurrentPaperParser.parse builds one from a JSON object, and only "_id"
 * decides whether a paper is returned at all. Every other key falls back to "", null or -1 when
 * absent. Subject and topic objects are handed to Subject.Companion.parse and
 * Topic.factory.fromJson. The no-argument constructor produces the same defaults with an empty id.
 */
package com.elvenia.revise.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class CurrentPaper implements Serializable {
	public static final CurrentPaper.CurrentPaperParser Companion = new CurrentPaper.CurrentPaperParser();
	private final String mode;
	private final String paperId;
	private final String type;
	private final String startedAt;
	private final String endingAt;
	private final Subject subject;
	private final Topic topic;
	/**
	 * -1 when no grade was given, both from the no-argument constructor and from parse.
	 */
	private final int grade;

	public final int getGrade() {
		return this.grade;
	}

	public final String getMode() {
		return this.mode;
	}

	public final String getPaperId() {
		return this.paperId;
	}

	public final String getStartedAt() {
		return this.startedAt;
	}

	public final Subject getSubject() {
		return this.subject;
	}

	public final Topic getTopic() {
		return this.topic;
	}

	public final String getType() {
		return this.type;
	}

	/**
	 * No argument is null-checked, so any String, Subject or Topic field may be null.
	 */
	public CurrentPaper(String mode, String paperId, String type, String startedAt, String endingAt, Subject subject, Topic topic, int grade) {
		this.mode = mode;
		this.paperId = paperId;
		this.type = type;
		this.startedAt = startedAt;
		this.endingAt = endingAt;
		this.subject = subject;
		this.topic = topic;
		this.grade = grade;
	}

	public CurrentPaper() {
		this("", "", "", "", "", null, null, -1);
	}

	public String toString() {
		return "CurrentPaper(mode=" + this.mode + ", paperId=" + this.paperId + ", type=" + this.type + ", startedAt=" + this.startedAt + ", endingAt=" + this.endingAt + ", subject=" + this.subject + ", topic=" + this.topic + ", grade=" + this.grade + ")";
	}

	public int hashCode() {
		int emptyHash = 0;
		String value = this.mode;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.paperId;
		result = (result + (value != null ? value.hashCode() : 0)) * 31;
		value = this.type;
		result = (result + (value != null ? value.hashCode() : 0)) * 31;
		value = this.startedAt;
		result = (result + (value != null ? value.hashCode() : 0)) * 31;
		value = this.endingAt;
		result = (result + (value != null ? value.hashCode() : 0)) * 31;
		Subject subjectValue = this.subject;
		result = (result + (subjectValue != null ? subjectValue.hashCode() : 0)) * 31;
		Topic topicValue = this.topic;
		// Grade is added last with no further multiply; for new CurrentPaper() every earlier term
		// is 0, so the hash is 0 * 31 + (-1) = -1.
		return (result + (topicValue != null ? topicValue.hashCode() : emptyHash)) * 31 + this.grade;
	}

	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof CurrentPaper) {
				CurrentPaper paper = (CurrentPaper)other;
				// Compares all eight fields; a null subject or topic equals only another null.
				if (Intrinsics.areEqual(this.mode, paper.mode) && Intrinsics.areEqual(this.paperId, paper.paperId) && Intrinsics.areEqual(this.type, paper.type) && Intrinsics.areEqual(this.startedAt, paper.startedAt) && Intrinsics.areEqual(this.endingAt, paper.endingAt) && Intrinsics.areEqual(this.subject, paper.subject) && Intrinsics.areEqual(this.topic, paper.topic) && this.grade == paper.grade) {
					return true;
				}

				return false;
			}

			return false;
		} else {
			return true;
		}
	}

	public static final class CurrentPaperParser {
		public final CurrentPaper parse(JSONObject json) throws JSONException {
			Intrinsics.checkParameterIsNotNull(json, "json");
			CurrentPaper result;
			// Without "_id" the method returns null rather than throwing, so callers need a null
			// check before using the result.
			if (json.has("_id")) {
				String s = json.getString("_id");
				Intrinsics.checkExpressionValueIsNotNull(s, "json!!.getString(\"_id\")");
				String currentPaperId = s;
				String currentMode = "";
				// Each optional string key defaults to "" when absent, so {"_id":"p1"} gives a
				// paper with empty mode, type, startedAt and endingAt.
				if (json.has("mode")) {
					s = json.getString("mode");
					Intrinsics.checkExpressionValueIsNotNull(s, "json!!.getString(\"mode\")");
					currentMode = s;
				}

				String currentType = "";
				if (json.has("type")) {
					s = json.getString("type");
					Intrinsics.checkExpressionValueIsNotNull(s, "json!!.getString(\"type\")");
					currentType = s;
				}

				String currentStartedDate = "";
				if (json.has("startedAt")) {
					s = json.getString("startedAt");
					Intrinsics.checkExpressionValueIsNotNull(s, "json!!.getString(\"startedAt\")");
					currentStartedDate = s;
				}

				String currentEndDate = "";
				if (json.has("endingAt")) {
					s = json.getString("endingAt");
					Intrinsics.checkExpressionValueIsNotNull(s, "json!!.getString(\"endingAt\")");
					currentEndDate = s;
				}

				Subject currentSubject = null;
				// A present "subject" must be a JSON object, or getJSONObject throws
				// JSONException.
				if (json.has("subject")) {
					Subject.Companion subjectParser = Subject.Companion;
					JSONObject subjectJson = json.getJSONObject("subject");
					Intrinsics.checkExpressionValueIsNotNull(subjectJson, "json.getJSONObject(\"subject\")");
					currentSubject = subjectParser.parse(subjectJson);
				}

				Topic currentTopic = null;
				if (json.has("topic")) {
					// Same rule as for subject: a present "topic" must be an object, and an absent
					// one leaves currentTopic null.
					Topic.TopicFactory topicParser = Topic.factory;
					JSONObject topicJson = json.getJSONObject("topic");
					Intrinsics.checkExpressionValueIsNotNull(topicJson, "json.getJSONObject(\"topic\")");
					currentTopic = topicParser.fromJson(topicJson);
				}

				int currentGrade = -1;
				if (json.has("grade")) {
					// getInt throws JSONException when a present "grade" cannot be read as an int.
					currentGrade = json.getInt("grade");
				}

				// Argument order differs from the read order: mode comes before paperId in the
				// constructor.
				result = new CurrentPaper(currentMode, currentPaperId, currentType, currentStartedDate, currentEndDate, currentSubject, currentTopic, currentGrade);
			} else {
				result = null;
			}

			return result;
		}

		private CurrentPaperParser() {
		}
	}
}
