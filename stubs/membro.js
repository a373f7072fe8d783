// membro.js do servidor substituto: o contrato do motor de membro com o app (TKMembro e KPonte),
// sem a lógica de jogo do painel real. O app reconhece a versão pelo TK_HASH.
(function () {
  var TK_HASH = '5e1f0a';
  var K = window.KPonte, fila = [];
  function ler(k) { try { return JSON.parse(K.storeGet('', JSON.stringify([k])))[k]; } catch (e) { return null; } }
  function gravar(k, v) { var o = {}; o[k] = v; K.storeSet(JSON.stringify(o)); }
  window.TKMembro = {
    hash: TK_HASH,
    iniciar: function () { gravar('s:iniciadoEm', Date.now()); },
    tick: function () { gravar('s:tickEm', Date.now()); },
    evento: function (m) { fila.push(['evento', m]); },
    ordem: function (o) { fila.push(['ordem', o]); },
    configurar: function (c) { gravar('l:membroConfig', c); },
    autoConfig: function (a) { gravar('l:autoConfig', a); },
    agora: function (k) { fila.push(['agora', k]); },
    relato: function () {
      return Promise.resolve({ mundo: ler('l:membroMundo'), fila: fila.length, tickEm: ler('s:tickEm') });
    }
  };
})();
