package com.torvemex.zmobile3.main.util.camerx.barcode.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)
