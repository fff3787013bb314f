/*
 * Holds a grade as a code and a label, built directly or from a JSON object with both keys.
 * GradeParser.parseList turns a JSON array into a list, keeping only entries that have a "label".
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Grade implements Serializable {

	public static final Grade.GradeParser Companion = new Grade.GradeParser();
	private String code;
	private String label;

	public Grade(String code, String label) {
		Intrinsics.checkParameterIsNotNull(code, "code");
		Intrinsics.checkParameterIsNotNull(label, "label");
		this.code = code;
		this.label = label;
	}

	public Grade(JSONObject json) throws JSONException {
		// Both keys are required; a missing one throws JSONException.
		this(json.getString("code"), json.getString("label"));
	}


	public String toString() {
		return "Grade(code=" + this.code + ", label=" + this.label + ")";
	}

	public int hashCode() {
		String value = this.code;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.label;
		// Grade("", "") hashes to 0, since both string terms are 0.
		return result + (value != null ? value.hashCode() : 0);
	}

	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof Grade) {
				Grade grade = (Grade)other;
				if (Intrinsics.areEqual(this.code, grade.code) && Intrinsics.areEqual(this.label, grade.label)) {
					return true;
				}

				return false;
			}

			return false;
		} else {
			return true;
		}
	}

	public static final class GradeParser {
		public final ArrayList<Grade> parseList(JSONArray array) throws JSONException {
			Intrinsics.checkParameterIsNotNull(array, "array");
			ArrayList<Grade> grades = new ArrayList<>();

			for(int i = 0; i < array.length(); ++i) {
				// Entries without "label" are skipped, so [{"code":"a","label":"A"},{"code":"b"}]
				// gives one Grade. A labelled entry without "code" still throws, as does a
				// non-object element.
				if (array.getJSONObject(i).has("label")) {
					grades.add(new Grade(array.getJSONObject(i)));
				}
			}

			return grades;
		}

		private GradeParser() {
		}
	}
}
