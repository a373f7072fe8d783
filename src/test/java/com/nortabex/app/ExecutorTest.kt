package com.nortabex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ExecutorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<WebView>()

    /** Sobe o executor como a Vigia o religa, no mundo br1 do substituto, com o token de um vale do PC. */
    private fun executor(): Pair<AutomacaoService, WebView> {
        Substituto.apontar(app)
        val vale = Substituto.painel("/painel/vale", "mundo" to "br1", "playerId" to "101").getString("vale")
        Api.salvarToken(app, "br1", Api.entrarComVale(app, "br1", "101", vale).getString("tokenMembro"))
        val url = Substituto.mundo("br1") + "/game.php"
        Api.lembrarExecutor(app, "br1", "101", url)
        val s = Robolectric.buildService(AutomacaoService::class.java, Intent("retomar")).create().startCommand(0, 1).get()
        val w = overlays.single()
        esperar("página do mundo") { shadowOf(w).lastLoadedUrl == url }
        return s to w
    }

    @Test fun servicoRodaOMotorNoWebViewSobreposto() {
        val (s, w) = executor()
        assertTrue(Estado.rodando)
        assertTrue(System.currentTimeMillis() - Estado.batidaEm < 5000)
        assertTrue(shadowOf(w).webChromeClient is ChromeDoJogo)
        assertTrue(shadowOf(w).getJavascriptInterface("KPonte") is KPonte)
        assertTrue(s.motor!!.js!!.contains("window.TKMembro"))
        assertEquals("br1", s.motor!!.mundo)
        s.onDestroy()
        assertFalse(Estado.rodando)
        assertTrue(overlays.isEmpty())
    }

    @Test fun ponteLevaAsChamadasDoMotor() {
        val (s, w) = executor()
        val k = shadowOf(w).getJavascriptInterface("KPonte") as KPonte
        k.storeSet("""{"l:x":{"a":1},"l:y":"b"}""")
        k.storeRemove("""["l:y"]""")
        assertEquals("""{"l:x":{"a":1}}""", k.storeGet("", """["l:x","l:y"]"""))
        k.api("7", "POST", "/api/membro/ordens", """{"o":1}""")
        esperar("__tkResp") { shadowOf(w).lastEvaluatedJavascript.orEmpty().contains("""__tkResp("7",200,"{\"o\":1}")""") }
        k.alertaDoMotor("👑 Nobre a caminho", "Aldeia do Fulano", "x:1")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(R.drawable.ic_notif_coroa, n.smallIcon.resId)
        k.membroRelato("""{"fila":2,"snipes":[1]}""")
        val estado = JSONObject("""{"snipes":[0]}""").also { s.motor!!.juntarNoRelato(it) }
        assertEquals("""{"snipes":[0,1],"fila":2,"versao":"app"}""", estado.toString())
    }

    @Test fun disparoNativoEnviaEResponde() {
        val (_, w) = executor()
        val k = shadowOf(w).getJavascriptInterface("KPonte") as KPonte
        val origem = Substituto.mundo("br1")
        val js = { shadowOf(w).lastEvaluatedJavascript.orEmpty() }
        k.disparar("d1", JSONObject().put("alvoDep", System.currentTimeMillis()).put("origin", origem)
            .put("url", "$origem/game.php?screen=place").put("body", "x=1").toString())
        esperar("__tkDisparo d1") { js().contains("__tkDisparo(\"d1\"") }
        assertTrue(js().contains("\"status\":200"))
        k.disparar("d2", JSONObject().put("alvoDep", 0).put("origin", origem).put("url", "sem-url").toString())
        esperar("__tkDisparo d2") { js().contains("__tkDisparo(\"d2\"") }
        assertTrue(js().contains("\"ok\":false,\"erro\":\"disparo nativo:"))
    }

    @Test fun comandoDoAppChegaAoMotor() {
        val (s, w) = executor()
        s.motor!!.ordem(JSONObject().put("alvo", "500|500"))
        esperar("ordem") { shadowOf(w).lastEvaluatedJavascript.orEmpty().contains("""TKMembro.ordem({"alvo":"500|500"})""") }
    }

    @Test fun vigiaReligaOExecutorParado() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        Api.lembrarExecutor(app, "br1", "101", "http://localhost/game.php")
        Estado.rodando = false
        ShadowSettings.setCanDrawOverlays(true)
        Vigia().onReceive(app, Intent(Vigia.ACAO))
        assertEquals("retomar", shadowOf(app).nextStartedService.action)
        assertNotNull(am.peekNextScheduledAlarm())
        // vivo, sem permissão de sobrepor ou não preferido: a vigia só se reagenda
        Estado.rodando = true; Estado.batidaEm = System.currentTimeMillis()
        Vigia().onReceive(app, Intent(Vigia.ACAO))
        Estado.rodando = false
        ShadowSettings.setCanDrawOverlays(false)
        Vigia().onReceive(app, Intent(Vigia.ACAO))
        ShadowSettings.setCanDrawOverlays(true)
        Api.prefs(app).edit().putBoolean("executor", false).commit()
        Vigia().onReceive(app, Intent(Vigia.ACAO))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(1, am.scheduledAlarms.size)
    }
}
