/*
 * Decodes barcodes from camera frames. Each frame's luminance plane goes to a ZXing multi-format
 * reader. A hit goes to the callback together with the frame's width and height, so result points
 * can be mapped onto the view.
 */
package com.torvemex.zmobile3.main.util.camerx.barcode

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

// 카메라 프레임의 밝기(Y) 면에서 바코드를 읽음 : 찾으면 결과와 프레임 크기를 넘김
class BarcodeAnalyzer(private val onFound: (Result, Int, Int) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader()

    override fun analyze(image: ImageProxy) {
        image.use {
            val plane = image.planes[0]
            val data = ByteArray(plane.buffer.remaining())
            plane.buffer.get(data)
            // The row stride is the data width, and the crop is width by height. For example, with
            // width 640 and stride 672, each row's last 32 padding bytes are skipped.
            val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
            try {
                onFound(reader.decode(BinaryBitmap(HybridBinarizer(source))), image.width, image.height)
            } catch (e: NotFoundException) {
                // 이 프레임에는 바코드가 없음 : 다음 프레임을 기다림
            }
        }
    }
}
