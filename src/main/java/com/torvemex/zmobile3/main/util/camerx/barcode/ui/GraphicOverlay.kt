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
        val scaleX = width.toFloat() / imageWidth
        val scaleY = height.toFloat() / imageHeight
        canvas.drawRect(found.left * scaleX, found.top * scaleY, found.right * scaleX, found.bottom * scaleY, paint)
    }
}
