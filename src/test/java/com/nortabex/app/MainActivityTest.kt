package com.nortabex.app

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun abrir(i: Intent = Intent()): MainActivity {
        Substituto.apontar(app)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    private fun MainActivity.textos(): List<TextView> {
        fun todas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { todas(g.getChildAt(it)) } } ?: emptyList())
        return todas(window.decorView).filterIsInstance<TextView>()
    }
    private fun MainActivity.tela() = textos().joinToString("\n") { it.text }
    private fun MainActivity.tocar(t: String) = textos().first { it.text.startsWith(t) }.performClick()
    private fun MainActivity.campo(n: Int, t: String) = textos().filterIsInstance<EditText>()[n].setText(t)
    private fun MainActivity.ver(t: String) = esperar(t) { tela().contains(t) }
    private fun MainActivity.entrarComo(nome: String) {
        campo(0, nome); tocar("Entrar")
        esperar("mundos de $nome") { !tela().contains("Lendo os mundos") }
    }

    @Test fun inicioMostraOJogoComOTema() {
        val a = abrir()
        assertTrue(shadowOf(a.web).webChromeClient is ChromeDoJogo)
        assertEquals(Substituto.url, shadowOf(a.web).lastLoadedUrl)
        val v = TypedValue().also { a.theme.resolveAttribute(android.R.attr.colorAccent, it, true) }
        assertEquals(a.getColor(R.color.tk_ouro), v.data)
    }

    @Test fun contaListaMundosEAldeias() {
        val a = abrir()
        a.entrarComo("Fulano")
        a.ver("br1: Aldeia do Fulano (500|500), Fulano II (501|499)")
        a.ver("br2: Fulano não tem aldeias aqui")
        // resultado de uma entrada antiga é descartado
        LerMundos(listOf("br9" to "http://x"), a, "Fulano", a.loginSeq - 1)()
        assertFalse(a.tela().contains("br9"))
    }

    @Test fun pedidoAguardaOLiderAteLiberar() {
        val a = abrir()
        a.entrarComo("Sicrano")
        a.tocar("Solicitar acesso (br1)")
        a.ver("Sua tribo não usa o NortaBex neste mundo")
        a.entrarComo("Fulano")
        a.tocar("Solicitar acesso (br1)")
        a.ver("pedido: estado=pendente")
        Substituto.painel("/painel/aprovar", "mundo" to "br1", "playerId" to "101", "aparelho" to Api.aparelho(app))
        a.ver("Acesso neste aparelho: br1")
        // sem a permissão de sobrepor apps o executor não sobe
        a.ver("permita que o NortaBex sobreponha")
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test fun valeDoPcLiberaEIniciaOExecutor() {
        ShadowSettings.setCanDrawOverlays(true)
        val vale = Substituto.painel("/painel/vale", "mundo" to "br1", "playerId" to "101").getString("vale")
        val a = abrir(Intent(Intent.ACTION_VIEW, Uri.parse("nortabex://vale?mundo=br1&vale=$vale")))
        a.entrarComo("Fulano")
        a.tocar("br1:")
        a.ver("Acesso liberado (br1) pela sessão do PC!")
        val url = Substituto.mundo("br1") + "/game.php"
        assertEquals(url, shadowOf(a.web).lastLoadedUrl)
        assertEquals(Triple("br1", "101", url), Api.ultimoExecutor(app))
        assertEquals(AutomacaoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun valeRecusadoCaiNoFluxoNormal() {
        val a = abrir(Intent(Intent.ACTION_VIEW, Uri.parse("nortabex://vale?mundo=br1&vale=falso")))
        a.entrarComo("Fulano")
        a.tocar("br1:")
        a.ver("Sem acesso para este aparelho em br1 (estado: sem-pedido)")
        assertTrue(a.valePorMundo.isEmpty())
    }

    @Test fun renomeiaAAldeiaPeloJogo() {
        val a = abrir()
        val web = shadowOf(a.web)
        fun responder(json: String) {
            esperar("leitura de __tkAv") { web.lastEvaluatedJavascript == "window.__tkAv||''" }
            web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json))
        }
        a.campo(1, "Nova")
        a.tocar("Renomear aldeia")
        responder("""{"passo":"lido","aid":"5001","nome":"Velha"}""")
        assertTrue(web.lastEvaluatedJavascript.endsWith(""")("5001","Nova",'renomear')"""))
        responder("""{"passo":"renomear","ok":true,"st":200}""")
        a.ver("Aldeia renomeada: Velha → Nova")
        a.tocar("Renomear aldeia")
        responder("""{"passo":"lido","err":"sem-form"}""")
        a.ver("Renomear: sem-form")
    }
}
