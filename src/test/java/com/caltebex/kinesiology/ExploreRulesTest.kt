/*
 * Tests the rules that the explore, article, cache and enquiry code depend on, checking each rule
 * through small, literal inputs and expected outputs. ExploreRulesTest is plain JUnit: it drives
 * CachingStrategies through a stub cache and records what the flow emits, and it calls the URL,
 * cache, HeadsUp, image, HTML, video and enquiry helpers directly. ExploreModelRulesTest runs
 * under Robolectric so the view model has a main dispatcher; it feeds the view model a config
 * service that always fails and checks the state it ends in.
 */
package com.caltebex.kinesiology

import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.cloudserv.CloudServ
import com.caltebex.kinesiology.cloudserv.Enquiry
import com.caltebex.kinesiology.cloudserv.EnquiryService
import com.caltebex.kinesiology.cloudserv.HeadsUp
import com.caltebex.kinesiology.cloudserv.Image
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.CacheControl
import com.caltebex.kinesiology.common.CachingStrategies
import com.caltebex.kinesiology.common.ContentURL
import com.caltebex.kinesiology.common.ObjectCache
import com.caltebex.kinesiology.common.ObjectCacheImpl
import com.caltebex.kinesiology.common.ObjectCacheMeta
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.wrapHtmlAroundImage
import com.caltebex.kinesiology.explore.EnquiryViewModel
import com.caltebex.kinesiology.explore.ExploreConfigNode
import com.caltebex.kinesiology.explore.ExploreConfigService
import com.caltebex.kinesiology.explore.ExploreRepository
import com.caltebex.kinesiology.explore.ExploreViewModel
import com.caltebex.kinesiology.video.VimeoPreviewer
import com.caltebex.kinesiology.video.VimeoURLType
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** Rules the explore, article and cache code rests on; plain JUnit. */
class ExploreRulesTest {

    /** Emitted values of one load: "cached" from the cache, "server" from the request. */
    private fun load(control: CacheControl, hash: String, meta: ObjectCacheMeta?): List<String> = runBlocking {
        // The stub reports data and meta exactly when meta is non-null. Its saveMeta discards
        // writes, so only the sequence of emissions is observed.
        val cache = object : ObjectCache {
            override fun hasData(key: String) = meta != null
            override suspend fun loadMeta(key: String) = meta
            override suspend fun saveMeta(key: String, hash: String) {}
        }
        // The load uses the key "k". The cached loader yields "cached" only when meta exists, the
        // save step does nothing, and the request always succeeds with "server". toList gathers
        // every emission in order.
        CachingStrategies.loadAndMaybeRequest(control, "k", hash, cache, { if (meta != null) "cached" else null }, { _, _: String -> }) {
            Result.success("server")
        }.toList().map { it.getOrThrow() }
    }

    @Test
    fun cachingStrategies() {
        val now = System.currentTimeMillis()
        val fresh = ObjectCacheMeta("h1", now)
        val old = ObjectCacheMeta("h1", now - 2 * 3600_000)
        // NONE skips the cache and goes straight to the server, even though the meta is fresh and
        // the hash matches.
        assertEquals(listOf("server"), load(CacheControl.NONE, "h1", fresh))
        // With FRESH, a matching hash and fresh meta end the load after the cached value.
        assertEquals(listOf("cached"), load(CacheControl.FRESH, "h1", fresh))
        // A hash mismatch still emits the cached value first, then requests the server.
        assertEquals(listOf("cached", "server"), load(CacheControl.FRESH, "h2", fresh))
        assertEquals(listOf("cached", "server"), load(CacheControl.FRESH, "h1", old))
        // ANY accepts the cached value even when the hash differs and the meta is old.
        assertEquals(listOf("cached"), load(CacheControl.ANY, "h2", old))
        // With no meta there is nothing cached, so only the server value is emitted.
        assertEquals(listOf("server"), load(CacheControl.ANY, "h1", null))
    }

    @Test
    fun contentUrls() {
        assertTrue(ContentURL.fromString("https://example.com/x") is ContentURL.Web)
        // Besides http and https, the tel scheme also counts as Web.
        assertTrue(ContentURL.fromString("tel:+61200") is ContentURL.Web)
        assertEquals(ContentURL.Tab(ContentURL.TabType.STUDY), ContentURL.fromString("app://tabs/Study"))
        // The tab name is matched against the known tab types, and an unknown name such as "shop"
        // gives null.
        assertNull(ContentURL.fromString("app://tabs/shop"))
        // A numeric article path gives an Id key and keeps the category query. A non-numeric path
        // under "articles" gives a ShortCode with a null category.
        assertEquals(ContentURL.Article(ArticleKey.Id(42), "news"), ContentURL.fromString("app://article/42?category=news"))
        assertEquals(ContentURL.Article(ArticleKey.ShortCode("muscle-testing"), null), ContentURL.fromString("app://articles/muscle-testing"))
        assertEquals(ContentURL.Enquiry(null), ContentURL.fromString("app://enquiry/7"))
        assertNull(ContentURL.fromString("app://shop/1"))
        assertNull(ContentURL.fromString("ftp://example.com/x"))
    }

    @Test
    fun objectCacheRoundTrips() = runBlocking {
        val cache = ObjectCacheImpl(Files.createTempDirectory("cache").toFile())
        // A key containing '/' and a space is still stored and read back.
        cache.saveObject("a/b c", listOf(1L, 2L))
        assertEquals(listOf(1L, 2L), cache.loadObject<List<Long>>("a/b c"))
        assertTrue(cache.hasData("a/b c"))
        // "a" is a prefix of the stored key, yet it finds no data.
        assertNull(cache.loadObject<List<Long>>("a"))
        // Saving an object writes no meta; meta appears only after saveMeta.
        assertNull(cache.loadMeta("a/b c"))
        cache.saveMeta("a/b c", "h1")
        assertEquals("h1", cache.loadMeta("a/b c")?.hash)
        assertTrue(cache.loadMeta("a/b c")!!.isFresh(60))
    }

    @Test
    fun headsUpValuesAndSerializer() {
        // The input mixes a number, a string, a dotted key and an unmapped array, so every
        // conversion path is exercised.
        val text = """{"userId":7,"userVersion":3,"articles.hash":"ab12","other":[1]}"""
        val headsUp = Json.decodeFromString(HeadsUp.serializer(), text)
        assertEquals(7L, headsUp.userId)
        // A numeric userVersion comes back as the string "3". articlesHash keeps its JSON quotes,
        // as "\"ab12\"".
        assertEquals("3", headsUp.userVersion)
        assertEquals("\"ab12\"", headsUp.articlesHash)
        assertNull(headsUp.fingerModesHash)
        // A userId sent as a string is not read as a number and comes back null.
        assertNull(HeadsUp(Json.parseToJsonElement("""{"userId":"7"}""").jsonObject).userId)
        // Re-encoding gives the same JSON tree, including the unmapped "other" key.
        assertEquals(Json.parseToJsonElement(text), Json.parseToJsonElement(Json.encodeToString(HeadsUp.serializer(), headsUp)))
    }

    @Test
    fun imageUrlsAndActionPaths() {
        // The asserted form is path, size folder, id and type, plus a version query only when the
        // version is non-null.
        assertEquals("p/04/7.jpg?version=3", Image(7, "p", "jpg", 3).urlForSize(ImageSize.LARGE))
        assertEquals("p/02/7.jpg", Image(7, "p", "jpg", null).urlForSize(ImageSize.SMALL))
        // Without a type no URL can be built, so the result is null.
        assertNull(Image(7, "p", null, 1).urlForSize(ImageSize.SMALL))
        // An image sent without a version still decodes, as in an outlet or option.
        assertEquals("p/02/7.jpg", Json.decodeFromString(Image.serializer(), """{"id":7,"imagePath":"p","type":"jpg"}""").urlForSize(ImageSize.SMALL))
        assertEquals("${CloudServ.ROOT_PATH}/files?action=get", CloudServ.actionPath("files", "get", null))
        // Parameters follow the action in map order, as "&key=value" pairs.
        assertEquals("${CloudServ.ROOT_PATH}/files?action=get&id=7&n=a", CloudServ.actionPath("files", "get", mapOf("id" to "7", "n" to "a")))
    }

    @Test
    fun articleHtmlKeepsSpacesHashesAndPercentsInTheDataUrl() {
        // The newline becomes a space, '#' becomes %23 and '%' becomes %25, with the markup
        // wrapped in the body-container div.
        assertEquals("<div id='body-container'><p style='color:%232a6f97'>Hold for 10%25 longer; see %231.</p></div>",
            wrapHtmlAroundImage("<p style='color:#2a6f97'>Hold for\n10% longer; see #1.</p>", null, null))
    }

    @Test
    fun vimeoUrls() {
        // Scheme and host are matched without regard to case, while plain http is rejected.
        assertEquals(VimeoURLType.WEB, VimeoPreviewer.urlType("HTTPS://Vimeo.com/1"))
        assertNull(VimeoPreviewer.urlType("http://vimeo.com/1"))
        assertEquals("100000001", VimeoPreviewer.extractVideoID("https://vimeo.com/100000001"))
        assertEquals("678", VimeoPreviewer.extractVideoID("https://player.vimeo.com/video/678"))
        assertEquals("999", VimeoPreviewer.extractVideoID("https://player.vimeo.com/external/999.mp4?s=x"))
        // A URL with no video id, or from another host, yields null.
        assertNull(VimeoPreviewer.extractVideoID("https://vimeo.com"))
        assertNull(VimeoPreviewer.extractVideoID("https://youtube.com/watch?v=1"))
    }

    @Test
    fun enquiryNeedsEmailAndMessage() {
        // The service fails if it is ever reached, although only canSubmit is exercised here.
        val model = EnquiryViewModel(UserSession, object : EnquiryService {
            override suspend fun addEnquiry(enquiry: Enquiry) = error("not sent")
        })
        model.message = "Hello"
        // With only the message set, submission is not allowed.
        assertFalse(model.canSubmit())
        model.email = ""
        assertFalse(model.canSubmit())
        model.email = "a@example.com"
        model.message = ""
        assertFalse(model.canSubmit())
        model.message = "Hello"
        // Submission needs both a non-empty email and a non-empty message.
        assertTrue(model.canSubmit())
    }
}

/** The explore view model with a config host that fails (Robolectric for its main dispatcher). */
@RunWith(RobolectricTestRunner::class)
class ExploreModelRulesTest {
    /** Runs the snapshot-apply work the state writes queued, before Robolectric drops the queue for the next test. */
    @After fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun failedConfigShowsErrorAndEndsLoading() {
        val offline = object : ExploreConfigService {
            override suspend fun listNodes() = Result.failure<List<ExploreConfigNode>>(Exception("Offline"))
            // Image paths are passed through unchanged.
            override fun absoluteImagePath(path: String) = path
        }
        val model = ExploreViewModel(ExploreRepository(none(), offline)).apply { load(false) }
        // The check runs right after load returns, so the failure's message and the end of loading
        // must already be applied by then.
        assertEquals("Offline" to false, model.alertMessage to model.isLoading)
    }
}
