/*
 * Loads the shipped channel list, numbers it, shows the channels in horizontal rows by category
 * and probes each HLS stream over HTTP so that ones that don't play can be hidden. onCreate reads
 * the asset and restores the hidden and scanned URL sets from validation.tsv. It then builds the
 * rows and starts a first-run scan, and the rescan button starts a scan of the visible channels.
 * The two concurrent sets are the shared state; writes and file saves go through valLock. The
 * probe methods block on the network and on sleeps, so they must run off the main thread, which is
 * why row rebuilds are posted through handler.
 */
package com.cyvitec.elsalvadortv

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

data class Channel(val name: String, val country: String, val category: String, val url: String, val number: Int) {
    val isSV get() = country == "SV"
}

class CatInfo(val title: String, val order: Int)

private val CATEGORIES = listOf("nacional" to "Nacionales", "noticias" to "Noticias", "deportes" to "Deportes",
    "religion" to "Religiosos", "internacional" to "Internacionales")

/** Title and order of a category's row; an unknown category keeps its key and comes after the known ones. */
fun catInfo(key: String): CatInfo {
    /**
     * An unknown key gets order CATEGORIES.size (5), so all unknown categories tie after the known
     * ones. For example, "deportes" gives ("Deportes", 2) and "cine" gives ("cine", 5).
     */
    val i = CATEGORIES.indexOfFirst { it.first == key }
    return if (i < 0) CatInfo(key, CATEGORIES.size) else CatInfo(CATEGORIES[i].second, i)
}

/** 1 national, 2 news, 3 other channels of El Salvador; 4 news, 5 other channels of other countries. */
fun orderAndNumberSectionRank(raw: MainActivity.RawChannel): Int = when {
    // The order of the branches matters: Salvadoran channels are matched before the country-free
    // noticias test. So SV religion gives 3, while AR noticias gives 4 and GT deportes gives 5.
    raw.country == "SV" && raw.category == "nacional" -> 1
    raw.country == "SV" && raw.category == "noticias" -> 2
    raw.country == "SV" -> 3
    raw.category == "noticias" -> 4
    else -> 5
}

/**
 * Each number is the channel's 1-based position after sorting, so numbers run from 1 without gaps
 * and stay fixed however rows later regroup them.
 */
fun orderAndNumber(raws: List<MainActivity.RawChannel>): List<Channel> =
    raws.sortedWith(OrderAndNumberThenBy(OrderAndNumberCompareBy()))
        .mapIndexed { i, r -> Channel(r.name, r.country, r.category, r.url, i + 1) }

class MainActivity : Activity() {
    data class RawChannel(val name: String, val country: String, val category: String, val url: String)

    var channels = listOf<Channel>()
    /**
     * Volatile so that the write in onDestroy is visible to threads other than the main one.
     */
    @Volatile var destroyed = false
    val handler = Handler(Looper.getMainLooper())
    val valLock = Any()
    /**
     * Concurrent sets, because scan threads and the main thread both read and add URLs.
     */
    val scanHidden: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val scannedSet: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val stateFile get() = File(filesDir, "validation.tsv")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each non-blank line must hold at least four tab-separated fields (name, country,
        // category, url); a shorter line throws.
        channels = orderAndNumber(assets.open("channels.tsv").bufferedReader().readLines().filter { it.isNotBlank() }
            .map { val f = it.split("\t"); RawChannel(f[0], f[1], f[2], f[3]) })
        // A state line is hidden flag, scanned flag and URL; only "1" sets a flag, and a missing
        // file leaves both sets empty.
        if (stateFile.exists()) for (line in stateFile.readLines()) {
            val f = line.split("\t")
            if (f[0] == "1") scanHidden.add(f[2])
            if (f[1] == "1") scannedSet.add(f[2])
        }
        buildHomeRows()
        findViewById<Button>(R.id.rescan).setOnClickListener { maybeStartScan(false) }
        maybeStartScan(true)
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    fun hasConnectivity() =
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    private fun showStatus(text: String) {
        findViewById<TextView>(R.id.status).text = text
    }

    fun maybeStartScan(firstRun: Boolean) {
        // Without a network it only shows the status text and starts nothing.
        if (!hasConnectivity()) return showStatus(getString(R.string.no_connection))
        val visible = channels.filter { it.url !in scanHidden }
        // A first run probes only URLs never scanned, hidden ones included. A rescan probes
        // exactly the visible channels.
        val todo = if (firstRun) channels.filter { it.url !in scannedSet } else visible
        // Nothing to do leaves the status text as it was.
        if (todo.isEmpty()) return
        // Freezing shows one all-channels row during a first run, so rows don't reshuffle while
        // channels are being hidden.
        if (firstRun) freezeView()
        updateScanUi(0, todo.size)
        thread(block = MaybeStartScanTask(todo, firstRun, AtomicBoolean(), this,
            Collections.synchronizedList(ArrayList()), AtomicInteger(), todo.size, visible.size))
    }

    fun updateScanUi(done: Int, total: Int) = showStatus(getString(R.string.scan_progress, done, total))

    fun applyScanHidden(url: String, firstRun: Boolean) {
        synchronized(valLock) {
            scanHidden.add(url)
            // Called under valLock; the nested lock in persistScanState is re-entrant, so it
            // doesn't deadlock.
            persistScanState()
        }
        // Posting to the main looper lets a caller on another thread rebuild the views on the UI
        // thread; a first run waits for finishScan instead.
        if (!firstRun) handler.post { buildHomeRows() }
    }

    @Suppress("UNUSED_PARAMETER")
    fun finishScan(firstRun: Boolean, aborted: Boolean, sizeAtStart: Int) {
        buildHomeRows()
        showStatus(if (aborted) getString(R.string.scan_interrupted)
            else getString(R.string.scan_done, sizeAtStart - channels.count { it.url !in scanHidden }, sizeAtStart))
    }

    fun persistScanState() = synchronized(valLock) { persistValidation() }

    fun persistValidation() {
        val state = HashMap<String, IntArray>()
        // Every URL in either set gets one entry of [hidden, scanned] flags, so a URL in both is
        // written as 1 and 1. The whole file is overwritten.
        for (url in scanHidden + scannedSet)
            state[url] = intArrayOf(if (url in scanHidden) 1 else 0, if (url in scannedSet) 1 else 0)
        stateFile.writeText(state.entries.joinToString("\n", transform = PersistValidationLineFormatter))
    }

    /**
     * sortedWith is stable, so the last sort is the primary key and the earlier one only breaks
     * its ties.
     */
    fun buildBrowseItems() = channels.filter { it.url !in scanHidden }.groupBy { it.category }.entries
        .sortedWith(BuildBrowseItemsThenByDescending(BuildBrowseItemsCompareByDescending()))
        .sortedWith(BuildBrowseItemsSortedBy())

    fun buildHomeRows() {
        // Clearing first keeps rebuilds from stacking duplicate rows.
        findViewById<LinearLayout>(R.id.rows).removeAllViews()
        for ((key, row) in buildBrowseItems()) addRow(catInfo(key).title, row.sortedWith(BuildHomeRowsSortedBy1()))
    }

    fun freezeView() {
        findViewById<LinearLayout>(R.id.rows).removeAllViews()
        addRow(getString(R.string.all_channels), channels.sortedWith(FreezeViewSortedBy()))
    }

    /**
     * Each row is a vertical layout holding a title and then a scroll view around a horizontal
     * list of "number name" labels; the test helper screen() reads children in this order.
     */
    private fun addRow(title: String, row: List<Channel>) {
        val list = LinearLayout(this)
        for (ch in row) list.addView(TextView(this).apply { text = "${ch.number} ${ch.name}" })
        val view = LinearLayout(this)
        view.orientation = LinearLayout.VERTICAL
        view.addView(TextView(this).apply { text = title })
        view.addView(HorizontalScrollView(this).apply { addView(list) })
        findViewById<LinearLayout>(R.id.rows).addView(view)
    }

    private fun fetch(url: URL): ByteArray? = try {
        val c = url.openConnection() as HttpURLConnection
        // Both timeouts are 3 s, so one request can block for up to about 6 s.
        c.connectTimeout = 3000
        c.readTimeout = 3000
        // A status other than 200 gives null, and disconnect runs in either case.
        try { if (c.responseCode == 200) c.inputStream.readBytes() else null } finally { c.disconnect() }
    } catch (e: Exception) { null }

    private fun readPlaylist(url: URL): List<String>? =
        fetch(url)?.toString(Charsets.UTF_8)?.lines()?.takeIf { it.firstOrNull()?.trim() == "#EXTM3U" }

    /** The media playlist and its URL; a master playlist leads to its first variant. */
    private fun mediaPlaylist(url: URL): Pair<URL, List<String>>? {
        val lines = readPlaylist(url) ?: return null
        if (lines.none { it.startsWith("#EXT-X-STREAM-INF") }) return url to lines
        // The variant line is resolved against the master's URL, so "live.m3u8" under
        // base/master.m3u8 becomes base/live.m3u8. Only one level is followed.
        val variant = URL(url, lines.map(ProbeDeep20TrimMapLine).firstOrNull(ProbeDeep20SegFilter) ?: return null)
        return readPlaylist(variant)?.let { variant to it }
    }

    /** Alive and advancing: a segment not seen before appears within 20 seconds. */
    fun probeDeep20(ch: Channel): Boolean {
        val (url, lines) = mediaPlaylist(URL(ch.url)) ?: return false
        val seenSegs = HashSet(lines.map(ProbeDeep20TrimSeg).filter(ProbeDeep20SegFilter))
        // A playlist with no segments fails at once, without polling.
        if (seenSegs.isEmpty()) return false
        repeat(20) {
            Thread.sleep(1000)
            // A failed reload yields an empty list through orEmpty, so polling continues until the
            // 20 tries run out.
            val now = readPlaylist(url).orEmpty().map(ProbeDeep20TrimASeg).filter(ProbeDeep20ASegFilter)
            if (now.any(ProbeDeep20FirstSeen(seenSegs))) return true
        }
        return false
    }

    private fun newestSegmentLoads(media: Pair<URL, List<String>>): Boolean {
        // The last accepted line is taken as the newest segment and resolved against the
        // playlist's own URL.
        val seg = media.second.map(ProbeSustainedTrimSeg).lastOrNull(ProbeDeep20SegFilter) ?: return false
        return fetch(URL(media.first, seg)) != null
    }

    /** 0 dead, 1 fine, 2 inconclusive (a playlist whose newest segment doesn't load). */
    fun scanProbeChannel(url: String): Int {
        val media = mediaPlaylist(URL(url)) ?: return 0
        // In the tests, live gives 1, a 404 playlist gives 0, and a playlist whose segment is 404
        // gives 2.
        return if (newestSegmentLoads(media)) 1 else 2
    }

    fun probeSustained(url: String): Boolean {
        repeat(3) {
            // It sleeps only between checks, so three passes take at least about 2 s. Each pass
            // re-reads the playlist, and any failed pass returns false.
            if (it > 0) Thread.sleep(1000)
            if (!newestSegmentLoads(mediaPlaylist(URL(url)) ?: return false)) return false
        }
        return true
    }
}
