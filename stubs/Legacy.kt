// Part of the stand-in for the app's three backends, not the real server: the admin-ajax.php
// actions (told apart by "action"), answered in the legacy envelope {success, data, msg, code}
// with the app's own model classes built from Store's state.
package stubs

import com.brirerex.app.data.model.AlbumData
import com.brirerex.app.data.model.AlbumImage
import com.brirerex.app.data.model.BlockData
import com.brirerex.app.data.model.Comment
import com.brirerex.app.data.model.CommentData
import com.brirerex.app.data.model.CommentNoticeItem
import com.brirerex.app.data.model.ConvLastMessage
import com.brirerex.app.data.model.ConvMessage
import com.brirerex.app.data.model.ConvPeer
import com.brirerex.app.data.model.ConvPeerBrief
import com.brirerex.app.data.model.ConvReveal
import com.brirerex.app.data.model.ConversationData
import com.brirerex.app.data.model.ConversationItem
import com.brirerex.app.data.model.FavToggleData
import com.brirerex.app.data.model.FavoritesData
import com.brirerex.app.data.model.FeedData
import com.brirerex.app.data.model.FollowCounts
import com.brirerex.app.data.model.FollowData
import com.brirerex.app.data.model.FollowToggleData
import com.brirerex.app.data.model.InviteData
import com.brirerex.app.data.model.InviteRecord
import com.brirerex.app.data.model.LikeData
import com.brirerex.app.data.model.LikeNoticeItem
import com.brirerex.app.data.model.MeData
import com.brirerex.app.data.model.MessageChatData
import com.brirerex.app.data.model.MessageCommentData
import com.brirerex.app.data.model.MessageLikeData
import com.brirerex.app.data.model.MessageNoticeData
import com.brirerex.app.data.model.MyRank
import com.brirerex.app.data.model.NoticeItem
import com.brirerex.app.data.model.OrderItem
import com.brirerex.app.data.model.OrderPayInfo
import com.brirerex.app.data.model.OrdersData
import com.brirerex.app.data.model.PayConfirmData
import com.brirerex.app.data.model.PayCreateData
import com.brirerex.app.data.model.PayMember
import com.brirerex.app.data.model.PaywallData
import com.brirerex.app.data.model.PerksData
import com.brirerex.app.data.model.PlansData
import com.brirerex.app.data.model.PmSendData
import com.brirerex.app.data.model.PostData
import com.brirerex.app.data.model.PublishData
import com.brirerex.app.data.model.RankData
import com.brirerex.app.data.model.RankRow
import com.brirerex.app.data.model.SearchData
import com.brirerex.app.data.model.UploadData
import com.brirerex.app.data.model.UserData
import com.brirerex.app.data.model.VersionInfo

/** A success that also carries a message next to its data. */
internal class Done(val data: Any?, val msg: String)

/** Keeps an uploaded file and returns its absolute /uploads/ URL. */
internal fun keepUpload(s: Store, p: Part): String {
    if (p.bytes.isEmpty()) throw Fail("文件为空")
    val clean = (p.filename ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60)
    val name = "${s.next("upload")}-$clean"
    val type = p.type.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: run {
        when (clean.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"
            "m4a", "mp4" -> "audio/mp4"; "aac" -> "audio/aac"; "mp3" -> "audio/mpeg"; "amr" -> "audio/amr"
            else -> "application/octet-stream"
        }
    }
    s.uploads[name] = Upload(name, type, p.bytes)
    return "${s.baseUrl}/uploads/$name"
}

internal class Legacy(private val s: Store, private val r: Req) {
    private val token = r.str("token")
    /** The caller, or null when anonymous or the token is unknown. */
    private val viewer: User? = s.byToken(token)

    /** The caller on actions that need a login: otherwise HTTP 401. */
    private fun me(): User = viewer ?: throw Fail("请先登录", 401, http = 401)

    fun answer(): Out = try {
        when (val d = act(r.str("action"))) {
            is Done -> Out(200, mapOf("success" to true, "data" to d.data, "msg" to d.msg, "code" to 0))
            else -> Out(200, mapOf("success" to true, "data" to d, "code" to 0))
        }
    } catch (f: Fail) {
        Out(f.http, mapOf("success" to false, "msg" to f.message, "code" to f.code) + f.extra)
    }

    private fun act(action: String): Any? = when (action) {
        "huiyu_app_version" -> VersionInfo(s.latestVersion, s.versionCode, s.downloadUrl, s.forceUpdate, s.versionNotes)
        "huiyu_report_device" -> {
            s.devices += DeviceReport(viewer?.id ?: 0, r.str("brand"), r.str("model"), r.str("os"), r.str("app_ver"), r.str("channel"))
            Done(null, "ok")
        }
        "huiyu_app_funnel" -> {
            if (r.str("event").isBlank()) throw Fail("event 不能为空")
            s.funnel += FunnelEvent(viewer?.id ?: 0, r.str("event"), r.str("ctx", "app"), now())
            Done(null, "ok")
        }
        "huiyu_app_paywall" -> paywall(me())
        "huiyu_app_plans" -> plans(viewer)
        "huiyu_app_perks" -> me().let {
            PerksData(
                isMember = it.member, level = level(it), levelLabel = levelLabel(it), badge = if (it.member) "VIP" else "",
                expire = if (it.member) "永久" else "", canOriginal = it.member, replyLimit = limit(it), replyLeft = s.replyLeft(it),
            )
        }
        "huiyu_app_pay_create" -> payCreate(me(), r.str("plan", "forever"))
        "huiyu_app_pay_confirm" -> payConfirm(me(), r.int("order_id"), r.str("method"))
        "huiyu_app_orders" -> orders(me(), r.param("order_id")?.toIntOrNull())
        "huiyu_app_feed" -> feed()
        "huiyu_app_post" -> post(r.int("post_id"))
        "huiyu_app_user" -> s.need(r.int("uid")).let { u ->
            UserData(s.profile(u, viewer), s.posts.values.filter { it.authorId == u.id && !it.deleted }
                .sortedByDescending { it.id }.map { s.postView(it, viewer) })
        }
        "huiyu_app_me" -> MeData(s.profile(me(), me()))
        "huiyu_like_toggle" -> me().let { u ->
            val liked = s.toggleLike(u, r.int("post_id"))
            LikeData(liked, s.post(r.int("post_id")).likes.size)
        }
        "huiyu_app_fav_toggle" -> me().let { u ->
            val faved = s.toggleFav(u, r.int("post_id"))
            FavToggleData(faved, s.post(r.int("post_id")).favs.size)
        }
        "huiyu_app_favorites" -> me().let { u ->
            FavoritesData(s.posts.values.filter { !it.deleted && u.id in it.favs && !s.blocked(u.id, it.authorId) }
                .sortedByDescending { it.favs[u.id] }.map { s.postView(it, u) })
        }
        "huiyu_app_delete_post" -> { s.deletePost(me(), r.int("post_id")); Done(null, "已删除") }
        "huiyu_app_follow_toggle" -> me().let { u ->
            val target = r.int("user_id")
            val following = s.toggleFollow(u, target)
            FollowToggleData(following, following && s.follows(target, u.id), counts(target))
        }
        "huiyu_app_follow" -> follow()
        "huiyu_app_block_toggle" -> me().let { u ->
            val blocked = s.toggleBlock(u, r.int("target_id"))
            Done(BlockData(blocked), if (blocked) "已拉黑，将不再看到 TA 的内容" else "已取消拉黑")
        }
        "huiyu_app_album" -> album()
        "huiyu_app_rank" -> rank()
        "huiyu_app_search" -> s.search(viewer, r.str("q")).let { (posts, users) ->
            SearchData(posts.map { s.postView(it, viewer) }, users.map { s.userRow(it, viewer) })
        }
        "huiyu_app_pm_send" -> me().let { u ->
            val m = s.sendPm(u, r.int("peer_id"), r.str("content"))
            PmSendData(m.convId, convMessage(m, u), s.unread(u))
        }
        "huiyu_app_message" -> message(me())
        "huiyu_comment" -> me().let { u ->
            val c = s.comment(u, r.int("post_id"), r.str("comment"), r.int("parent"))
            val html = "<li class=\"comment\" id=\"comment-${c.id}\"><b>${html(u.nickname)}</b> ${html(c.content)}</li>"
            Done(CommentData(html, s.commentsOf(s.post(c.postId)).size), "评论成功")
        }
        "huiyu_publish_mood" -> me().let { u ->
            val images = r.str("images").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            val p = s.publish(
                u, r.str("content"), r.str("visibility", "public"), images, r.str("kind", "short"),
                r.str("title"), r.str("category"), r.str("voice_url"), r.int("duration"),
            )
            PublishData(p.id, if (p.kind == "long") "文章已发布" else "发布成功")
        }
        "huiyu_app_report" -> me().let { u ->
            if (r.int("target_id") <= 0) throw Fail("举报对象不存在")
            s.reports += Report(u.id, r.int("target_id"), r.str("reason"), now())
            Done(null, "已收到举报，我们会尽快处理")
        }
        "huiyu_app_invite" -> invite(me())
        else -> if (r.files.isNotEmpty() && action.contains("upload")) upload() else throw Fail("unknown action", 400, http = 400)
    }

    private fun counts(uid: Int) =
        FollowCounts(s.followingIds(uid).size, s.followerIds(uid).size, s.mutualCount(uid))

    private fun level(u: User) = if (u.member) "forever" else "free"
    private fun levelLabel(u: User) = if (u.member) "终身会员" else "普通用户"
    private fun limit(u: User) = if (u.member) -1 else s.replyLimit

    private fun feed(): FeedData {
        val tab = r.str("tab", "rec").ifBlank { "rec" }
        val page = r.int("page", 1).coerceAtLeast(1)
        val all = s.feed(viewer, tab, r.str("kind"), "")
        val max = maxOf(1, (all.size + 9) / 10)
        val list = all.drop((page - 1) * 10).take(10).map { s.postView(it, viewer) }
        val empty = when {
            list.isNotEmpty() -> null
            tab == "follow" && viewer == null -> "登录后查看关注的人的动态"
            tab == "follow" -> "关注的人还没有发布动态"
            tab == "city" -> if (viewer?.city.isNullOrBlank()) "设置所在城市后查看同城动态" else "同城还没有动态"
            else -> "还没有动态"
        }
        return FeedData(list, tab, page, max, page < max, tab == "follow" && viewer == null, empty)
    }

    private fun post(id: Int): PostData {
        val p = s.post(id)
        if (s.blocked(viewer?.id, p.authorId)) throw Fail("帖子不存在或已删除", 404)
        val comments = s.commentsOf(p).map { c ->
            val a = s.need(c.authorId)
            Comment(c.id, a.nickname, a.avatar, c.content, c.at / 1000, ago(c.at))
        }
        return PostData(s.postView(p, viewer), comments)
    }

    private fun follow(): FollowData {
        val uid = r.int("uid").takeIf { it > 0 } ?: me().id
        val type = if (r.str("type") in setOf("followers", "follower", "fans")) "followers" else "following"
        val ids = if (type == "followers") s.followerIds(uid) else s.followingIds(uid)
        return FollowData(type, uid, ids.reversed().mapNotNull { s.user(it) }.map { s.userRow(it, viewer) }, counts(uid))
    }

    private fun album(): AlbumData {
        val uid = r.param("uid")?.toIntOrNull()?.takeIf { it > 0 } ?: me().id
        s.need(uid)
        val scope = if (uid == viewer?.id) "own" else r.str("scope", "own")
        val list = s.photos.filter { it.userId == uid }.sortedByDescending { it.id }.map {
            AlbumImage(id = it.id, url = it.url, thumb = it.url, date = day(it.at))
        }
        return AlbumData(list, uid, scope)
    }

    private fun rank(): RankData {
        val range = r.str("range", "all").ifBlank { "all" }
        val orderby = if (r.str("orderby") == "logins") "logins" else "activity"
        val since = when (range) { "day", "today" -> now() - 86_400_000L; "week" -> now() - 7 * 86_400_000L; "month" -> now() - 30 * 86_400_000L; else -> 0L }
        fun logins(u: User) = u.logins.count { it >= since }
        fun activity(u: User) = 10 * s.posts.values.count { it.authorId == u.id && !it.deleted && it.at >= since } +
            3 * s.comments.count { it.authorId == u.id && it.at >= since } +
            2 * s.posts.values.filter { it.authorId == u.id && !it.deleted }.sumOf { p -> p.likes.values.count { it.at >= since } } +
            logins(u)
        val scored = s.users.values.map { it to if (orderby == "logins") logins(it) else activity(it) }
            .sortedWith(compareByDescending<Pair<User, Int>> { it.second }.thenBy { it.first.id })
        val top = scored.firstOrNull()?.second?.coerceAtLeast(1) ?: 1
        val list = scored.take(r.int("limit", 50).coerceIn(1, 200)).mapIndexed { i, (u, score) ->
            RankRow(
                id = u.id, rank = i + 1, nickname = u.nickname, avatar = u.avatar, score = score, logins = logins(u),
                pct = score * 100 / top, boosted = false, isMember = u.member, level = level(u), levelLabel = levelLabel(u),
                lastHuman = ago(u.lastActive),
            )
        }
        val my = viewer?.let { v ->
            val i = scored.indexOfFirst { it.first.id == v.id }
            MyRank(i + 1, scored[i].second, level(v))
        }
        return RankData(list, s.users.size, my, range, orderby)
    }

    private fun convMessage(m: Msg, u: User) = ConvMessage(
        id = m.id, convId = m.convId, senderId = m.senderId, mine = m.senderId == u.id, type = "text", content = m.content,
        contentHtml = html(m.content), isRead = m.read, createdAt = m.at / 1000, time = fmt("HH:mm", m.at), day = day(m.at),
        senderName = s.user(m.senderId)?.nickname ?: "",
    )

    /** type=chat lists conversations, or with peer_id opens one (and marks it read); like/comment/notice list notices. */
    private fun message(u: User): Any {
        val type = r.str("type", "chat")
        val seen = u.seen[type] ?: 0L
        if (type != "chat") u.seen[type] = now()
        return when (type) {
            "like" -> MessageLikeData(s.posts.values.filter { it.authorId == u.id && !it.deleted }
                .flatMap { p -> p.likes.values.filter { it.userId != u.id }.map { p to it } }
                .sortedByDescending { it.second.at }.map { (p, l) ->
                    val liker = s.need(l.userId)
                    LikeNoticeItem(l.id, p.id, postTitle(p), liker.id, liker.nickname, liker.avatar, l.at / 1000, ago(l.at), l.at <= seen)
                })
            "comment" -> MessageCommentData(s.comments.filter { c -> c.authorId != u.id && s.posts[c.postId]?.let { it.authorId == u.id && !it.deleted } == true }
                .sortedByDescending { it.at }.map { c ->
                    val a = s.need(c.authorId)
                    CommentNoticeItem(c.id, c.postId, postTitle(s.posts[c.postId]!!), a.nickname, a.avatar, c.content, c.at / 1000, ago(c.at))
                })
            "notice" -> MessageNoticeData(s.follows.filter { it.to == u.id }.sortedByDescending { it.at }.map { f ->
                NoticeItem(f.id, "follow", "${s.need(f.from).nickname} 关注了你", f.at / 1000, ago(f.at), f.at <= seen, f.from)
            })
            else -> {
                val peerId = r.int("peer_id")
                if (peerId > 0) conversation(u, peerId) else MessageChatData(
                    s.convs.filter { it.has(u.id) }.sortedByDescending { c -> c.msgs.lastOrNull()?.at ?: 0L }.map { c ->
                        val peer = s.need(c.peerOf(u.id))
                        val last = c.msgs.lastOrNull()
                        ConversationItem(
                            c.id,
                            ConvPeerBrief(peer.id, peer.nickname, peer.avatar, s.verified(peer).any, s.online(peer), ago(peer.lastActive), peer.member),
                            last?.let { ConvLastMessage(it.id, it.content, "text", it.senderId == u.id, ago(it.at), it.at / 1000) },
                            c.msgs.count { it.senderId != u.id && !it.read },
                        )
                    },
                    s.unread(u),
                )
            }
        }
    }

    private fun conversation(u: User, peerId: Int): ConversationData {
        val peer = s.need(peerId)
        val c = s.conv(u.id, peerId, false)
        val messages = c?.msgs?.map { convMessage(it, u) } ?: emptyList()
        c?.msgs?.filter { it.senderId != u.id }?.forEach { it.read = true }
        val (state, count, threshold) = s.revealState(c)
        return ConversationData(
            c?.id ?: 0,
            ConvPeer(peer.id, peer.nickname, peer.avatar, s.verified(peer).any, s.online(peer), ago(peer.lastActive), peer.member),
            messages, s.unread(u), ConvReveal(state, count, threshold),
        )
    }

    private fun postTitle(p: PostRec) = p.title.ifBlank { p.content.take(20) }

    private fun paywall(u: User) = PaywallData(
        isMember = u.member, memberOn = true, limitsOn = s.replyLimit >= 0, level = level(u), levelLabel = levelLabel(u),
        expire = if (u.member) "永久" else "", replyLimit = limit(u), replyUsed = s.sentToday(u), replyLeft = s.replyLeft(u),
        price = s.foreverPrice, basicPrice = s.basicPrice, basicDays = s.basicDays,
    )

    private fun plans(u: User?) = PlansData(
        memberOn = true, foreverPrice = s.foreverPrice, basicPrice = s.basicPrice, basicDays = s.basicDays,
        isMember = u?.member == true, level = u?.let { level(it) } ?: "free", levelLabel = u?.let { levelLabel(it) } ?: "",
        expire = if (u?.member == true) "永久" else "", payReady = s.payMethods.isNotEmpty(),
    )

    private fun payCreate(u: User, plan: String): PayCreateData {
        val (amount, title) = when (plan) {
            "forever" -> s.foreverPrice to "终身会员"
            "basic" -> s.basicPrice to "会员 ${s.basicDays} 天"
            else -> throw Fail("未知的套餐")
        }
        if (u.member) throw Fail("你已经是会员了")
        val id = s.next("order")
        val o = Order(id, u.id, plan, title, amount, "T" + fmt("yyyyMMddHHmmss", now()) + id, now())
        s.orders += o
        return PayCreateData(
            orderId = o.id, amount = o.amount, plan = plan, title = title, payReady = s.payMethods.isNotEmpty(),
            tradeNo = o.tradeNo, note = "转账时请备注订单号 ${o.tradeNo}，到账后开通", payMethods = s.payMethods,
            serviceWechat = s.serviceWechat, servicePhone = s.servicePhone,
        )
    }

    /** Nothing here can take money: the order stays unpaid unless a test made the user a member. */
    private fun payConfirm(u: User, orderId: Int, method: String): Any {
        val o = s.orders.firstOrNull { it.id == orderId && it.userId == u.id } ?: throw Fail("订单不存在", 404)
        o.method = method
        if (u.member) {
            if (o.status != "paid") { o.status = "paid"; o.paidAt = now() }
            return PayConfirmData(true, true, PayMember(true, level(u), levelLabel(u), "永久"))
        }
        o.status = "checking"
        throw Fail("暂未确认到付款，请稍后重试或联系客服补单", 402)
    }

    private fun orders(u: User, orderId: Int?): OrdersData {
        val mine = s.orders.filter { it.userId == u.id }.sortedByDescending { it.id }
        val list = mine.map {
            OrderItem(it.id, it.amount, it.status, it.tradeNo, fmt("yyyy-MM-dd HH:mm:ss", it.at),
                if (it.paidAt > 0) fmt("yyyy-MM-dd HH:mm:ss", it.paidAt) else "")
        }
        val order = orderId?.let { id -> mine.firstOrNull { it.id == id } ?: throw Fail("订单不存在", 404) }?.let {
            OrderPayInfo(it.id, it.tradeNo, it.amount, it.status, it.plan, it.title, "manual", note = "转账时请备注订单号 ${it.tradeNo}")
        }
        return OrdersData(list, order)
    }

    private fun invite(u: User): InviteData {
        val records = s.users.values.filter { it.invitedBy == u.id }.map { inv ->
            val paid = s.orders.filter { it.userId == inv.id && it.status == "paid" }
            val settled = paid.isNotEmpty() && paid.all { now() - it.paidAt > 7 * 86_400_000L }
            InviteRecord(inv.id, paid.sumOf { it.amount } * s.inviteRate / 100, if (settled) "settled" else "pending", inv.nickname, inv.id, ago(inv.createdAt))
        }
        return InviteData(
            enabled = true, code = u.inviteCode, rate = s.inviteRate, settleDays = 7, minWithdraw = 50.0, invited = records.size,
            total = records.sumOf { it.amount }, settled = records.filter { it.status == "settled" }.sumOf { it.amount }, list = records,
        )
    }

    private fun upload(): UploadData {
        me()
        val p = r.files.first()
        val url = keepUpload(s, p)
        val type = s.uploads[url.substringAfterLast('/')]!!.type
        return UploadData(s.next("media"), url, when {
            type.startsWith("audio") -> "voice"; type.startsWith("video") -> "video"; else -> "image"
        })
    }
}
