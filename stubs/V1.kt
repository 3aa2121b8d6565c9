// Part of the stand-in for the app's three backends, not the real server: the REST routes under
// /api/app/v1/ and /api/auth/, answered in the envelope {code, msg, data} (code 0 = ok) with the
// app's own model classes built from Store's state.
package stubs

import com.brirerex.app.data.model.RoomMsg
import com.brirerex.app.data.model.V1Agreement
import com.brirerex.app.data.model.V1AlbumAddData
import com.brirerex.app.data.model.V1AlbumAdded
import com.brirerex.app.data.model.V1AlbumRemoveData
import com.brirerex.app.data.model.V1AppInfo
import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1AuthData
import com.brirerex.app.data.model.V1AuthRegisterData
import com.brirerex.app.data.model.V1AvatarData
import com.brirerex.app.data.model.V1CertRequest
import com.brirerex.app.data.model.V1Certifications
import com.brirerex.app.data.model.V1CompanionHistory
import com.brirerex.app.data.model.V1CompanionMsg
import com.brirerex.app.data.model.V1CompanionReply
import com.brirerex.app.data.model.V1Config
import com.brirerex.app.data.model.V1DiscoverData
import com.brirerex.app.data.model.V1FeedData
import com.brirerex.app.data.model.V1Feedback
import com.brirerex.app.data.model.V1FeedbackList
import com.brirerex.app.data.model.V1FeedbackSubmit
import com.brirerex.app.data.model.V1Icebreaker
import com.brirerex.app.data.model.V1MatchReact
import com.brirerex.app.data.model.V1MyLikes
import com.brirerex.app.data.model.V1Ok
import com.brirerex.app.data.model.V1OnboardingDone
import com.brirerex.app.data.model.V1OnboardingState
import com.brirerex.app.data.model.V1OnboardingStep
import com.brirerex.app.data.model.V1PairItem
import com.brirerex.app.data.model.V1PairList
import com.brirerex.app.data.model.V1PaywallInfo
import com.brirerex.app.data.model.V1ProfileData
import com.brirerex.app.data.model.V1QuizPaper
import com.brirerex.app.data.model.V1QuizQuestion
import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.data.model.V1QuizScale
import com.brirerex.app.data.model.V1Ref
import com.brirerex.app.data.model.V1Room
import com.brirerex.app.data.model.V1RoomCreateData
import com.brirerex.app.data.model.V1RoomDetail
import com.brirerex.app.data.model.V1RoomIntroData
import com.brirerex.app.data.model.V1RoomMessagesData
import com.brirerex.app.data.model.V1RoomsData
import com.brirerex.app.data.model.V1SiteConfig
import com.brirerex.app.data.model.V1SmsData
import com.brirerex.app.data.model.V1UploadData
import com.brirerex.app.data.model.V1VerifyData
import com.brirerex.app.data.model.V1VerifySubmitData
import com.brirerex.app.data.model.V1Visit
import com.brirerex.app.data.model.V1VisitsData
import com.brirerex.app.data.model.V1VoiceData
import com.brirerex.app.data.model.V1WechatConfig
import com.brirerex.app.data.model.V1ZhishiCategories
import com.brirerex.app.data.model.V1ZhishiCategory
import com.brirerex.app.data.model.radarWord
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Builds one V1 for each request, over the shared Store and the parsed Req, and looks up the
 * bearer token once at that point, so viewer is null for a missing or unknown token and me() then
 * throws a 401 Fail. auth() and answer() match a "METHOD path" string against fixed patterns, and
 * wrap turns either the branch's value or a thrown Fail into the Out that the server sends, with
 * Fail's HTTP status, code, message and extra fields. In answer(), the first all-digit segment
 * becomes id, so the pattern "rooms/$id/messages" matches only the path that holds that same
 * number: "rooms/5/messages" gives id 5, and a path with no number gives id 0. Most branches
 * change Store's objects in place, such as users, rooms, photos, feedback and visits, and then
 * build the app's model classes from them; StubServer runs each call inside synchronized(store).
 */
private val CERT_TYPES = listOf("realname", "realperson", "realperson_realname")

private const val AGREEMENT_TEXT = "1. 尊重每一位成员，不辱骂、不骚扰、不公开他人隐私。\n" +
    "2. 一切互动以自愿、安全、清醒为前提，尊重边界与安全词。\n" +
    "3. 不发布违法内容，不做交易，不引流。\n" +
    "4. 发现违规请举报，违规账号将被限制或封禁。"

private val CATEGORIES = listOf(
    V1ZhishiCategory("newbie", "新手必看", "入门与常见问题", "#E8C832"),
    V1ZhishiCategory("self", "自我认知", "了解自己的偏好与边界", "#C9A176"),
    V1ZhishiCategory("safety", "安全常识", "安全词、沟通与照顾", "#8CC66A"),
    V1ZhishiCategory("story", "故事和人", "成员的经历与分享", "#7AA7E8"),
    V1ZhishiCategory("wiki", "圈子百科", "名词与知识", "#B78CE8"),
)

internal class V1(private val s: Store, private val r: Req) {
    private val viewer: User? = s.byToken(r.bearer)

    /** The caller on routes that need a login: otherwise HTTP 401 with {code:401,msg}. */
    private fun me(): User = viewer ?: throw Fail("登录已失效，请重新登录", 401, http = 401)

    private fun wrap(block: () -> Any?): Out = try {
        Out(200, mapOf("code" to 0, "msg" to "ok", "data" to block()))
    } catch (f: Fail) {
        Out(f.http, mapOf("code" to f.code, "msg" to f.message) + f.extra)
    }

    private fun route(path: String) = "${r.method} $path"

    /** /api/auth/…: sign-in, sign-up and site settings; these never answer 401. */
    fun auth(path: String): Out = wrap {
        when (route(path)) {
            "GET auth/wechat/config" -> V1WechatConfig(s.wechatEnabled, if (s.wechatEnabled) s.wechatAppId else "")
            "GET auth/site/config" -> V1SiteConfig(s.chatHallTitle)
            "POST auth/sms" -> {
                s.sendSms(r.str("phone"), r.str("scene", "login").ifBlank { "login" })
                V1SmsData("验证码已发送")
            }
            "POST auth/login/sms" -> signedIn(s.loginSms(r.str("phone"), r.str("code")))
            "POST auth/login" -> signedIn(s.loginPassword(r.str("user_login"), r.str("user_pass")))
            "POST auth/wechat/login" -> {
                if (!s.wechatEnabled) throw Fail("微信登录未开启", 403)
                signedIn(s.wechatLogin(r.str("code")))
            }
            "POST auth/register" -> {
                val u = s.register(
                    r.str("phone"), r.str("code"), r.str("nickname"), r.str("signature"),
                    r.str("age_group", "over18"), r.str("avatar_style", "boy"), r.str("invite_code"),
                )
                V1AuthRegisterData(u.id, s.token(u), s.profile(u, u))
            }
            else -> throw Fail("not found", 404, http = 404)
        }
    }

    private fun signedIn(u: User) = V1AuthData(s.token(u), 30 * 86400, s.profile(u, u))

    fun answer(path: String): Out = wrap {
        val seg = path.split('/')
        // The one number in a path such as rooms/5/messages or match/not-recommend/7.
        val id = seg.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        when (route(path)) {
            "GET config" -> V1Config(V1AppInfo(minVersion = s.latestVersion.takeIf { s.forceUpdate } ?: ""), V1Ref.FALLBACK)
            "GET me" -> V1ProfileData(s.profile(me(), me()))
            "GET agreement" -> agreement(viewer)
            "POST agreement/sign" -> me().let { u ->
                if (r.str("version") != s.agreementVersion) throw Fail("公约已更新，请重新阅读后签署")
                u.agreementVersion = s.agreementVersion
                u.agreementAt = now()
                agreement(u)
            }
            "POST onboarding/gender-birth", "GET onboarding/gender-birth" -> genderBirth(me())
            "POST onboarding/role-tags", "GET onboarding/role-tags" -> me().let { u ->
                val tags = (r.list("role_tags[]") + r.list("role_tags").flatMap { it.split(',') }).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                if (tags.isEmpty()) throw Fail("请至少选择一个角色")
                u.attrs = u.attrs.copy(roleTags = tags)
                u.step = maxOf(u.step, 3)
                V1OnboardingStep(u.step, u.age.takeIf { it > 0 }, u.age.takeIf { it > 0 }?.let { it >= 18 }, tags)
            }
            "GET onboarding/state" -> me().let { u ->
                V1OnboardingState(
                    u.step, !u.completed, u.completed, u.gender, u.genderOther, u.birthDate, u.age.takeIf { it > 0 },
                    u.age.takeIf { it > 0 }?.let { it >= 18 }, u.attrs.roleTags, u.quizAt > 0,
                )
            }
            "POST onboarding/complete", "GET onboarding/complete" -> me().let { u ->
                u.completed = true
                u.step = 4
                V1OnboardingDone(4, u.member, paywallInfo(u))
            }
            "GET quiz" -> V1QuizPaper(
                s.quiz.size, listOf("非常不同意", "不太同意", "说不准", "比较同意", "非常同意").mapIndexed { i, l -> V1QuizScale(i + 1, l) },
                s.radarKeys, radarLabels(), s.quiz.map { V1QuizQuestion(it.id, it.text) },
            )
            "GET quiz/result" -> quizResult(me(), false)
            "POST quiz/submit", "GET quiz/submit" -> me().let { u ->
                val answers = mutableMapOf<Int, Int>()
                r.json?.get("answers")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (k, v) ->
                    val q = k.toIntOrNull()
                    val a = runCatching { v.asDouble.toInt() }.getOrNull()
                    if (q != null && a != null) answers[q] = a
                }
                r.param("answers")?.split(',')?.forEach { pair ->
                    val q = pair.substringBefore(':').trim().toIntOrNull()
                    val a = pair.substringAfter(':', "").trim().toIntOrNull()
                    if (q != null && a != null) answers[q] = a
                }
                val taken = s.takeQuiz(u, answers)
                quizResult(u, !taken)
            }
            "GET rooms" -> me().let { u ->
                val all = s.rooms.values.toList()
                V1RoomsData(
                    all.filter { it.status == "active" }.take(r.int("limit", 60)).map { room(it, u) },
                    all.filter { it.ownerId == u.id || u.id in it.members }.map { room(it, u) },
                )
            }
            "POST rooms" -> me().let { u ->
                val name = r.str("name").trim()
                if (name.length < 2) throw Fail("名称至少 2 个字")
                if (s.rooms.values.any { it.name == name }) throw Fail("已有同名讨论组", 409)
                val room = Room(s.next("room"), u.id, name, r.str("intro").trim(), r.str("circle_key"), "pending")
                room.members += u.id
                s.rooms[room.id] = room
                V1RoomCreateData(room.id, room.status)
            }
            "GET rooms/$id" -> room(id).let { room ->
                val u = viewer
                val role = role(room, u)
                V1RoomDetail(room(room, u), role, u != null && u.id in room.members, u != null && u.id in room.members && room.status == "active", role == "owner")
            }
            "POST rooms/$id/join" -> me().let { u ->
                val room = room(id)
                if (room.status != "active") throw Fail("讨论组审核中，暂不能加入", 403)
                room.members += u.id
                room(room, u)
            }
            "GET rooms/$id/messages" -> me().let { u ->
                val room = room(id)
                room.polled[u.id] = now()
                val since = r.int("since_id")
                val limit = r.int("limit", 80).coerceIn(1, 200)
                fun msg(m: RoomMessage) = s.user(m.userId).let { a ->
                    RoomMsg(m.id, m.userId, a?.nickname ?: "", a?.avatar ?: "", m.userId == u.id, m.content, fmt("HH:mm", m.at))
                }
                V1RoomMessagesData(
                    room.msgs.takeLast(limit).map { msg(it) },
                    room.msgs.filter { it.id > since }.takeLast(limit).map { msg(it) },
                    room.msgs.lastOrNull()?.id ?: 0,
                )
            }
            "POST rooms/$id/messages" -> me().let { u ->
                val m = s.roomMessage(u, room(id), r.str("content"))
                mapOf("id" to m.id)
            }
            "PUT rooms/$id/intro" -> me().let { u ->
                val room = room(id)
                if (room.ownerId != u.id) throw Fail("只有创建者可以修改简介", 403)
                room.intro = r.str("intro").trim()
                V1RoomIntroData(room.intro)
            }
            "POST join/publish" -> joinPublish(me())
            "POST feedback" -> me().let { u ->
                val content = r.str("content").trim()
                if (content.isEmpty()) throw Fail("请填写反馈内容")
                val f = FeedbackRec(s.next("feedback").toLong(), u.id, r.str("type", "suggest"), content, r.str("contact"), now())
                s.feedbacks += f
                V1FeedbackSubmit(f.id, "pending")
            }
            "GET feedback/mine" -> me().let { u ->
                V1FeedbackList(s.feedbacks.filter { it.userId == u.id }.sortedByDescending { it.id }.map {
                    V1Feedback(
                        it.id, it.type, if (it.type == "bug") "问题反馈" else "功能建议", it.content, "pending", "待处理", "",
                        fmt("yyyy-MM-dd'T'HH:mm:ss", it.at),
                    )
                })
            }
            "GET discover" -> discover()
            "GET attributes" -> attributes(me())
            "PUT attributes" -> me().let { u ->
                s.saveAttributes(u, r.json ?: JsonObject())
                attributes(u)
            }
            "POST profile/avatar" -> me().let { u ->
                if (r.str("url").isBlank()) throw Fail("头像地址为空")
                u.avatar = r.str("url").trim()
                V1AvatarData(u.avatar)
            }
            "GET profile/$id" -> s.need(id).let { u ->
                val v = viewer
                if (v != null && v.id != u.id) s.visits += Visit(v.id, u.id, now())
                V1ProfileData(s.profile(u, v))
            }
            "GET companion" -> me().let { u ->
                V1CompanionHistory(s.companion.filter { it.userId == u.id }.takeLast(r.int("limit", 80)).map { line(it) })
            }
            "POST companion", "GET companion/chat" -> me().let { u ->
                val (mine, reply) = s.companionSay(u, r.str("text"))
                V1CompanionReply(line(mine), line(reply), false)
            }
            "POST companion/clear" -> me().let { u ->
                val cleared = s.companion.removeAll { it.userId == u.id }
                V1Ok(true, cleared)
            }
            "GET zhishi/categories" -> V1ZhishiCategories(CATEGORIES)
            "POST upload/image", "POST upload/voice" -> {
                me()
                val p = r.files.firstOrNull() ?: throw Fail("没有收到文件")
                V1UploadData(keepUpload(s, p))
            }
            "GET match/pairs" -> me().let { u ->
                val per = r.int("perPage", 20).coerceIn(1, 100)
                val page = r.int("page", 1).coerceAtLeast(1)
                val all = s.pairs(u)
                V1PairList(all.drop((page - 1) * per).take(per).map { (p, at) ->
                    V1PairItem(p.id, p.nickname, p.avatar, p.gender, p.city, fmt("yyyy-MM-dd HH:mm", at), s.matchScore(u, p), s.fateBell(u, p))
                }, all.size, page, maxOf(1, (all.size + per - 1) / per))
            }
            "GET match/likes" -> me().let { u -> V1MyLikes(s.reacts.values.filter { it.from == u.id && it.action == "like" }.map { it.to }) }
            "POST match/react" -> me().let { u ->
                val action = r.str("action").ifBlank { r.str("type") }.ifBlank { "like" }
                val (matched, conv) = s.react(u, peer(), action)
                V1MatchReact(matched, conv, action)
            }
            "POST match/reveal" -> me().let { u ->
                val c = s.convs.firstOrNull { it.id == r.int("conv_id") && it.has(u.id) }
                    ?: s.conv(u.id, peer(), false) ?: throw Fail("会话不存在", 404)
                s.askReveal(u, c)
                V1Ok(true)
            }
            "POST match/icebreaker" -> me().let { u ->
                val p = s.need(peer())
                V1Icebreaker(s.icebreakers(u, p), s.commonTags(u, p), s.matchScore(u, p), s.fateBell(u, p))
            }
            "POST match/not-recommend" -> me().let { u ->
                s.notRecommended += u.id to s.need(peer()).id
                V1Ok(true)
            }
            "DELETE match/not-recommend/$id" -> me().let { u ->
                s.notRecommended -= u.id to id
                V1Ok(true)
            }
            "GET feed" -> {
                val tab = r.str("tab", "rec").ifBlank { "rec" }
                val page = r.int("page", 1).coerceAtLeast(1)
                val all = s.feed(viewer, tab, r.str("kind"), r.str("category"))
                val max = maxOf(1, (all.size + 9) / 10)
                V1FeedData(all.drop((page - 1) * 10).take(10).map { s.postView(it, viewer) }, tab, r.str("category"), page, max, all.size, page < max)
            }
            "GET visits" -> me().let { u ->
                V1VisitsData(s.visits.filter { it.ownerId == u.id }.sortedByDescending { it.at }.distinctBy { it.viewerId }
                    .take(r.int("limit", 50)).map { v ->
                        val w = s.need(v.viewerId)
                        V1Visit(w.id, w.nickname, w.avatar, w.gender, w.ageGroup, v.at / 1000)
                    })
            }
            "GET voice-signature" -> me().let { u -> V1VoiceData(u.attrs.voiceSignature, s.profileScore(u)) }
            "PUT voice-signature" -> me().let { u ->
                u.attrs = u.attrs.copy(voiceSignature = r.str("url").trim())
                V1VoiceData(u.attrs.voiceSignature, s.profileScore(u))
            }
            "GET verify" -> me().let { u -> V1VerifyData(certifications(u), requests(u)) }
            "POST verify" -> me().let { u ->
                val type = r.str("type")
                if (type !in CERT_TYPES) throw Fail("未知的认证类型")
                if (type !in u.certs && u.certRequests[type]?.status != "pending") {
                    u.certRequests[type] = CertRequest(s.next("cert"), type, r.list("images"), now())
                }
                V1VerifySubmitData(true, type !in u.certs, certifications(u), requests(u), s.profileScore(u))
            }
            "POST album/add" -> me().let { u ->
                val urls = (r.list("urls") + r.list("images") + listOfNotNull(r.param("url"))).map { it.trim() }.filter { it.isNotEmpty() }
                if (urls.isEmpty()) throw Fail("没有要添加的照片")
                V1AlbumAddData(urls.map { url ->
                    val p = Photo(s.next("photo"), u.id, url, now())
                    s.photos += p
                    V1AlbumAdded(p.id, p.url)
                })
            }
            "POST album/remove" -> me().let { u ->
                V1AlbumRemoveData(if (s.photos.removeAll { it.id == r.int("id") && it.userId == u.id }) 1 else 0)
            }
            else -> throw Fail("not found", 404, http = 404)
        }
    }

    /** The other person named in a JSON body, under whichever key the caller used. */
    private fun peer(): Int = listOf("peer_id", "target_id", "user_id", "uid", "id").firstNotNullOfOrNull { k -> r.int(k).takeIf { it > 0 } }
        ?: throw Fail("缺少对方 id")

    private fun agreement(u: User?) = V1Agreement(
        s.agreementVersion, "社区公约", AGREEMENT_TEXT, u?.agreementVersion == s.agreementVersion,
        u?.agreementAt?.takeIf { it > 0 && u.agreementVersion == s.agreementVersion }?.let { fmt("yyyy-MM-dd HH:mm", it) },
    )

    /** age is an age, or a birth year when it looks like one; under 18 is refused. */
    private fun genderBirth(u: User): V1OnboardingStep {
        val gender = r.str("gender").trim()
        if (gender.isEmpty()) throw Fail("请选择性别")
        val raw = r.int("age")
        val year = fmt("yyyy", now()).toInt()
        val age = if (raw > 1900) year - raw else raw
        if (age !in 1..120) throw Fail("请填写正确的年龄")
        if (age < 18) throw Fail("未满 18 周岁不能使用", 403)
        u.gender = gender
        u.genderOther = r.str("gender_other").trim()
        u.age = age
        u.birthDate = if (raw > 1900) "$raw-01-01" else ""
        u.step = maxOf(u.step, 2)
        return V1OnboardingStep(u.step, age, true, u.attrs.roleTags)
    }

    private fun paywallInfo(u: User) = V1PaywallInfo(
        needed = !u.member, gateEnabled = true, isMember = u.member, price = s.foreverPrice, basicPrice = s.basicPrice,
        basicDays = s.basicDays, payReady = s.payMethods.isNotEmpty(), payMethods = s.payMethods.map { it.type },
        perks = listOf("私信不限条数", "阅读会员长文", "发布长文", "会员专属标识"),
    )

    private fun radarLabels() = s.radarKeys.associateWith { radarWord(it) }

    private fun quizResult(u: User, limitReached: Boolean): V1QuizResult {
        val radar = u.attrs.radar
        return V1QuizResult(
            radar = radar, roleTags = u.attrs.roleTags, suggested = s.suggested(radar), answered = u.quizAnswered,
            total = s.quiz.size, answeredByQuiz = u.quizAt > 0, radarLabels = radarLabels(), radarKeys = s.radarKeys,
            takenToday = u.quizAt > 0 && day(u.quizAt) == day(now()), limitReached = limitReached,
            quizTakenAt = u.quizAt.takeIf { it > 0 }?.let { fmt("yyyy-MM-dd HH:mm", it) },
        )
    }

    private fun room(id: Int): Room = s.rooms[id] ?: throw Fail("讨论组不存在", 404)

    private fun role(room: Room, u: User?) = when {
        u == null -> ""
        room.ownerId == u.id -> "owner"
        u.id in room.members -> "member"
        else -> ""
    }

    private fun room(room: Room, u: User?) = V1Room(
        room.id, if (room.circleKey == "hall") s.chatHallTitle else room.name, room.intro, s.roomOnline(room),
        room.members.size, room.status, role(room, u), s.user(room.ownerId)?.nickname ?: "官方", room.msgs.lastOrNull()?.content ?: "",
    )

    /** Fills the profile from the join form, then posts it as a short post. */
    private fun joinPublish(u: User): Any {
        val j = r.json ?: JsonObject()
        if (j.get("agreed")?.asBoolean != true) throw Fail("请先阅读并同意社区公约")
        if (r.str("agreement_version").isNotBlank() && r.str("agreement_version") != s.agreementVersion) throw Fail("公约已更新，请重新阅读")
        u.agreementVersion = s.agreementVersion
        u.agreementAt = now()
        val body = JsonObject()
        val interests = r.list("interests")
        r.str("city").takeIf { it.isNotBlank() }?.let { body.addProperty("city", it) }
        r.str("age").toIntOrNull()?.let { body.addProperty("age", it) }
        r.str("self_intro").takeIf { it.isNotBlank() }?.let { body.addProperty("self_intro", it) }
        r.str("seeking").takeIf { it.isNotBlank() }?.let { body.addProperty("seeking", it) }
        r.str("exp_level").takeIf { it.isNotBlank() }?.let { body.addProperty("experience_level", it) }
        if (interests.isNotEmpty()) body.add("interest_tags", j.get("interests"))
        r.str("role_tag").takeIf { it.isNotBlank() }?.let { tag -> body.add("role_tags", JsonArray().also { it.add(tag) }) }
        val personal = JsonObject()
        r.str("height").takeIf { it.isNotBlank() }?.let { personal.addProperty("height", it) }
        r.str("weight").takeIf { it.isNotBlank() }?.let { personal.addProperty("weight", it) }
        if (personal.size() > 0) body.add("personal_profile", personal)
        s.saveAttributes(u, body)
        val head = listOfNotNull(
            u.city.ifBlank { null }, u.age.takeIf { it > 0 }?.let { "${it}岁" }, r.str("role_tag").ifBlank { null },
            r.str("height").ifBlank { null }?.let { "${it}cm" }, r.str("entry_year").ifBlank { null }?.let { "${it}年入圈" },
        ).joinToString(" · ")
        val text = listOf(head, r.str("self_intro").trim(), r.str("seeking").trim().ifBlank { null }?.let { "想找：$it" } ?: "",
            if (interests.isEmpty()) "" else "兴趣：" + interests.joinToString("、"))
            .filter { it.isNotBlank() }.joinToString("\n")
        val p = s.publish(u, text, "public", emptyList(), "short", "", "join", "", 0)
        return mapOf("post_id" to p.id)
    }

    private fun discover(): V1DiscoverData {
        val u = viewer
        val filter = r.str("filter", "recommend").ifBlank { "recommend" }
        val page = r.int("page", 1).coerceAtLeast(1)
        val all = s.discover(u, filter)
        val max = maxOf(1, (all.size + 19) / 20)
        val noLocation = filter == "same-city" && (u == null || (u.city.isBlank() && u.attrs.latitude == null))
        return V1DiscoverData(
            all.drop((page - 1) * 20).take(20).map { s.discoverItem(it, u) }, page, max, all.size, filter,
            if (all.isEmpty()) (if (noLocation) "开启定位或填写城市后查看同城的人" else "暂时没有更多的人了") else null,
            false, if (noLocation) "同城需要你的位置或所在城市" else null,
        )
    }

    private fun attributes(u: User) = V1AttributesData(u.attrs, s.profileScore(u))

    private fun line(l: CompanionLine) = V1CompanionMsg(l.id, l.role, l.content, fmt("yyyy-MM-dd'T'HH:mm:ss", l.at))

    private fun certifications(u: User) = V1Certifications(
        "realname" in u.certs, "realperson" in u.certs, "realperson_realname" in u.certs,
        u.certs["realname"], u.certs["realperson"], u.certs["realperson_realname"],
    )

    private fun requests(u: User) = u.certRequests.mapValues { (_, q) ->
        V1CertRequest(q.id, q.status, q.images, q.note, q.at / 1000)
    }
}
