/*
 * Builds the REST requests that create, list, invite and update a user's child accounts, and lists
 * one child's papers. Every method picks the UAT or production base URL from string resources by
 * AppConfig.accessor.isDevelopBuild(). It then appends a path under /users/{uid}/childAccounts,
 * fills header and body maps, and hands them to ApiRequest, whose startConnection() call runs the
 * request and reports to the DataCallback. Nothing is kept between calls, so the methods may be
 * called in any order through INSTANCE.
 */
package com.elvenia.revise.api;

import android.content.Context;

import com.elvenia.revise.R;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.HttpMethod;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.support.AppConfig;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class ChildAccountApi {

    /**
     * The single Companion instance, since its constructor is private; every request method is
     * reached as ChildAccountApi.INSTANCE.method(...).
     */
    public static final Companion INSTANCE = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * POSTs a new child to /users/{uid}/childAccounts with the identity, credentials, grade
         * and icon in the body. A null object parameter other than callback fails in
         * checkNotNullParameter before any URL or request is built; callback itself is not checked
         * here.
         */
        public final void addChild(Context apiContext, String uid, String accessToken, String phoneNumber, String password, String name, int grade, int profileIcon, DataCallback callback) {
            String string;
            HashMap headers;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(phoneNumber, "phoneNumber");
            Intrinsics.checkNotNullParameter(password, "password");
            Intrinsics.checkNotNullParameter(name, "name");
            // A develop build targets R.string.uat_url and any other build R.string.prod_url;
            // getString throws if the chosen resource is absent.
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            // uid is concatenated without URL encoding, e.g. uid "u1" gives a path ending in
            // /users/u1/childAccounts.
            String url = string + "/users/" + uid + "/childAccounts";
            HashMap data = new HashMap();
            // String values are wrapped in literal double quotes while numbers are not, so each
            // map value is already a JSON-ready literal; the typed password and name are quoted
            // with their quotes escaped.
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("phoneNumber", '\"' + phoneNumber + '\"');
            // JSONObject.quote escapes embedded quotes and backslashes, so a password containing a
            // double quote still yields one valid JSON string.
            data.put("password", JSONObject.quote(password));
            data.put("name", JSONObject.quote(name));
            // Numbers are stored as bare literals, e.g. grade 5 becomes 5 rather than "5".
            data.put("profileIcon", String.valueOf(profileIcon));
            data.put("grade", String.valueOf(grade));
            headers = new HashMap();
            // Only uid goes in the headers; the access token travels in the body for this POST.
            headers.put("uid", uid);
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, headers, data).startConnection();
        }

        /**
         * GETs the same path addChild posts to, with both uid and accessToken sent as headers
         * instead of in a body.
         */
        public final void getChildAccounts(Context apiContext, String uid, String accessToken, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/users/" + uid + "/childAccounts";
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            headers.put("accessToken", accessToken);
            // No body is passed, so this GET sends none.
            new ApiRequest(apiContext, url, callback, HttpMethod.GET, headers).startConnection();
        }

        /**
         * Pages through one child's papers; limit and skip are appended as given, with no range
         * check, so zero or negative values are sent unchanged.
         */
        public final void getChildPapers(Context apiContext, String uid, String accessToken, String childId, boolean onlyCompleted, int limit, int skip, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(childId, "childId");
            ArrayList param = new ArrayList();
            if (onlyCompleted) {
                param.add("onlyCompleted=1");
            }
            param.add("limit=" + limit);
            param.add("skip=" + skip);
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = ((string + "/users/" + uid) + "/childAccounts/" + childId) + "/papers";
            // size is the last index of param. With onlyCompleted true, limit 10 and skip 20 it is
            // 2 and the loop yields .../papers?onlyCompleted=1&limit=10&skip=20; with
            // onlyCompleted false it is 1 and yields ?limit=10&skip=20. param always holds at
            // least two entries, so the size >= 0 branch is always taken.
            int size = param.size() - 1;
            if (size >= 0) {
                int i = 0;
                while (true) {
                    // The first parameter is joined with '?' and each later one with '&'.
                    url = (i == 0 ? url + '?' : url + '&') + param.get(i);
                    if (i == size) {
                        break;
                    }
                    i++;
                }
            }
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            headers.put("accessToken", accessToken);
            new ApiRequest(apiContext, url, callback, HttpMethod.GET, headers).startConnection();
        }

        /**
         * POSTs an invitation to the invitations sub-path of the user's child accounts; type
         * decides which body key carries inviteData.
         */
        public final void inviteChild(Context apiContext, String uid, String accessToken, String type, String inviteData, DataCallback callback) {
            HashMap headers;
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(type, "type");
            Intrinsics.checkNotNullParameter(inviteData, "inviteData");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/users/" + uid + "/childAccounts/invitations";
            HashMap data = new HashMap();
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("type", '\"' + type + '\"');
            // Only the exact, case-sensitive string "email" selects childEmail; any other type
            // sends inviteData under inviteCode.
            if (Intrinsics.areEqual(type, "email")) {
                data.put("childEmail", '\"' + inviteData + '\"');
            } else {
                data.put("inviteCode", '\"' + inviteData + '\"');
            }
            headers = new HashMap();
            headers.put("uid", uid);
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, headers, data).startConnection();
        }

        /**
         * POSTs the child's new password to /users/{uid}/childAccounts/{childId}, with the token
         * and the escaped password in the body.
         */
        public final void updateChildPassword(Context apiContext, String uid, String accessToken, String childId, String password, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(childId, "childId");
            Intrinsics.checkNotNullParameter(password, "password");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = ((string + "/users/" + uid) + "/childAccounts/") + childId;
            HashMap data = new HashMap();
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("password", JSONObject.quote(password));
            HashMap headers = new HashMap();
            // The headers map is left empty, so uid reaches the server only through the path here.
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, headers, data).startConnection();
        }
    }
}
