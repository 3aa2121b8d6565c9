/*
 * Draws a radar chart on one Canvas: a grid of four concentric polygons and spokes, then an amber
 * filled and outlined value polygon, dots on its vertices and labels beyond the outer ring. Every
 * position comes from radarPoint, which maps an axis index and a fraction of the radius to a
 * point. The first axis points up and later axes follow clockwise on screen. Values are read as
 * percentages clamped to 0..100, missing values count as 0, and missing labels draw as empty text.
 */
package com.brirerex.app.ui.component

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp

import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.brandYellow
import com.brirerex.app.ui.theme.lightDivider

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun RadarChartView(
    values: List<Int>,
    labels: List<String>,
    modifier: Modifier = Modifier.fillMaxWidth().height(190.dp).padding(horizontal = 0.dp, vertical = 6.dp)
) {
    Canvas(modifier) {
        // At least three axes, so one or two values still give a triangle, with the extra axes
        // drawn at zero.
        val sides = values.size.coerceAtLeast(3)
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        // Shrinking to 0.72 of the shorter half-side leaves room for labels placed at 1.14 of the
        // radius.
        val radius = min(centerX, centerY) * 0.72f
        val rings = 4
        for (ring in 1..rings) {
            // Rings sit at 0.25, 0.5, 0.75 and 1.0 of the radius.
            val ratio = ring / rings.toFloat()
            val path = Path()
            repeat(sides) { index ->
                val point = radarPoint(sides, centerX, radius, centerY, index, ratio)
                if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            path.close()
            drawPath(path, lightDivider, style = Stroke(1f))
        }
        repeat(sides) { index ->
            drawLine(lightDivider, Offset(centerX, centerY), radarPoint(sides, centerX, radius, centerY, index, 1f), strokeWidth = 1f)
        }
        val outer = Path()
        repeat(sides) { index ->
            val effective = (values.getOrNull(index)?.coerceIn(0, 100) ?: 0) / 100f
            // The 0.06 floor keeps zero scores slightly off the center, so the polygon never
            // collapses to a point.
            val point = radarPoint(sides, centerX, radius, centerY, index, maxOf(effective, 0.06f))
            if (index == 0) outer.moveTo(point.x, point.y) else outer.lineTo(point.x, point.y)
        }
        outer.close()
        // The fill is drawn before the outline so the stroke stays on top.
        drawPath(outer, amber.copy(alpha = 0.28f))
        drawPath(outer, amber, style = Stroke(2.2f))
        repeat(sides) { index ->
            val effective = (values.getOrNull(index)?.coerceIn(0, 100) ?: 0) / 100f
            // Dots use the same clamp and floor, so they land exactly on the polygon's corners.
            drawCircle(brandYellow, 3.2f, radarPoint(sides, centerX, radius, centerY, index, maxOf(effective, 0.06f)))
        }
        repeat(sides) { index ->
            val point = radarPoint(sides, centerX, radius, centerY, index, 1.14f)
            drawContext.canvas.nativeCanvas.drawText(
                labels.getOrNull(index).orEmpty(),
                point.x,
                point.y + 9f,
                Paint().apply {
                    color = android.graphics.Color.parseColor("#6B7280")
                    textSize = 26f
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                }
            )
        }
    }
}

// Vertex of the given axis at the given fraction of the radius; the first axis points straight up.
private fun radarPoint(sides: Int, centerX: Float, radius: Float, centerY: Float, index: Int, ratio: Float): Offset {
    // For example, with 5 sides, index 1 gives 72° − 90° = −18°, which is right of center and
    // slightly up, because screen y grows downward.
    val angle = (2 * PI * index / sides) - PI / 2
    return Offset(centerX + (radius * ratio * cos(angle)).toFloat(), centerY + (radius * ratio * sin(angle)).toFloat())
}
