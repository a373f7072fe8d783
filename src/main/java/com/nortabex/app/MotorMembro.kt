package com.nortabex.app

import android.content.Context
import android.os.Handler
import android.os.PowerManager
import android.webkit.CookieManager
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Motor de membro no app: baixa o "membro.js" do site e o injeta no WebView, servindo de ponte de
 * armazenamento, de chamadas à API, de disparo nativo e de alertas para ele.
 */
class MotorMembro(
    private val ctx: Context,
    private val principal: Handler,
    private val web: () -> WebView?,
    private val alerta: (tipo: String, titulo: String, texto: String) -> Unit,
    private val captchaVisto: () -> Unit
) {
    private val prefs = ctx.getSharedPreferences("membro", Context.MODE_PRIVATE)
    private val proxy = Executors.newFixedThreadPool(3)
    @Volatile var js: String? = null
        private set
    @Volatile private var hash: String = ""
    @Volatile var mundo: String = ""
    @Volatile var playerId: String = ""
    @Volatile var relatoCache: JSONObject? = null
        private set
    @Volatile private var relatoEm = 0L

    val ativo get() = js != null

    /** Baixa o motor do site e guarda o TK_HASH dele. */
    fun baixar() {
        val texto = try { Api.baixarMembro(ctx) } catch (e: Exception) { null } ?: return
        js = texto
        hash = Regex("TK_HASH = '([0-9a-f]+)'").find(texto)?.groupValues?.get(1) ?: ""
    }

    // ===== Ponte de armazenamento: o motor lê/grava suas chaves aqui =====
    fun limparSessao() { prefs.edit().apply { for (k in prefs.all.keys) if (k.startsWith("s:")) remove(k) }.apply() }

    /**
     * Grava no armazenamento as chaves que o membro.js usa para reconhecer a conta do mundo
     * (token, mundo, identificação do jogador, site, contas e preferências).
     */
    fun semear(m: String, pid: String) {
        mundo = m
        playerId = pid
        prefs.edit().apply {
            putString("l:tokenMembro", "\"app\"")
            putString("l:membroMundo", JSONObject.quote(m))
            putString("l:playerIdent", JSONObject().put("mundo", m).put("playerId", pid).toString())
            putString("l:site", JSONObject.quote(Api.site(ctx)))
            putString("l:contasDoJogo", JSONObject().put(m, JSONObject().put("playerId", pid)).toString())
            // preferências padrão: ataque, nobre e captcha ligados
            putString("l:membroPrefs", JSONObject().put("ataque", true).put("nobre", true).put("captcha", true).toString())
        }.apply()
    }

    fun storeGet(prefixo: String, chavesJson: String): String {
        val r = JSONObject()
        val chaves: JSONArray? = try { if (chavesJson == "null") null else JSONArray(chavesJson) } catch (e: Exception) { null }
        if (chaves == null) {
            for ((k, v) in prefs.all) {
                if (k.startsWith(prefixo) && v is String) try { r.put(k, lerValorJson(v)) } catch (e: Exception) {}
            }
        } else {
            for (i in 0 until chaves.length()) {
                val k = chaves.optString(i)
                prefs.getString(k, null)?.let { try { r.put(k, lerValorJson(it)) } catch (e: Exception) {} }
            }
        }
        return r.toString()
    }

    fun storeSet(json: String) {
        val obj = try { JSONObject(json) } catch (e: Exception) { return }
        prefs.edit().apply {
            for (k in obj.keys()) {
                val v = obj.opt(k)
                if (v == null || v == JSONObject.NULL) remove(k) else putString(k, valorJson(v))
            }
        }.apply()
    }

    fun storeRemove(json: String) {
        val arr = try { JSONArray(json) } catch (e: Exception) { return }
        prefs.edit().apply { for (i in 0 until arr.length()) remove(arr.optString(i)) }.apply()
    }

    // ===== Chamadas do motor à API; a resposta volta por window.__tkResp =====
    fun api(id: String, metodo: String, endereco: String, corpo: String) {
        val m = mundo; val p = playerId
        proxy.execute {
            val r = Api.chamarMembro(ctx, m, p, metodo, endereco, corpo.ifBlank { null })
            principal.post { web()?.evaluateJavascript("window.__tkResp&&window.__tkResp(${JSONObject.quote(id)},${r.first},${JSONObject.quote(r.second)})", null) }
        }
    }

    /**
     * Disparo nativo: até ~600 ms antes da hora de envio, sonda a latência (GET ao favicon) e recalcula o
     * one-way pela mediana das últimas amostras; depois espera até alvoDep − one-way e envia o POST,
     * segurando um WakeLock numa thread de prioridade máxima. Devolve o resultado via __tkDisparo(id, {...}).
     */
    fun disparar(id: String, json: String) {
        val t = Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            val wl = try {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nortabex:disparo").apply { acquire(90_000) }
            } catch (e: Exception) { null }
            val r = JSONObject()
            try {
                val o = JSONObject(json)
                val alvoDep = o.getLong("alvoDep")
                val origin = o.getString("origin")
                val url = o.getString("url")
                val body = o.optString("body")
                val ua = o.optString("ua")
                val referer = o.optString("referer")
                var oneway = o.optDouble("oneway", 150.0)
                val cm = CookieManager.getInstance()
                val amostras = ArrayList<Double>()

                // Enquanto faltar mais de 600 ms: sonda, atualiza a mediana móvel (até 9 amostras) e dorme até 140 ms.
                var restam = alvoDep - oneway - System.currentTimeMillis()
                while (restam > 600) {
                    val m = sonda(origin, cm, ua)
                    if (m != null && m < 5000) {
                        amostras.add(m); if (amostras.size > 9) amostras.removeAt(0); oneway = medianaMs(amostras)
                    }
                    val dorme = minOf(140.0, restam - 600).toLong()
                    if (dorme > 0) Thread.sleep(dorme)
                    restam = alvoDep - oneway - System.currentTimeMillis()
                }
                // Espera até a hora de envio já compensada pelo one-way; nos últimos 25 ms, em espera ativa.
                var dormir = alvoDep - oneway - System.currentTimeMillis()
                while (dormir > 0) { if (dormir > 25) Thread.sleep((dormir - 20).toLong()); dormir = alvoDep - oneway - System.currentTimeMillis() }

                val t0 = System.currentTimeMillis()
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                cm.getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
                if (ua.isNotBlank()) conn.setRequestProperty("User-Agent", ua)
                if (referer.isNotBlank()) conn.setRequestProperty("Referer", referer)
                conn.setRequestProperty("Origin", origin)
                conn.outputStream.use { it.write(body.toByteArray()) }
                val status = conn.responseCode
                val ttfb = System.currentTimeMillis() - t0
                val txt = try {
                    val stream = if (status in 200..399) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (e: Exception) { "" }
                conn.headerFields["Set-Cookie"]?.forEach { cm.setCookie(url, it) }
                r.put("ok", true).put("rok", status in 200..299).put("status", status).put("txt", txt)
                    .put("ms", System.currentTimeMillis() - t0).put("ttfb", ttfb).put("t0", t0).put("oneway", Math.round(oneway)).put("nativo", true)
            } catch (e: Exception) {
                r.put("ok", false).put("erro", ("disparo nativo: ${e.message ?: e}").take(140))
            } finally {
                try { wl?.release() } catch (e: Exception) {}
            }
            principal.post { web()?.evaluateJavascript("window.__tkDisparo&&window.__tkDisparo(${JSONObject.quote(id)},$r)", null) }
        }
        t.priority = Thread.MAX_PRIORITY
        t.name = "tk-disparo"
        t.start()
    }

    // Sonda: metade do tempo de um GET sem cache ao favicon do host, em ms; null se falhar.
    private fun sonda(origin: String, cm: CookieManager, ua: String): Double? = try {
        val t0 = System.nanoTime()
        val c = (URL("$origin/favicon.ico?p=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000; readTimeout = 3000; useCaches = false
            if (ua.isNotBlank()) setRequestProperty("User-Agent", ua)
        }
        c.inputStream.use { it.readBytes() }
        (System.nanoTime() - t0) / 2_000_000.0
    } catch (e: Exception) { null }

    private fun medianaMs(a: List<Double>): Double {
        val s = a.sorted(); val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2.0
    }

    // ===== callbacks do motor → alertas nativos =====
    fun alertaDoMotor(titulo: String, texto: String, id: String) {
        if (id.startsWith("apoio:") || titulo.startsWith("↩")) return // não gera alerta
        val tipo = when {
            id.startsWith("op-pedido:") -> "op"
            id.startsWith("lider:") -> "lideranca"
            titulo.contains("Verificação", true) || titulo.contains("aptcha", true) -> "captcha"
            titulo.contains("Fake", true) || titulo.contains("Catas", true) -> "fakes"
            titulo.contains("aladino", true) -> "paladino"
            titulo.contains("nipe", true) || titulo.startsWith("📅") -> "snipe"
            titulo.contains("Nobre a caminho", true) || titulo.startsWith("👑") -> "ataque"
            titulo.contains("poio", true) -> "apoio"
            else -> "motor"
        }
        // alerta de captcha que não vem da tela ("captcha-tela:") marca o captcha como visto
        if (tipo == "captcha" && !id.startsWith("captcha-tela:")) captchaVisto()
        alerta(tipo, titulo, texto)
    }

    fun relatoDoMotor(json: String) {
        relatoCache = try { JSONObject(json) } catch (e: Exception) { null }
        relatoEm = System.currentTimeMillis()
    }

    // ===== controle do ciclo de vida =====
    /** Chama TKMembro.tick(); se o motor com este hash não estiver no WebView, injeta o membro.js e o inicia. */
    fun tick() {
        val js = js ?: return
        val h = hash
        principal.post {
            val w = web() ?: return@post
            w.evaluateJavascript(
                "(function(){try{if(window.TKMembro&&TKMembro.hash==='$h'){TKMembro.tick();return 'ok'}return 'injetar'}catch(e){return 'erro'}})()"
            ) { res -> if (res != null && res.contains("injetar")) w.evaluateJavascript(js + "\n;try{window.TKMembro&&TKMembro.iniciar()}catch(e){}", null) }
        }
    }

    // ===== comandos app→motor =====
    fun evento(m: JSONObject) = chamar("TKMembro.evento($m)")
    fun ordem(o: JSONObject) = chamar("TKMembro.ordem($o)")
    fun configurar(c: JSONObject) = chamar("TKMembro.configurar($c)")
    fun pedirRelato() = chamar("TKMembro.relato().then(function(r){KPonte.membroRelato(JSON.stringify(r||{}))})")

    private fun chamar(expr: String) {
        val js = js ?: return
        val h = hash
        principal.post {
            val w = web() ?: return@post
            w.evaluateJavascript(
                "(function(){try{if(window.TKMembro&&TKMembro.hash==='$h'){$expr;return 'ok'}return 'injetar'}catch(e){return 'erro'}})()"
            ) { res ->
                if (res != null && res.contains("injetar")) w.evaluateJavascript(
                    js + "\n;(function(){try{TKMembro.iniciar();$expr}catch(e){}})()", null)
            }
        }
    }

    /** Há janela de snipe ativa (campo "ate" de l:snipeJanela ainda no futuro)? */
    fun janelaSnipeAtiva(): Boolean {
        val s = prefs.getString("l:snipeJanela", null) ?: return false
        return try { System.currentTimeMillis() < JSONObject(s).optLong("ate", 0L) } catch (e: Exception) { false }
    }

    /** Junta ao estado do app as chaves do relato do motor (exceto as básicas) e os snipes de ambos. */
    fun juntarNoRelato(estado: JSONObject) {
        val r = relatoCache ?: return
        if (System.currentTimeMillis() - relatoEm > 60_000) return // relato com mais de 60 s: ignorado
        val snipesApp = estado.optJSONArray("snipes")
        val chavesBase = setOf("logado", "mundo", "nick", "playerId", "pontos", "aldeias", "snipes")
        for (k in r.keys()) if (k !in chavesBase) estado.put(k, r.get(k))
        // snipes: os do app seguidos dos do motor
        val uniao = JSONArray()
        fun add(arr: JSONArray?) {
            if (arr == null) return
            for (i in 0 until arr.length()) uniao.put(arr.get(i))
        }
        add(snipesApp); add(r.optJSONArray("snipes"))
        if (uniao.length() > 0) estado.put("snipes", uniao) else estado.remove("snipes")
        estado.put("versao", "app")
    }

    /** Repassa ao motor a configuração de autoataque. */
    fun autoConfig(auto: JSONObject) = chamar("TKMembro.autoConfig($auto)")
    /** Pede ao motor que aja agora sobre a chave dada. */
    fun agora(chave: String) = chamar("TKMembro.agora(${JSONObject.quote(chave)})")

    private fun valorJson(v: Any): String = when (v) {
        is JSONObject, is JSONArray -> v.toString()
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }
    private fun lerValorJson(t: String): Any = JSONTokener(t).nextValue() ?: JSONObject.NULL
}
