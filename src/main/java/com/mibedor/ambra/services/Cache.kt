/*
 * Manages an on-disk cache of study data in the app cache directory, where each file name starts
 * with a fixed prefix, then the study uuid and an underscore. getCache builds a single instance
 * from shared preferences. startCache then scans the directory, groups files per study and deletes
 * whole studies when quality changed, free space is low, entries expired or the size limit is
 * exceeded. Callers build paths with the path helpers and read or write those files directly; a
 * study or series counts as complete once its flag file holds COMPLETE_FLAG.
 */
package com.mibedor.ambra.services

import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.Image.QUALITY
import com.mibedor.ambra.base.Series
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Settings.Companion.withPrefix
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class Cache(
    private var cacheDir: File,
    private var clearAll: Boolean,
    private var expiration: Date,
    private var sizeLimit: Long,
    var quality: QUALITY,
    private var qualityLast: QUALITY) {

    /**
     * Per-study totals gathered by readCache: created is the modification time of the first file
     * met for that study, and size is the sum of all its file lengths.
     */
    private class CachedStudy(
        val uuid: String,
        val created: Date,
        var size: Long) {

        var filenames: MutableList<String> = mutableListOf()
    }

    /**
     * Keyed by the file name text before its first underscore, so there is one entry per study.
     */
    private var cache: MutableMap<String, CachedStudy> = HashMap()

    /**
     * Measures usable space on the device data directory, not on cacheDir itself.
     */
    private fun availableSpace(): Long {
        val dir = Environment.getDataDirectory()
        return dir.usableSpace
    }

    /**
     * Must be called after construction, because processCache works only on the map that readCache
     * fills.
     */
    fun startCache() {
        readCache()
        processCache()
    }

    private fun readCache() {
        for (file in cacheDir.listFiles { _, name -> return@listFiles name.startsWith(CACHE_PREFIX) }) {
            val filename = file.name
            // For example, a file named <prefix>abc_1.2-0-1 maps to the key <prefix>abc.
            val uuid = filename.substring(0, filename.indexOf("_"))
            var cacheEntry = cache[uuid]
            val fileSize = file.length()
            if (cacheEntry == null) {
                val created = Date(file.lastModified())
                cacheEntry = CachedStudy(uuid, created, fileSize)
                cache[uuid] = cacheEntry
            } else {
                cacheEntry.size += fileSize
            }
            cacheEntry.filenames.add(filename)
        }
    }

    private fun processCache() {
        val items = cache.values
        val removals = mutableListOf<CachedStudy>()

        // Clear any cache with a mismatched quality or low available space
        if (quality.value != qualityLast.value) {
            clearAll = true
        }
        if (availableSpace() < LOW_AVAILABLE_SPACE_TRIGGER) {
            clearAll = true
        }

        if (clearAll) {
            for (cacheEntry in items) {
                removals.add(cacheEntry)
            }
        } else {
            var totalSize = 0L

            // Remove items according to expiration or size limit
            for (cacheEntry in items) {
                // A study is expired when its created time lies before the cutoff; with the
                // Date(0) that getCache sets for "0" days, nothing qualifies.
                if (cacheEntry.created < expiration) {
                    removals.add(cacheEntry)
                }
                totalSize += cacheEntry.size
            }
            // Adds studies in map iteration order until the remaining total drops under sizeLimit.
            // For example, 6 GB held against a 5 GB limit stops once the removed entries sum to
            // more than 1 GB.
            if (totalSize > sizeLimit) {
                var removalSize = 0L
                for (cacheEntry in items) {
                    removals.add(cacheEntry)
                    removalSize += cacheEntry.size
                    if (removalSize > totalSize) { break }
                    else if (totalSize - removalSize < sizeLimit) { break }
                }
            }
        }

        for (item in removals) {
            removeFromCache(item)
        }

        // Empties the filename lists of studies still in the map; their size and created values
        // remain.
        for (item in items) {
            item.filenames.clear()
        }
    }

    private fun removeFromCache(cacheEntry: CachedStudy) {
        for (filename in cacheEntry.filenames) {
            val file = File(cacheDir, filename)
            // A file that cannot be deleted now is queued for deletion when the JVM exits.
            if (!file.delete()) { file.deleteOnExit() }
        }
        cache.remove(cacheEntry.uuid)
    }

    /**
     * A missing flag file reads as null and gives false, and so does any text other than
     * COMPLETE_FLAG.
     */
    fun isCached(study: Study): Boolean {
        val flagPath = studyFlagPath(study)
        val content = readTextFromCache(flagPath) ?: return false
        return (content == COMPLETE_FLAG)
    }

    fun isSeriesCached(study: Study, series: Series): Boolean {
        val flagPath = seriesFlagPath(study, series)
        val content = readTextFromCache(flagPath) ?: return false
        return (content == COMPLETE_FLAG)
    }

    /**
     * A zero-length file counts as not cached.
     */
    fun isCached(file: File): Boolean {
        return (file.exists() && 0L < file.length())
    }

    fun imageCachePath(study: Study, image: Image): File {
        // The uid, frame and quality value are all in the name, so each quality level of an image
        // gets its own file.
        return File(cacheDir, CACHE_PREFIX + study.uuid + "_" + image.uid + "-" + image.frame + "-" + image.quality.value)
    }

    fun overlayCachePath(study: Study, image: Image, index: Int): File {
        return File(cacheDir, CACHE_PREFIX + study.uuid + "_" + image.uid + "-o-" + index.toString())
    }

    fun seriesCachePath(study: Study, series: Series): File {
        return File(cacheDir, CACHE_PREFIX + study.uuid + "_" + series.uid + "_" + QUALITY.THUMBNAIL.value)
    }

    fun attsCachePath(study: Study, image: Image): File {
        return File(cacheDir, CACHE_PREFIX + study.uuid + "_" + image.uid + "-" + "att")
    }

    fun seriesFlagPath(study: Study, series: Series): File {
        return File(cacheDir, CACHE_PREFIX + study.uuid + "_" + series.uid + "_" + COMPLETE_FLAG)
    }

    fun studyFlagPath(study: Study): File {
        return File(cacheDir, CACHE_PREFIX + study.uuid + "_" + COMPLETE_FLAG)
    }

    fun writeDataToCache(file: File, data: ByteArray) {
        file.writeBytes(data)
    }

    fun writeTextToCache(file: File, string: String) {
        file.writeText(string)
    }

    /**
     * Returns null for a missing file, which the isCached checks treat as not cached.
     */
    fun readTextFromCache(file: File): String? {
        if (file.exists()) {
            return file.readText()
        }
        return null
    }

    companion object {

        private const val CACHE_PREFIX = "ksg54hje6"
        val QUALITY_DEFAULT = QUALITY.THUMBNAIL
        const val COMPLETE_FLAG = "complete"

        private const val LOW_AVAILABLE_SPACE_TRIGGER = 2684354560L

        private var instance: Cache? = null

        /**
         * Builds a new instance, reading the settings again, when restart is true or none exists
         * yet; the caller must still call startCache.
         */
        fun getCache(context: Context, restart: Boolean): Cache {

            if (instance != null && !restart) {
                return instance!!
            }

            // Cache location
            val cacheDir: File = context.cacheDir

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            // Clearing on sign in
            var clear = false
            // The clear-on-sign-in flag is used once: it is reset to false, so later calls keep
            // the cache.
            if (prefs.getBoolean(withPrefix("setting_clear_sign_in"), false)) {
                clear = true
                val editor = prefs.edit()
                editor.putBoolean(withPrefix("setting_clear_sign_in"), false)
                editor.apply()
                editor.commit()
            }

            // Size limit
            val cacheSizeSetting = prefs.getString(withPrefix("setting_cache_size"), "5")
            var cacheSizeBytes = 0L
            if (cacheSizeSetting != null) {
                val gigabyte = 1024L * 1024 * 1024
                // The setting is in gigabytes, so "5" gives 5 × 1073741824 = 5368709120 bytes,
                // while "0" lifts the limit to Long.MAX_VALUE.
                val cacheSizeGigs = cacheSizeSetting.toInt()
                if (cacheSizeGigs != 0) {
                    cacheSizeBytes = gigabyte * cacheSizeGigs
                } else {
                    cacheSizeBytes = Long.MAX_VALUE
                }
            }

            // Date expiration
            var expiration = Date()
            val daysOld = prefs.getString(withPrefix("setting_cache_time"), "14")
            if (daysOld != null) {
                // "14" moves the cutoff 14 days back from now; "0" sets it to the epoch, so no
                // study expires by age.
                val daysAgo = daysOld.toInt()
                if (daysAgo != 0) {
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
                    expiration = cal.time
                } else {
                    expiration = Date(0)
                }
            }

            // Check for quality changes
            val qualityResValue = prefs.getString(withPrefix("setting_quality"), "0")
            // Both quality settings must parse to a known level, or the !! throws.
            val qualityLevel = QUALITY.fromInt(qualityResValue!!.toInt())!!
            val qualityLastValue = prefs.getString(withPrefix("setting_quality_last"), "0")
            val qualityLevelLast = QUALITY.fromInt(qualityLastValue!!.toInt())!!
            val editor = prefs.edit()
            // Stores the current level so that the next getCache compares against it; a different
            // level makes processCache clear everything.
            editor.putString(withPrefix("setting_quality_last"), qualityLevel.ordinal.toString())
            editor.apply()
            editor.commit()

            instance = Cache(cacheDir, clear, expiration, cacheSizeBytes, qualityLevel, qualityLevelLast)

            return instance!!
        }
    }
}
