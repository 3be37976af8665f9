/*
 * Robolectric tests for the page files and the plain bridge calls. The first test serves a zip of
 * page files from a temporary folder, checks that a download with the wrong size is refused and
 * that a correct one installs, and then checks that a second app start loads the new login page
 * from the app's files. The other tests cover folder copies with InternalFileStorageUseCase,
 * stored strings and a delayed callback. A server is started for every test and stopped
 * afterwards.
 */
package com.torvemex.zmobile3

import com.torvemex.zmobile3.main.util.download.InternalFileStorageUseCase
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.NodeServer

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = NodeServer(0).start()

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun pagesZipNamedByAPlainCallIsUnzippedAndLoadsAtTheNextStart() {
        // The server builds the pages zip from this temporary folder, so the test controls the new
        // login page's content.
        server.pages = folder.root.toPath()
        File(folder.root, "torvemex/www/view/main/login").mkdirs()
        File(folder.root, "torvemex/www/view/main/login/login.html").writeText("<p>v30</p>")
        val main = startApp(server)

        // Call type "3" to html/info answers the page with JSON holding the download's url, size
        // and file name.
        bridge(main).callNativeFunction("callServer", "finishHtmlInfo", "3", "html/info", "{}", "")
        val info = JSONObject(pageAnswers("finishHtmlInfo")[0])
        val url = info.getString("url")
        val size = info.getString("size")
        val fileNm = info.getString("fileNm")

        // A size one byte larger than the real one makes downLoader answer false1 and leaves the
        // installed page as it was.
        assertEquals("false1", bridge(main).callNativeValue("downLoader", url, (size.toLong() + 1).toString(), fileNm, ""))
        assertFalse(File(main.filesDir, "torvemex/www/view/main/login/login.html").readText().contains("v30"))
        assertEquals("success", bridge(main).callNativeValue("downLoader", url, size, fileNm, ""))

        val next = startApp(server)
        val page = File(PageShadow.loaded.last().removePrefix("file://"))
        assertTrue(page.startsWith(next.filesDir))
        assertEquals("<p>v30</p>", page.readText())
    }

    @Test
    fun aSecondCopyOfAFolderOverwritesTheFirst() {
        val src = folder.newFolder("src")
        File(src, "www").mkdirs()
        File(src, "www/a.html").writeText("<p>1</p>")
        val dest = folder.newFolder("dest").toPath()
        InternalFileStorageUseCase(RuntimeEnvironment.getApplication()).copyDir(src.toPath(), dest)
        // The source changes between the two copies, so the second copy must replace the file that
        // is already there.
        File(src, "www/a.html").writeText("<p>2</p>")
        InternalFileStorageUseCase(RuntimeEnvironment.getApplication()).copyDir(src.toPath(), dest)

        assertEquals("<p>2</p>", dest.resolve("www/a.html").toFile().readText())
    }

    @Test
    fun aFolderIsCopiedIntoTheAppsDataFolder() {
        val app = RuntimeEnvironment.getApplication()
        val src = folder.newFolder("pages")
        File(src, "a.html").writeText("<p>a</p>")
        app.filesDir.mkdirs() // the data folder holds the app's files already
        InternalFileStorageUseCase(app).copyDirToDataDir(src)

        // The file lands directly in dataDir, not in a subfolder named after the source folder.
        assertEquals("<p>a</p>", File(app.dataDir, "a.html").readText())
    }

    @Test
    fun storedValueIsReadBackUntilAllAreRemoved() {
        val page = bridge(startApp(server))

        page.callNativeFunctionSync("setString", "", "USRID", "kim", "", "")
        assertEquals("kim", page.callNativeFunctionSync("getString", "", "USRID", "none", "", ""))
        // removeAll clears every stored value, so getString then falls back to its default, none.
        page.callNativeFunctionSync("removeAll", "", "", "", "", "")
        assertEquals("none", page.callNativeFunctionSync("getString", "", "USRID", "none", "", ""))
    }

    @Test
    fun delayedCallbackArrivesAfterTheDelayAndNotBefore() {
        val page = bridge(startApp(server))
        val start = System.currentTimeMillis()

        page.callNativeFunction("callBackLater", "afterDelay", "1500", "", "", "")
        // Waits until at least 500 ms have passed, well before the 1500 ms delay.
        waitFor(700) { System.currentTimeMillis() - start >= 500 }
        // No answer for afterDelay may have loaded yet at this point.
        assertFalse(PageShadow.loaded.any { it.contains("'afterDelay'") })
        // The answer comes with an empty value, and by then at least the full 1500 ms have gone
        // by.
        assertEquals("", pageAnswers("afterDelay")[0])
        assertTrue(System.currentTimeMillis() - start >= 1500)
    }
}
