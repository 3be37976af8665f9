/*
 * Works with the app's private storage through the given Context. It writes and reads a fixed
 * sample.txt in filesDir, makes a subdirectory and a cache temp file, and copies file trees
 * between two paths, into the data directory, or out of the bundled assets into filesDir.
 * copyAssets walks the asset tree recursively and hands each leaf to copyFile, which streams it to
 * the same relative path under filesDir. Reading sample.txt needs storeFileUsingStream to have run
 * first; otherwise openFileInput throws FileNotFoundException.
 */
package com.torvemex.zmobile3.main.util.download

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class InternalFileStorageUseCase(
    var context: Context
) {

    // 파일 접근
    fun accessStoredFile(): File {
        return File(context.filesDir, "sample.txt")
    }

    // kotlin extension 사용
    fun storeFileUsingStream() {
        val fileName = "sample.txt"

        // MODE_PRIVATE replaces any earlier contents. use closes the stream even if write throws.
        context.openFileOutput(fileName,Context.MODE_PRIVATE).use {
            it.write("Hello World!@@@@".toByteArray())
        }
    }

    fun accessFileUsingStream() {
        val fileName = "sample.txt"
        var userText = ""

        // Each line gets a leading newline, so the stored "Hello World!@@@@" becomes "\nHello
        // World!@@@@".
        context.openFileInput(fileName).bufferedReader().useLines { lines ->
            lines.forEach {
                userText += "\n" + it
            }
        }

    }

    fun viewListOfFiles() {
        val fileList = context.fileList()
    }

    fun viewListOfFiles2(): Array<String> {
        println("설정 경로 ${context.filesDir.absolutePath}")
        return context.fileList()
    }

    fun createNestedDir() {
        val subDirectoryName = "sub"
        // getDir creates the directory if it is missing. Android places it under the data
        // directory with an app_ prefix.
        val subDirectory = context.getDir(subDirectoryName, Context.MODE_PRIVATE)
    }

    fun createCacheFile() {
        // The first argument is a prefix. The file gets random digits and a .tmp suffix because
        // the suffix is null, so its name is not exactly temp.jpg.
        File.createTempFile("temp.jpg",null, context.cacheDir)
    }

    fun accessCacheFile():File {
        return File(context.cacheDir, "temp.jpg")
    }

    fun removeCacheFile() {
        val file = accessCacheFile()
        file.delete()
        // Another way
        context.deleteFile(file.name)
    }

    // src 하위 전체를 dest 아래로 같은 구조로 복사 (기존 파일 덮어쓰기)
    fun copyDir(src: Path, dest: Path) {
        // Files.walk yields src itself first, then parents before children, so each directory is
        // created before files are copied into it. Directories are created, not copied: copying one
        // onto a directory that holds files throws.
        Files.walk(src).use { it.forEach { source ->
            if (Files.isDirectory(source)) Files.createDirectories(dest.resolve(src.relativize(source)))
            else Files.copy(source, dest.resolve(src.relativize(source)), StandardCopyOption.REPLACE_EXISTING)
        } }
    }

    // src 하위 전체를 앱 데이터 폴더로 복사
    fun copyDirToDataDir(src: File) {
        // dataDir is the parent of filesDir and cacheDir. The tree is copied straight beneath it
        // with the same walk as copyDir, overwriting files with the same name.
        val directory = File(context.dataDir.absolutePath)
        println("설정설정 ${src.toPath()}")

        Files.walk(src.toPath()).use { it.forEach { source ->
            if (Files.isDirectory(source)) Files.createDirectories(directory.toPath().resolve(src.toPath().relativize(source)))
            else Files.copy(source, directory.toPath().resolve(src.toPath().relativize(source)), StandardCopyOption.REPLACE_EXISTING)
        } }
    }

    fun copyFile(filename: String) {
        val assetManager = context.assets
        var istr : InputStream? = null // InputStream
        var ostr : OutputStream? = null // OutputStream
        var res : Int
        var buffer : ByteArray = ByteArray(1024) // byte Array
        var path : String? = null
        try {
            Log.i("tag", "copyFile() $filename");
            istr = assetManager.open(filename);
            path = context.filesDir.absolutePath + "/" + filename
            File(path).parentFile?.mkdirs()
            ostr = FileOutputStream(path) // 이 경로에 파일 생성
            println("동작 복사 중345 $path")
            // Starting at 0 makes the first write empty. Each pass then writes the chunk read on
            // the previous pass, and -1 ends the loop before writing. A 2500-byte asset is written
            // as 0, 1024, 1024 and 452 bytes.
            res = 0 // res = 읽은 길이, -1 is EOF
            while (res != -1) {
                ostr.write(buffer, 0, res) // 읽은 길이만큼 파일에 기록
                res = istr.read(buffer)
                println("동작 복사 중")
            }
            istr.close()
            ostr.flush()
            ostr.close()
        } catch (e: Exception) {
            Log.e("tag", "Exception in copyFile() of $path")
            Log.e("tag", "Exception in copyFile() $e")
            println("동작 복사 중 에러2 ${e.printStackTrace()}")
        } finally {
            istr?.close()
            ostr?.close()
        }
    }


    fun copyAssets(path: String) {
        val assetManager = context.assets
        // list gives the child names, which is empty for a plain file. The !! throws if list
        // returns null, and this happens outside the try below.
        var files: Array<String> = assetManager.list(path)!!
        try {
            println("동작 복사 중1")
            if (files.isEmpty()) {
                println("동작 복사 중2")
                copyFile(path)
            }
            println("동작 복사 중3")
            val outPath: String = context.filesDir.absolutePath + "/" + path
            println("동작 복사 중4 $outPath")
            File(outPath).mkdirs()
            for (file in files) {
                // Child paths are built relative to the asset root. From "", a child "fonts"
                // becomes "fonts", and its child "a.ttf" becomes "fonts/a.ttf".
                copyAssets((if (path == "") "" else "$path/") + file);
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println("동작 복사 중 에러1 ${e.printStackTrace()}")
        }
    }

    fun testPrint(): String {
        return "연결 완료@@"
    }
}
