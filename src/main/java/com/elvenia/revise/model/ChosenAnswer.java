/*
 * Pairs an answeredAt string and a correctness flag with a list of Answer objects. It is built
 * either directly or from a JSON object whose "answers" array is read through
 * Answer.Companion.parseList.
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChosenAnswer implements Serializable {
	private String answeredAt;
	private boolean isAnsweredCorrectly;
	private ArrayList<Answer> answers;

	public final String getAnsweredAt() {
		return this.answeredAt;
	}

	public final ArrayList<Answer> getAnswers() {
		return this.answers;
	}

	public final boolean isAnsweredCorrectly() {
		return this.isAnsweredCorrectly;
	}

	public ChosenAnswer(String answeredAt, boolean isAnsweredCorrectly, ArrayList<Answer> answers) {
		Intrinsics.checkParameterIsNotNull(answeredAt, "answeredAt");
		Intrinsics.checkParameterIsNotNull(answers, "answers");
		this.answeredAt = answeredAt;
		this.isAnsweredCorrectly = isAnsweredCorrectly;
		// The list is stored as passed, so later changes to the caller's list show through
		// getAnswers.
		this.answers = answers;
	}

	public ChosenAnswer(JSONObject json) throws JSONException {
		// All three keys are required, and a missing one throws JSONException; a bad answer entry
		// fails inside parseList.
		this(json.getString("answeredAt"), json.getBoolean("isAnsweredCorrectly"), Answer.Companion.parseList(json.getJSONArray("answers")));
	}

	public final String toString() {
		return "ChosenAnswer(answeredAt=" + this.answeredAt + ", isAnsweredCorrectly=" + this.isAnsweredCorrectly + ", answers=" + this.answers + ")";
	}

	public final int hashCode() {
		String value = this.answeredAt;
		int result = (value != null ? value.hashCode() : 0) * 31;
		int flag = this.isAnsweredCorrectly ? 1 : 0;

		// The flag adds 1 or 0; ChosenAnswer("", true, empty list) hashes to (0 + 1) * 31 + 1 =
		// 32, since an empty ArrayList hashes to 1.
		int hash = (result + flag) * 31;
		ArrayList<Answer> list = this.answers;
		return hash + (list != null ? list.hashCode() : 0);
	}

	public final boolean equals(Object other) {
		if (this != other) {
			if (other instanceof ChosenAnswer) {
				ChosenAnswer chosen = (ChosenAnswer)other;
				if (Intrinsics.areEqual(this.answeredAt, chosen.answeredAt) && this.isAnsweredCorrectly == chosen.isAnsweredCorrectly && Intrinsics.areEqual(this.answers, chosen.answers)) {
					return true;
				}

				return false;
			}

			return false;
		} else {
			return true;
		}
	}
}
