package com.nortabex.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Chamadas HTTP ao site (painel da tribo); guarda os tokens por mundo, o id do aparelho e o último
 * executor. As respostas JSON levam o status HTTP em "_status" (0 quando a chamada falhou).
 */
object Api {
    fun prefs(ctx: Context) = ctx.getSharedPreferences("api", Context.MODE_PRIVATE)

    /** Configurações "site" (o painel) e "jogo" (de onde vem a lista de mundos). */
    fun site(ctx: Context) = prefs(ctx).getString("site", "https://painel.example")!!.trimEnd('/')
    fun jogo(ctx: Context) = prefs(ctx).getString("jogo", "https://jogo.example")!!.trimEnd('/')

    fun aparelho(ctx: Context): String = prefs(ctx).getString("aparelho", null)
        ?: UUID.randomUUID().toString().also { prefs(ctx).edit().putString("aparelho", it).apply() }

    private fun pedido(ctx: Context, mundo: String, pid: String) =
        JSONObject().put("mundo", mundo).put("playerId", pid).put("aparelho", aparelho(ctx))

    fun pedirAcesso(ctx: Context, mundo: String, pid: String) = json(ctx, "/api/membro/pedir", pedido(ctx, mundo, pid))
    fun estado(ctx: Context, mundo: String, pid: String) = json(ctx, "/api/membro/estado", pedido(ctx, mundo, pid))
    fun entrarComVale(ctx: Context, mundo: String, pid: String, vale: String) =
        json(ctx, "/api/membro/vale", pedido(ctx, mundo, pid).put("vale", vale))

    fun salvarToken(ctx: Context, mundo: String, token: String) = prefs(ctx).edit().putString("token:$mundo", token).apply()
    fun token(ctx: Context, mundo: String): String? = prefs(ctx).getString("token:$mundo", null)
    fun mundosComToken(ctx: Context) = prefs(ctx).all.keys.filter { it.startsWith("token:") }.map { it.removePrefix("token:") }.sorted()

    /** Configuração "executor": este aparelho roda o executor (padrão: sim). */
    fun executorPreferido(ctx: Context) = prefs(ctx).getBoolean("executor", true)

    fun lembrarExecutor(ctx: Context, mundo: String, pid: String, url: String) =
        prefs(ctx).edit().putString("exec:mundo", mundo).putString("exec:pid", pid).putString("exec:url", url).apply()
    fun ultimoExecutorUrl(ctx: Context): String? = prefs(ctx).getString("exec:url", null)
    fun ultimoExecutor(ctx: Context): Triple<String, String, String>? {
        val p = prefs(ctx)
        return Triple(p.getString("exec:mundo", null) ?: return null, p.getString("exec:pid", null) ?: return null,
            ultimoExecutorUrl(ctx) ?: return null)
    }

    fun baixarMembro(ctx: Context): String? = http("GET", site(ctx) + "/membro.js").let { if (it.first == 200) it.second else null }

    fun chamarMembro(ctx: Context, mundo: String, pid: String, metodo: String, endereco: String, corpo: String?): Pair<Int, String> =
        http(metodo, if (endereco.startsWith("http")) endereco else site(ctx) + endereco, corpo, token(ctx, mundo), pid)

    private fun json(ctx: Context, caminho: String, corpo: JSONObject): JSONObject {
        val (st, txt) = http("POST", site(ctx) + caminho, corpo.toString())
        return (try { JSONObject(txt) } catch (e: Exception) { JSONObject() }).put("_status", st)
    }

    /** (status, corpo); (0, erro) quando a chamada falha. */
    fun http(metodo: String, url: String, corpo: String? = null, token: String? = null, pid: String? = null): Pair<Int, String> = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 15_000
        c.readTimeout = 20_000
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        pid?.let { c.setRequestProperty("X-Jogador", it) }
        if (corpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(corpo.toByteArray()) }
        }
        val st = c.responseCode
        st to ((if (st < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
    } catch (e: Exception) {
        0 to (e.message ?: e.toString())
    }
}
