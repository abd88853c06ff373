/*
 * Tests for Cache's cleanup, using files written straight into the app's cache directory under
 * Cache's file-name prefix. Cleanup is triggered by signing in through StudyListActivity, or by
 * calling startCache on a Cache that comes from getCache or is built directly. studies() then
 * lists which study uuids still have files. The rules checked are expiry age, clearing once on
 * request or on a quality change, a total size limit, and low free space on the data partition.
 */
package com.mibedor.ambra.services

import com.mibedor.ambra.AppTest
import com.mibedor.ambra.base.Image.QUALITY
import com.mibedor.ambra.ui.StudyListActivity
import com.mibedor.ambra.ui.StudyListTest.Companion.dataPartition
import com.mibedor.ambra.ui.StudyListTest.Companion.rows
import com.mibedor.ambra.ui.StudyListTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.util.Date

class CacheTest : AppTest() {
    private val day = 24L * 3600 * 1000

    /** Writes a cached study's files (Cache's prefix, study uuid, "_", name), [age] ms old. */
    private fun cached(study: String, age: Long = 0, size: Int = 10, vararg names: String = arrayOf("complete")) = names.forEach {
        // setLastModified back-dates each file by age. That is what expiry is judged on here: a
        // file 10 days old goes under a 7-day setting, while one 1 day old stays.
        File(app.cacheDir, "ksg54hje6${study}_$it").apply { writeBytes(ByteArray(size)); setLastModified(System.currentTimeMillis() - age) }
    }
    /**
     * The uuid sits between the prefix and the first underscore, so the uuids used here contain
     * hyphens but no underscores. The set counts a study once, however many files it has.
     */
    private fun studies() = app.cacheDir.list()!!.filter { it.startsWith("ksg54hje6") }.map { it.removePrefix("ksg54hje6").substringBefore("_") }.toSet()
    /**
     * Sign-in is complete once the list shows two rows.
     */
    private fun signInToList() = Robolectric.buildActivity(StudyListActivity::class.java, signIn()).setup().get().let { a ->
        waitFor("study list") { rows(a.findViewById(android.R.id.list)).size == 2 }
    }

    /**
     * Reset to null after every test so that a partition set here does not reach other tests.
     */
    @After fun restoreDataPartition() = dataPartition(null)

    @Test
    fun signInDropsExpiredStudiesAndClearsOnceWhenAsked() {
        prefs.edit().putString("setting_cache_time", "7").commit()
        cached("old", 10 * day, names = arrayOf("img-1-0-0", "complete"))
        cached("study-ct", day)
        signInToList()
        assertEquals(setOf("study-ct"), studies())

        // The flag clears the whole cache at the next sign-in and is then stored as false. A study
        // cached afterwards therefore survives the following sign-in.
        prefs.edit().putBoolean("setting_clear_sign_in", true).commit()
        signInToList()
        assertEquals(setOf<String>(), studies())
        assertEquals(false, prefs.getBoolean("setting_clear_sign_in", true))
        cached("study-ct")
        signInToList()
        assertEquals(setOf("study-ct"), studies())
    }

    @Test
    fun settingsRules() {
        dataPartition()
        // "0" days: nothing expires.
        prefs.edit().putString("setting_cache_time", "0").commit()
        cached("year-old", 365 * day)
        // With a cache time of 0, even a study a year old is kept.
        Cache.getCache(app, true).startCache()
        assertEquals(setOf("year-old"), studies())
        // A new quality clears the cache once, and is remembered.
        prefs.edit().putString("setting_quality", "2").commit()
        val cache = Cache.getCache(app, true).apply { startCache() }
        // The preference value 2 reads as DIAGNOSTIC.
        assertEquals(QUALITY.DIAGNOSTIC, cache.quality)
        assertEquals(setOf<String>(), studies())
        cached("new")
        Cache.getCache(app, true).startCache()
        assertEquals(setOf("new"), studies())
    }

    @Test
    fun sizeAndSpaceRules() {
        dataPartition()
        listOf("a", "b", "c").forEach { cached(it, size = 30, names = arrayOf("complete", "img")) }
        // A 1000-byte limit fits all three studies: 3 studies × 2 files × 30 bytes = 180 bytes.
        Cache(app.cacheDir, false, Date(0), 1000, QUALITY.THUMBNAIL, QUALITY.THUMBNAIL).startCache()
        assertEquals(setOf("a", "b", "c"), studies())
        // 180 bytes over a 100-byte limit: whole studies go until under it.
        Cache(app.cacheDir, false, Date(0), 100, QUALITY.THUMBNAIL, QUALITY.THUMBNAIL).startCache()
        // Two studies go, taking 180 bytes down to 60 and leaving one study with both of its
        // files.
        assertEquals(1, studies().size)
        assertEquals(2, app.cacheDir.list()!!.count { it.startsWith("ksg54hje6") })
        // Low free space on the data partition clears everything.
        dataPartition(File(app.cacheDir, "missing"))
        Cache(app.cacheDir, false, Date(0), 1000, QUALITY.THUMBNAIL, QUALITY.THUMBNAIL).startCache()
        assertEquals(setOf<String>(), studies())
    }
}
