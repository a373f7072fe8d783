package com.nortabex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Estado do executor, visto pela vigia e pela tela, e o log legível do app (arquivo log.txt). */
object Estado {
    @Volatile var rodando = false
    /** Última batida do executor (ms). */
    @Volatile var batidaEm = 0L

    fun log(ctx: Context, texto: String) {
        Log.i("NortaBex", texto)
        val hora = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(Date())
        try { File(ctx.filesDir, "log.txt").appendText("$hora $texto\n") } catch (_: Exception) {}
    }
}
