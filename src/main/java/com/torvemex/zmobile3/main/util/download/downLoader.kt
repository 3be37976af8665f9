/*
 * Downloads a zip archive from a URL on a background thread, checks its byte count against an
 * expected size, and extracts it into the app's private files directory. The four-argument
 * downLoader is an ordinary method, not a constructor, so it must be called before execute,
 * because downloadZip reads all four lateinit fields. The outcome is a status string: success,
 * fail, false1 or false2.
 */
package com.torvemex.zmobile3.main.util.download

import android.content.Context
import android.os.AsyncTask
import android.os.Environment

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipFile

class downLoader : AsyncTask<String, String, String>() {

    lateinit var mUrl : String
    lateinit var mSize : String
    lateinit var mContext : Context
    lateinit var mFileNm : String

    fun downLoader(context: Context){
        this.mContext = context
    }

    fun downLoader(context: Context, url:String, size:String, fileNm:String) {
        this.mContext = context
        this.mUrl = url
        this.mSize = size
        this.mFileNm = fileNm
    }
    override fun onPreExecute() {
        super.onPreExecute()
        println("다운 전")
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        println("다운 후")
    }

    /**
     * Any exception escaping downloadZip becomes fail. The params given to execute are ignored,
     * because the URL, size and name come from the fields.
     */
    override fun doInBackground(vararg params: String?): String {
        return try {
            downloadZip()
        } catch (e : Exception) {
            "fail"
        }
    }

    private fun downloadZip():String {
        println("다운 동작 " + mContext.filesDir.absolutePath)
        var input: BufferedInputStream? = null
        var output: FileOutputStream? = null
        try {

            val url: URL = URL(mUrl)
            val conn = url.openConnection()
            conn.connect()
            // contentLengthLong is -1 when the server sends no length, which is why the progress
            // branch below checks lengthOfFile > 0.
            val lengthOfFile: Long = conn.contentLengthLong

            println("파일사이즈 " + lengthOfFile.toString() + " // " + mSize)

            input = BufferedInputStream(url.openStream(), 8192)
            Environment.getExternalStorageDirectory()
            val file =
                File(mContext.filesDir.absolutePath, "/zmobile/")

            if(!file.exists()) {
                file.mkdirs()
            }

            // The archive is saved as filesDir/zmobile/<mFileNm>, replacing any file of that name,
            // while unZip later extracts into filesDir itself.
            val targetFileNameTemp = File(mContext.filesDir.absolutePath, "/zmobile/" + mFileNm)
            output = FileOutputStream(targetFileNameTemp)

            val data = ByteArray(1024)
            var total: Long = 0
            var count: Int = 0

            do {
                count = input.read(data)
                if (count == -1) {
                    break
                }
                total += count
                if (lengthOfFile > 0) {
                    val progressMsg = "다운로드 중 입니다. " + total + "KB / " + lengthOfFile + "KB (" + ((total.toFloat() / lengthOfFile) * 100).toInt() + "%)"
                }
                output.write(data, 0, count)
            } while (true)

            output.flush()
            output.close()
            input.close()

            //사이즈 확인 이후 사이즈 일치시 압축 해제 수행
            if (total == mSize.trim().toLong()) {
                // mSize must parse as a whole number after trimming. With mSize " 2048 " and 2048
                // bytes read, the archive is unzipped; 2047 bytes returns false1, and a
                // non-numeric mSize throws and is caught below as false1.
                return unZip(
                    targetFileNameTemp.absolutePath,
                    mContext.filesDir.absolutePath
                )
            } else {
                return "false1"
            }
        } catch (e : Exception) {
            e.printStackTrace()

            return "false1"
        } finally {
            input?.close()
            output?.close()
        }
    }

    fun unZip(zipFilePath:String, targetPath:String) : String {

        try {

            // Directory entries become folders. File entries get their parent folders made first,
            // so they can be written even when the zip lists no directory entry for them. Any
            // failure, including a path rejected by entryFile, returns false2 before the delete
            // below, so the zip stays on disk.
            ZipFile(zipFilePath).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    if(!entry.isDirectory) {
                        zip.getInputStream(entry).use { input ->
                            entryFile(targetPath, entry.name).also { it.parentFile?.mkdirs() }.outputStream().use { output ->
                                input.copyTo(output)
                                println("카피 중")
                            }
                        }
                    } else {
                        entryFile(targetPath, entry.name).mkdirs()
                    }
                }

            }

            println("카피 완료")

            //다운 받은 압축파일 삭제
            File(zipFilePath).delete()

            return "success"

        } catch (e : Exception) {
            e.printStackTrace()

            return "false2"
        }
    }

    /**
     * Resolves the entry against the canonical target and rejects any result outside it: with base
     * /x/files, entry ../y becomes /x/y and throws. Adding the separator stops a sibling such as
     * /x/filesB from passing a plain prefix test.
     */
    private fun entryFile(targetPath: String, entryName: String): File {
        val base = File(targetPath).canonicalFile
        val target = File(base, entryName).canonicalFile
        if (target != base && !target.path.startsWith(base.path + File.separator)) {
            throw IOException("Zip entry outside target directory: $entryName")
        }
        return target
    }

}
