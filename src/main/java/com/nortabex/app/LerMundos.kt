/*
 * Queries each world's villages for the account on a four-thread pool, then hands the results to
 * the activity on the UI thread, in world order.
 */
package com.nortabex.app

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

// Lê as aldeias da conta em cada mundo, em paralelo.
class LerMundos(
    private val mundos: List<Pair<String, String>>,
    private val activity: MainActivity,
    private val nomeConta: String,
    private val seq: Int
) : () -> Unit {
    override fun invoke() {
        val pool = Executors.newFixedThreadPool(4)
        val fut = mundos.map { (m, _) ->
            pool.submit(Callable { if (nomeConta.isBlank()) null else activity.aldeiasNoMundo(m, nomeConta) })
        }
        // Any exception, including a 25-second wait timeout, yields null for that world.
        val res = fut.map { f -> try { f.get(25, TimeUnit.SECONDS) } catch (_: Exception) { null } }
        pool.shutdownNow()
        activity.runOnUiThread {
            // Results are dropped if a newer login changed loginSeq.
            if (seq == activity.loginSeq) activity.mostrarMundos(mundos, res, nomeConta)
        }
    }
}
