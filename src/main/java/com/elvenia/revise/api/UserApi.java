/*
 * Builds and starts HTTP requests for user accounts, sign-in, memberships and feedback through the
 * single static companion instance. Each method picks the base URL from the uat_url or prod_url
 * string resource by AppConfig.accessor.isDevelopBuild(), appends a path, fills one or two
 * HashMaps and hands them to a new ApiRequest whose startConnection() is called at once; results
 * reach the caller only through the optional DataCallback. GET and DELETE calls pass one map of
 * raw values, while POST calls pass a header map plus a body map whose values are already
 * JSON-encoded text. No state is kept between calls.
 */
package com.elvenia.revise.api;

import android.content.Context;

import com.elvenia.revise.R;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.HttpMethod;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.support.AppConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import java.util.HashMap;

/** Represents an endpoint used to sign users in and manipulate accounts. */
public final class UserApi {

    /**
     * Single shared entry point; callers reach every endpoint as UserApi.companion.method(...).
     */
    public static final Companion companion = new Companion();

    public static final class Companion {

        /**
         * Private so that the static companion field stays the only instance.
         */
        private Companion() {
        }

        public final void deleteMemberships(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @NotNull String password, @Nullable DataCallback callback) {

            // Develop builds target the uat_url resource and others prod_url; this ternary is
            // repeated in each method, so a base URL change must be made in each place.
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid + "/memberships";
            // Values here stay unquoted, unlike the POST methods, because this map goes through
            // the five-argument ApiRequest constructor rather than as a JSON body.
            HashMap params = new HashMap();
            params.put("uid", uid);
            params.put("accessToken", accessToken);
            params.put("password", password);
            /* Mask 32 leaves the body at its default. */
            new ApiRequest(apiContext, link, callback, HttpMethod.DELETE, params).startConnection();
        }

        public final void deleteFacebook(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @Nullable DataCallback callback) {

            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid + "/facebook";
            HashMap params = new HashMap();
            params.put("uid", uid);
            params.put("accessToken", accessToken);
            /* No body is passed: the params go as headers. */
            new ApiRequest(apiContext, link, callback, HttpMethod.DELETE, params).startConnection();
        }

        /**
         * Sends uid both inside the body and as the uid entry of a separate header map.
         */
        public final void sendFeedback(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @NotNull String name, @NotNull String email, @NotNull String subject, @NotNull String body, @Nullable DataCallback callback) {

            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/feedback";
            HashMap params = new HashMap();
            // Body values are wrapped in literal double quotes, while numbers such as grade are
            // not. The server receives each value already in JSON string form. For example, a uid
            // of abc is sent as "abc"; the typed texts are quoted with their quotes and line
            // breaks escaped.
            params.put("uid", "\"" + uid + '\"');
            params.put("accessToken", "\"" + accessToken + '\"');
            params.put("name", JSONObject.quote(name));
            params.put("email", JSONObject.quote(email));
            params.put("subject", JSONObject.quote(subject));
            params.put("body", JSONObject.quote(body));
            HashMap header = new HashMap();
            header.put("uid", uid);
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, header, params).startConnection();
        }

        /**
         * Needs no uid or token, so an empty header map is passed alongside the body.
         */
        public final void verifyEmail(@NotNull Context apiContext, @NotNull String email, @Nullable DataCallback callback) {

            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/emailVerification";
            HashMap params = new HashMap();
            params.put("email", JSONObject.quote(email));
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, new HashMap(), params).startConnection();
        }

        /**
         * The refresh token travels in the body wrapped in quotes by plain concatenation, which
         * adds no escaping: a value holding a quote or backslash is sent as it is.
         */
        public final void refreshToken(@NotNull Context apiContext, @NotNull String uid, @NotNull String refreshToken, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("uid", '\"' + uid + '\"');
            params.put("refreshToken", '\"' + refreshToken + '\"');
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid + "/refreshTokens";
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, headers, params).startConnection();
        }

        /**
         * Only uid and accessToken are required; every other field is added to the body just when
         * supplied, so the server receives only the fields being changed.
         */
        public final void updateUser(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, int grade, int profileIcon, @Nullable String birthday, @Nullable String phoneNumber, @Nullable String name, @Nullable String email, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("uid", '\"' + uid + '\"');
            params.put("accessToken", '\"' + accessToken + '\"');
            // -1 marks an unchanged grade; for example grade 7 adds "7" with no quotes, so it
            // arrives as a JSON number, while -1 leaves the key out entirely.
            if (grade != -1) {

                params.put("grade", String.valueOf(grade));
            }

            if (profileIcon != -1) {

                params.put("profileIcon", String.valueOf(profileIcon));
            }

            // Null means unchanged for each optional text field; free-typed name and email go
            // through JSONObject.quote so embedded quotes and line breaks are escaped.
            if (name != null) {
                params.put("name", JSONObject.quote(name));
            }

            if (birthday != null) {
                // Birthday and phone number are quoted by concatenation only, without escaping.
                params.put("birthday", '\"' + birthday + '\"');
            }

            if (phoneNumber != null) {
                params.put("phoneNumber", '\"' + phoneNumber + '\"');
            }

            if (email != null) {
                params.put("email", JSONObject.quote(email));
            }

            HashMap headers = new HashMap();
            headers.put("uid", uid);
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid;
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, headers, params).startConnection();
        }

        /**
         * Same path as deleteMemberships but read with GET, using identical raw uid and
         * accessToken values.
         */
        public final void getMemberships(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("uid", uid);
            params.put("accessToken", accessToken);
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid + "/memberships";
            /* Mask 32 leaves the body at its default. */
            new ApiRequest(apiContext, link, callback, HttpMethod.GET, params).startConnection();
        }

        /**
         * The path is /users/{uid}, shared with updateUser and registerDevice, which POST to it
         * instead.
         */
        public final void getUser(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("uid", uid);
            params.put("accessToken", accessToken);
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid;
            /* No body is passed: the params go as headers. */
            new ApiRequest(apiContext, link, callback, HttpMethod.GET, params).startConnection();
        }

        /**
         * Posts to the user resource with only the device id beyond the credentials, so it shares
         * the endpoint updateUser uses.
         */
        public final void registerDevice(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @NotNull String deviceId, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("uid", '\"' + uid + '\"');
            params.put("accessToken", '\"' + accessToken + '\"');
            params.put("deviceId", '\"' + deviceId + '\"');
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid;
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, headers, params).startConnection();
        }

        /**
         * The email is quoted by concatenation here, whereas verifyEmail escapes it with
         * JSONObject.quote.
         */
        public final void forgotPassword(@NotNull Context apiContext, @NotNull String email, @Nullable DataCallback callback) {

            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/forgetPassword";
            HashMap params = new HashMap();
            params.put("email", '\"' + email + '\"');
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, new HashMap(), params).startConnection();
        }

        /**
         * Both passwords are escaped with JSONObject.quote, so a quote or backslash in either
         * password stays valid JSON.
         */
        public final void changePassword(@NotNull Context apiContext, @NotNull String uid, @NotNull String accessToken, @NotNull String currentPassword, @NotNull String password, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("uid", '\"' + uid + '\"');
            params.put("accessToken", '\"' + accessToken + '\"');
            params.put("currentPassword", JSONObject.quote(currentPassword));
            params.put("newPassword", JSONObject.quote(password));
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/" + uid + "/password";
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, headers, params).startConnection();
        }

        /**
         * The email parameter carries the login value whichever mode is chosen, the phone number
         * included when byPhoneNumber is true.
         */
        public final void signIn(@NotNull Context apiContext, @NotNull String email, @NotNull String password, @Nullable DataCallback callback, boolean byPhoneNumber, @NotNull String deviceId) {

            HashMap hashMap = new HashMap();
            // The body key is chosen at run time. The value passed in as email is quoted into
            // quotedLogin, and the variable email is then reused to hold the key name.
            String quotedLogin = "";
            if (byPhoneNumber) {

                hashMap.put("type", "\"phoneNumber\"");
                quotedLogin = "\"" + email + '\"';
                email = "phoneNumber";
            } else {

                hashMap.put("type", "\"email\"");
                quotedLogin = "\"" + email + '\"';
                email = "email";
            }
            // Example: byPhoneNumber true with login x gives type "phoneNumber" and phoneNumber
            // "x"; false gives type "email" and email "x"; in both cases the key name matches the
            // type value.
            hashMap.put(email, quotedLogin);
            // The password is escaped with JSONObject.quote while the login is only wrapped in
            // quotes.
            hashMap.put("password", JSONObject.quote(password));

            // An empty deviceId leaves the key out of the body instead of sending an empty quoted
            // string.
            if (deviceId.length() > 0) {

                hashMap.put("deviceId", '\"' + deviceId + '\"');
            }

            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/signIn";
            // Sign-in has no uid yet, so an empty header map is sent.
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, new HashMap(), hashMap).startConnection();
        }

        /**
         * Creates an account; email, password and name are always sent, grade and phone number
         * only when given.
         */
        public final void register(@NotNull Context apiContext, @NotNull String email, @NotNull String password, @NotNull String name, int grade, @Nullable String phoneNumber, @Nullable DataCallback callback) {

            HashMap params = new HashMap();
            params.put("email", '\"' + email + '\"');
            params.put("password", JSONObject.quote(password));
            params.put("name", JSONObject.quote(name));
            // As in updateUser, -1 means no grade, and other values are sent unquoted as numbers.
            if (grade != -1) {

                params.put("grade", String.valueOf(grade));
            }

            if (phoneNumber != null) {

                params.put("phoneNumber", '\"' + phoneNumber + '\"');
            }

            // The path ends with a trailing slash, unlike the /users/{uid} paths used by the other
            // account calls.
            String link = (AppConfig.accessor.isDevelopBuild() ? apiContext.getString(R.string.uat_url) : apiContext.getString(R.string.prod_url)) + "/users/";
            new ApiRequest(apiContext, link, callback, HttpMethod.POST, new HashMap(), params).startConnection();
        }
    }
}
