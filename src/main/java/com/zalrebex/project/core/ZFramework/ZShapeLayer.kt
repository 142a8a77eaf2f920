package com.zalrebex.project.core.ZFramework

import android.graphics.Canvas
import android.graphics.Paint

class ZShapeLayer : ZLayer() {
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = UIColor.clear.value }
    var path: UIBezierPath = UIBezierPath()
    /**
     * The initializer bypasses the setter, so paint's colour is set to match it where paint is
     * created.
     */
    var fillColor: UIColor = UIColor.clear
        set(value) {
            field = value
            paint.color = value.value
        }

    /**
     * Draws only the path's rounded rect; sublayers are not drawn.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.drawRoundRect(
                path.rect.toRectF(),
                path.cornerRadius,
                path.cornerRadius,
                paint
        )
    }
}
