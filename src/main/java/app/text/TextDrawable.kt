/*
 * Draws the helper's text centred on the drawable's bounds, shifted by the style's X and Y
 * offsets. The intrinsic height is the style height plus the absolute Y offset, and the intrinsic
 * width is the measured text width plus the absolute X offset.
 */
package app.text

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import style.TextStyle
import kotlin.math.abs

class TextDrawable(
    val style: TextStyle
) : Drawable() {
    val helper: TextDrawableHelper = TextDrawableHelper(this.style)
    val boundsRect: RectF = RectF()
    public override fun draw(canvas: Canvas) {
        // The bounds are copied on every draw, so a resized drawable stays centred.
        this.boundsRect.set(getBounds())
        val centerX = this.boundsRect.centerX()
        val centerY = this.boundsRect.centerY()
        val text = this.helper.text
        // When there is no text, nothing is drawn.
        if (text != null) {
            val textX = centerX - this.helper.xOffset
            canvas.drawText(text, textX + this.style.offsetX, (centerY + this.helper.yOffset) + this.style.offsetY, this.helper.paint)
        }
    }

    public override fun getIntrinsicHeight(): Int {
        // Example: a height of 20 and an offsetY of -4 give 24, since the offset adds space in
        // either direction.
        return (this.style.height + abs(this.style.offsetY)).toInt()
    }

    public override fun getIntrinsicWidth(): Int {
        // The text's own width, so the drawable can be sized before its first draw; the absolute
        // X offset is added as for the height.
        val textWidth = this.helper.text?.let { this.helper.paint.measureText(it) } ?: 0f
        return (textWidth + abs(this.style.offsetX)).toInt()
    }

    public override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    public override fun setAlpha(alpha: Int) {
    }

    public override fun setColorFilter(colorFilter: ColorFilter?) {
    }
}
