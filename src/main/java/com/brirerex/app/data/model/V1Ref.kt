/*
 * Holds the v1 reference data that profile forms draw on: role, position, experience, interest and
 * fetish options, plus code-to-label maps for display. Gson fills each field from its snake_case
 * key; because every parameter has a default, any key missing from the JSON stays an empty list or
 * map. The lookup helpers return the raw key when no label is found. FALLBACK is a complete
 * built-in instance of the same data.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * v1 资料维度参考数据（角色、性档、个人信息等各表单的选项与标签）。
 */
data class V1Ref(
    @SerializedName("role_tags") val roleTags: List<String> = emptyList(),
    @SerializedName("role_labels") val roleLabels: Map<String, String> = emptyMap(),
    @SerializedName("radar_keys") val radarKeys: List<String> = emptyList(),
    @SerializedName("pcsm_keys") val pcsmKeys: List<String> = emptyList(),
    @SerializedName("play_options") val playOptions: List<String> = emptyList(),
    @SerializedName("reject_options") val rejectOptions: List<String> = emptyList(),
    // ── v1 性档 ──
    @SerializedName("role_positions") val rolePositions: List<String> = emptyList(),
    // 体位代码 → 中文标签
    @SerializedName("role_position_labels") val rolePositionLabels: Map<String, String> = emptyMap(),
    @SerializedName("experience_levels") val experienceLevels: List<V1Level> = emptyList(),
    @SerializedName("interest_groups") val interestGroups: List<V1InterestGroup> = emptyList(),
    @SerializedName("fetish_options") val fetishOptions: List<String> = emptyList(),
    // 个人信息：字段集合 + key→中文标签 + 各字段可选项
    @SerializedName("personal_fields") val personalFields: List<String> = emptyList(),
    @SerializedName("personal_labels") val personalLabels: Map<String, String> = emptyMap(),
    @SerializedName("personal_options") val personalOptions: Map<String, List<String>> = emptyMap(),
) {
    /** 角色代码 → 标签（已知角色交给 roleWord，其余查 roleLabels，缺省回退到原文大写） */
    fun label(tag: String): String = when (tag.lowercase()) {
        "switch", "dom", "sub", "maso", "sado" -> roleWord(tag)
        else -> roleLabels[tag] ?: tag.uppercase()
    }

    /**
     * The lookup is case-sensitive and returns the input unchanged when no label exists. For
     * example, with FALLBACK, "dominant" gives "支配", while an unlisted "top" comes back as "top".
     */
    fun positionLabel(pos: String): String = rolePositionLabels[pos] ?: pos
    /** 个人信息 key → 中文标签 */
    fun personalLabel(k: String): String = personalLabels[k] ?: k
    /**
     * Returns the grouped interests when the data provides any. Otherwise it wraps the flat
     * playOptions in a single group titled "互动玩法", so callers always get at least one group. If
     * both fields are empty, that single group holds an empty option list.
     */
    fun interests(): List<V1InterestGroup> =
        if (interestGroups.isNotEmpty()) interestGroups
        else listOf(V1InterestGroup("互动玩法", playOptions))

    /**
     * In FALLBACK, every roleTags entry is one of the codes that label() sends to roleWord, so its
     * roleLabels map is never read through label(). Its interestGroups list is non-empty, so
     * interests() returns these three groups, not playOptions. personalOptions has no entries for
     * height, weight or occupation.
     */
    companion object {
        /** 内置的兜底参考数据 */
        val FALLBACK = V1Ref(
            roleTags = listOf("dom", "maso", "sub", "switch"),
            roleLabels = mapOf("dom" to "Dominant", "maso" to "Masochist", "sub" to "Submissive", "switch" to "Switch"),
            radarKeys = listOf("sado", "dom", "switch", "maso", "sub"),
            pcsmKeys = listOf("p", "c", "s", "m"),
            playOptions = listOf("SP", "滴蜡", "KB", "K9", "DDLG", "绳艺", "束缚", "调教", "侍奉", "掌控", "角色扮演", "公开", "线上", "线下", "轻度", "重度"),
            rejectOptions = listOf("口嗨", "虚伪", "脏", "抠门", "PUA", "诈骗", "约炮", "无礼"),
            rolePositions = listOf("dominant", "submissive", "switch"),
            rolePositionLabels = mapOf("dominant" to "支配", "submissive" to "臣服", "switch" to "切换"),
            experienceLevels = listOf(
                V1Level("newbie", "新手 · 刚了解"),
                V1Level("beginner", "入门 · 有过尝试"),
                V1Level("experienced", "有经验 · 稳定实践"),
                V1Level("veteran", "资深 · 长期圈内")
            ),
            interestGroups = listOf(
                V1InterestGroup("互动玩法", listOf("SP", "滴蜡", "绳艺", "束缚", "调教", "侍奉", "掌控", "K9")),
                V1InterestGroup("场景氛围", listOf("角色扮演", "公开", "线上", "线下", "轻度", "重度", "DDLG", "KB")),
                V1InterestGroup("关系节奏", listOf("慢热", "长期", "事前沟通", "安全词", "事后照顾", "边界清晰"))
            ),
            fetishOptions = listOf("皮革", "捆绑", "制服", "高跟", "乳胶", "丝袜", "面具", "铃铛", "香水", "丝绒", "金属", "手套"),
            personalFields = listOf("height", "weight", "body_type", "education", "occupation", "marriage"),
            personalLabels = mapOf(
                "height" to "身高", "weight" to "体重", "body_type" to "体型",
                "education" to "学历", "occupation" to "职业", "marriage" to "婚姻状况"
            ),
            personalOptions = mapOf(
                "body_type" to listOf("偏瘦", "匀称", "健硕", "丰满", "圆润", "其他"),
                "education" to listOf("高中及以下", "大专", "本科", "硕士", "博士", "其他"),
                "marriage" to listOf("未婚", "离异", "已婚", "其他", "不便透露"),
            )
        )
    }
}
