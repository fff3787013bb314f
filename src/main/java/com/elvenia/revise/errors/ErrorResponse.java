/*
 * Carries an error code and message taken from a JSON error reply. The shared Companion parser
 * first narrows a reply body to its "error" object with errorOf. Its parse method then reads
 * either the errorCode/errorMessage keys or the shorter code/message keys from that object. Any
 * missing value becomes "", so a reply without an error object yields ErrorResponse("", "").
 */
package com.elvenia.revise.errors;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorResponse {

	/**
	 * The only parser instance, since the parser's constructor is private.
	 */
	public static final ErrorResponseParser Companion = new ErrorResponseParser();
	private final String errorCode;
	private final String errorMessage;

	public ErrorResponse(String errorCode, String errorMessage) {
		Intrinsics.checkParameterIsNotNull(errorCode, "errorCode");
		Intrinsics.checkParameterIsNotNull(errorMessage, "errorMessage");
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public final String getErrorCode() {
		return errorCode;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public String toString() {
		return "ErrorResponse(errorCode=" + this.errorCode + ", errorMessage=" + this.errorMessage + ")";
	}

	public int hashCode() {
		String value = this.errorCode;
		// Combines as 31 * code hash + message hash; for ErrorResponse("", "") this is 0.
		int result = (value != null ? value.hashCode() : 0) * 31;
		value = this.errorMessage;
		int messageHash = value != null ? value.hashCode() : 0;
		return result + messageHash;
	}

	public boolean equals(Object other) {
		if (this != other) {
			if (other instanceof ErrorResponse) {
				ErrorResponse response = (ErrorResponse)other;
				if (Intrinsics.areEqual(this.errorCode, response.errorCode) && Intrinsics.areEqual(this.errorMessage, response.errorMessage)) {
					return true;
				}

				return false;
			}

			return false;
		} else {
			return true;
		}
	}

	public static final class ErrorResponseParser {
		private ErrorResponseParser() {
		}

		public final ErrorResponse parse(JSONObject jsonResult) throws JSONException {
			Intrinsics.checkParameterIsNotNull(jsonResult, "jsonResult");
			String errorCode = "";
			// The long key wins when both are present: {"errorCode":"E1","code":"E2"} gives "E1";
			// the same holds for errorMessage over message.
			if (jsonResult.has("errorCode")) {
				errorCode = jsonResult.getString("errorCode");
			} else if (jsonResult.has("code")) {
				errorCode = jsonResult.getString("code");
			}

			String errorMessage = "";
			if (jsonResult.has("errorMessage")) {
				errorMessage = jsonResult.getString("errorMessage");
			} else if (jsonResult.has("message")) {
				errorMessage = jsonResult.getString("message");
			}

			return new ErrorResponse(errorCode, errorMessage);
		}

		/**
		 * A reply body's "error" object; a body with none, or no JSON body, as from a failing
		 * server, reads as an empty error.
		 */
		public final JSONObject errorOf(JSONObject body) {
			// optJSONObject gives null both when "error" is absent and when it holds a non-object
			// value, so both cases fall through to the empty object.
			JSONObject error = body != null ? body.optJSONObject("error") : null;
			return error != null ? error : new JSONObject();
		}
	}
}
