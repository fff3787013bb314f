/*
 * Builds the requests that create, fetch, answer, mark, submit and exit revision papers and
 * assignments, and lists subjects and topics. Each method resolves the UAT or production base URL
 * through AppConfig.accessor.isDevelopBuild() and appends a resource path. It fills maps whose
 * string values are mostly pre-quoted JSON literals and whose numbers and booleans are bare. GETs
 * carry uid and accessToken as headers, with any query parameters in the URL. POSTs carry them
 * inside the body. Each method starts its request at once and returns nothing; results arrive only
 * through the DataCallback.
 */
package com.elvenia.revise.api;

import android.content.Context;
import android.net.Uri;

import com.elvenia.revise.R;
import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.errors.HttpMethod;
import com.elvenia.revise.callback.DataCallback;
import com.elvenia.revise.model.Answer;
import com.elvenia.revise.support.AppConfig;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public final class PaperApi {

    /**
     * The only Companion instance, since its constructor is private; callers use
     * PaperApi.INSTANCE.method(...).
     */
    public static final Companion INSTANCE = new Companion();

    /**
     * Stateless holder for paper and assignment requests; every method builds its URL and maps and
     * hands them to ApiRequest, whose startConnection() sends them and reports through callback.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Saves the selected answers for one question of a paper. The try spans the whole body, so
         * any exception, including a failed null-parameter check, passes through sneakyThrow and
         * reaches the caller unchanged.
         */
        public final void saveAnswer(Context apiContext, String uid, String accessToken, String paperId, String questionId, String answeredAt, ArrayList<Answer> selectedAnswer, boolean bookmark, DataCallback callback) {
            try {
                String string;
                HashMap headers;
                Intrinsics.checkNotNullParameter(apiContext, "apiContext");
                Intrinsics.checkNotNullParameter(uid, "uid");
                Intrinsics.checkNotNullParameter(accessToken, "accessToken");
                Intrinsics.checkNotNullParameter(paperId, "paperId");
                Intrinsics.checkNotNullParameter(questionId, "questionId");
                Intrinsics.checkNotNullParameter(answeredAt, "answeredAt");
                Intrinsics.checkNotNullParameter(selectedAnswer, "selectedAnswer");
                if (AppConfig.accessor.isDevelopBuild()) {
                    string = apiContext.getString(R.string.uat_url);
                } else {
                    string = apiContext.getString(R.string.prod_url);
                }
                // Both ids are concatenated unencoded, e.g. paperId p9 and questionId q3 give
                // base/papers/p9/questions/q3.
                String url = ((string + "/papers/" + paperId) + "/questions/") + questionId;
                HashMap data = new HashMap();
                data.put("uid", '\"' + uid + '\"');
                data.put("accessToken", '\"' + accessToken + '\"');
                data.put("paperId", '\"' + paperId + '\"');
                data.put("questionId", '\"' + questionId + '\"');
                data.put("answeredAt", '\"' + answeredAt + '\"');
                // Booleans become bare true or false literals, and skip is always sent as false
                // from this method.
                data.put("bookmark", String.valueOf(bookmark));
                data.put("skip", "false");
                // selectedAnswer is parsed back into a JSONArray so the string stored is a valid
                // JSON array; a malformed string from serializeList throws JSONException, rethrown
                // unchecked by the catch below.
                data.put("selectedAnswer", new JSONArray(Answer.Companion.serializeList(selectedAnswer)).toString());
                headers = new HashMap();
                headers.put("uid", uid);
                new ApiRequest(apiContext, url, callback, HttpMethod.POST, headers, data).startConnection();
            } catch (Throwable thrown) {
                // sneakyThrow never returns. The throw only marks that control cannot continue,
                // and the original exception, not a wrapper, is what propagates.
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Creates a paper for one child by POSTing to /users/{uid}/childAccounts/{childId}/papers.
         * The headers map is empty, and identity travels in the body.
         */
        public final void createPaper(Context apiContext, String uid, String accessToken, String childId, String subject, String mode, int difficulty, int grade, int timeGiven, int numberOfQuestions, String type, int topicId, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(childId, "childId");
            Intrinsics.checkNotNullParameter(subject, "subject");
            Intrinsics.checkNotNullParameter(mode, "mode");
            Intrinsics.checkNotNullParameter(type, "type");
            HashMap data = new HashMap();
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("difficulty", String.valueOf(difficulty));
            data.put("mode", '\"' + mode + '\"');
            // Unlike mode and type, subject is stored exactly as passed, with no added quotes, so
            // the caller's string is placed in the body as-is.
            data.put("subject", subject);
            // A topicId of -1 or below omits the topic key. For example, topicId 0 sends topic 0,
            // while topicId -1 sends no topic entry.
            if (topicId > -1) {
                data.put("topic", String.valueOf(topicId));
            }
            data.put("grade", String.valueOf(grade));
            data.put("timeGiven", String.valueOf(timeGiven));
            data.put("numberOfQuestions", String.valueOf(numberOfQuestions));
            data.put("type", '\"' + type + '\"');
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = ((string + "/users/" + uid) + "/childAccounts/" + childId) + "/papers";
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, new HashMap(), data).startConnection();
        }

        /**
         * Posts to the same question URL as saveAnswer with the same body minus selectedAnswer.
         * Its headers map is empty, so no uid header is added; bookmark carries the flag and skip
         * is fixed to false.
         */
        public final void markQuestion(Context apiContext, String uid, String accessToken, String paperId, String questionId, String answeredAt, boolean bookmark, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(paperId, "paperId");
            Intrinsics.checkNotNullParameter(questionId, "questionId");
            Intrinsics.checkNotNullParameter(answeredAt, "answeredAt");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = ((string + "/papers/" + paperId) + "/questions/") + questionId;
            HashMap data = new HashMap();
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("paperId", '\"' + paperId + '\"');
            data.put("questionId", '\"' + questionId + '\"');
            data.put("answeredAt", '\"' + answeredAt + '\"');
            data.put("bookmark", String.valueOf(bookmark));
            data.put("skip", "false");
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, new HashMap(), data).startConnection();
        }

        /**
         * Creates a paper not tied to a child by POSTing to /papers. subject and topic may be
         * null, and each is left out of the body when null.
         */
        public final void createCustomPaper(Context apiContext, String uid, String accessToken, String mode, int difficulty, int grade, int timeGiven, int numberOfQuestions, String type, String subject, String topic, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(mode, "mode");
            Intrinsics.checkNotNullParameter(type, "type");
            HashMap data = new HashMap();
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("mode", '\"' + mode + '\"');
            data.put("difficulty", String.valueOf(difficulty));
            data.put("grade", String.valueOf(grade));
            data.put("timeGiven", String.valueOf(timeGiven));
            data.put("numberOfQuestions", String.valueOf(numberOfQuestions));
            data.put("type", '\"' + type + '\"');
            if (subject != null) {
                data.put("subject", subject);
            }
            if (topic != null) {
                // When present, topic is wrapped in quotes, while subject above is stored exactly
                // as passed.
                data.put("topic", '\"' + topic + '\"');
            }
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/papers";
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, new HashMap(), data).startConnection();
        }

        public final void getAssignments(Context apiContext, String uid, String accessToken, int limit, int skip, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            ArrayList param = new ArrayList();
            param.add("limit=" + limit);
            param.add("skip=" + skip);
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/assignments";
            // param always holds exactly two entries here, so size is 1 and, for example, limit 20
            // and skip 40 give /assignments?limit=20&skip=40.
            int size = param.size() - 1;
            if (size >= 0) {
                int i = 0;
                while (true) {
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
         * Fetches one paper; paperId is sent both in the path and as a header, alongside uid and
         * accessToken.
         */
        public final void getPaper(Context apiContext, String uid, String accessToken, String paperId, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(paperId, "paperId");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/papers/" + paperId;
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            headers.put("accessToken", accessToken);
            headers.put("paperId", paperId);
            new ApiRequest(apiContext, url, callback, HttpMethod.GET, headers).startConnection();
        }

        public final void getPapers(Context apiContext, String uid, String accessToken, boolean onlyCompleted, int limit, int skip, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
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
            String url = string + "/papers";
            // Builds the query the same way as getChildPapers. onlyCompleted true, limit 10 and
            // skip 0 give /papers?onlyCompleted=1&limit=10&skip=0; with false the first entry is
            // absent, so limit takes the '?'.
            int size = param.size() - 1;
            if (size >= 0) {
                int i = 0;
                while (true) {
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

        public final void getSubjects(Context apiContext, String uid, String accessToken, String grade, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(grade, "grade");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            // grade is appended to the query without encoding, e.g. grade "7" gives
            // /subjects?grade=7.
            String url = string + "/subjects?grade=" + grade;
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            headers.put("accessToken", accessToken);
            new ApiRequest(apiContext, url, callback, HttpMethod.GET, headers).startConnection();
        }

        /**
         * Lists the topics for a subject and grade. For example, subject "Earth Science" and grade
         * "8" give /topics?subject=Earth%20Science&grade=8.
         */
        public final void getTopics(Context apiContext, String uid, String accessToken, String subject, String grade, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(subject, "subject");
            Intrinsics.checkNotNullParameter(grade, "grade");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            // subject is URL-encoded, so a space, '&' or '=' in it stays within its value; grade
            // is appended as-is.
            String url = string + "/topics?subject=" + Uri.encode(subject) + "&grade=" + grade;
            HashMap headers = new HashMap();
            headers.put("uid", uid);
            headers.put("accessToken", accessToken);
            new ApiRequest(apiContext, url, callback, HttpMethod.GET, headers).startConnection();
        }

        /**
         * Submits an assignment by POSTing to /assignments/{paperId}. The body repeats paperId
         * next to uid and token, and the headers map is empty.
         */
        public final void submitAssignment(Context apiContext, String uid, String accessToken, String paperId, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(paperId, "paperId");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/assignments/" + paperId;
            HashMap data = new HashMap();
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("paperId", '\"' + paperId + '\"');
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, new HashMap(), data).startConnection();
        }

        /**
         * POSTs to the paper's own URL, the same path getPaper reads with GET, with exit as a bare
         * true or false literal in the body.
         */
        public final void exitPaper(Context apiContext, String uid, String accessToken, String paperId, boolean exit, DataCallback callback) {
            String string;
            Intrinsics.checkNotNullParameter(apiContext, "apiContext");
            Intrinsics.checkNotNullParameter(uid, "uid");
            Intrinsics.checkNotNullParameter(accessToken, "accessToken");
            Intrinsics.checkNotNullParameter(paperId, "paperId");
            if (AppConfig.accessor.isDevelopBuild()) {
                string = apiContext.getString(R.string.uat_url);
            } else {
                string = apiContext.getString(R.string.prod_url);
            }
            String url = string + "/papers/" + paperId;
            HashMap data = new HashMap();
            data.put("uid", '\"' + uid + '\"');
            data.put("accessToken", '\"' + accessToken + '\"');
            data.put("paperId", '\"' + paperId + '\"');
            data.put("exit", String.valueOf(exit));
            new ApiRequest(apiContext, url, callback, HttpMethod.POST, new HashMap(), data).startConnection();
        }

        // Rethrows checked exceptions (such as JSONException) without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased at run time, so no ClassCastException occurs
            // and the original Throwable is thrown. Callers write throw sneakyThrow(...) because
            // the declared return value is never produced.
            throw (T) thrown;
        }
    }
}
