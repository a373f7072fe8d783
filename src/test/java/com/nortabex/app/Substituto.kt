package com.nortabex.app

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** O servidor substituto (stubs/servidor.py), subido uma vez; -Dservidor=URL usa um já rodando. */
object Substituto {
    val url: String by lazy {
        System.getProperty("servidor") ?: ProcessBuilder("python3", "stubs/servidor.py", "0").start().let { p ->
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            "http://localhost:" + p.inputStream.bufferedReader().readLine().removePrefix("porta ")
        }
    }

    fun apontar(ctx: Context) = Api.prefs(ctx).edit().putString("site", url).putString("jogo", url).commit()

    fun mundo(m: String) = Regex("\"$m\";s:\\d+:\"([^\"]+)\"").find(Api.http("GET", "$url/backend/get_servers.php").second)!!.groupValues[1]

    /** Chamada das páginas do painel (aprovação do líder, vale do PC). */
    fun painel(caminho: String, vararg campos: Pair<String, String>) =
        JSONObject(Api.http("POST", url + caminho, JSONObject(campos.toMap()).toString()).second)
}

/** Roda o looper principal (100 ms de relógio por volta) até [cond] valer; falha depois de 20 s. */
fun esperar(oque: String, cond: () -> Boolean) {
    val fim = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < fim) { "esperando: $oque" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
