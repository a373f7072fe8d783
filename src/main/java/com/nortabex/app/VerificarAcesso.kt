/*
 * Checks access for one world off the UI thread. A pending voucher in valePorMundo is tried first;
 * when there is none, or it is refused, the plain state lookup runs. Any member token returned is
 * saved, the start screen refreshed, the optional callback run and the executor possibly started.
 */
package com.nortabex.app

// Confere o acesso (e o vale do mundo, se houver) em segundo plano.
class VerificarAcesso(
    private val activity: MainActivity,
    private val mundo: String,
    private val pid: String,
    private val aposLiberar: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val vale = activity.valePorMundo[mundo]
        if (vale != null) {
            val rv = Api.entrarComVale(activity, mundo, pid, vale)
            val tmv = rv.optString("tokenMembro")
            // The voucher is removed whether or not it worked, so a refused one is not retried.
            activity.valePorMundo.remove(mundo)
            if (tmv.isNotBlank()) {
                Api.salvarToken(activity, mundo, tmv)
                activity.runOnUiThread {
                    activity.atualizarInicio()
                    activity.info("Acesso liberado ($mundo) pela sessão do PC!")
                    aposLiberar?.invoke(); activity.talvezIniciarExecutor()
                }
                // Once the voucher succeeds, the normal state lookup is skipped.
                return
            }
            activity.logar("vale recusado (${rv.optString("estado")}) — caindo no fluxo normal")
        }
        val r = Api.estado(activity, mundo, pid)
        val tm = r.optString("tokenMembro")
        activity.runOnUiThread {
            if (tm.isNotBlank()) {
                Api.salvarToken(activity, mundo, tm); activity.atualizarInicio()
                activity.info("Acesso liberado ($mundo)!")
                aposLiberar?.invoke(); activity.talvezIniciarExecutor()
            } else {
                activity.atualizarInicio()
                // The no-access message appears only when a callback was given.
                aposLiberar?.let { activity.info("Sem acesso para este aparelho em $mundo (estado: ${r.optString("estado")}). Toque em Solicitar acesso.") }
            }
        }
    }
}
