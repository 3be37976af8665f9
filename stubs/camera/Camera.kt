// Stand-in for the phone's back camera (CameraX): under Robolectric no camera opens, so this hands the barcode
// scanner's analyser a frame as the camera would, on a thread of its own: a YUV_420_888 ImageProxy whose Y plane
// is a picture the run makes (a CODE_128 barcode drawn with ZXing's writer, or a blank picture).
package camera

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.nio.ByteBuffer

object Camera {
    /** A frame picturing a barcode of [text] on white, or only white when [text] is null. */
    fun frame(text: String?, width: Int = 640, height: Int = 480): Frame {
        val y = ByteArray(width * height) { -1 }
        if (text != null) {
            val bars = MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width, height / 2)
            for (row in 0 until bars.height) for (column in 0 until bars.width) {
                if (bars.get(column, row)) y[(row + height / 4) * width + column] = 0
            }
        }
        return Frame(width, height, y)
    }

    /** Hands [frame] to [analyzer] on the camera's thread, and waits until the analyser is done with it. */
    fun show(analyzer: ImageAnalysis.Analyzer, frame: Frame) {
        val thread = Thread { analyzer.analyze(frame) }
        thread.start()
        thread.join()
    }

    class Frame(private val frameWidth: Int, private val frameHeight: Int, y: ByteArray) : ImageProxy {
        var closed = false
            private set
        private var crop = Rect(0, 0, frameWidth, frameHeight)
        private val planes = arrayOf<ImageProxy.PlaneProxy>(plane(y, frameWidth), plane(chroma(), frameWidth / 2), plane(chroma(), frameWidth / 2))

        private fun chroma() = ByteArray(frameWidth * frameHeight / 4) { -128 }

        private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
            private val buffer = ByteBuffer.wrap(bytes)
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        }

        override fun close() {
            closed = true
        }

        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, frameWidth, frameHeight)
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = frameWidth
        override fun getHeight() = frameHeight
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
        override fun getImage() = null

        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}
