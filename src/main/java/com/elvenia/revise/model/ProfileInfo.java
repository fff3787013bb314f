/*
 * Holds a user profile read from a JSON object by Companion.parse, which fills in defaults for
 * absent keys and passes every value to the full constructor. Most fields are fixed after
 * construction; only email, phone number and country code have setters. equals, hashCode and
 * toString all cover the same fourteen fields. Two profiles are equal only when every field
 * matches, and changing a field through a setter changes the hash code.
 */
package com.elvenia.revise.model;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileInfo implements Serializable {
    /**
     * The single shared parser instance; callers reach parse through ProfileInfo.Companion.
     */
    public static final Companion Companion = new Companion();

    private String inviteCode;
    private String email;
    private boolean emailVerified;
    private MemberStatus activeMembership;
    private MemberStatus latestMembership;
    /**
     * Stays null when the JSON has no parent key, unlike most other strings here, which default to
     * empty.
     */
    private String parent;
    private String name;
    private String bday;
    private int grade;
    private String phoneNumber;
    /**
     * Filled from phoneNumberInfo when that object exists; without it only the number can come
     * from a top-level key, and this stays empty.
     */
    private String countryCode;
    private int profileIcon;
    /**
     * When built by parse, this holds only non-blank entries. The getter returns this same list,
     * so changes made by a caller show up in this profile and in its hashCode.
     */
    private ArrayList<String> connections;
    /**
     * Null after the no-argument constructor. parse always supplies an object, using an empty
     * CurrentPaper when the key is absent or cannot be read.
     */
    private CurrentPaper currentPaper;

    /**
     * An empty profile: blank strings, no memberships, parent or current paper, grade -1, icon 0
     * and an empty connections list.
     */
    public ProfileInfo() {
        this("", "", false, null, null, null, "", "", -1, "", "", 0, new ArrayList<>(), null);
    }

    /**
     * Stores every argument as given, with no null checks and no copy of the connections list.
     */
    public ProfileInfo(String inviteCode, String email, boolean emailVerified, MemberStatus activeMembership,
                MemberStatus latestMembership, String parent, String name, String bday, int grade,
                String phoneNumber, String countryCode, int profileIcon, ArrayList<String> connections,
                CurrentPaper currentPaper) {
        this.inviteCode = inviteCode;
        this.email = email;
        this.emailVerified = emailVerified;
        this.activeMembership = activeMembership;
        this.latestMembership = latestMembership;
        this.parent = parent;
        this.name = name;
        this.bday = bday;
        this.grade = grade;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.profileIcon = profileIcon;
        this.connections = connections;
        this.currentPaper = currentPaper;
    }

    public final MemberStatus getActiveMembership() {
        return this.activeMembership;
    }

    public final String getBday() {
        return this.bday;
    }

    public final ArrayList<String> getConnections() {
        return this.connections;
    }

    public final String getCountryCode() {
        return this.countryCode;
    }

    public final CurrentPaper getCurrentPaper() {
        return this.currentPaper;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is equal at once. Otherwise the other object must be a ProfileInfo
        // whose fields all match; Intrinsics.areEqual treats two nulls as equal and otherwise
        // calls equals.
        if (this != other) {
            if (other instanceof ProfileInfo) {
                ProfileInfo profileInfo = (ProfileInfo) other;
                if (Intrinsics.areEqual(this.inviteCode, profileInfo.inviteCode)
                        && Intrinsics.areEqual(this.email, profileInfo.email)
                        && this.emailVerified == profileInfo.emailVerified
                        && Intrinsics.areEqual(this.activeMembership, profileInfo.activeMembership)
                        && Intrinsics.areEqual(this.latestMembership, profileInfo.latestMembership)
                        && Intrinsics.areEqual(this.parent, profileInfo.parent)
                        && Intrinsics.areEqual(this.name, profileInfo.name)
                        && Intrinsics.areEqual(this.bday, profileInfo.bday)
                        && this.grade == profileInfo.grade
                        && Intrinsics.areEqual(this.phoneNumber, profileInfo.phoneNumber)
                        && Intrinsics.areEqual(this.countryCode, profileInfo.countryCode)
                        && this.profileIcon == profileInfo.profileIcon
                        && Intrinsics.areEqual(this.connections, profileInfo.connections)
                        && Intrinsics.areEqual(this.currentPaper, profileInfo.currentPaper)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final String getEmail() {
        return this.email;
    }

    public final boolean isEmailVerified() {
        return this.emailVerified;
    }

    public final int getGrade() {
        return this.grade;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order as result = (result + h) * 31, using 0 for a null
        // field and 1 or 0 for the boolean, with int overflow wrapping silently. It uses exactly
        // the fields compared in equals, so equal profiles share a hash.
        int result = (this.inviteCode != null ? this.inviteCode.hashCode() : 0) * 31;
        result = (result + (this.email != null ? this.email.hashCode() : 0)) * 31;
        result = (result + (this.emailVerified ? 1 : 0)) * 31;
        result = (result + (this.activeMembership != null ? this.activeMembership.hashCode() : 0)) * 31;
        result = (result + (this.latestMembership != null ? this.latestMembership.hashCode() : 0)) * 31;
        result = (result + (this.parent != null ? this.parent.hashCode() : 0)) * 31;
        result = (result + (this.name != null ? this.name.hashCode() : 0)) * 31;
        result = (result + (this.bday != null ? this.bday.hashCode() : 0)) * 31;
        result = (result + this.grade) * 31;
        result = (result + (this.phoneNumber != null ? this.phoneNumber.hashCode() : 0)) * 31;
        result = (result + (this.countryCode != null ? this.countryCode.hashCode() : 0)) * 31;
        result = (result + this.profileIcon) * 31;
        result = (result + (this.connections != null ? this.connections.hashCode() : 0)) * 31;
        return result + (this.currentPaper != null ? this.currentPaper.hashCode() : 0);
    }

    public final String getInviteCode() {
        return this.inviteCode;
    }

    public final MemberStatus getLatestMembership() {
        return this.latestMembership;
    }

    public final String getName() {
        return this.name;
    }

    public final String getParent() {
        return this.parent;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final int getProfileIcon() {
        return this.profileIcon;
    }

    /**
     * Rejects null, as the other two setters do, so these fields stay non-null once set. They feed
     * hashCode, so change them only on profiles that are not held as keys in hash-based
     * collections.
     */
    public final void setCountryCode(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.countryCode = str;
    }

    public final void setEmail(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.email = str;
    }

    public final void setPhoneNumber(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.phoneNumber = str;
    }

    @Override
    public String toString() {
        return "ProfileInfo(inviteCode=" + this.inviteCode + ", email=" + this.email + ", emailVerified="
                + this.emailVerified + ", activeMembership=" + this.activeMembership + ", latestMembership="
                + this.latestMembership + ", parent=" + this.parent + ", name=" + this.name + ", bday=" + this.bday
                + ", grade=" + this.grade + ", phoneNumber=" + this.phoneNumber + ", countryCode=" + this.countryCode
                + ", profileIcon=" + this.profileIcon + ", connections=" + this.connections + ", currentPaper="
                + this.currentPaper + ")";
    }

    public static final class Companion {
        private Companion(){}

        /**
         * Throws JSONException when inviteCode or emailVerified is absent. It also throws when a
         * key that is read outside a try block holds the wrong kind of value, such as a
         * non-numeric grade or a phoneNumberInfo that is not an object. Problems in memberships,
         * connections or the current paper are caught and become null, a shorter list or an empty
         * paper.
         */
        public final ProfileInfo parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            String inviteCode = json.getString("inviteCode");
            String email;
            if (json.has("email")) {
                email = json.getString("email");
                Intrinsics.checkNotNullExpressionValue(email, "json.getString(\"email\")");
            } else {
                email = "";
            }
            boolean emailVerified = json.getBoolean("emailVerified");
            // The latest membership is parsed first because the active-membership fallback below
            // reads its status. Any exception while parsing it leaves it null.
            MemberStatus latestMembership;
            if (json.has("latestMembership")) {
                try {
                    MemberStatus.MemberStatusCompanion parser = MemberStatus.companion;
                    latestMembership = parser.parse(json.getJSONObject("latestMembership"));
                } catch (Exception e) {
                    latestMembership = null;
                }
            } else {
                latestMembership = null;
            }
            // Without a readable active membership, the latest one is used if it is still active.
            MemberStatus activeMembership;
            if (json.has("activeMembership")) {
                try {
                    MemberStatus.MemberStatusCompanion parser = MemberStatus.companion;
                    JSONObject activeObject = json.getJSONObject("activeMembership");
                    Intrinsics.checkNotNullExpressionValue(activeObject, "json.getJSONObject(\"activeMembership\")");
                    activeMembership = parser.parse(activeObject);
                } catch (Exception e) {
                    // An activeMembership that exists but cannot be read is handled exactly like
                    // an absent one.
                    activeMembership = latestMembership != null
                            && Intrinsics.areEqual(latestMembership.getStatus(), "active") ? latestMembership : null;
                }
            } else {
                activeMembership = latestMembership != null
                        && Intrinsics.areEqual(latestMembership.getStatus(), "active") ? latestMembership : null;
            }
            String parent = json.has("parent") ? json.getString("parent") : null;
            String name;
            if (json.has("name")) {
                name = json.getString("name");
            } else {
                name = "";
            }
            String bday;
            if (json.has("birthday")) {
                bday = json.getString("birthday");
            } else {
                bday = "";
            }
            // -1 marks a missing grade, as in the no-argument constructor.
            int grade = json.has("grade") ? json.getInt("grade") : -1;
            String phoneNumber = "";
            String countryCode = "";
            // For example, {"phoneNumberInfo":{"number":"555"},"phoneNumber":"777"} yields
            // phoneNumber "555" and countryCode "". The top-level phoneNumber key is read only
            // when phoneNumberInfo is absent.
            if (json.has("phoneNumberInfo")) {
                JSONObject phoneObject = json.getJSONObject("phoneNumberInfo");
                if (phoneObject.has("number")) {
                    phoneNumber = phoneObject.getString("number");
                    Intrinsics.checkNotNullExpressionValue(phoneNumber, "phoneObject.getString(\"number\")");
                }
                if (phoneObject.has("countryCallingCode")) {
                    countryCode = phoneObject.getString("countryCallingCode");
                    Intrinsics.checkNotNullExpressionValue(countryCode, "phoneObject.getString(\"countryCallingCode\")");
                }
            } else {
                // No calling code is read on this path, so countryCode stays empty.
                if (json.has("phoneNumber")) {
                    phoneNumber = json.getString("phoneNumber");
                    Intrinsics.checkNotNullExpressionValue(phoneNumber, "json.getString(\"phoneNumber\")");
                }
            }
            int profileIcon = json.has("profileIcon") ? json.getInt("profileIcon") : 0;
            // For example, ["a", " ", "b"] gives [a, b]. If reading an element throws, the loop
            // stops and keeps the entries collected so far. If connections is not an array, the
            // outer catch leaves the list empty.
            ArrayList<String> connections = new ArrayList<>();
            if (json.has("connections")) {
                try {
                    JSONArray connectionArray = json.getJSONArray("connections");
                    int length = connectionArray.length();
                    int index = 0;
                    while (index < length) {
                        try {
                            String connectionString = connectionArray.getString(index);
                            Intrinsics.checkNotNullExpressionValue(connectionString, "connectionString");
                            if (!StringsKt.isBlank(connectionString)) {
                                connections.add(connectionString);
                            }
                            // The catch leaves the loop, so an element that fails is never
                            // retried.
                            index++;
                        } catch (Exception e) {
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Starts as an empty paper, so the result is never null here, even when currentlyDoing
            // is missing or fails to parse.
            CurrentPaper currentPaper = new CurrentPaper();
            if (json.has("currentlyDoing")) {
                try {
                    CurrentPaper.CurrentPaperParser parser = CurrentPaper.Companion;
                    currentPaper = parser.parse(json.getJSONObject("currentlyDoing"));
                } catch (Exception e) {
                    currentPaper = new CurrentPaper();
                }
            }
            // Checks inviteCode for null before it goes into the constructor, which does no checks
            // of its own.
            Intrinsics.checkNotNullExpressionValue(inviteCode, "inviteCode");
            ProfileInfo profileInfo = new ProfileInfo(inviteCode, email, emailVerified, activeMembership, latestMembership, parent, name, bday, grade, phoneNumber, countryCode, profileIcon, connections, currentPaper);
            return profileInfo;
        }

    }
}
