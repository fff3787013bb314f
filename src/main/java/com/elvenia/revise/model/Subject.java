/*
 * Holds a subject's id, label, grade list and proficiency, built from JSON by Companion.parse, or
 * by parseList for an array. Parsing always sets proficiency to -1. equals and hashCode cover all
 * four fields.
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Subject implements Serializable {
    public static final Companion Companion = new Companion();
    private String subjectId;
    private String label;
    private ArrayList<Grade> grades;
    private int proficiency;

    /**
     * Rejects a null id, label or grades list; proficiency is not checked, and the grade list is
     * kept as given.
     */
    public Subject(String subjectId, String label, ArrayList<Grade> grades, int proficiency) {
        Intrinsics.checkNotNullParameter(subjectId, "_id");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(grades, "grades");
        this.subjectId = subjectId;
        this.label = label;
        this.grades = grades;
        this.proficiency = proficiency;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getProficiency() {
        return this.proficiency;
    }

    public final String getSubjectId() {
        return this.subjectId;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Subject) {
                Subject subject = (Subject) other;
                if (Intrinsics.areEqual(this.subjectId, subject.subjectId)
                        && Intrinsics.areEqual(this.label, subject.label)
                        && Intrinsics.areEqual(this.grades, subject.grades)
                        && this.proficiency == subject.proficiency) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = (this.subjectId != null ? this.subjectId.hashCode() : 0) * 31;
        result = (result + (this.label != null ? this.label.hashCode() : 0)) * 31;
        // The last step multiplies the running sum, with grades included, by 31 and then adds
        // proficiency. Two subjects that differ only by proficiency 0 and -1 therefore hash
        // exactly one apart.
        return (result + (this.grades != null ? this.grades.hashCode() : 0)) * 31 + this.proficiency;
    }

    @Override
    public String toString() {
        return "Subject(_id=" + this.subjectId + ", label=" + this.label + ", grades=" + this.grades
                + ", proficiency=" + this.proficiency + ")";
    }

    public static final class Companion {
        private Companion(){}

        /**
         * _id and label are required, and if either is missing a JSONException is thrown. The
         * proficiency is -1, not supplied.
         */
        public final Subject parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            String subjectId = json.getString("_id");
            String label = json.getString("label");
            // Starts as an empty list and is replaced by the Grade parser's list when grades is
            // present.
            ArrayList<Grade> grades = new ArrayList<>();
            if (json.has("grades")) {
                Grade.GradeParser parser = Grade.Companion;
                JSONArray gradeArray = json.getJSONArray("grades");
                Intrinsics.checkNotNullExpressionValue(gradeArray, "json.getJSONArray(\"grades\")");
                grades = parser.parseList(gradeArray);
            }
            Intrinsics.checkNotNullExpressionValue(subjectId, "_id");
            Intrinsics.checkNotNullExpressionValue(label, "label");
            return new Subject(subjectId, label, grades, -1);
        }

        /**
         * Skips objects without _id, so [{"_id":"s1","label":"Maths"},{"label":"x"}] yields one
         * subject. An element that is not an object, or one that has _id but no label, throws
         * JSONException, and no list is returned.
         */
        public final ArrayList<Subject> parseList(JSONArray array) throws JSONException {
            Intrinsics.checkNotNullParameter(array, "array");
            ArrayList<Subject> subjects = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                // getJSONObject is called twice for the same index; this first call only checks
                // for _id.
                if (array.getJSONObject(i).has("_id")) {
                    JSONObject subjectObject = array.getJSONObject(i);
                    Intrinsics.checkNotNullExpressionValue(subjectObject, "array.getJSONObject(i)");
                    subjects.add(parse(subjectObject));
                }
            }
            return subjects;
        }
    }
}
