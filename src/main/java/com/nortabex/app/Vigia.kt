package com.nortabex.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings

// Vigia: religa o executor se o serviço tiver parado.
// Alarme inexato, reagendado a cada disparo.
class Vigia : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Rescheduling comes first so the watch keeps repeating even when a check below returns
        // early.
        agendar(ctx)
        if (!Api.executorPreferido(ctx) || Api.ultimoExecutorUrl(ctx) == null) return
        if (vivo()) return
        // Without overlay permission the service is not started, and the problem is only logged.
        if (!Settings.canDrawOverlays(ctx)) {
            Estado.log(ctx, "vigia: executor parado, mas falta a permissao de sobrepor apps"); return
        }
        try {
            // startForegroundService can throw when background starts are blocked, and the catch
            // logs that instead of failing the receiver.
            ctx.startForegroundService(Intent(ctx, AutomacaoService::class.java).setAction("retomar"))
            Estado.log(ctx, "vigia: executor parado - religando (${(i.action ?: "?").substringAfterLast('.')})")
        } catch (e: Exception) {
            Estado.log(ctx, "vigia: o Android nao deixou religar ($e) - libere a bateria do app")
        }
    }

    companion object {
        const val ACAO = "com.nortabex.app.VIGIA"
        /**
         * A heartbeat older than 3 minutes counts the service as stopped.
         */
        const val VIVO_MS = 3 * 60_000L

        // O serviço "vive" se está rodando e bateu ponto há menos de VIVO_MS.
        fun vivo(): Boolean =
            Estado.rodando && System.currentTimeMillis() - Estado.batidaEm < VIVO_MS

        // Agenda (ou reagenda) a vigia para daqui a 10 minutos; setAndAllowWhileIdle é inexato e dispara mesmo em modo ocioso.
        fun agendar(ctx: Context) {
            try {
                val am = ctx.getSystemService(AlarmManager::class.java) ?: return
                // The fixed request code and action reuse one PendingIntent, so each schedule
                // replaces the previous alarm instead of adding another.
                val pi = PendingIntent.getBroadcast(ctx, 7,
                    Intent(ctx, Vigia::class.java).setAction(ACAO),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 10 * 60_000L, pi)
            } catch (_: Exception) {}
        }
    }
}
