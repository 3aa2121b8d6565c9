/*
 * Draws the edit-profile header as one full-width row on the card surface: a back glyph, a bold
 * title and a preview button. Both actions come from the caller at construction and are only wired
 * to click handlers, so the bar keeps no state of its own.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brirerex.app.ui.theme.FS_BACK
import com.brirerex.app.ui.theme.FS_HEAD
import com.brirerex.app.ui.theme.cardSurface
import com.brirerex.app.ui.theme.textMain

internal class EditProfileTopBar(
    private val onBack: () -> Unit,
    private val onPreview: () -> Unit,
) {
    /**
     * As an operator composable, an instance is called like a function and must be called from
     * composable content.
     */
    @Composable
    operator fun invoke() {
        // The 8dp start padding plus the back glyph's own 8dp gives about 16dp before the glyph,
        // against 12dp after the button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardSurface)
                .padding(start = 8.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Padding comes after clickable, so the 8dp on each side lies inside the touch area
            // and widens it beyond the glyph.
            Text(
                text = "‹",
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(horizontal = 8.dp),
                color = textMain,
                fontSize = FS_BACK,
            )
            // weight(1f) gives the title all width left after the glyph and button, which pushes
            // the button to the right edge.
            Text(
                text = "编辑资料",
                modifier = Modifier.weight(1f),
                color = textMain,
                fontSize = FS_HEAD,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onPreview, content = previewLabel)
        }
    }
}
