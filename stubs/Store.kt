// A stand-in for the app's three backends, not the real server: the in-memory state that the
// requests build (users, tokens, posts, follows, conversations, rooms, orders…) and the rules
// computed from it. Legacy.kt and V1.kt turn this state into the app's own model classes.
package stubs

import com.brirerex.app.data.model.Author
import com.brirerex.app.data.model.PayMethod
import com.brirerex.app.data.model.Post
import com.brirerex.app.data.model.Profile
import com.brirerex.app.data.model.ProfileStats
import com.brirerex.app.data.model.UserRow
import com.brirerex.app.data.model.V1Attributes
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.data.model.V1Radar
import com.brirerex.app.data.model.V1RadarTop
import com.brirerex.app.data.model.V1VerifiedFlags
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A refused request: msg and code go back in the envelope, http is the HTTP status. */
class Fail(msg: String, val code: Int = 400, val http: Int = 200, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(msg)

internal fun now() = System.currentTimeMillis()
internal fun fmt(pattern: String, ms: Long): String = SimpleDateFormat(pattern, Locale.US).format(Date(ms))
internal fun day(ms: Long) = fmt("yyyy-MM-dd", ms)

/** 刚刚 / N分钟前 / N小时前 / N天前, then the date. */
internal fun ago(ms: Long): String {
    if (ms <= 0) return ""
    val s = (now() - ms) / 1000
    return when {
        s < 60 -> "刚刚"
        s < 3600 -> "${s / 60}分钟前"
        s < 86400 -> "${s / 3600}小时前"
        s < 30 * 86400 -> "${s / 86400}天前"
        else -> fmt("MM-dd", ms)
    }
}

internal fun html(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    .replace("\n", "<br>")

class User(val id: Int, var phone: String, var nickname: String) {
    var password = ""
    var avatar = ""
    var avatarStyle = "boy"
    var bio = ""
    var ageGroup = "over18"
    var gender = ""
    var genderOther = ""
    var age = 0
    var birthDate = ""
    var city = ""
    var member = false
    /** Onboarding: 1 after sign-up, 2 after gender/age, 3 after role tags, 4 when complete. */
    var step = 1
    var completed = false
    var attrs = V1Attributes()
    var quizAt = 0L
    var quizAnswered = 0
    var wechatOpenId = ""
    var inviteCode = ""
    var invitedBy = 0
    var agreementVersion = ""
    var agreementAt = 0L
    /** Certification type → when it was granted. */
    val certs = mutableMapOf<String, Long>()
    val certRequests = mutableMapOf<String, CertRequest>()
    val logins = mutableListOf<Long>()
    var lastActive = 0L
    val createdAt = now()
    /** Notice type (like/comment/notice) → read up to this time. */
    val seen = mutableMapOf<String, Long>()
}

class PostRec(
    val id: Int, val authorId: Int, val kind: String, val title: String, val content: String,
    val category: String, val images: List<String>, val voiceUrl: String, val duration: Int,
    val visibility: String, val at: Long,
) {
    /** Liker id → like, in the order they came. */
    val likes = linkedMapOf<Int, Like>()
    val favs = linkedMapOf<Int, Long>()
    var deleted = false
    val memberOnly: Boolean get() = kind == "long" || visibility == "member" || visibility == "vip"
}

data class Like(val id: Int, val postId: Int, val userId: Int, val at: Long)
data class CommentRec(val id: Int, val postId: Int, val authorId: Int, val content: String, val parent: Int, val at: Long)
data class FollowRec(val id: Int, val from: Int, val to: Int, val at: Long)
data class Report(val userId: Int, val targetId: Int, val reason: String, val at: Long)
data class Visit(val viewerId: Int, val ownerId: Int, val at: Long)
data class Photo(val id: Int, val userId: Int, val url: String, val at: Long)
data class React(val from: Int, val to: Int, val action: String, val at: Long)
data class FunnelEvent(val userId: Int, val event: String, val ctx: String, val at: Long)
data class DeviceReport(val userId: Int, val brand: String, val model: String, val os: String, val appVer: String, val channel: String)
data class FeedbackRec(val id: Long, val userId: Int, val type: String, val content: String, val contact: String, val at: Long)
data class CompanionLine(val id: Int, val userId: Int, val role: String, val content: String, val at: Long)
data class SmsSent(val code: String, val scene: String, val at: Long)
data class Upload(val name: String, val type: String, val bytes: ByteArray)

class CertRequest(val id: Int, val type: String, val images: List<String>, val at: Long) {
    var status = "pending"
    var note = ""
}

class Msg(val id: Int, val convId: Int, val senderId: Int, val content: String, val at: Long) {
    var read = false
}

/** A private conversation; one born from a match starts masked until enough lines or both ask to reveal. */
class Conv(val id: Int, val a: Int, val b: Int, var masked: Boolean) {
    val msgs = mutableListOf<Msg>()
    var reveal = 0
    val revealVotes = mutableSetOf<Int>()
    fun peerOf(uid: Int) = if (uid == a) b else a
    fun has(uid: Int) = uid == a || uid == b
}

class Room(val id: Int, val ownerId: Int, var name: String, var intro: String, val circleKey: String, var status: String) {
    val members = linkedSetOf<Int>()
    val msgs = mutableListOf<RoomMessage>()
    /** Member id → last time they read the room, for the online count. */
    val polled = mutableMapOf<Int, Long>()
}

data class RoomMessage(val id: Int, val userId: Int, val content: String, val at: Long)

class Order(val id: Int, val userId: Int, val plan: String, val title: String, val amount: Double, val tradeNo: String, val at: Long) {
    var status = "pending"
    var method = ""
    var paidAt = 0L
}

data class QuizQuestion(val id: Int, val text: String, val key: String)

class Store(val baseUrl: String) {
    // ── settings a test (or the person running it) may change ──
    var replyLimit = 5
    var revealThreshold = 20
    var wechatEnabled = false
    var wechatAppId = "wx0000000000000000"
    var latestVersion = "1.0.0"
    var versionCode = 1
    var downloadUrl = ""
    var forceUpdate = false
    var versionNotes = ""
    var chatHallTitle = "聊天大厅"
    var agreementVersion = "1"
    var foreverPrice = 199.0
    var basicPrice = 39.0
    var basicDays = 30
    var inviteRate = 30.0
    var payMethods = listOf(
        PayMethod(type = "alipay", account = "pay-desk@127.0.0.1"),
        PayMethod(type = "bank", bankName = "示例银行", bankCard = "6222 0000 0000 0000", bankHolder = "收款人"),
    )
    var serviceWechat = "service-desk"
    var servicePhone = ""

    // ── state ──
    val users = linkedMapOf<Int, User>()
    val tokens = mutableMapOf<String, Int>()
    /** The SMS gateway: phone → the latest code it sent. */
    val smsCodes = mutableMapOf<String, String>()
    private val smsSent = mutableMapOf<String, SmsSent>()
    /** The WeChat app's side: one-shot code → WeChat account (open id). */
    val wechatCodes = mutableMapOf<String, String>()
    val posts = linkedMapOf<Int, PostRec>()
    val comments = mutableListOf<CommentRec>()
    val follows = mutableListOf<FollowRec>()
    val blocks = mutableSetOf<Pair<Int, Int>>()
    val reports = mutableListOf<Report>()
    val convs = mutableListOf<Conv>()
    val rooms = linkedMapOf<Int, Room>()
    val orders = mutableListOf<Order>()
    val feedbacks = mutableListOf<FeedbackRec>()
    val visits = mutableListOf<Visit>()
    val photos = mutableListOf<Photo>()
    val reacts = linkedMapOf<Pair<Int, Int>, React>()
    val notRecommended = mutableSetOf<Pair<Int, Int>>()
    val companion = mutableListOf<CompanionLine>()
    val funnel = mutableListOf<FunnelEvent>()
    val devices = mutableListOf<DeviceReport>()
    val uploads = mutableMapOf<String, Upload>()

    private val seqs = mutableMapOf<String, Int>()
    internal fun next(kind: String): Int = seqs.merge(kind, 1, Int::plus)!!
    private val gson = Gson()

    init {
        // The official hall everyone can enter.
        val hall = Room(next("room"), 0, chatHallTitle, "", "hall", "active")
        rooms[hall.id] = hall
    }

    // ── accounts ──

    fun user(id: Int): User? = users[id]
    fun need(id: Int): User = users[id] ?: throw Fail("用户不存在", 404)

    /** The user behind a token, marked active; null for an empty or unknown token. */
    fun byToken(token: String): User? =
        tokens[token.trim()]?.let { users[it] }?.also { it.lastActive = now() }

    private fun newUser(phone: String, nickname: String): User {
        val u = User(next("user"), phone, nickname)
        u.inviteCode = "IV" + (1000 + u.id)
        u.lastActive = now()
        users[u.id] = u
        return u
    }

    fun token(u: User): String {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = u.id
        u.logins += now()
        u.lastActive = now()
        return t
    }

    private fun checkNickname(nickname: String, self: User? = null) {
        val n = nickname.trim()
        if (n.isEmpty()) throw Fail("请填写昵称")
        if (n.length > 20) throw Fail("昵称最多 20 个字")
        if (users.values.any { it !== self && it.nickname.equals(n, true) }) throw Fail("昵称已被使用", 409)
    }

    /** A ready user (onboarding done) for tests; password login works by phone or nickname. */
    fun addUser(phone: String, nickname: String, password: String = "", onboarded: Boolean = true): User {
        if (phone.isNotEmpty() && users.values.any { it.phone == phone }) throw Fail("该手机号已注册", 409)
        checkNickname(nickname)
        val u = newUser(phone, nickname.trim())
        u.password = password
        if (onboarded) { u.step = 4; u.completed = true }
        return u
    }

    fun sendSms(phone: String, scene: String): String {
        val p = phone.trim()
        if (!Regex("1\\d{10}").matches(p)) throw Fail("请输入正确的手机号")
        if (scene == "register" && users.values.any { it.phone == p }) throw Fail("该手机号已注册，请直接登录", 409)
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        smsCodes[p] = code
        smsSent[p] = SmsSent(code, scene, now())
        // The code is only printed to standard output and kept in memory here, so no text message
        // ever reaches the phone, unlike a real SMS gateway, which delivers the code to the
        // handset.
        println("[sms] $p ($scene): $code")
        return code
    }

    /** The latest code for this phone and scene, used once, within 10 minutes. */
    private fun useSms(phone: String, code: String, scene: String) {
        val sent = smsSent[phone]
        if (sent == null || sent.code != code.trim() || sent.scene != scene || now() - sent.at > 600_000) {
            throw Fail("验证码错误或已失效", 400)
        }
        smsSent.remove(phone)
    }

    /** SMS login; an unknown phone gets a new account that still has to be onboarded. */
    fun loginSms(phone: String, code: String): User {
        val p = phone.trim()
        useSms(p, code, "login")
        return users.values.firstOrNull { it.phone == p } ?: run {
            var nick = "用户" + p.takeLast(4)
            while (users.values.any { it.nickname == nick }) nick += next("nick")
            newUser(p, nick)
        }
    }

    fun loginPassword(login: String, pass: String): User {
        val l = login.trim()
        val u = users.values.firstOrNull { it.phone == l || it.nickname.equals(l, true) }
        if (u == null || u.password.isEmpty() || u.password != pass) throw Fail("账号或密码错误", 400)
        return u
    }

    fun register(phone: String, code: String, nickname: String, signature: String, ageGroup: String, avatarStyle: String, inviteCode: String): User {
        val p = phone.trim()
        if (users.values.any { it.phone == p }) throw Fail("该手机号已注册，请直接登录", 409)
        checkNickname(nickname)
        useSms(p, code, "register")
        val u = newUser(p, nickname.trim())
        u.bio = signature
        u.ageGroup = ageGroup
        u.avatarStyle = avatarStyle
        users.values.firstOrNull { inviteCode.isNotBlank() && it.inviteCode.equals(inviteCode.trim(), true) }
            ?.let { u.invitedBy = it.id }
        return u
    }

    /** The WeChat app hands this code to the app after the person agrees; the code works once. */
    fun wechatCode(openId: String): String {
        val c = "wx" + UUID.randomUUID().toString().replace("-", "").take(16)
        wechatCodes[c] = openId
        return c
    }

    fun wechatLogin(code: String): User {
        // The open id comes straight from the in-memory map that wechatCode fills, with no call to
        // WeChat. In WeChat's real OAuth login, the server trades the one-shot code with WeChat's
        // own API, using the app id and secret, to get the open id.
        val openId = wechatCodes.remove(code.trim()) ?: throw Fail("微信授权已失效，请重试", 400)
        return users.values.firstOrNull { it.wechatOpenId == openId } ?: run {
            var nick = "微信用户" + next("wxnick")
            while (users.values.any { it.nickname == nick }) nick += "_"
            newUser("", nick).also { it.wechatOpenId = openId }
        }
    }

    // ── attributes ──

    private val userKeys = setOf("nickname", "gender", "gender_other", "age", "city", "bio", "signature", "avatar", "age_group")
    private val circleKeys = setOf(
        "experience", "seeking", "purpose", "preference", "play", "reject",
        "role_position", "experience_level", "interest_tags", "fetish_tags",
    )

    /** Merges a partial body into the user's attributes: nested objects key by key, the rest replaced. */
    fun saveAttributes(u: User, body: JsonObject) {
        val tree = gson.toJsonTree(u.attrs).asJsonObject
        val circle = JsonObject()
        for ((k, v) in body.entrySet()) {
            when (k) {
                in userKeys -> setUserField(u, k, v)
                in circleKeys -> circle.add(k, v)
                else -> merge(tree, k, v)
            }
        }
        if (circle.size() > 0) merge(tree, "circle_profile", circle)
        u.attrs = gson.fromJson(tree, V1Attributes::class.java)
    }

    private fun merge(into: JsonObject, key: String, v: JsonElement) {
        val old = into.get(key)
        if (v.isJsonObject && old != null && old.isJsonObject) {
            for ((k, x) in v.asJsonObject.entrySet()) merge(old.asJsonObject, k, x)
        } else if (!v.isJsonNull) into.add(key, v) else into.remove(key)
    }

    private fun setUserField(u: User, k: String, v: JsonElement) {
        val s = if (v.isJsonPrimitive) v.asString.trim() else ""
        when (k) {
            "nickname" -> { checkNickname(s, u); u.nickname = s }
            "gender" -> u.gender = s
            "gender_other" -> u.genderOther = s
            "age" -> s.toDoubleOrNull()?.toInt()?.let { u.age = it }
            "city" -> u.city = s
            "bio", "signature" -> u.bio = s
            "avatar" -> u.avatar = s
            "age_group" -> u.ageGroup = s
        }
    }

    fun profileScore(u: User): Int {
        val a = u.attrs
        var s = 0
        if (u.avatar.isNotBlank()) s += 10
        if (u.nickname.isNotBlank()) s += 5
        if (u.gender.isNotBlank()) s += 5
        if (u.age > 0) s += 5
        if (u.city.isNotBlank()) s += 5
        if (a.roleTags.isNotEmpty()) s += 10
        if (a.radar.filled()) s += 10
        if (a.circle.filled()) s += 10
        if (listOf("height", "weight", "body_type", "education", "occupation", "marriage").any { a.personal.get(it).isNotBlank() }) s += 10
        if (a.selfIntro.isNotBlank()) s += 10
        if (a.voiceSignature.isNotBlank()) s += 10
        if (photos.any { it.userId == u.id }) s += 5
        if (u.certs.isNotEmpty()) s += 5
        return s
    }

    fun verified(u: User) = V1VerifiedFlags(
        realname = "realname" in u.certs, realperson = "realperson" in u.certs,
        realpersonRealname = "realperson_realname" in u.certs,
    )

    // ── social graph ──

    fun follows(from: Int?, to: Int) = from != null && follows.any { it.from == from && it.to == to }
    fun followingIds(uid: Int) = follows.filter { it.from == uid }.map { it.to }
    fun followerIds(uid: Int) = follows.filter { it.to == uid }.map { it.from }
    fun mutualCount(uid: Int) = followingIds(uid).count { follows(it, uid) }
    fun blocked(by: Int?, who: Int) = by != null && (by to who) in blocks

    /** Toggles following; returns whether u now follows the target. */
    fun toggleFollow(u: User, targetId: Int): Boolean {
        need(targetId)
        if (targetId == u.id) throw Fail("不能关注自己")
        val f = follows.firstOrNull { it.from == u.id && it.to == targetId }
        if (f != null) { follows.remove(f); return false }
        follows += FollowRec(next("follow"), u.id, targetId, now())
        return true
    }

    fun toggleBlock(u: User, targetId: Int): Boolean {
        need(targetId)
        if (targetId == u.id) throw Fail("不能拉黑自己")
        val k = u.id to targetId
        return if (blocks.remove(k)) false else { blocks += k; true }
    }

    fun stats(u: User) = ProfileStats(
        posts = posts.values.count { it.authorId == u.id && !it.deleted },
        followers = followerIds(u.id).size,
        following = followingIds(u.id).size,
        likes = posts.values.filter { it.authorId == u.id && !it.deleted }.sumOf { it.likes.size },
    )

    fun online(u: User) = now() - u.lastActive < 5 * 60_000

    // ── matching ──

    private val complements = setOf("dom" to "sub", "sado" to "maso", "switch" to "dom", "switch" to "sub", "switch" to "switch")

    fun tags(u: User): Set<String> {
        val a = u.attrs
        return (a.roleTags + a.circle.interestTags + a.circle.fetishTags + a.circle.play).filter { it.isNotBlank() }.toSet()
    }

    fun commonTags(a: User, b: User) = (tags(a) intersect tags(b)).toList()

    /** 40 base, +10 per shared tag, +15 for roles that fit together, +10 for the same city; at most 99. */
    fun matchScore(a: User, b: User): Int {
        var s = 40 + 10 * commonTags(a, b).size
        val fits = a.attrs.roleTags.any { x -> b.attrs.roleTags.any { y -> (x to y) in complements || (y to x) in complements } }
        if (fits) s += 15
        if (a.city.isNotBlank() && a.city.equals(b.city, true)) s += 10
        return s.coerceIn(0, 99)
    }

    fun matched(a: Int, b: Int) = reacts[a to b]?.action == "like" && reacts[b to a]?.action == "like"
    fun fateBell(a: User, b: User) = matched(a.id, b.id) || matchScore(a, b) >= 85

    /** Records like/pass; a like back from the other side makes a pair and a masked conversation. */
    fun react(u: User, peerId: Int, action: String): Pair<Boolean, Int> {
        need(peerId)
        if (peerId == u.id) throw Fail("不能对自己操作")
        val act = when (action) { "like", "superlike" -> "like"; "pass", "dislike" -> "pass"; else -> throw Fail("未知操作") }
        reacts[u.id to peerId] = React(u.id, peerId, act, now())
        if (act == "like" && matched(u.id, peerId)) {
            val c = conv(u.id, peerId, true, masked = true)!!
            return true to c.id
        }
        return false to 0
    }

    fun pairs(u: User): List<Pair<User, Long>> = reacts.values
        .filter { it.from == u.id && matched(u.id, it.to) }
        .map { need(it.to) to maxOf(it.at, reacts[it.to to u.id]!!.at) }
        .sortedByDescending { it.second }

    /** Other people for discover: not self, not blocked, not marked unsuitable. */
    fun discover(u: User?, filter: String): List<User> {
        val all = users.values.filter { it.id != u?.id && !blocked(u?.id, it.id) && (u == null || (u.id to it.id) !in notRecommended) }
        return when (filter) {
            "new" -> all.sortedByDescending { it.createdAt }
            "same-city" -> {
                if (u == null) return emptyList()
                all.filter { o -> (u.city.isNotBlank() && o.city.equals(u.city, true)) || (distance(u, o) ?: 1e9) <= 50.0 }
                    .sortedBy { distance(u, it) ?: 1e9 }
            }
            else -> {
                if (u == null) return all.sortedByDescending { it.lastActive }
                all.filter { reacts[u.id to it.id] == null }.sortedByDescending { matchScore(u, it) }
            }
        }
    }

    /** Kilometres between two people who both saved a location. */
    fun distance(a: User, b: User): Double? {
        val la = a.attrs.latitude ?: return null
        val lo = a.attrs.longitude ?: return null
        val lb = b.attrs.latitude ?: return null
        val ob = b.attrs.longitude ?: return null
        val r = 6371.0
        val dLat = Math.toRadians(lb - la)
        val dLon = Math.toRadians(ob - lo)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(la)) * cos(Math.toRadians(lb)) * sin(dLon / 2) * sin(dLon / 2)
        return (r * 2 * atan2(sqrt(h), sqrt(1 - h)) * 10).roundToInt() / 10.0
    }

    fun icebreakers(a: User, b: User): List<String> {
        val common = commonTags(a, b)
        if (common.isNotEmpty()) return common.take(3).map { "我们都喜欢「$it」，你是怎么开始的？" }
        return tags(b).take(2).map { "看到你资料里写着「$it」，能多聊聊吗？" }
    }

    // ── posts ──

    fun publish(
        u: User, content: String, visibility: String, images: List<String>, kind: String,
        title: String, category: String, voiceUrl: String, duration: Int,
    ): PostRec {
        val k = if (kind == "long") "long" else "short"
        if (content.isBlank() && images.isEmpty() && voiceUrl.isBlank()) throw Fail("内容不能为空")
        if (k == "long" && title.isBlank()) throw Fail("请填写标题")
        val p = PostRec(next("post"), u.id, k, title.trim(), content.trim(), category.trim(), images, voiceUrl.trim(),
            duration, visibility.ifBlank { "public" }, now())
        posts[p.id] = p
        return p
    }

    fun post(id: Int): PostRec = posts[id]?.takeIf { !it.deleted } ?: throw Fail("帖子不存在或已删除", 404)
    fun commentsOf(p: PostRec) = comments.filter { it.postId == p.id }

    fun deletePost(u: User, id: Int) {
        val p = post(id)
        if (p.authorId != u.id) throw Fail("只能删除自己的帖子", 403)
        p.deleted = true
    }

    fun comment(u: User, postId: Int, content: String, parent: Int): CommentRec {
        val p = post(postId)
        if (content.isBlank()) throw Fail("评论内容不能为空")
        val c = CommentRec(next("comment"), p.id, u.id, content.trim(), parent, now())
        comments += c
        return c
    }

    fun toggleLike(u: User, postId: Int): Boolean {
        val p = post(postId)
        if (p.likes.remove(u.id) != null) return false
        p.likes[u.id] = Like(next("like"), p.id, u.id, now())
        return true
    }

    fun toggleFav(u: User, postId: Int): Boolean {
        val p = post(postId)
        if (p.favs.remove(u.id) != null) return false
        p.favs[u.id] = now()
        return true
    }

    private fun hot(p: PostRec) = p.likes.size * 2 + commentsOf(p).size * 3

    /** A feed tab: rec/hot (liked and discussed first), new, follow, city; kind and category narrow it. */
    fun feed(viewer: User?, tab: String, kind: String, category: String): List<PostRec> {
        val base = posts.values.filter {
            !it.deleted && !blocked(viewer?.id, it.authorId) &&
                (kind.isBlank() || it.kind == kind) && (category.isBlank() || it.category == category)
        }
        val newest = base.sortedByDescending { it.id }
        return when (tab) {
            "new" -> newest
            "follow" -> if (viewer == null) emptyList() else newest.filter { follows(viewer.id, it.authorId) }
            "city" -> if (viewer == null || viewer.city.isBlank()) emptyList()
                else newest.filter { users[it.authorId]?.city.equals(viewer.city, true) }
            else -> newest.sortedByDescending { hot(it) }
        }
    }

    fun search(viewer: User?, q: String): Pair<List<PostRec>, List<User>> {
        val t = q.trim()
        if (t.isEmpty()) return emptyList<PostRec>() to emptyList()
        val ps = posts.values.filter {
            !it.deleted && !blocked(viewer?.id, it.authorId) && (it.content.contains(t, true) || it.title.contains(t, true))
        }.sortedByDescending { it.id }
        val us = users.values.filter { it.nickname.contains(t, true) && !blocked(viewer?.id, it.id) }
        return ps to us
    }

    // ── conversations ──

    fun conv(a: Int, b: Int, create: Boolean, masked: Boolean = false): Conv? =
        convs.firstOrNull { it.has(a) && it.has(b) && a != b }
            ?: if (create) Conv(next("conv"), a, b, masked).also { convs += it } else null

    fun sentToday(u: User) = convs.sumOf { c -> c.msgs.count { it.senderId == u.id && day(it.at) == day(now()) } }
    fun unread(u: User) = convs.filter { it.has(u.id) }.sumOf { c -> c.msgs.count { it.senderId != u.id && !it.read } }
    fun replyLeft(u: User) = if (u.member || replyLimit < 0) -1 else (replyLimit - sentToday(u)).coerceAtLeast(0)

    /** A private message; a non-member past today's reply limit is told to pay (need_pay). */
    fun sendPm(u: User, peerId: Int, content: String): Msg {
        need(peerId)
        if (peerId == u.id) throw Fail("不能给自己发私信")
        if (content.isBlank()) throw Fail("消息不能为空")
        if (blocked(peerId, u.id)) throw Fail("对方已拒收你的消息", 403)
        if (!u.member && replyLimit >= 0 && sentToday(u) >= replyLimit) {
            throw Fail("今日私信额度已用完，开通会员后不限条数", 402, extra = mapOf("need_pay" to 1, "reason" to "reply_limit"))
        }
        val c = conv(u.id, peerId, true)!!
        val m = Msg(next("msg"), c.id, u.id, content.trim(), now())
        c.msgs += m
        c.reveal++
        return m
    }

    fun revealState(c: Conv?): Triple<String, Int, Int> {
        if (c == null || !c.masked) return Triple("", c?.reveal ?: 0, revealThreshold)
        return Triple(if (c.reveal >= revealThreshold) "revealed" else "masked", c.reveal, revealThreshold)
    }

    /** Asking to reveal raises the count; when both sides asked, the faces show. */
    fun askReveal(u: User, c: Conv) {
        c.revealVotes += u.id
        c.reveal++
        if (c.revealVotes.containsAll(listOf(c.a, c.b))) c.reveal = maxOf(c.reveal, revealThreshold)
    }

    // ── rooms ──

    fun roomMessage(u: User, r: Room, content: String): RoomMessage {
        if (r.status != "active") throw Fail("讨论组审核中，暂不能发言", 403)
        if (u.id !in r.members && r.ownerId != u.id) throw Fail("请先加入讨论组", 403)
        if (content.isBlank()) throw Fail("消息不能为空")
        val m = RoomMessage(next("roommsg"), u.id, content.trim(), now())
        r.msgs += m
        return m
    }

    fun roomOnline(r: Room) = r.polled.count { now() - it.value < 60_000 }

    // ── quiz ──

    val quiz = listOf(
        QuizQuestion(1, "我喜欢在关系里掌握节奏和主导权", "dom"),
        QuizQuestion(2, "做决定时，我习惯替对方拿主意", "dom"),
        QuizQuestion(3, "看到对方因我而紧张，我会感到兴奋", "sado"),
        QuizQuestion(4, "我享受施加可控的疼痛或压力", "sado"),
        QuizQuestion(5, "我愿意听从信任的人的安排", "sub"),
        QuizQuestion(6, "被照顾和被管束让我感到安心", "sub"),
        QuizQuestion(7, "适度的疼痛会让我放松或愉悦", "maso"),
        QuizQuestion(8, "我能从忍耐中获得满足感", "maso"),
        QuizQuestion(9, "主导还是服从，我都能自在切换", "switch"),
        QuizQuestion(10, "我的角色取决于对方和当时的氛围", "switch"),
    )
    val radarKeys = listOf("sado", "dom", "switch", "maso", "sub")

    /** Each answer 1..5 scores 0..100 into its question's key; a key's value is the average. */
    fun takeQuiz(u: User, answers: Map<Int, Int>): Boolean {
        if (u.quizAt > 0 && day(u.quizAt) == day(now())) return false
        val scored = answers.mapNotNull { (q, v) -> quiz.firstOrNull { it.id == q }?.let { it.key to (v.coerceIn(1, 5) - 1) * 25 } }
        if (scored.isEmpty()) throw Fail("请先作答")
        var radar = V1Radar()
        for (k in radarKeys) {
            val vs = scored.filter { it.first == k }.map { it.second }
            radar = radar.set(k, if (vs.isEmpty()) 0 else vs.average().roundToInt())
        }
        u.attrs = u.attrs.copy(radar = radar)
        u.quizAt = now()
        u.quizAnswered = scored.size
        return true
    }

    /** Role tags the radar points at: the highest key, sado read as dom. */
    fun suggested(r: V1Radar): List<String> {
        if (!r.filled()) return emptyList()
        val top = radarKeys.maxBy { r.get(it) }
        return listOf(if (top == "sado") "dom" else top)
    }

    // ── companion ──

    /** The stand-in companion: it answers with a part of what it was told, nothing more. */
    fun companionSay(u: User, text: String): Pair<CompanionLine, CompanionLine> {
        val t = text.trim()
        if (t.isEmpty()) throw Fail("说点什么吧")
        val mine = CompanionLine(next("companion"), u.id, "user", t, now())
        val part = if (t.length > 24) t.take(24) + "…" else t
        val reply = CompanionLine(next("companion"), u.id, "assistant", "我听到你说「$part」。愿意多讲一点吗？", now())
        companion += mine
        companion += reply
        return mine to reply
    }

    // ── views shared by both APIs ──

    fun author(u: User) = Author(id = u.id, nickname = u.nickname, avatar = u.avatar, isMember = u.member)

    /** A post as this viewer sees it: member-only posts are locked and cut for non-members. */
    fun postView(p: PostRec, viewer: User?): Post {
        val a = need(p.authorId)
        val locked = p.memberOnly && viewer?.member != true && viewer?.id != p.authorId
        val text = if (locked && p.content.length > 60) p.content.take(60) + "…" else p.content
        return Post(
            id = p.id, type = p.kind, title = p.title, author = author(a), content = text, contentHtml = html(text),
            images = if (locked) p.images.take(1) else p.images, voiceUrl = if (locked) "" else p.voiceUrl,
            voiceDuration = p.duration, createdAt = p.at / 1000, timeAgo = ago(p.at), loves = p.likes.size,
            comments = commentsOf(p).size, liked = viewer != null && viewer.id in p.likes, favCount = p.favs.size,
            isFollowingAuthor = follows(viewer?.id, a.id), locked = locked, paywall = if (p.memberOnly) "member" else "",
        )
    }

    fun userRow(u: User, viewer: User?) = UserRow(
        id = u.id, nickname = u.nickname, avatar = u.avatar, bio = u.bio.ifBlank { u.attrs.selfIntro },
        isMember = u.member, isFollowing = follows(viewer?.id, u.id), followers = followerIds(u.id).size,
    )

    /** The full profile; another viewer gets match score and fate bell, and no hidden personal fields. */
    fun profile(u: User, viewer: User?): Profile {
        val a = u.attrs
        val other = viewer != null && viewer.id != u.id
        var personal = a.personal
        if (viewer?.id != u.id) {
            for (k in listOf("height", "weight", "body_type", "education", "occupation", "marriage")) {
                if (personal.hidden(k)) personal = personal.set(k, "")
            }
        }
        return Profile(
            id = u.id, nickname = u.nickname, avatar = u.avatar, isMember = u.member,
            memberExpire = if (u.member) "永久" else "", bio = u.bio.ifBlank { a.selfIntro }, city = u.city,
            gender = u.gender, ageGroup = u.ageGroup, age = u.age, stats = stats(u), isFollowing = follows(viewer?.id, u.id),
            roleTags = a.roleTags, radar = a.radar, pcsm = a.pcsm, circle = a.circle, rolePosition = a.circle.rolePosition,
            experienceLevel = a.circle.experienceLevel, interestTags = a.circle.interestTags, fetishTags = a.circle.fetishTags,
            personal = personal, selfIntro = a.selfIntro, voiceSignature = a.voiceSignature, profileScore = profileScore(u),
            verified = verified(u), matchScore = if (other) matchScore(viewer!!, u) else null,
            fateBell = other && fateBell(viewer!!, u), photos = photos.filter { it.userId == u.id }.map { it.url },
        )
    }

    fun discoverItem(u: User, viewer: User?): V1DiscoverItem {
        val r = u.attrs.radar
        return V1DiscoverItem(
            id = u.id, nickname = u.nickname, avatar = u.avatar, gender = u.gender, ageGroup = u.ageGroup, city = u.city,
            roleTags = u.attrs.roleTags, isMember = u.member, verified = verified(u), profileScore = profileScore(u),
            online = online(u), matchScore = viewer?.let { matchScore(it, u) }, fateBell = viewer != null && fateBell(viewer, u),
            distanceKm = viewer?.let { distance(it, u) }, photos = photos.filter { it.userId == u.id }.map { it.url },
            isFollowing = follows(viewer?.id, u.id), bio = u.bio.ifBlank { u.attrs.selfIntro },
            radarTop = if (r.filled()) radarKeys.maxBy { r.get(it) }.let { V1RadarTop(it, r.get(it)) } else null,
            highlightTags = viewer?.let { commonTags(it, u) } ?: emptyList(),
        )
    }
}
