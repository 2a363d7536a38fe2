package com.belrilin.lansender

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder art: each icon is one plain solid shape (the tint of Icon colours it), distinct
 * enough to tell the controls apart.
 */
object PhosphorIcons {
    /** A diamond. */
    val X = shape("X") { moveTo(12f, 4f); lineTo(20f, 12f); lineTo(12f, 20f); lineTo(4f, 12f); close() }
    /** A triangle pointing left. */
    val ArrowLeft = shape("ArrowLeft") { moveTo(4f, 12f); lineTo(19f, 4f); lineTo(19f, 20f); close() }
    /** A circle. */
    val Info = shape("Info") {
        moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f)
        arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close()
    }
    /** A narrow upright bar. */
    val Paperclip = shape("Paperclip") { moveTo(9f, 3f); lineTo(15f, 3f); lineTo(15f, 21f); lineTo(9f, 21f); close() }
    /** An upright rectangle. */
    val File = shape("File") { moveTo(6f, 3f); lineTo(18f, 3f); lineTo(18f, 21f); lineTo(6f, 21f); close() }
    /** A wide rectangle. */
    val Folder = shape("Folder") { moveTo(3f, 6f); lineTo(21f, 6f); lineTo(21f, 18f); lineTo(3f, 18f); close() }

    private fun shape(name: String, outline: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black), pathBuilder = outline).build()
}
