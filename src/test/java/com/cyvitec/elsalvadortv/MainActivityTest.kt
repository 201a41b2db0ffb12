/*
 * Runs the real activity under Robolectric against a local HTTP server whose playlists are live,
 * frozen, master, dead or missing a segment, and checks the screen text and the requested paths.
 * open() starts the activity with the network cut off, so onCreate scans nothing. It then restores
 * the network and swaps in test channels, so each test starts its scan itself. Each test instance
 * gets its own server, which @After stops.
 */
package com.cyvitec.elsalvadortv

import android.net.ConnectivityManager
import android.widget.Button
import android.widget.TextView
import com.cyvitec.elsalvadortv.MainActivity.RawChannel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Streams on 127.0.0.1: live.m3u8 advances on each request, frozen.m3u8 never does, noseg.m3u8's segment is missing. */
class StreamServer {
    /**
     * Request paths in arrival order; tests assert them to prove which streams a scan touched.
     */
    val hits: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile because it runs on the server's thread, letting a test change device state in the
     * middle of a scan.
     */
    @Volatile var onMissing = {}
    private var next = 0
    /**
     * Port 0 lets the system choose a free port; base reads back the port it actually got.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.add(path)
            if (path == "/missing.ts") onMissing()
            val body = when {
                // Request i lists seg i and seg i+1. The first request gives seg0 and seg1 and the
                // second gives seg1 and seg2, so every reload shows a segment not seen before.
                path == "/live.m3u8" -> media(next++)
                // Always seg0 and seg1, so a deep probe never sees anything new and fails after
                // its 20 polls.
                path == "/frozen.m3u8" -> media(0)
                path == "/master.m3u8" -> "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlive.m3u8\n"
                // A valid playlist whose only segment is a 404, which makes a probe inconclusive.
                path == "/noseg.m3u8" -> "#EXTM3U\n#EXTINF:1,\nmissing.ts\n"
                path.startsWith("/seg") -> "ts"
                else -> null
            }?.toByteArray()
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    private fun media(i: Int) = "#EXTM3U\n#EXTINF:1,\nseg$i.ts\n#EXTINF:1,\nseg${i + 1}.ts\n"

    fun stop() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val s = StreamServer()
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    @After
    fun stop() = s.stop()

    private fun raw(name: String, path: String, country: String = "SV", category: String = "nacional") =
        RawChannel(name, country, category, s.base + path)

    /** The real activity, started without connectivity (so it scans nothing), holding the given channels. */
    private fun open(vararg raws: RawChannel): MainActivity {
        // onCreate's first-run scan sees no network and stops. The saved info is restored so that
        // later explicit scans can run.
        val info = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(cm).setActiveNetworkInfo(info)
        // Replacing channels doesn't redraw: the rows still show the shipped list until
        // buildHomeRows or a scan runs.
        if (raws.isNotEmpty()) a.channels = orderAndNumber(raws.toList())
        return a
    }

    @Test
    fun startShowsShippedRowsNumberedAndNoScanWithoutConnectivity() {
        // Shipped numbering: Salvadoran nacional 1–2, noticias 3, then other Salvadoran 4–5,
        // foreign news 6–7 and other foreign 8–9. Rows follow catInfo order, and labels within a
        // row follow their numbers.
        assertEquals("Nacionales: 1 Canal 4, 2 Canal 2\n" +
            "Noticias: 3 Noticias 21, 6 Noticias GT, 7 Noticias MX\n" +
            "Deportes: 4 Deportes 10, 8 Deportes GT\n" +
            "Religiosos: 5 Fe TV\n" +
            "Internacionales: 9 Cine HN\n" +
            "Sin conexión: no se escanea", screen(open()))
        // No connectivity means no request reached the server.
        assertEquals(listOf<String>(), s.hits)
    }

    @Test
    fun orderAndNumberRanksSectionsAndOrdersByCountryOnlyInSectionsFourAndFive() {
        val raws = listOf(RawChannel("X", "GT", "cine", "x"), RawChannel("Y", "MX", "noticias", "y"),
            RawChannel("Z", "AR", "noticias", "z"), RawChannel("W", "SV", "deportes", "w"),
            RawChannel("U", "AR", "internacional", "u"), RawChannel("T", "SV", "noticias", "t"),
            RawChannel("V", "SV", "nacional", "v"), RawChannel("R", "SV", "religion", "r"))
        // Ranks 1 to 3 take numbers 1 to 4. Within rank 4, AR Z comes before MX Y, and within rank
        // 5, AR U comes before GT X.
        assertEquals(listOf("1 V", "2 T", "3 W", "4 R", "5 Z", "6 Y", "7 U", "8 X"),
            orderAndNumber(raws).map { "${it.number} ${it.name}" })
    }

    @Test
    fun rowsGroupVisibleChannelsByCatInfoOrderThenSalvadoranThenSize() {
        val a = open(raw("A1", "a1", "GT", "a"), raw("A2", "a2", "GT", "a"), raw("A3", "a3", "GT", "a"),
            raw("A4", "a4", "GT", "a"), raw("C1", "c1", "GT", "c"), raw("C2", "c2", "GT", "c"),
            raw("C3", "c3", "GT", "c"), raw("B1", "b1", "SV", "b"), raw("D1", "d1", "MX", "deportes"),
            raw("N2", "n2", "SV", "nacional"), raw("N1", "n1", "SV", "nacional"))
        // Reversing the list shows the row and label order doesn't come from list order, while the
        // numbers stay as assigned.
        a.channels = a.channels.reversed()
        // With a1 and a2 hidden, category a keeps 2 channels and falls after c's 3. SV-only b
        // comes first among the unknown categories.
        a.scanHidden += listOf(s.base + "a1", s.base + "a2")
        a.buildHomeRows()
        assertEquals("Nacionales: 1 N2, 2 N1\nDeportes: 11 D1\nb: 3 B1\nc: 8 C1, 9 C2, 10 C3\na: 6 A3, 7 A4\n" +
            "Sin conexión: no se escanea", screen(a))
    }

    @Test
    fun firstRunDeepScanHidesDeadAndFrozenAndNextStartResumesFromKeptState() {
        val raws = arrayOf(raw("Live", "live.m3u8"), raw("Master", "master.m3u8"),
            raw("Frozen", "frozen.m3u8"), raw("Dead", "dead.m3u8"))
        val a = open(*raws)
        a.maybeStartScan(true)
        // Before probing, a first run shows one all-channels row and progress 0/4.
        assertEquals("Todos los canales: 1 Live, 2 Master, 3 Frozen, 4 Dead\nEscaneando 0/4", screen(a))
        waitScan(a)
        // Master reaches live through its variant; frozen never advances and dead is a 404, so 2
        // of 4 are hidden.
        assertEquals("Nacionales: 1 Live, 2 Master\nEscaneo terminado: 2 de 4 canales ocultos", screen(a))

        s.hits.clear()
        // b reads the validation.tsv that a wrote, so only New is unscanned; visible is Live,
        // Master and New, 3 in all.
        val b = open(*raws, raw("New", "new.m3u8"))
        b.buildHomeRows()
        assertEquals("Nacionales: 1 Live, 2 Master, 5 New\nSin conexión: no se escanea", screen(b))
        b.maybeStartScan(true)
        waitScan(b)
        // A single request proves that already scanned URLs were skipped.
        assertEquals(listOf("/new.m3u8"), s.hits)
        assertEquals("Nacionales: 1 Live, 2 Master\nEscaneo terminado: 1 de 3 canales ocultos", screen(b))
    }

    @Test
    fun rescanButtonHidesDeadAndInconclusiveThatFailsRetestAndKeepsLive() {
        val a = open(raw("Live", "live.m3u8"), raw("Dead", "dead.m3u8"), raw("NoSeg", "noseg.m3u8"))
        // Direct probes: live is fine (1), dead is 0, and NoSeg is inconclusive (2).
        assertEquals(listOf(1, 0, 2), a.channels.map { a.scanProbeChannel(it.url) })
        a.findViewById<Button>(R.id.rescan).performClick()
        waitScan(a)
        assertEquals("Nacionales: 1 Live\nEscaneo terminado: 2 de 3 canales ocultos", screen(a))
    }

    @Test
    fun connectivityDropDuringScanInterruptsIt() {
        val a = open(raw("Live", "live.m3u8"), raw("NoSeg", "noseg.m3u8"))
        // The network drops the moment the missing segment is requested, so the scan stops as
        // interrupted and NoSeg stays visible.
        s.onMissing = { shadowOf(cm).setActiveNetworkInfo(null) }
        a.findViewById<Button>(R.id.rescan).performClick()
        waitScan(a)
        assertEquals("Nacionales: 1 Live, 2 NoSeg\nEscaneo interrumpido: se perdió la conexión", screen(a))
        s.hits.clear()
        a.findViewById<Button>(R.id.rescan).performClick()
        // With no network, the click only sets the status, and the empty hits list shows no
        // request was made.
        assertEquals("Sin conexión: no se escanea", a.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(listOf<String>(), s.hits)
    }
}
