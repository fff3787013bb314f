/*
 * Holds one signed-in member's session: a uid, an access token, a refresh token and a ProfileInfo.
 * It is built either from explicit values, with each one checked for null, or from a JSONObject
 * that supplies only the three strings. Kotlin's Intrinsics checks make every setter and the
 * explicit constructor throw on null. equals, hashCode and toString are all derived from the same
 * four fields.
 */
package com.elvenia.revise.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthSession implements Serializable {


    /**
     * All four fields are non-null once either constructor has finished, and the setters keep them
     * that way.
     */
    private String uid;
    private String accessToken;
    private String refreshToken;
    private ProfileInfo userProfile;


    public String getAccessToken() {
        return this.accessToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getUid() {
        return this.uid;
    }

    public ProfileInfo getUserProfile() {
        return this.userProfile;
    }

    public void setAccessToken(String accessToken) {
        // Rejects null so that the field keeps the non-null rule set by the constructors.
        Intrinsics.checkParameterIsNotNull(accessToken, "<set-?>");
        this.accessToken = accessToken;
    }

    @Override
    public boolean equals(Object obj) {
        // Two sessions are equal when all four fields match under the null-tolerant
        // Intrinsics.areEqual, so two instances with the same tokens compare equal.
        if (this != obj) {
            if (obj instanceof AuthSession) {
                AuthSession authSession = (AuthSession) obj;
                if (Intrinsics.areEqual(this.uid, authSession.uid) && Intrinsics.areEqual(this.accessToken, authSession.accessToken) && Intrinsics.areEqual(this.refreshToken, authSession.refreshToken) && Intrinsics.areEqual(this.userProfile, authSession.userProfile)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String currentUid = this.uid;
        int uidHash = currentUid != null ? currentUid.hashCode() : 0;
        String currentAccessToken = this.accessToken;
        int accessTokenHash = currentAccessToken != null ? currentAccessToken.hashCode() : 0;
        String currentRefreshToken = this.refreshToken;
        int refreshTokenHash = currentRefreshToken != null ? currentRefreshToken.hashCode() : 0;
        ProfileInfo profileInfo = this.userProfile;
        // Standard 31-multiplier fold in field order, with null counting as 0; if each field
        // hashed to 1 the result would be ((1*31+1)*31+1)*31+1 = 30784, and overflow simply wraps.
        return ((((uidHash * 31) + accessTokenHash) * 31) + refreshTokenHash) * 31 + (profileInfo != null ? profileInfo.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Member(uid=" + this.uid + ", accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ", userProfile=" + this.userProfile + ")";
    }

    public void setRefreshToken(String refreshToken) {
        Intrinsics.checkParameterIsNotNull(refreshToken, "<set-?>");
        this.refreshToken = refreshToken;
    }

    public void setUid(String uid) {
        Intrinsics.checkParameterIsNotNull(uid, "<set-?>");
        this.uid = uid;
    }

    public void setUserProfile(ProfileInfo userProfile) {
        Intrinsics.checkParameterIsNotNull(userProfile, "<set-?>");
        this.userProfile = userProfile;
    }

    /**
     * Each argument is checked before any field is assigned, so a null argument throws and leaves
     * no half-built session.
     */
    public AuthSession(String uid, String accessToken, String refreshToken, ProfileInfo userProfile) {
        Intrinsics.checkParameterIsNotNull(uid, "uid");
        Intrinsics.checkParameterIsNotNull(accessToken, "accessToken");
        Intrinsics.checkParameterIsNotNull(refreshToken, "refreshToken");
        Intrinsics.checkParameterIsNotNull(userProfile, "userProfile");
        this.uid = uid;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.userProfile = userProfile;
    }

    /**
     * Missing "uid", "accessToken" or "refreshToken" keys make getString throw JSONException, so
     * the session is only built when all three are present.
     */
    public AuthSession(JSONObject json) throws JSONException {
        String uidValue = json.getString("uid");
        Intrinsics.checkExpressionValueIsNotNull(uidValue, "json!!.getString(\"uid\")");
        String accessTokenValue = json.getString("accessToken");
        Intrinsics.checkExpressionValueIsNotNull(accessTokenValue, "json.getString(\"accessToken\")");
        String refreshTokenValue = json.getString("refreshToken");
        Intrinsics.checkExpressionValueIsNotNull(refreshTokenValue, "json.getString(\"refreshToken\")");
        this.uid = uidValue;
        this.accessToken = accessTokenValue;
        this.refreshToken = refreshTokenValue;
        // The profile is not read from the JSON; it starts as a fresh ProfileInfo and can be
        // replaced later through setUserProfile.
        this.userProfile = new ProfileInfo();
    }
}
