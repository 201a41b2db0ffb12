package com.cyvitec.elsalvadortv

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * doneCounter is the progress count shared by all tasks, total is the denominator given to
 * updateScanUi, and sizeAtStart is only passed on to finishScan.
 */
class MaybeStartScanTask(private val todo: List<Channel>, private val firstRun: Boolean, private val aborted: AtomicBoolean, private val activity: MainActivity, private val retest: MutableList<Channel>, private val doneCounter: AtomicInteger, private val total: Int, private val sizeAtStart: Int) : () -> Unit {

        override fun invoke() {
            val pool = Executors.newFixedThreadPool(7)
            // Phase 1: probe everything.
            // First run: single deep probe per channel, no retest.
            // Manual re-scan: quick probe, then a retest of the inconclusive channels (at the end).
            val latch = CountDownLatch(todo.size)
            // Every task counts down in finally, even on early return or exception, so the await
            // below always ends.
            for (ch in todo) {
                pool.execute {
                    try {
                        // Once aborted, queued tasks return without probing and without
                        // incrementing doneCounter.
                        if (aborted.get() || activity.destroyed) return@execute
                        // Watchdog: abort when connectivity drops
                        if (doneCounter.get() % 50 == 25 && !activity.hasConnectivity()) {
                            // The check runs only when doneCounter reads 25, 75, 125 and so on; a
                            // drop stops every task still queued.
                            aborted.set(true)
                            return@execute
                        }

                        if (firstRun) {
                            // First run: single deep-20 probe.
                            val okD = activity.probeDeep20(ch)
                            // A failed deep probe hides the URL; a pass removes it from scanHidden
                            // under valLock, persisting only if it was there.
                            if (!okD) activity.applyScanHidden(ch.url, true)
                            else synchronized(activity.valLock) { if (activity.scanHidden.remove(ch.url)) activity.persistScanState() }
                            // On a first run every probed URL is added to scannedSet and
                            // persisted, whatever the result.
                            activity.scannedSet.add(ch.url)
                            activity.persistScanState()
                            val d = doneCounter.incrementAndGet()
                            // d is read before posting, so each UI update shows that task's own
                            // count, e.g. 10 of 40.
                            activity.handler.post { activity.updateScanUi(d, total) }
                        } else {
                            // Manual re-scan: 0 hides, 1 keeps, anything else goes to the retest
                            when (activity.scanProbeChannel(ch.url)) {
                                // Result 0 hides the URL with firstRun false; the channel is
                                // counted, but no UI update is posted.
                                0 -> {
                                    activity.applyScanHidden(ch.url, firstRun)
                                    if (firstRun) {
                                        activity.scannedSet.add(ch.url)
                                        activity.persistScanState()
                                    }
                                    val d = doneCounter.incrementAndGet()
                                    if (firstRun) activity.handler.post { activity.updateScanUi(d, total) }
                                }
                                // Result 1 leaves the hidden state unchanged and only counts;
                                // other results go uncounted into retest.
                                1 -> {
                                    if (firstRun) { activity.scannedSet.add(ch.url); activity.persistScanState() }
                                    val d = doneCounter.incrementAndGet()
                                    if (firstRun) activity.handler.post { activity.updateScanUi(d, total) }
                                }
                                else -> retest.add(ch)
                            }
                        }
                    } catch (e: Exception) {
                    } finally { latch.countDown() }
                }
            }
            // An interrupt ends the wait early, and the scan carries on to phase 2.
            try { latch.await() } catch (e: InterruptedException) {}

            // Phase 2: retest — sustained probe of the channels the first probe couldn't settle (manual scan only)
            if (!firstRun && !aborted.get() && !activity.destroyed && retest.isNotEmpty()) {
                // Copied under the retest lock so phase 2 iterates a fixed list.
                val snapshot = synchronized(retest) { retest.toList() }
                val latch2 = CountDownLatch(snapshot.size)
                for (ch in snapshot) {
                    pool.execute {
                        try {
                            if (aborted.get() || activity.destroyed) return@execute
                            // Unlike phase 1, connectivity is checked before every sustained
                            // probe.
                            if (!activity.hasConnectivity()) { aborted.set(true); return@execute }
                            val ok = activity.probeSustained(ch.url)
                            // Only a failed sustained probe hides the URL; a pass leaves it
                            // unchanged.
                            if (!ok) activity.applyScanHidden(ch.url, firstRun)
                            if (firstRun) { activity.scannedSet.add(ch.url); activity.persistScanState() }
                            val d = doneCounter.incrementAndGet()
                            if (firstRun) activity.handler.post { activity.updateScanUi(d, total) }
                        } catch (e: Exception) {
                        } finally { latch2.countDown() }
                    }
                }
                try { latch2.await() } catch (e: InterruptedException) {}
            }

            pool.shutdown()
            if (!activity.destroyed) {
                // Posted only while the activity is alive, passing along whether the scan was
                // aborted.
                activity.handler.post { activity.finishScan(firstRun, aborted.get(), sizeAtStart) }
            }
        }
    }
