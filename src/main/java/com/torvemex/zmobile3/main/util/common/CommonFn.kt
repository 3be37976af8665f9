package com.torvemex.zmobile3.main.util.common

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.MessageFormat

object CommonFn {

    class MmsInfo {
        var mmsId : String = ""     // MMS ID
        var mmsDate : Long = 0L     // MMS DATE

        constructor()

        constructor(mmsId: String, mmsDate: Long) {
            this.mmsId = mmsId
            this.mmsDate = mmsDate
        }
    }

    // MMS 전화번호 가져오기
    @SuppressLint("Range")
    fun getAddressNumber(context: Context, id: Int): String? {
        // Filtering on msg_id limits the addr rows to this message. The !! below throws
        // NullPointerException if the provider returns no cursor.
        var selectionAdd = "msg_id=" + id
        var uriStr = MessageFormat.format("content://mms/{0}/addr", id.toString())
        var uriAddress = Uri.parse(uriStr)
        var cAdd: Cursor = context.contentResolver.query(uriAddress, null, selectionAdd, null, null)!!
        var name: String? = null
        // Every address row is scanned. A value that parses as a number once hyphens are removed
        // replaces name. A non-numeric value is kept only if nothing was found yet. For example,
        // rows "abc" then "010-1234-5678" give "010-1234-5678". With no rows, or only null
        // addresses, the result is null.
        if (cAdd.moveToFirst()) {
            do {
                var number = cAdd.getString(cAdd.getColumnIndex("address"))  // 읽은 번호
                if (number != null) {
                    try {
                        number.replace("-", "").toLong()     // 숫자 형식 체크용
                        name = number
                    } catch (nfe: NumberFormatException) {
                        if (name == null) {
                            name = number
                        }
                    }
                }
            } while (cAdd.moveToNext())
        }

        cAdd!!.close()
        return name
    }

    // MMS 내용 읽기
    fun getMmsText(context: Context, id: String): String {
        val partURI = Uri.parse("content://mms/part/$id")
        var `is`: InputStream? = null
        val sb = StringBuilder()
        try {
            `is` = context.contentResolver.openInputStream(partURI)
            if (`is` != null) {
                val isr = InputStreamReader(`is`, "UTF-8")
                val reader = BufferedReader(isr)
                // Lines are appended without separators, so "a\nb" comes back as "ab". An
                // IOException ends reading and returns what was read so far, or an empty string.
                var temp = reader.readLine()
                while (temp != null) {
                    sb.append(temp)
                    temp = reader.readLine()
                }
            }
        } catch (e: IOException) {}
        finally {
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {}
            }
        }
        return sb.toString()
    }

    // MMS 이미지 읽기
    fun getMmsImage(id: String, context: Context): Bitmap? {
        println("동작합니다.")
        val partURI = Uri.parse("content://mms/part/$id")
        var `is`: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            `is` = context.contentResolver.openInputStream(partURI)
            // decodeStream returns null when the part is not a decodable image. Any thrown
            // exception is printed and also leads to null.
            bitmap = BitmapFactory.decodeStream(`is`)
        }catch (e: Exception) {
            e.printStackTrace()
        }
        finally {
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return bitmap
    }
}
