/*
 * Sends the access request off the UI thread, then on the UI thread reports the returned state and
 * starts polling unless the reply is not-authorized.
 */
package com.nortabex.app

// Pede acesso ao mundo e entra em acompanhamento do estado.
class SolicitarAcesso(
    private val activity: MainActivity,
    private val mundo: String,
    private val pid: String
) : () -> Unit {
    override fun invoke() {
        val r = Api.pedirAcesso(activity, mundo, pid)
        activity.runOnUiThread {
            val est = r.optString("estado")
            // The HTTP code is shown only when it isn't 200.
            activity.info("pedido: estado=$est" + if (r.optInt("_status") != 200) " · HTTP ${r.optInt("_status")}" else "")
            if (est != "nao-autorizado") activity.pollEstado(mundo, pid, 0)
            else activity.info("Sua tribo não usa o NortaBex neste mundo (ou você saiu dela).")
        }
    }
}
