package com.nortabex.app

import android.webkit.JavascriptInterface

/** Ponte "KPonte" do WebView: repassa ao MotorMembro as chamadas do membro.js. */
class KPonte(private val motor: MotorMembro) {
    @JavascriptInterface fun storeGet(prefixo: String, chavesJson: String) = motor.storeGet(prefixo, chavesJson)
    @JavascriptInterface fun storeSet(json: String) = motor.storeSet(json)
    @JavascriptInterface fun storeRemove(json: String) = motor.storeRemove(json)
    @JavascriptInterface fun api(id: String, metodo: String, endereco: String, corpo: String) = motor.api(id, metodo, endereco, corpo)
    @JavascriptInterface fun disparar(id: String, json: String) = motor.disparar(id, json)
    @JavascriptInterface fun alertaDoMotor(titulo: String, texto: String, id: String) = motor.alertaDoMotor(titulo, texto, id)
    @JavascriptInterface fun membroRelato(json: String) = motor.relatoDoMotor(json)
}
