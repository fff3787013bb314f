package com.elvenia.revise.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable session holding the user id, both tokens and the profile; equality and hashing
 * cover all four fields.
 */
public final class AuthSession implements Serializable {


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
        // Rejects null, so the stored token is never null once set through here.
        h.a0.d.g_2.c(accessToken, "<set-?>");
        this.accessToken = accessToken;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AuthSession) {
                AuthSession authSession = (AuthSession) obj;
                // Two sessions are equal only when uid, both tokens and profile all match.
                if (h.a0.d.g_2.a((Object) this.uid, (Object) authSession.uid) && h.a0.d.g_2.a((Object) this.accessToken, (Object) authSession.accessToken) && h.a0.d.g_2.a((Object) this.refreshToken, (Object) authSession.refreshToken) && h.a0.d.g_2.a((Object) this.userProfile, (Object) authSession.userProfile)) {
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
        return ((((uidHash * 31) + accessTokenHash) * 31) + refreshTokenHash) * 31 + (profileInfo != null ? profileInfo.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The text includes both tokens in full, so the result of toString carries them wherever
        // it is printed.
        return "Member(uid=" + this.uid + ", accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ", userProfile=" + this.userProfile + ")";
    }

    public void setRefreshToken(String refreshToken) {
        h.a0.d.g_2.c(refreshToken, "<set-?>");
        this.refreshToken = refreshToken;
    }

    public void setUid(String uid) {
        h.a0.d.g_2.c(uid, "<set-?>");
        this.uid = uid;
    }

    public void setUserProfile(ProfileInfo userProfile) {
        h.a0.d.g_2.c(userProfile, "<set-?>");
        this.userProfile = userProfile;
    }

    public AuthSession(String uid, String accessToken, String refreshToken, ProfileInfo userProfile) {
        h.a0.d.g_2.c(uid, "uid");
        h.a0.d.g_2.c(accessToken, "accessToken");
        h.a0.d.g_2.c(refreshToken, "refreshToken");
        h.a0.d.g_2.c(userProfile, "userProfile");
        this.uid = uid;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.userProfile = userProfile;
    }

    /**
     * Requires uid, accessToken and refreshToken keys; getString throws JSONException when any is
     * absent. The profile starts as an empty ProfileInfo rather than being read from the JSON.
     */
    public AuthSession(JSONObject json) throws JSONException {
        if (json != null) {
            String uidValue = json.getString("uid");
            h.a0.d.g_2.b(uidValue, "json!!.getString(\"uid\")");
            String accessTokenValue = json.getString("accessToken");
            h.a0.d.g_2.b(accessTokenValue, "json.getString(\"accessToken\")");
            String refreshTokenValue = json.getString("refreshToken");
            h.a0.d.g_2.b(refreshTokenValue, "json.getString(\"refreshToken\")");
            this.uid = uidValue;
            this.accessToken = accessTokenValue;
            this.refreshToken = refreshTokenValue;
            this.userProfile = new ProfileInfo();
            return;
        }
        // A null json object never builds a session; this branch ends in a throw.
        h.a0.d.g_2.g();
        throw null;
    }
}
