// Stand-in for the app's own HTTPS backend, which can't be had: a small working replacement on this machine that serves,
// in memory, the calls of api/UserApi, PaperApi and ChildAccountApi, papers drawn from questions.json beside it (with the
// placeholder pictures beside it, served under /images/), and a plain stand-in of Facebook's OAuth pages
// (/api/oauth/facebook answers with the app's oauth/success redirect).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Serves https://localhost:[port]; every call but the OAuth pages and the pictures must carry the apiKey header [apiKey]. */
class BackendServer private constructor(port: Int, private val apiKey: String) {

    /** A plan: type -1 trial, 0 student, 1 family (numberOfLicence children). Only a test or a start adds one; a child account has its parent's. */
    class Membership(val type: Int, val numberOfLicence: Int, val startedOn: Instant, val expiresOn: Instant, val paymentMethod: String) {
        var status = "active"
    }

    class User(val uid: String, var email: String?, var phone: String?, var name: String, var grade: Int) {
        internal var salt = ByteArray(16)
        internal var hash = ""
        var emailVerified = false
        var birthday: String? = null
        var profileIcon = 0
        var parent: String? = null
        var deviceId = ""
        internal var current: Paper? = null
        val inviteCode = uid.take(8).uppercase()
        val connections = mutableListOf<String>()
        val memberships = mutableListOf<Membership>()
    }

    /** [request] is the body that created it (mode, type, difficulty, grade, timeGiven); [questions] come from the bank. */
    internal class Paper(val id: String, val owner: String, val createdBy: String, val createdAt: Instant, val request: JSONObject,
                         val subject: JSONObject, val topic: JSONObject?, val questions: List<JSONObject>) {
        var startedAt: Instant? = null
        var completed = false
        val answers = HashMap<Int, JSONObject>()
        val bookmarks = sortedSetOf<Int>()
    }

    private class Token(val uid: String, val expires: Instant)
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    /** The time the tokens and papers go by. */
    var clock: Clock = Clock.systemUTC()
    /** While set, the status and body every call gets instead of its reply, as from a server in trouble. */
    var outage: Pair<Int, JSONObject>? = null
    private val users = LinkedHashMap<String, User>()
    private val papers = LinkedHashMap<String, Paper>()
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, Token>()
    val feedback = mutableListOf<JSONObject>()
    private val images = "https://localhost:$port/images/"
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/") { ex -> synchronized(this) { respond(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** A user with a password, signing in by e-mail or by mobile number ("+65 91234567"). */
    @Synchronized
    fun addUser(email: String?, phone: String?, password: String, name: String, grade: Int): User {
        if (users.values.any { email != null && it.email == email || phone != null && it.phone == phone })
            throw Fail(409, "email-already-exists", "This e-mail or mobile number is taken")
        return User(UUID.randomUUID().toString().replace("-", ""), email, phone, name, grade).also {
            it.setPassword(password)
            it.connections += if (email != null) "email" else "phoneNumber"
            users[it.uid] = it
        }
    }

    private fun respond(ex: HttpExchange) {
        val (status, reply) = outage ?: try { 200 to route(ex) } catch (e: Exception) {
            (e as? Fail)?.status to JSONObject().put("error", JSONObject().put("code", (e as? Fail)?.code ?: "bad-request").put("message", e.message))
        }
        ex.responseHeaders.add("Connection", "close")
        if (reply is ByteArray) {
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, reply.size.toLong())
            return ex.responseBody.use { it.write(reply) }
        }
        if (reply is String) {
            ex.responseHeaders.add("Location", reply)
            ex.sendResponseHeaders(302, -1)
            return ex.close()
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status ?: 400, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val text = ex.requestBody.readBytes().decodeToString()
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token: String? = b.optString("accessToken", ex.requestHeaders.getFirst("accessToken"))
        val uid: String? = b.optString("uid", ex.requestHeaders.getFirst("uid"))
        if (p.firstOrNull() !in listOf("api", "images") && ex.requestHeaders.getFirst("apiKey") != apiKey) throw Fail(403, "api-key-invalid", "Unknown API key")
        val ok = JSONObject()
        return when (ex.requestMethod + " " + p.joinToString("/") { if (it in WORDS) it else "*" }) {
            "POST users/signIn" -> {
                val byEmail = b.getString("type") == "email"
                val login = b.getString(if (byEmail) "email" else "phoneNumber")
                val u = users.values.firstOrNull { (if (byEmail) it.email else it.phone) == login && it.checks(b.getString("password")) }
                    ?: throw Fail(400, "email-or-password-invalid", "Wrong e-mail, mobile number or password")
                u.deviceId = b.optString("deviceId", u.deviceId)
                session(u).put("userProfile", profile(u))
            }
            "POST users" -> session(addUser(b.getString("email"), b.optString("phoneNumber", null), b.getString("password"), b.getString("name"), b.optInt("grade", -1)))
            "GET users/*" -> profile(user(token, p[1]))
            "POST users/*" -> user(token, p[1]).run {
                if (b.has("deviceId")) deviceId = b.getString("deviceId") else {
                    b.optString("email", null)?.takeIf { email == null }?.let {
                        if (users.values.any { u -> u.email == it }) throw Fail(409, "email-already-exists", "This e-mail is taken")
                        email = it
                    }
                    grade = b.optInt("grade", grade); profileIcon = b.optInt("profileIcon", profileIcon); name = b.optString("name", name)
                    birthday = b.optString("birthday", birthday); phone = b.optString("phoneNumber", phone)
                }
                ok
            }
            "POST users/*/refreshTokens" -> {
                val t = refresh[b.getString("refreshToken")]?.takeIf { it.uid == p[1] } ?: throw Fail(401, "refresh-token-invalid", "Please sign in again")
                if (!now().isBefore(t.expires)) throw Fail(401, "refresh-token-expired", "Your session has expired, please sign in again")
                session(users.getValue(t.uid))
            }
            "GET users/*/memberships" -> user(token, p[1]).let { u -> JSONArray(u.memberships.map { membership(it, u) }) }
            "DELETE users/*/memberships" -> user(token, p[1]).run {
                if (!checks(ex.requestHeaders.getFirst("password").orEmpty())) throw Fail(400, "password-invalid", "Wrong password")
                memberships.filter { now().isBefore(it.expiresOn) }.forEach { it.status = "expiring" }
                ok
            }
            "DELETE users/*/facebook" -> if (user(token, p[1]).connections.remove("facebook")) ok else throw Fail(400, "facebook-not-linked", "No Facebook account is linked")
            "POST users/*/password" -> user(token, p[1]).run {
                if (!checks(b.getString("currentPassword"))) throw Fail(400, "password-invalid", "Wrong password")
                setPassword(b.getString("newPassword"))
                ok
            }
            "POST users/forgetPassword" -> byEmail(b.getString("email")).let { ok }
            "POST users/emailVerification" -> byEmail(b.getString("email")).run { emailVerified = true; ok }
            "POST feedback" -> user(token, uid).let { feedback += b.put("accessToken", null); ok }
            "GET users/*/childAccounts" -> JSONArray(children(user(token, p[1])).map(::profile))
            "POST users/*/childAccounts" -> {
                val owner = roomFor(user(token, p[1]))
                addUser(null, b.getString("phoneNumber").ifEmpty { null }, b.getString("password"), b.getString("name"), b.getInt("grade")).run {
                    profileIcon = b.optInt("profileIcon"); parent = owner.uid; emailVerified = true
                }
                ok
            }
            "POST users/*/childAccounts/invitations" -> {
                val parent = roomFor(user(token, p[1]))
                val child = if (b.getString("type") == "email") byEmail(b.getString("childEmail"))
                    else users.values.firstOrNull { it.inviteCode == b.getString("inviteCode") } ?: throw Fail(404, "uid-invalid", "Unknown invite code")
                if (child === parent || child.parent != null) throw Fail(400, "uid-invalid", "This account can't be linked")
                child.parent = parent.uid
                ok
            }
            "POST users/*/childAccounts/*" -> child(user(token, p[1]), p[3]).run { setPassword(b.getString("password")); ok }
            "GET users/*/childAccounts/*/papers" -> page(child(user(token, p[1]), p[3]), q) { it.startedAt != null && (it.completed || "onlyCompleted" !in q) }
            "POST users/*/childAccounts/*/papers" -> user(token, p[1]).let { newPaper(child(it, p[3]), it, b); ok }
            "POST papers" -> user(token, uid).let { start(newPaper(it, it, b), it) }
            "GET papers" -> page(user(token, uid), q) { it.startedAt != null && (it.completed || "onlyCompleted" !in q) }
            "GET papers/*" -> paperJson(paper(user(token, uid), p[1]))
            "POST papers/*" -> {
                val u = user(token, uid)
                val paper = paper(u, p[1])
                // Exit marks the paper from the answers saved so far; leaving it keeps it open to resume.
                if (b.getBoolean("exit")) paper.completed = true
                if (paper.completed && u.current === paper) u.current = null
                paperJson(paper)
            }
            "POST papers/*/questions/*" -> {
                val paper = paper(user(token, uid), p[1])
                val i = paper.questions.indexOfFirst { it.getString("_id") == p[3] }
                if (i < 0 || paper.completed) throw Fail(400, "question-invalid", "This question can't be answered")
                if (b.getBoolean("bookmark")) paper.bookmarks += i else paper.bookmarks -= i
                b.optJSONArray("selectedAnswer")?.let { chosen ->
                    // A text answer is matched by its content, a picture by its content and url.
                    val given = list(chosen).map { it.getString("content") to it.optString("url") }
                    val right = answer(paper.questions[i].get("a"))
                    paper.answers[i] = JSONObject().put("answeredAt", b.getString("answeredAt")).put("answers", chosen)
                        .put("isAnsweredCorrectly", given == listOf(right.getString("content") to right.optString("url")))
                }
                ok
            }
            "GET assignments" -> user(token, uid).let { u -> page(u, q) { it.startedAt == null && it.createdBy != u.uid } }
            "POST assignments/*" -> user(token, uid).let { u -> start(paper(u, p[1]).takeIf { it.startedAt == null } ?: throw Fail(400, "paper-started", "This paper has been started"), u) }
            "GET subjects" -> user(token, uid).let { JSONArray(bank.filter { topics(it, q["grade"]).isNotEmpty() }.map(::head)) }
            "GET topics" -> user(token, uid).let { JSONArray(topics(subject(q["subject"]), q["grade"]).map(::head)) }
            "GET images/*" -> BackendServer::class.java.getResource(p[1])?.takeIf { p[1].endsWith(".png") }?.readBytes()
                ?: throw Fail(404, "not-found", "No such picture")
            "GET api/oauth/facebook" -> {
                val u = if ("user" in q) user(q["access_token"], q["user"]).also { if ("facebook" !in it.connections) it.connections += "facebook" }
                    else users.values.firstOrNull { "facebook" in it.connections }
                        // A first sign-in with Facebook makes the account, with no e-mail, mobile or grade yet.
                        ?: User(UUID.randomUUID().toString().replace("-", ""), null, null, "Facebook User", -1).also {
                            it.connections += "facebook"
                            users[it.uid] = it
                        }
                val s = session(u)
                "/api/oauth/success?uid=${u.uid}&access_token=${s.getString("accessToken")}&refresh_token=${s.getString("refreshToken")}"
            }
            else -> throw Fail(404, "not-found", "No such endpoint")
        }
    }

    private fun now() = clock.instant()

    private fun session(u: User): JSONObject {
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        access[accessToken] = Token(u.uid, now() + ACCESS_TTL)
        refresh[refreshToken] = Token(u.uid, now() + REFRESH_TTL)
        return JSONObject().put("uid", u.uid).put("accessToken", accessToken).put("refreshToken", refreshToken)
    }

    private fun user(token: String?, uid: String?): User {
        val t = token?.let { access[it] } ?: throw Fail(401, "access-token-invalid", "Please sign in again")
        if (!now().isBefore(t.expires)) throw Fail(401, "access-token-expired", "Your session has expired")
        if (t.uid != uid) throw Fail(401, "access-token-invalid", "Please sign in again")
        return users.getValue(t.uid)
    }

    private fun hash(password: String, salt: ByteArray) = Base64.getEncoder().encodeToString(SecretKeyFactory
        .getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded)

    private fun User.setPassword(password: String) {
        SecureRandom().nextBytes(salt)
        hash = hash(password, salt)
    }

    private fun User.checks(password: String) = MessageDigest.isEqual(hash(password, salt).toByteArray(), hash.toByteArray())

    private fun byEmail(email: String) = users.values.firstOrNull { it.email == email } ?: throw Fail(404, "email-not-found", "No account has this e-mail")

    private fun children(u: User) = users.values.filter { it.parent == u.uid }

    private fun child(parent: User, id: String) = users[id]?.takeIf { it.parent == parent.uid } ?: throw Fail(404, "uid-invalid", "No such child account")

    private fun roomFor(parent: User): User {
        val family = active(parent)?.takeIf { it.type == 1 }
        if (family == null || children(parent).size >= family.numberOfLicence) throw Fail(403, "family-account-full", "The family plan has no free place")
        return parent
    }

    private fun active(u: User) = (u.parent?.let(users::getValue) ?: u).memberships.lastOrNull { now().isBefore(it.expiresOn) }

    private fun membership(m: Membership, u: User) = JSONObject().put("type", m.type).put("status", m.status)
        .put("numberOfLicence", m.numberOfLicence).put("numberOfChildren", children(u).size).put("startedOn", m.startedOn.toString())
        .put("expiresOn", m.expiresOn.toString()).put("paymentMethod", m.paymentMethod)

    private fun profile(u: User): JSONObject = JSONObject().put("_id", u.uid).put("inviteCode", u.inviteCode).put("email", u.email)
        .put("emailVerified", u.emailVerified).put("name", u.name).put("birthday", u.birthday).put("grade", u.grade)
        .put("profileIcon", u.profileIcon).put("connections", JSONArray(u.connections)).put("parent", u.parent)
        .put("phoneNumberInfo", u.phone?.let { JSONObject().put("countryCallingCode", it.substringBefore(' ', "")).put("number", it.substringAfter(' ')) })
        .put("activeMembership", active(u)?.let { membership(it, u) }).put("currentlyDoing", u.current?.let(::paperJson))

    private fun paper(u: User, id: String) = papers[id]?.takeIf { it.owner == u.uid } ?: throw Fail(404, "not-found", "No such paper")

    private fun page(u: User, q: Map<String, String>, keep: (Paper) -> Boolean) = JSONArray(papers.values
        .filter { it.owner == u.uid && keep(it) }.sortedByDescending { it.startedAt ?: it.createdAt }
        .drop(q["skip"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: 10).map(::paperJson))

    /** Draws the questions of the subject, or of its one topic, for the grade and difficulty (0: any) asked for. */
    private fun newPaper(owner: User, by: User, b: JSONObject): Paper {
        val subject = subject(b.getString("subject"))
        val topicId: String? = b.optString("topic", null)
        val topics = topics(subject, b.optString("grade")).filter { topicId == null || it.getString("_id") == topicId }
        val pool = topics.flatMap { list(it.getJSONArray("questions")) }.filter { b.getInt("difficulty") in listOf(0, it.getInt("d")) }
        if (pool.isEmpty()) throw Fail(404, "questions-not-found", "No questions for this choice")
        return Paper(UUID.randomUUID().toString(), owner.uid, by.uid, now(), b, head(subject), topicId?.let { head(topics.single()) },
            pool.shuffled().take(b.getInt("numberOfQuestions"))).also { papers[it.id] = it }
    }

    private fun start(paper: Paper, u: User): JSONObject {
        paper.startedAt = now()
        u.current = paper
        return paperJson(paper)
    }

    /** A text answer or explanation from the bank, or a picture ({content, url}) with its url on this server. */
    private fun answer(a: Any) = if (a is JSONObject) JSONObject().put("type", "image").put("content", a.getString("content")).put("url", images + a.getString("url"))
        else JSONObject().put("type", "string").put("content", a)

    private fun paperJson(p: Paper): JSONObject {
        val answered = p.questions.indices.filter { it in p.answers }
        return JSONObject().put("_id", p.id).put("createdBy", p.createdBy).put("createdAt", p.createdAt.toString())
            .put("startedAt", p.startedAt?.toString()).put("endingAt", p.startedAt?.plus(Duration.ofMinutes(p.request.getLong("timeGiven")))?.toString())
            .put("timeGiven", p.request.getInt("timeGiven")).put("mode", p.request.getString("mode")).put("type", p.request.getString("type"))
            .put("difficulty", p.request.getInt("difficulty")).put("grade", p.request.optInt("grade", -1)).put("subject", p.subject).put("topic", p.topic)
            .put("isCompleted", p.completed).put("bookmarkedQuestions", JSONArray(p.bookmarks))
            .put("correctlyAnswered", JSONArray(if (p.completed) answered.filter { p.answers[it]!!.getBoolean("isAnsweredCorrectly") } else listOf()))
            .put("incorrectlyAnswered", JSONArray(if (p.completed) answered.filter { !p.answers[it]!!.getBoolean("isAnsweredCorrectly") } else listOf()))
            .put("skippedQuestions", JSONArray(if (p.completed) p.questions.indices - answered.toSet() else listOf()))
            .put("questions", JSONArray(p.questions.mapIndexed { i, q ->
                JSONObject().put("_id", q.getString("_id")).put("isStandalone", true).put("typeOfQuestion", 0).put("questionBody", q.getString("q"))
                    .put("instructionText", "").put("topic", q.getJSONObject("topic")).put("correctAnswers", JSONArray().put(answer(q.get("a"))))
                    .put("wrongAnswers", JSONArray((0 until q.getJSONArray("w").length()).map { answer(q.getJSONArray("w").get(it)) }))
                    .put("explanation", answer(q.get("e"))).put("instructionImage", q.optString("ii", null)?.let { images + it })
                    .put("questionImage", q.optString("qi", null)?.let { images + it })
                    .put("isBookmarked", i in p.bookmarks).put("chosenAnswer", p.answers[i])
            }))
    }

    companion object {
        private val ACCESS_TTL = Duration.ofHours(1)
        private val REFRESH_TTL = Duration.ofDays(30)
        private val WORDS = setOf("users", "signIn", "forgetPassword", "emailVerification", "refreshTokens", "memberships", "facebook",
            "password", "childAccounts", "invitations", "papers", "questions", "feedback", "assignments", "subjects", "topics", "api", "oauth", "images")

        private fun list(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
        private fun head(o: JSONObject) = JSONObject().put("_id", o.getString("_id")).put("label", o.getString("label"))

        /** Subjects, their topics (with the grades they are taught in) and questions; each question gets an _id and its topic. */
        private val bank: List<JSONObject> = list(JSONArray(BackendServer::class.java.getResource("questions.json")!!.readText())).onEach { s ->
            list(s.getJSONArray("topics")).forEach { t ->
                list(t.getJSONArray("questions")).forEachIndexed { i, q -> q.put("_id", "${t.getString("_id")}-${i + 1}").put("topic", head(t)) }
            }
        }

        private fun subject(id: String?) = bank.firstOrNull { it.getString("_id") == id } ?: throw Fail(404, "subject-invalid", "No such subject")
        private fun topics(subject: JSONObject, grade: String?) = list(subject.getJSONArray("topics")).filter { t ->
            val g = grade?.toIntOrNull() ?: -1
            g == -1 || (0 until t.getJSONArray("grades").length()).any { t.getJSONArray("grades").getInt(it) == g }
        }

        private const val PASS = "changeit"
        private val keyStore: KeyStore by lazy {
            val file = File.createTempFile("backend-tls", ".p12").also { it.delete(); it.deleteOnExit() }
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "backend",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
            val out = keytool.inputStream.bufferedReader().readText()
            check(keytool.waitFor() == 0) { "keytool failed: $out" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        }
        private val serverContext: SSLContext by lazy {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASS.toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        /** Starts the backend, and makes every HttpsURLConnection of this JVM (the device's side) trust it. */
        fun start(port: Int, apiKey: String): BackendServer {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
            return BackendServer(port, apiKey)
        }
    }
}
