package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class used to store basic information about a requested topic.
 */
public final class Topic implements Serializable {
    /**
     * Shared factory instance; its constructor is private, so this is the only one.
     */
    public static final TopicFactory factory = new TopicFactory();

    private String id;
    private String label;

    // Proficiency of the topic, -1 when not available
    private int proficiency;

    /**
     * Proficiency is stored as given; -1 marks it as not available.
     */
    public Topic(String _id, String label, int proficiency) {
        this.id = _id;
        this.label = label;
        this.proficiency = proficiency;
    }

    public Topic(String _id, String label) {
        this(_id, label, -1);
    }

    /**
     * Unlike the factory, this throws JSONException when "_id" or "label" is absent.
     */
    public Topic(JSONObject json) throws JSONException {
        this(json.getString("_id"), json.getString("label"));
    }

    public String getLabel() {
        return label;
    }

    public int getProficiency() {
        return proficiency;
    }

    public String getId() {
        return id;
    }

    /**
     * Proficiency takes part in equality, so the same id and label with different proficiency are
     * unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof Topic)) return false;

        Topic topic = (Topic) obj;

        // Null-tolerant comparison: two null ids or labels count as equal.
        return Intrinsics.areEqual(id, topic.id) &&
                Intrinsics.areEqual(label, topic.label) &&
                proficiency == topic.proficiency;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with null treated as 0, so equal topics hash alike.
        int result = id != null ? id.hashCode() : 0;

        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + proficiency;

        return result;
    }

    /**
     * A factory class used to generate topics from JSON.
     */
    public final static class TopicFactory {
        private TopicFactory() {
        }

        /**
         * Creates a new topic instance from a JSONObject
         * @param json the JSONObject to read
         * @return a new instance of Topic, with missing fields left empty
         * @throws JSONException if a present "_id" or "label" cannot be read as a string
         */
        public final Topic fromJson(JSONObject json) throws JSONException {
            // Absent keys leave the field as an empty string rather than null.
            String id = "", label = "";
            if (json.has("_id")) {
                id = json.getString("_id");
            }

            if (json.has("label")) {
                label = json.getString("label");
            }

            return new Topic(id, label);
        }

        /**
         * Creates a list of topics from a JSONArray, skipping entries without "_id"
         * @param array the JSONArray to read
         * @return a new list of Topic instances
         * @throws JSONException if, at some index, the value is not an object, or an entry lacks "label"
         */
        public final ArrayList<Topic> listFromJson(JSONArray array) throws JSONException {
            ArrayList<Topic> ret = new ArrayList<>();

            for (int i = 0, end = array.length(); i < end; i++) {
                // An entry without "_id" is skipped, but one with "_id" and no "label" throws from
                // the Topic constructor.
                if (array.getJSONObject(i).has("_id")) {
                    ret.add(new Topic(array.getJSONObject(i)));
                }
            }

            return ret;
        }
    }

    @Override
    public String toString() {
        return "Topic(_id=" + id + ", label=" + label + ", proficiency=" + proficiency + ")";
    }
}
