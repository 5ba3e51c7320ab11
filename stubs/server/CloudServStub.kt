// Stands in for the CloudServ back end (CloudServ.ROOT_PATH): the modules and actions the app's
// *ServiceImpl classes call, working on data loaded from seed.json and kept in memory.
package stubserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** A failed call: answered with [status] and one validation error. */
class Fail(val status: Int, val name: String, message: String) : Exception(message)

/** One mail the server "sent": written to its log and kept for checks. */
data class Mail(val to: String, val subject: String, val body: String)

class CloudServStub(seed: JsonObject, private val rootUrl: String) {
    class Account(
        val id: Long, var email: String, var passwordHash: String,
        var firstName: String?, var lastName: String?, var aboutMe: String?, var phone: String?,
        var imageId: Long?, var version: Int, val external: MutableMap<String, String>,
    ) {
        var usageMs = 0L
        var pspdfKitUsed = false
    }

    class EnrollmentRec(val seed: JsonObject) {
        val id = seed.long("id")!!
        val userId = seed.long("userId")!!
        val unitId = seed.long("unitId")!!
        var testStatus = seed.str("testStatus") ?: "notreq"
        var onlineMark = seed.int("onlineMark")
        var whenAnswersSubmitted: String? = null
        var version = 1
        var submitted: List<JsonObject> = emptyList()
    }

    private val random = SecureRandom()
    private val secrets = seed.arr("externalServiceSecrets").map { it.jsonPrimitive.content }.toSet()
    private val accounts = seed.arr("users").map { u ->
        val o = u.jsonObject
        Account(o.long("id")!!, o.str("email")!!, hashPassword(o.str("password")!!), o.str("firstName"), o.str("lastName"),
            o.str("aboutMe"), o.str("phone"), o.long("imageId"), 1,
            o["external"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty().toMutableMap())
    }.toMutableList()
    private val articles = seed.arr("articles").map { it.jsonObject }
    private val options = seed.arr("options").map { it.jsonObject }
    private val fingerModes = seed.arr("fingerModes").map { it.jsonObject }
    private val outlets = seed.arr("outlets").map { it.jsonObject }
    private val units = seed.arr("units").map { it.jsonObject }
    private val enrollments = seed.arr("enrollments").map { EnrollmentRec(it.jsonObject) }
    private val products = seed.arr("products").map { it.jsonObject }
    private val purchases = seed.arr("purchases").map { it.jsonObject }

    private val accessKeys = mutableMapOf<String, Long>()
    private val resetCodes = mutableMapOf<String, String>()
    private val downloads = mutableMapOf<String, Pair<String, ByteArray>>()
    private var nextAnswerId = 1L
    val enquiries = mutableListOf<JsonObject>()
    val mails = mutableListOf<Mail>()

    fun account(id: Long) = accounts.firstOrNull { it.id == id }
    fun resetCode(email: String) = resetCodes[email.lowercase()]
    fun knowsAccessKey(key: String) = key in accessKeys
    fun forgetAccessKeys() = accessKeys.clear()
    fun download(token: String) = downloads[token]

    /** Answers one call; [accessKey] is the request's access key header. */
    fun handle(module: String, action: String, query: Map<String, String>, body: JsonObject?, accessKey: String?): JsonElement {
        val user = accessKey?.let { accessKeys[it] }?.let { account(it) }
        fun me() = user ?: throw Fail(401, "accessKey", "Please log in again")
        fun id(name: String = "id") = query[name]?.toLongOrNull() ?: throw Fail(400, name, "Missing $name")
        fun b() = body ?: throw Fail(400, "body", "Missing request body")
        return when ("$module/$action") {
            "account.cm/login" -> login(b())
            "account.cm/loginexternal" -> loginExternal(b())
            "account.cm/register" -> register(b().obj("user"), b().str("password"), null, null)
            "account.cm/registerexternal" -> {
                checkSecret(b().str("secret"))
                register(b().obj("user"), null, b().str("serviceType"), b().str("serviceUid"))
            }
            "account.cm/logout" -> { me(); accessKeys.remove(accessKey); result(true, message("You have been logged out"), user) }
            "account.cm/forgotpassword" -> forgotPassword(b().str("email"))
            "account.cm/resetpassword" -> resetPassword(b())
            "account.cm/headsup" -> headsUp(user)
            "account.cm/addappusage" -> {
                val a = me()
                a.usageMs += b().str("usage")?.toLongOrNull() ?: throw Fail(400, "usage", "Missing usage")
                a.pspdfKitUsed = a.pspdfKitUsed || b().bool("pspdfKitUsed") == true
                result(true, message("Usage recorded"), a)
            }
            "account.cm/listinappsalesios" -> list(purchases.filter { it.long("userId") == me().id }.map { purchaseJson(it) })
            "user.cm/view" -> {
                val a = me()
                if (id() != a.id) throw Fail(403, "id", "Not your account")
                userJson(a)
            }
            "user.cm/viewprofile" -> { me(); profileJson(account(id("userId")) ?: throw Fail(404, "userId", "No such user")) }
            "user.cm/update" -> updateUser(me(), b())
            "user.cm/changepassword" -> changePassword(me(), b())
            "article.cm/list" -> {
                val categories = query["f_categories"].orEmpty().split(",").filter { it.isNotBlank() }
                list(articles.filter { a -> categories.isEmpty() || a.arr("categories").any { it.jsonPrimitive.content in categories } }
                    .map { articleJson(it) })
            }
            "article.cm/view" -> articleJson(
                articles.firstOrNull { a -> query["id"]?.let { a.long("id") == it.toLongOrNull() } ?: (a.str("shortCode") == query["shortCode"]) }
                    ?: throw Fail(404, "id", "No such article"))
            "enquiry.cm/add" -> addEnquiry(b(), user)
            "option.cm/list" -> list(options.filter { it.str("list") == query["list"] }.map { optionJson(it) })
            "outlet.cm/list" -> {
                val categories = query["categories"].orEmpty().split(",").filter { it.isNotBlank() }
                list(outlets.filter { o -> categories.isEmpty() || o.arr("categories").any { it.jsonPrimitive.content in categories } }
                    .map { outletJson(it) })
            }
            "outlet.cm/view" -> outletJson(outlets.firstOrNull { it.long("id") == id() } ?: throw Fail(404, "id", "No such outlet"))
            "fingermode.cm/list" -> list(fingerModes.filter { it.str("category") == query["category"] }.map { fingerModeJson(it) })
            "fingermode.cm/view" -> fingerModeJson(fingerMode(id()))
            "fingermode.cm/listattachments" -> list(fingerMode(id()).arr("attachments").map { fingerModeAttachmentJson(it.jsonObject, user) })
            "fingermode.cm/requestdownload" -> {
                val a = fingerModes.flatMap { it.arr("attachments") }.map { it.jsonObject }.firstOrNull { it.long("id") == id() }
                    ?: throw Fail(404, "id", "No such attachment")
                if (!isAccessible(a, user)) throw Fail(403, "id", "Enrol in ${a.str("prerequisiteUnitCode")} to open this document")
                downloadLink(a, "Finger mode document")
            }
            "enrollment.cm/list" -> {
                val categories = query["f_categories"].orEmpty().split(",").filter { it.isNotBlank() }
                list(enrollmentsOf(me()).filter { categories.isEmpty() || it.seed.str("category") in categories }.map { enrollmentJson(it) })
            }
            "enrollment.cm/view" -> enrollmentJson(enrollment(me(), id()))
            "enrollment.cm/requestcertificate" -> {
                val a = me()
                val e = enrollment(a, id())
                if (!canDownloadCertificate(e)) throw Fail(403, "id", "No certificate has been issued for this enrollment")
                val u = unit(e.unitId)
                val name = "Certificate ${u.str("code")}"
                val pdf = Pdf.document(listOf(listOf("Certificate of Competency", "${a.firstName} ${a.lastName}",
                    "${u.str("code")} ${u.str("title")}", "Status: ${e.seed.str("status")}")))
                link("certificate-${e.id}.pdf", pdf)
            }
            "enrollment.cm/begintest" -> beginTest(me(), b().str("id")?.toLongOrNull() ?: throw Fail(400, "id", "Missing id"))
            "enrollment.cm/endtest" -> endTest(me(), b())
            "enrollment.cm/listanswers" -> list(enrollment(me(), id("enrollmentId")).submitted)
            "enrollment.cm/listtestresults" -> list(enrollment(me(), id("enrollmentId")).submitted.map {
                obj("question" to it.str("questionBody"), "isCorrect" to (it.str("status") == "C"))
            })
            "unit.cm/listattachments" -> {
                val u = unit(id())
                if (enrollmentsOf(me()).none { it.unitId == u.long("id") }) throw Fail(403, "id", "Not enrolled in this unit")
                list(u.arr("attachments").map { unitAttachmentJson(u, it.jsonObject) })
            }
            "unit.cm/requestdownload" -> {
                val a = me()
                val u = units.firstOrNull { u -> u.arr("attachments").any { it.jsonObject.long("id") == id() } }
                    ?: throw Fail(404, "id", "No such attachment")
                if (enrollmentsOf(a).none { it.unitId == u.long("id") }) throw Fail(403, "id", "Not enrolled in this unit")
                downloadLink(u.arr("attachments").map { it.jsonObject }.first { it.long("id") == id() }, "${u.str("code")} ${u.str("title")}")
            }
            "product.cm/listattachments" -> list(purchasedProduct(me(), id()).arr("attachments").map { productAttachmentJson(it.jsonObject) })
            "product.cm/requestdownload" -> {
                val p = products.firstOrNull { p -> p.arr("attachments").any { it.jsonObject.long("id") == id() } }
                    ?: throw Fail(404, "id", "No such attachment")
                purchasedProduct(me(), p.long("id")!!)
                downloadLink(p.arr("attachments").map { it.jsonObject }.first { it.long("id") == id() }, p.str("name")!!)
            }
            else -> throw Fail(404, "action", "Unknown action $action of $module")
        }
    }

    // region accounts

    private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { random.nextBytes(it) }): String {
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash)
    }

    private fun passwordMatches(password: String, stored: String): Boolean {
        val salt = Base64.getDecoder().decode(stored.substringBefore(":"))
        return MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), stored.toByteArray())
    }

    private fun accountByEmail(email: String?) = accounts.firstOrNull { it.email.equals(email?.trim(), ignoreCase = true) }

    private fun checkSecret(secret: String?) {
        if (secret !in secrets) throw Fail(403, "secret", "The external service is not recognised")
    }

    /** A successful login: a new access key for [a]. */
    private fun loggedIn(a: Account): JsonObject {
        val key = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        accessKeys[key] = a.id
        return resultWithMeta(true, userJson(a), obj("accessKey" to key), a)
    }

    private fun login(b: JsonObject): JsonObject {
        val a = accountByEmail(b.str("email"))
        if (a == null || !passwordMatches(b.str("password").orEmpty(), a.passwordHash))
            return resultWithMeta(false, null, null, null, listOf("password" to "The email or password is incorrect"))
        return loggedIn(a)
    }

    private fun loginExternal(b: JsonObject): JsonObject {
        checkSecret(b.str("secret"))
        val service = b.str("serviceType").orEmpty()
        val a = accounts.firstOrNull { it.external[service] != null && it.external[service] == b.str("uid") }
            ?: return resultWithMeta(false, null, null, null, listOf("uid" to "No account is linked to this $service login yet"))
        return loggedIn(a)
    }

    private fun register(user: JsonObject?, password: String?, service: String?, uid: String?): JsonObject {
        val email = user?.str("email")?.trim()
        val errors = mutableListOf<Pair<String, String>>()
        if (user?.str("firstName").isNullOrBlank()) errors += "firstName" to "Please enter your first name"
        if (user?.str("lastName").isNullOrBlank()) errors += "lastName" to "Please enter your last name"
        if (email.isNullOrBlank() || !email.contains("@")) errors += "email" to "Please enter a valid email address"
        else if (accountByEmail(email) != null) errors += "email" to "An account with this email already exists"
        if (service == null && (password == null || password.length < 6)) errors += "password" to "The password must have at least 6 characters"
        if (service != null && (uid.isNullOrBlank() || accounts.any { it.external[service] == uid }))
            errors += "serviceUid" to "This $service login cannot be linked"
        if (errors.isNotEmpty()) return resultWithMeta(false, null, null, null, errors)
        val a = Account((accounts.maxOfOrNull { it.id } ?: 0) + 1, email!!,
            hashPassword(password ?: ByteArray(32).also { random.nextBytes(it) }.contentToString()),
            user!!.str("firstName"), user.str("lastName"), user.str("aboutMe"), user.str("phone"), null, 1,
            if (service != null) mutableMapOf(service to uid!!) else mutableMapOf())
        accounts += a
        return loggedIn(a)
    }

    private fun forgotPassword(email: String?): JsonObject {
        val a = accountByEmail(email) ?: return result(false, null, null, listOf("email" to "There is no account with this email"))
        val code = (100000 + random.nextInt(900000)).toString()
        resetCodes[a.email.lowercase()] = code
        val mail = Mail(a.email, "Your password reset code", "Your password reset code is $code")
        mails += mail
        System.err.println("[stub-server] mail to ${mail.to}: ${mail.subject}: ${mail.body}")
        return result(true, message("Please check your email for the reset code"), null)
    }

    private fun resetPassword(b: JsonObject): JsonObject {
        val a = accountByEmail(b.str("email"))
        if (a == null || b.str("resetToken")?.trim() != resetCodes[a.email.lowercase()])
            return resultWithMeta(false, null, null, null, listOf("resetToken" to "The reset code is not valid"))
        val password = b.str("newPassword").orEmpty()
        if (password.length < 6) return resultWithMeta(false, null, null, null, listOf("newPassword" to "The password must have at least 6 characters"))
        resetCodes.remove(a.email.lowercase())
        a.passwordHash = hashPassword(password)
        return loggedIn(a)
    }

    private fun updateUser(a: Account, b: JsonObject): JsonObject {
        b.int("version")?.let { if (it != a.version) return result(false, null, a, listOf("version" to "Your details were changed elsewhere; please reload them")) }
        val email = b.str("email")?.trim()
        if (email != null && !email.equals(a.email, true) && accountByEmail(email) != null)
            return result(false, null, a, listOf("email" to "An account with this email already exists"))
        if (b.containsKey("firstName") && b.str("firstName").isNullOrBlank()) return result(false, null, a, listOf("firstName" to "Please enter your first name"))
        if (b.containsKey("lastName") && b.str("lastName").isNullOrBlank()) return result(false, null, a, listOf("lastName" to "Please enter your last name"))
        if (email != null && email.isNotBlank()) a.email = email
        if (b.containsKey("firstName")) a.firstName = b.str("firstName")
        if (b.containsKey("lastName")) a.lastName = b.str("lastName")
        if (b.containsKey("aboutMe")) a.aboutMe = b.str("aboutMe")
        if (b.containsKey("phone")) a.phone = b.str("phone")
        a.version++
        return result(true, userJson(a), a)
    }

    private fun changePassword(a: Account, b: JsonObject): JsonObject {
        if (b.long("userId") != a.id) return result(false, null, a, listOf("userId" to "You can only change your own password"))
        if (!passwordMatches(b.str("oldPassword").orEmpty(), a.passwordHash))
            return result(false, null, a, listOf("oldPassword" to "The current password is incorrect"))
        val password = b.str("newPassword").orEmpty()
        if (password.length < 6) return result(false, null, a, listOf("newPassword" to "The password must have at least 6 characters"))
        a.passwordHash = hashPassword(password)
        return result(true, message("Your password has been changed"), a)
    }

    private fun addEnquiry(b: JsonObject, user: Account?): JsonObject {
        val errors = mutableListOf<Pair<String, String>>()
        if (b.str("email").isNullOrBlank()) errors += "email" to "Please enter your email address"
        if (b.str("message").isNullOrBlank()) errors += "message" to "Please enter a message"
        if (errors.isNotEmpty()) return result(false, null, user, errors)
        enquiries += JsonObject(b + mapOf("id" to JsonPrimitive(enquiries.size + 1), "receivedAt" to JsonPrimitive(Instant.now().toString())))
        return result(true, message("Thank you, we have received your enquiry"), user)
    }

    // endregion

    // region enrollments, tests and downloads

    private fun unit(id: Long) = units.firstOrNull { it.long("id") == id } ?: throw Fail(404, "id", "No such unit")
    private fun fingerMode(id: Long) = fingerModes.firstOrNull { it.long("id") == id } ?: throw Fail(404, "id", "No such finger mode")
    private fun enrollmentsOf(a: Account) = enrollments.filter { it.userId == a.id }
    private fun enrollment(a: Account, id: Long) = enrollmentsOf(a).firstOrNull { it.id == id } ?: throw Fail(404, "id", "No such enrollment")
    private fun canDownloadCertificate(e: EnrollmentRec) = e.seed.str("status") in setOf("competent", "rpl")
    private fun purchasedProduct(a: Account, productId: Long): JsonObject {
        if (purchases.none { it.long("userId") == a.id && it.long("productId") == productId }) throw Fail(403, "id", "Product not purchased")
        return products.first { it.long("id") == productId }
    }

    private fun isAccessible(attachment: JsonObject, user: Account?): Boolean {
        val unitCode = attachment.str("prerequisiteUnitCode") ?: return true
        return user != null && enrollmentsOf(user).any { unit(it.unitId).str("code") == unitCode }
    }

    private fun questions(u: JsonObject) = u.arr("questions").map { it.jsonObject }

    private fun beginTest(a: Account, enrollmentId: Long): JsonObject {
        val e = enrollment(a, enrollmentId)
        val u = unit(e.unitId)
        if (u.bool("hasOnlineTest") != true || e.testStatus !in setOf("ready", "failredo"))
            return result(false, null, a, listOf("id" to "The online test is not open for this enrollment"))
        val answers = questions(u).map { q ->
            val options = q.obj("options")!!
            obj("id" to nextAnswerId++, "enrollmentId" to e.id, "questionId" to q.long("id"), "questionBody" to q.str("body"),
                "questionOptionA" to options.str("A"), "questionOptionB" to options.str("B"), "questionOptionC" to options.str("C"),
                "questionOptionD" to options.str("D"), "questionOptionE" to options.str("E"), "questionOptionF" to options.str("F"),
                "status" to "U", "version" to 1)
        }
        return result(true, list(answers), a)
    }

    private fun endTest(a: Account, b: JsonObject): JsonObject {
        val e = enrollment(a, b.long("enrollmentId") ?: throw Fail(400, "enrollmentId", "Missing enrollmentId"))
        val u = unit(e.unitId)
        if (u.bool("hasOnlineTest") != true || e.testStatus !in setOf("ready", "failredo"))
            return resultWithMeta(false, null, null, a, listOf("enrollmentId" to "The online test is not open for this enrollment"))
        val choices = b.arr("answers").map { it.jsonObject }.associate { it.long("questionId") to it.str("choice") }
        val marked = questions(u).map { q ->
            val choice = choices[q.long("id")]
            val status = when (choice) { null -> "U"; q.str("answer") -> "C"; else -> "I" }
            val options = q.obj("options")!!
            obj("id" to nextAnswerId++, "enrollmentId" to e.id, "questionId" to q.long("id"), "questionBody" to q.str("body"),
                "questionOptionA" to options.str("A"), "questionOptionB" to options.str("B"), "questionOptionC" to options.str("C"),
                "questionOptionD" to options.str("D"), "questionOptionE" to options.str("E"), "questionOptionF" to options.str("F"),
                "choice" to choice, "status" to status, "version" to 1)
        }
        val correct = marked.count { it.str("status") == "C" }
        val unanswered = marked.count { it.str("status") == "U" }
        val mark = if (marked.isEmpty()) 0 else correct * 100 / marked.size
        val pass = mark >= (u.int("passMark") ?: 75)
        e.submitted = marked
        e.onlineMark = mark
        e.testStatus = if (pass) "pass" else "failredo"
        e.whenAnswersSubmitted = Instant.now().toString()
        e.version++
        val results = obj("correct" to "$correct", "incorrect" to "${marked.size - correct - unanswered}",
            "unanswered" to "$unanswered", "mark" to "$mark%", "pass" to if (pass) "Yes" else "No")
        return resultWithMeta(true, message(if (pass) "You have passed the test" else "You have not passed the test"), results, a)
    }

    private fun pdfFor(a: JsonObject, subject: String) =
        Pdf.document((1..(a.int("pages") ?: 1)).map { page ->
            listOf(a.str("name").orEmpty(), subject, "Code ${a.str("code")}, revision ${a.int("revision") ?: 1}", "Page $page")
        })

    private fun fileName(a: JsonObject) = "${a.str("code")}.pdf"

    private fun link(fileName: String, bytes: ByteArray): JsonObject {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        downloads[token] = fileName to bytes
        return obj("filename" to fileName, "size" to bytes.size, "url" to "/files/$token/$fileName")
    }

    private fun downloadLink(a: JsonObject, subject: String) = link(fileName(a), pdfFor(a, subject))

    // endregion

    // region JSON shapes of the app's models

    private fun image(id: Long?) = id?.let { obj("id" to it, "imagePath" to "$rootUrl/images", "type" to "png", "version" to 1) }
    private fun message(text: String) = obj("message" to text)
    private fun list(items: List<JsonElement>) = obj("items" to items, "totalCount" to items.size)
    private fun b64(html: String?) = html?.let { Base64.getEncoder().encodeToString(it.toByteArray()) }
    private fun plain(html: String?) = html?.replace(Regex("<[^>]*>"), " ")?.replace(Regex("\\s+"), " ")?.trim()

    private fun errorsJson(errors: List<Pair<String, String>>) = errors.map { obj("name" to it.first, "message" to it.second) }

    /** ValidationResult: success, object, errors, _HeadsUp. */
    private fun result(success: Boolean, obj: JsonElement?, user: Account?, errors: List<Pair<String, String>> = emptyList()) =
        obj("success" to success, "object" to obj, "errors" to errors.takeIf { it.isNotEmpty() }?.let { errorsJson(it) },
            "_HeadsUp" to headsUp(user))

    /** ValidationResultWithMeta: success, object, meta, errors, _Headsup. */
    private fun resultWithMeta(success: Boolean, obj: JsonElement?, meta: JsonElement?, user: Account?, errors: List<Pair<String, String>> = emptyList()) =
        obj("success" to success, "object" to obj, "meta" to meta, "errors" to errors.takeIf { it.isNotEmpty() }?.let { errorsJson(it) },
            "_Headsup" to headsUp(user))

    /** HeadsUp: hashes of the data the app caches, so it knows when to fetch again. */
    fun headsUp(user: Account?): JsonObject {
        fun hash(vararg parts: Any) = MessageDigest.getInstance("SHA-256").digest(parts.joinToString("\n").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val common = listOf(
            "articles.hash" to hash(articles.map { articleJson(it) }),
            "fingermodes.hash" to hash(options.map { optionJson(it) }, fingerModes.map { fingerModeJson(it) },
                fingerModes.map { m -> m.arr("attachments").map { fingerModeAttachmentJson(it.jsonObject, user) } }),
            "outlets.hash" to hash(outlets.map { outletJson(it) }),
        )
        if (user == null) return obj(*common.toTypedArray())
        val own = listOf("userId" to user.id, "userVersion" to user.version,
            "user.enrollments.hash" to hash(enrollmentsOf(user).map { enrollmentJson(it) },
                enrollmentsOf(user).map { e -> unit(e.unitId).arr("attachments").map { unitAttachmentJson(unit(e.unitId), it.jsonObject) } },
                purchases.filter { it.long("userId") == user.id }.map { purchaseJson(it) }))
        return obj(*(common + own).toTypedArray())
    }

    private fun userJson(a: Account) = obj("id" to a.id, "email" to a.email, "firstName" to a.firstName, "lastName" to a.lastName,
        "displayName" to listOfNotNull(a.firstName, a.lastName).joinToString(" "), "aboutMe" to a.aboutMe, "phone" to a.phone,
        "image" to image(a.imageId), "version" to a.version)

    private fun profileJson(a: Account) = obj("userId" to a.id, "email" to a.email, "firstName" to a.firstName, "lastName" to a.lastName,
        "displayName" to listOfNotNull(a.firstName, a.lastName).joinToString(" "), "aboutMe" to a.aboutMe, "image" to image(a.imageId))

    private fun articleJson(a: JsonObject) = obj("id" to a.long("id"), "title" to a.str("title"), "summary" to a.str("summary"),
        "body" to plain(a.str("html")), "bodyHtmlB64" to b64(a.str("html")), "bodySourceIsHTML" to true,
        "image" to image(a.long("imageId")), "version" to (a.int("version") ?: 1))

    private fun optionJson(o: JsonObject) = obj("list" to o.str("list"), "name" to o.str("name"), "value" to o.str("value"),
        "image" to image(o.long("imageId")))

    private fun outletJson(o: JsonObject) = JsonObject(o - "imageId" - "categories" + mapOf("version" to JsonPrimitive(1))
        + (image(o.long("imageId"))?.let { mapOf("image" to it) } ?: emptyMap()))

    private fun fingerModeJson(m: JsonObject) = obj("id" to m.long("id"), "category" to m.str("category"), "title" to m.str("title"),
        "description" to m.str("description"), "descriptionHtmlB64" to b64(m.str("html")), "image" to image(m.long("imageId")),
        "version" to m.int("version"))

    private fun fingerModeAttachmentJson(a: JsonObject, user: Account?): JsonObject {
        val unitCode = a.str("prerequisiteUnitCode")
        val prerequisite = unitCode?.let { code -> units.firstOrNull { it.str("code") == code } }
        val competent = user != null && prerequisite != null && enrollmentsOf(user)
            .any { it.unitId == prerequisite.long("id") && canDownloadCertificate(it) }
        return obj("id" to a.long("id"), "code" to a.str("code"), "name" to a.str("name"), "description" to a.str("description"),
            "descriptionHtmlB64" to b64(a.str("description")?.let { "<p>$it</p>" }), "fileName" to fileName(a),
            "fileSize" to pdfFor(a, "Finger mode document").size, "isAccessible" to isAccessible(a, user), "isCompetent" to competent,
            "permissionToPrint" to a.bool("permissionToPrint"), "prerequisiteUnitId" to prerequisite?.long("id"),
            "prerequisiteUnitCode" to unitCode, "revision" to a.int("revision"), "sortOrder" to a.int("sortOrder"),
            "type" to "document", "version" to a.int("revision"))
    }

    private fun unitAttachmentJson(u: JsonObject, a: JsonObject) = obj("id" to a.long("id"), "c55UnitId" to u.long("id"),
        "code" to a.str("code"), "fileName" to fileName(a), "fileSize" to pdfFor(a, "${u.str("code")} ${u.str("title")}").size,
        "name" to a.str("name"), "permissionToPrint" to a.bool("permissionToPrint"), "revision" to a.int("revision"),
        "type" to a.str("type"), "version" to a.int("revision"))

    private fun productAttachmentJson(a: JsonObject) = obj("id" to a.long("id"), "code" to a.str("code"), "fileName" to fileName(a),
        "fileSize" to pdfFor(a, products.first { p -> a in p.arr("attachments") }.str("name")!!).size, "name" to a.str("name"),
        "permissionToPrint" to a.bool("permissionToPrint"), "revision" to a.int("revision"), "type" to "document",
        "version" to a.int("revision"))

    private fun purchaseJson(p: JsonObject): JsonObject {
        val product = products.first { it.long("id") == p.long("productId") }
        return obj("id" to p.long("id"), "iosTransactionId" to p.str("iosTransactionId"), "productId" to product.long("id"),
            "productAllowGuestPurchase" to product.bool("allowGuestPurchase"), "productImage" to image(product.long("imageId")),
            "productName" to product.str("name"), "productSummary" to product.str("summary"), "productType" to product.str("type"),
            "version" to 1)
    }

    private fun unitJson(u: JsonObject) = obj("id" to u.long("id"), "code" to u.str("code"), "title" to u.str("title"),
        "description" to u.str("description"), "descriptionHtmlB64" to b64(u.str("html")), "externalLinks" to u["externalLinks"],
        "hasCollegeMark" to u.bool("hasCollegeMark"), "hasOnlineTest" to u.bool("hasOnlineTest"), "image" to image(u.long("imageId")),
        "articlesTiny" to u["articleIds"]?.jsonArray?.map { id -> articles.first { it.long("id") == id.jsonPrimitive.longOrNull } }
            ?.map { obj("id" to it.long("id"), "name" to it.str("title")) },
        "unitArticleId" to u.long("unitArticleId"), "version" to u.int("version"))

    private fun enrollmentJson(e: EnrollmentRec): JsonObject {
        val u = unit(e.unitId)
        val hasCollegeMark = u.bool("hasCollegeMark") == true
        val collegeMark = e.seed.int("collegeMark").takeIf { hasCollegeMark }
        val description = when (e.testStatus) {
            "ready" -> "The online test is ready"
            "pass" -> "Passed with ${e.onlineMark}%"
            "failredo" -> "Not achieved (${e.onlineMark}%); you may sit the test again"
            "failpending" -> "Not achieved (${e.onlineMark}%); awaiting review"
            "pending" -> "Awaiting assessment"
            else -> "No online test is required"
        }
        return obj("id" to e.id, "canDownloadCertificate" to canDownloadCertificate(e), "collegeMark" to collegeMark,
            "collegeMarkPass" to collegeMark?.let { it >= 50 }, "collegeName" to e.seed.str("collegeName"),
            "hasCollegeMark" to hasCollegeMark, "hasOnlineTest" to u.bool("hasOnlineTest"), "onlineMark" to e.onlineMark,
            "status" to e.seed.str("status"), "testStatus" to e.testStatus, "testStatusDescription" to description,
            "unitEmbedded" to unitJson(u), "whenAnswersSubmitted" to e.whenAnswersSubmitted, "version" to e.version)
    }

    // endregion
}

// region small JSON helpers

internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
internal fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.obj(k: String) = this[k] as? JsonObject
internal fun JsonObject.arr(k: String) = (this[k] as? JsonArray).orEmpty()

/** A JSON object of the non-null pairs. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { json(it) })
    else -> error("No JSON for ${v::class}")
}

// endregion
