/*
 * Holds a question's explanation as a type, a content text and an optional url, parsed from JSON
 * by Companion.parse. equals, hashCode and toString cover all three fields.
 */
package com.elvenia.revise.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuestionExplanation implements Serializable {
    public static final Companion Companion = new Companion();

    private String type;
    private String content;
    private String url;

    /**
     * type and content must not be null; url may be null.
     */
    public QuestionExplanation(String type, String content, String url) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(content, "content");
        this.type = type;
        this.content = content;
        this.url = url;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getType() {
        return this.type;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof QuestionExplanation) {
                QuestionExplanation explanation = (QuestionExplanation) other;
                if (Intrinsics.areEqual(this.type, explanation.type)
                        && Intrinsics.areEqual(this.content, explanation.content)
                        && Intrinsics.areEqual(this.url, explanation.url)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example, type "a" (hash 97), content "b" (hash 98) and a null url give (97*31 +
        // 98)*31 + 0 = 96255.
        int result = (this.type != null ? this.type.hashCode() : 0) * 31;
        result = (result + (this.content != null ? this.content.hashCode() : 0)) * 31;
        return result + (this.url != null ? this.url.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "QuestionExplanation(type=" + this.type + ", content=" + this.content + ", url=" + this.url + ")";
    }

    public static final class Companion {
        private Companion(){}

        /**
         * Only type is required: without it getString throws JSONException, which Question.parse
         * does not catch. Missing content becomes an empty string, and a missing url becomes null.
         */
        public final QuestionExplanation parse(JSONObject jsonObject) throws JSONException {
            Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
            String type = jsonObject.getString("type");
            String content = jsonObject.has("content") ? jsonObject.getString("content") : "";
            String url = jsonObject.has("url") ? jsonObject.getString("url") : null;
            Intrinsics.checkNotNullExpressionValue(type, "type");
            return new QuestionExplanation(type, content, url);
        }
    }
}
