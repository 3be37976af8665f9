/*
 * Checks app start against a NodeServer, and checks downLoader.unZip on zip files built in a
 * TemporaryFolder. stopServer stops the server after each test.
 */
package com.torvemex.zmobile3

import com.torvemex.zmobile3.main.util.download.downLoader
import com.torvemex.zmobile3.setting.AppConfig
import com.torvemex.zmobile3.setting.SecConfig
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: NodeServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun startShowsTheLoginPageWithTheExchangedKeys() {
        server = NodeServer(0).start()
        val main = startApp(server!!)

        // Startup unpacks the login page under filesDir, and that file's URL is the last one
        // loaded.
        val page = File(main.filesDir, "torvemex/www/view/main/login/login.html")
        assertTrue(page.isFile)
        assertEquals("file://" + page.absolutePath, PageShadow.loaded.last())
        // The key and IV from the server's key answer end up in SecConfig.
        assertEquals(server!!.aesKey, SecConfig.AES_CBC_KEY)
        assertEquals(server!!.aesIv, SecConfig.AES_CBC_IV)
        assertEquals(main, AppConfig.RUN_ACTIVITY)
    }

    @Test
    fun keysWhoseLengthDoesNotMatchAreNotTaken() {
        server = object : NodeServer(0) {
            // The key answer is rewritten to begin with 99, which this test expects the app to
            // reject.
            override fun keyAnswer(key: String, iv: String) = "99||$key||$iv"
        }.start()
        startApp(server!!)

        // runCatching turns a failing read into null, so an unset key passes just as a different
        // one does.
        assertNotEquals(server!!.aesKey, runCatching { SecConfig.AES_CBC_KEY }.getOrNull())
    }

    @Test
    fun unZipExtractsEntriesAndRefusesOneOutsideTheTarget() {
        val target = folder.newFolder("files")
        val good = zip("good.zip", "www/a.html" to "<p>a</p>")
        assertEquals("success", downLoader().unZip(good.path, target.path))
        assertEquals("<p>a</p>", File(target, "www/a.html").readText())
        // A successful unZip also deletes the zip file.
        assertTrue(!good.exists())

        val bad = zip("bad.zip", "../evil.txt" to "x")
        // An entry with ../ would land outside target, so unZip returns "false2" and nothing is
        // written beside the target.
        assertEquals("false2", downLoader().unZip(bad.path, target.path))
        assertTrue(!File(target.parentFile, "evil.txt").exists())
    }

    /**
     * Writes each name/text pair as one entry. use closes the stream even if a write fails.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>): File {
        val file = folder.newFile(name)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((entry, text) in entries) {
                out.putNextEntry(ZipEntry(entry))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }
}
