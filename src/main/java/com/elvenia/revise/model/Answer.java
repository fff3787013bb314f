/*
 * Models one answer option as a type, content text and optional url, and converts it to and from
 * JSON. The Companion parser reads a single object with parse, or an array with parseList, which
 * calls parse on each element. It writes JSON text back with serialize, and with serializeList,
 * which calls serialize on each answer. The writer emits the same three keys the reader looks for
 * and leaves out url when it is null.
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Answer implements Serializable {
	public static final Answer.AnswerParser Companion = new Answer.AnswerParser();
	private String type;
	private String content;
	/**
	 * Null when the JSON had no "url" key; type and content are never null.
	 */
	private String url;

	public final String getContent() {
		return this.content;
	}

	public final String getType() {
		return this.type;
	}

	public final String getUrl() {
		return this.url;
	}

	public Answer(String type, String content, String url) {
		Intrinsics.checkParameterIsNotNull(type, "type");
		Intrinsics.checkParameterIsNotNull(content, "content");
		this.type = type;
		this.content = content;
		this.url = url;
	}

	public String toString() {
		return "Answer(type=" + this.type + ", content=" + this.content + ", url=" + this.url + ")";
	}

	public int hashCode() {
		String value = this.type;
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.content;
		int hash = (result + (value != null ? value.hashCode() : 0)) * 31;
		value = this.url;
		return hash + (value != null ? value.hashCode() : 0);
	}

	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof Answer) {
				Answer answer = (Answer)other;
				if (Intrinsics.areEqual(this.type, answer.type) && Intrinsics.areEqual(this.content, answer.content) && Intrinsics.areEqual(this.url, answer.url)) {
					return true;
				}

				return false;
			}

			return false;
		} else {
			return true;
		}
	}

	public static final class AnswerParser {
		public final Answer parse(JSONObject jsonObject) throws JSONException {
			Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
			// getString throws JSONException when "type" or "content" is missing, so both keys are
			// required while "url" is optional.
			String type = jsonObject.getString("type");
			String content = jsonObject.getString("content");
			String url = null;
			if (jsonObject.has("url")) {
				url = jsonObject.getString("url");
			}

			String expression = "type";
			Intrinsics.checkExpressionValueIsNotNull(type, expression);
			expression = "content";
			Intrinsics.checkExpressionValueIsNotNull(content, expression);
			return new Answer(type, content, url);
		}

		public final ArrayList<Answer> parseList(JSONArray array) {
			try {
				Intrinsics.checkParameterIsNotNull(array, "array");
				ArrayList<Answer> answers = new ArrayList<>();

				// Answers keep their array order; the first element that is not an object or fails
				// parse aborts the whole list.
				for(int i = 0; i < array.length(); ++i) {
					JSONObject item = array.getJSONObject(i);
					Intrinsics.checkExpressionValueIsNotNull(item, "array.getJSONObject(i)");
					Answer answer = Answer.Companion.parse(item);
					answers.add(answer);
				}

				return answers;
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		}

		public final String serialize(Answer answer) {
			Intrinsics.checkParameterIsNotNull(answer, "answer");
			// JSONObject.quote wraps each value in quotes and escapes special characters, so
			// Answer("text", "4", null) becomes {"type": "text","content": "4"}.
			String answerStr = "{\"type\": " + JSONObject.quote(answer.getType()) + ",\"content\": " + JSONObject.quote(answer.getContent());
			if (answer.getUrl() != null) {
				answerStr = answerStr + ",\"url\": " + JSONObject.quote(answer.getUrl()) + "}";
			} else {
				answerStr = answerStr + '}';
			}

			return answerStr;
		}

		public final String serializeList(ArrayList<Answer> array) {
			Intrinsics.checkParameterIsNotNull(array, "array");
			// An empty list needs this branch, since the loop below only closes the array after
			// its last element.
			if (array.isEmpty()) {
				return "[]";
			}

			String str = "[";

			for(int i = 0; i < array.size(); ++i) {
				// Each element is followed by ',' except the last, which gets ']'; two answers A
				// and B give "[" + A + "," + B + "]".
				if (i == array.size() - 1) {
					StringBuilder builder = new StringBuilder();
					str = builder.append(str).append(Companion.serialize(array.get(i))).append(']').toString();
				} else {
					StringBuilder builder = new StringBuilder();
					str = builder.append(str).append(Companion.serialize(array.get(i))).append(',').toString();
				}
			}

			return str;
		}

		// Rethrows checked JSON exceptions without declaring them.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The unchecked cast lets the original throwable be thrown unchanged while T is
			// inferred as unchecked at the call site. The RuntimeException return type lets
			// callers write throw sneakyThrow(e).
			throw (T) thrown;
		}

		private AnswerParser() {
		}
	}
}
