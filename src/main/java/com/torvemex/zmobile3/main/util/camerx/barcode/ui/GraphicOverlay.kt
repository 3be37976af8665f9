/*
 * Draws the box around the found barcode's result points over the camera preview. It scales frame
 * coordinates to the view the same way a centre-cropped fill does.
 */
package com.torvemex.zmobile3.main.util.camerx.barcode.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.google.zxing.ResultPoint

// 미리보기 위에 찾은 바코드의 영역을 그림
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    // 프레임 좌표의 바코드 영역
    var box: RectF? = null
        private set
    private var imageWidth = 1
    private var imageHeight = 1

    fun setBarcode(resultPoints: Array<ResultPoint?>?, width: Int, height: Int) {
        val points = resultPoints.orEmpty().filterNotNull()
        if (points.isEmpty()) return
        // The box spans the smallest and largest x and y of the points. For example, points
        // (10,40), (90,40) and (50,60) give the rect 10,40 to 90,60.
        box = RectF(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
        imageWidth = width
        imageHeight = height
        invalidate()
    }

    fun clear() {
        box = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val found = box ?: return
        // 미리보기(FILL_CENTER)처럼 프레임을 화면에 꽉 차게 키우고 가운데에 맞춤
        val scale = maxOf(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val left = (width - imageWidth * scale) / 2
        val top = (height - imageHeight * scale) / 2
        canvas.drawRect(left + found.left * scale, top + found.top * scale, left + found.right * scale, top + found.bottom * scale, paint)
    }
}
