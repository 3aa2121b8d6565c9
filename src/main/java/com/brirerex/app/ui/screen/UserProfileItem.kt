/*
 * Renders the attribute section of a user's profile card and plays that user's voice clip on tap.
 * The class reads eight MutableState holders passed in by its creator, so a write to any of them
 * recomposes the card. invoke emits each block only when its state has content: role tags, the two
 * bar groups, the circle text lines, the self intro and the voice row. Each block gets a spacer
 * before it, so a missing block leaves no empty gap. toggleVoice writes playing and player from
 * the click handler and from the MediaPlayer callbacks, and the row's icon and label follow those
 * writes.
 */
package com.brirerex.app.ui.screen

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirerex.app.data.model.V1Circle
import com.brirerex.app.data.model.V1Pcsm
import com.brirerex.app.data.model.V1Radar
import com.brirerex.app.data.model.radarWord
import com.brirerex.app.data.model.roleWord
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.dangerRed
import com.brirerex.app.ui.theme.surfaceMuted
import com.brirerex.app.ui.theme.textMain
import com.brirerex.app.ui.theme.textSub

/**
 * Holds state references rather than values, so both the card and the playback callbacks read and
 * write the same holders.
 */
internal class UserProfileItem(
    private val roleTags: MutableState<List<String>>,
    private val radar: MutableState<V1Radar>,
    private val pcsm: MutableState<V1Pcsm>,
    private val circle: MutableState<V1Circle>,
    private val selfIntro: MutableState<String>,
    private val voice: MutableState<String>,
    private val playing: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardSurface)
                .padding(horizontal = SPACE_H, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("TA 的属性", color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The tag row and its spacer appear only when at least one tag exists.
            if (roleTags.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    roleTags.value.forEach { tag ->
                        Text(
                            text = roleWord(tag),
                            color = amber,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .background(brandYellow.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // The five radar values are shown in a fixed order as label and value pairs, and only
            // when filled() returns true.
            if (radar.value.filled()) {
                Spacer(Modifier.height(10.dp))
                MiniBars(
                    listOf(
                        radarWord("sado") to radar.value.sado,
                        radarWord("dom") to radar.value.dom,
                        radarWord("switch") to radar.value.switch,
                        radarWord("maso") to radar.value.maso,
                        radarWord("sub") to radar.value.sub
                    )
                )
            }
            // Uses the same bar layout as the radar block, with four single-letter labels.
            if (pcsm.value.filled()) {
                Spacer(Modifier.height(8.dp))
                MiniBars(
                    listOf(
                        "P" to pcsm.value.p,
                        "C" to pcsm.value.c,
                        "S" to pcsm.value.s,
                        "M" to pcsm.value.m
                    )
                )
            }
            if (circle.value.filled()) {
                Spacer(Modifier.height(10.dp))
                // listOfNotNull drops each blank field, so if only seeking is non-blank, the list
                // holds one labelled line and the other three leave no empty rows.
                val lines =
                    listOfNotNull(
                        circle.value.experience.takeIf { it.isNotBlank() }?.let { "经验：$it" },
                        circle.value.seeking.takeIf { it.isNotBlank() }?.let { "寻找：$it" },
                        circle.value.purpose.takeIf { it.isNotBlank() }?.let { "目的：$it" },
                        circle.value.preference.takeIf { it.isNotBlank() }?.let { "偏好：$it" }
                    )
                lines.forEach { line ->
                    Text(line, color = textSub, fontSize = 12.sp, lineHeight = 18.sp)
                }
                // The play list is joined with " / ", so ["a", "b"] is shown as the label followed
                // by "a / b"; an empty list hides the whole line.
                if (circle.value.play.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "玩法：${circle.value.play.joinToString(" / ")}",
                        color = textSub,
                        fontSize = 12.sp,
                    )
                }
                // Rejected items follow the same join but are tinted red at 85% alpha to set them
                // apart.
                if (circle.value.reject.isNotEmpty()) {
                    Text(
                        "拒绝：${circle.value.reject.joinToString(" / ")}",
                        color = dangerRed.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                }
            }
            if (selfIntro.value.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = selfIntro.value,
                    color = textMain,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
            // The voice string is later passed straight to setDataSource, so any non-blank value
            // shows the row, whether or not it can be played.
            if (voice.value.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(surfaceMuted)
                        .clickable { toggleVoice() }
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // Both the icon and the label switch on playing, which becomes true only once
                    // the clip has prepared and started.
                    Text(if (playing.value) "⏸" else "▶", color = amber, fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (playing.value) "正在播放语音签名…" else "听听 TA 的语音签名",
                        color = amber, fontSize = 12.sp
                    )
                }
            }
        }
    }

    // Stops the voice signature when it is playing, otherwise streams it from its URL.
    private fun toggleVoice() {
        // playing is true only between the prepared callback and completion, so this branch
        // handles a clip that is actively playing.
        if (playing.value) {
            player.value?.stop()
            player.value?.release()
            // Clearing the reference stops the next toggle from releasing the same player a second
            // time.
            player.value = null
            playing.value = false
            return
        }
        // A finished or still-buffering player is released before the next one is built.
        player.value?.release()
        try {
            MediaPlayer().apply {
                // Stored first, so a throw from setDataSource or prepareAsync can release it.
                player.value = this
                setDataSource(voice.value)
                // While the clip is buffering, playing stays false, so a second tap takes the
                // start path again: it releases the buffering player and builds a new one.
                setOnPreparedListener { prepared ->
                    prepared.start()
                    playing.value = true
                }
                // On completion the player is kept in state and not released; the next tap
                // releases it before building a new one.
                setOnCompletionListener {
                    playing.value = false
                }
                // prepareAsync returns at once, so buffering does not block the click handler, and
                // playback starts from the prepared listener.
                prepareAsync()
            }
        } catch (e: Throwable) {
            // Any throw while building or preparing the player lands here: the player is released
            // and the button stays in its idle state.
            player.value?.release()
            // Nulling after release means a later toggle will not touch the released instance.
            player.value = null
            playing.value = false
        }
    }
}
