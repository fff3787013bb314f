/*
 * Holds the outcome of an HTTP call: a status code, a status message, and a JSON body held as an
 * object, an array, or neither. Each one-body constructor sets the message to "" and leaves the
 * other body null. The message-only constructor leaves both bodies null. Callers learn the body's
 * shape by checking which getter returns non-null.
 */
package com.elvenia.revise.errors;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseObject {
	private final int responseCode;
	private final String responseMessage;
	private final JSONObject jsonResult;
	private final JSONArray jsonArray;

	public final JSONArray getJsonArray() {
		return this.jsonArray;
	}

	public final JSONObject getJsonResult() {
		return this.jsonResult;
	}

	public final int getResponseCode() {
		return this.responseCode;
	}

	public final String getResponseMessage() {
		return this.responseMessage;
	}

	/**
	 * Only responseMessage is null-checked; both body arguments may be null here.
	 */
	public ResponseObject(int responseCode, String responseMessage, JSONObject jsonResult, JSONArray jsonArray) {
		Intrinsics.checkParameterIsNotNull(responseMessage, "responseMessage");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.jsonResult = jsonResult;
		this.jsonArray = jsonArray;
	}

	public ResponseObject(int responseCode, String responseMessage) {
		this(responseCode, responseMessage, null, null);
	}

	public ResponseObject(int responseCode, JSONArray jsonResult) {
		this(responseCode, "", null, jsonResult);
		// The null check runs after delegation, but a null array still ends in an exception, so no
		// object is returned.
		Intrinsics.checkParameterIsNotNull(jsonResult, "jsonResult");
	}

	public ResponseObject(int responseCode, JSONObject jsonResult) {
		this(responseCode, "", jsonResult, null);
		Intrinsics.checkParameterIsNotNull(jsonResult, "jsonResult");
	}

	public String toString() {
		return "ResponseObject(responseCode=" + this.responseCode + ", responseMessage=" + this.responseMessage + ", jsonResult=" + this.jsonResult + ", jsonArray=" + this.jsonArray + ")";
	}

	public int hashCode() {
		int result = this.responseCode * 31;
		String message = this.responseMessage;
		// Chains each field as 31 * previous + field hash; ResponseObject(200, "") goes 200*31 =
		// 6200, then 192200, then 5958200.
		int hash = (result + (message != null ? message.hashCode() : 0)) * 31;
		JSONObject object = this.jsonResult;
		hash = (hash + (object != null ? object.hashCode() : 0)) * 31;
		JSONArray array = this.jsonArray;
		return hash + (array != null ? array.hashCode() : 0);
	}

	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof ResponseObject) {
				ResponseObject response = (ResponseObject)other;
				if (this.responseCode == response.responseCode && Intrinsics.areEqual(this.responseMessage, response.responseMessage) && Intrinsics.areEqual(this.jsonResult, response.jsonResult) && Intrinsics.areEqual(this.jsonArray, response.jsonArray)) {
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
