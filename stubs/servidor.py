#!/usr/bin/env python3
"""Substituto (stand-in) do painel da tribo e do jogo. Uso: python3 stubs/servidor.py PORTA (0: livre).
Na PORTA, o painel e a lista de mundos; cada mundo do jogo na sua porta. Dados em stubs/dados.txt.
Aprovação do líder e vale do PC: POST /painel/aprovar {mundo,playerId,aparelho}, POST /painel/vale {mundo,playerId}."""
import html, json, os, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus, unquote_plus, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
CSRF = secrets.token_hex(4)
mundos = {}   # mundo -> jogadores {id: [nome, tribo]}, aldeias {id: [nome, x, y, dono]}, tribos, porta
pedidos = {}  # (mundo, playerId, aparelho) -> "pendente" ou o token liberado
tokens, vales, docs = {}, {}, {}  # token e vale -> (mundo, playerId); (dono, caminho) -> corpo
trava = threading.Lock()

def carregar():
    for c in (l.split() for l in open(os.path.join(AQUI, "dados.txt"), encoding="utf-8")):
        if not c or c[0] == "#":
            continue
        m = mundos.setdefault(c[1], {"jogadores": {}, "aldeias": {}, "tribos": set()})
        if c[0] == "jogador":
            m["jogadores"][c[2]] = [unquote_plus(c[3]), c[4]]
        elif c[0] == "aldeia":
            m["aldeias"][c[2]] = [unquote_plus(c[3])] + c[4:7]
        else:
            m["tribos"].add(c[2])

def novo_token(m, pid):
    tokens[t := secrets.token_hex(16)] = (m, pid)
    return t

def pedir(m, pid, ap, d):
    j = mundos.get(m, {}).get("jogadores", {}).get(pid)
    if not j or j[1] not in mundos[m]["tribos"]:
        return 200, {"estado": "nao-autorizado"}
    return 200, {"estado": "pendente" if pedidos.setdefault((m, pid, ap), "pendente") == "pendente" else "liberado"}

def estado(m, pid, ap, d):
    e = pedidos.get((m, pid, ap), "sem-pedido")
    return 200, {"estado": e} if e in ("sem-pedido", "pendente") else {"estado": "liberado", "tokenMembro": e}

def aprovar(m, pid, ap, d):
    if (m, pid, ap) not in pedidos:
        return 404, {"erro": "sem pedido"}
    if pedidos[m, pid, ap] == "pendente":
        pedidos[m, pid, ap] = novo_token(m, pid)
    return 200, {"estado": "liberado"}

def emitir_vale(m, pid, ap, d):
    if pid not in mundos.get(m, {}).get("jogadores", {}):
        return 404, {"erro": "jogador?"}
    vales[v := secrets.token_urlsafe(8)] = (m, pid)
    return 200, {"vale": v}

def entrar_com_vale(m, pid, ap, d):  # o vale só serve uma vez
    if vales.pop(d.get("vale", ""), None) != (m, pid):
        return 403, {"estado": "vale-invalido"}
    return 200, {"estado": "liberado", "tokenMembro": novo_token(m, pid)}

ACESSO = {"/api/membro/pedir": pedir, "/api/membro/estado": estado, "/api/membro/vale": entrar_com_vale,
          "/painel/aprovar": aprovar, "/painel/vale": emitir_vale}

class Base(BaseHTTPRequestHandler):
    log_message = lambda *a: None

    def responder(self, st, corpo, tipo="application/json"):
        b = corpo if isinstance(corpo, bytes) else (corpo if isinstance(corpo, str) else json.dumps(corpo)).encode()
        self.send_response(st)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def corpo(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()

class Painel(Base):
    def do_GET(self):
        p = urlsplit(self.path).path
        if p == "/backend/get_servers.php":  # lista de mundos do jogo, em PHP serializado
            host = (self.headers.get("Host") or "localhost").rsplit(":", 1)[0]
            itens = [(m, "http://%s:%d" % (host, d["porta"])) for m, d in sorted(mundos.items())]
            txt = "".join('s:%d:"%s";s:%d:"%s";' % (len(m), m, len(u), u) for m, u in itens)
            return self.responder(200, "a:%d:{%s}" % (len(itens), txt), "text/plain")
        if p == "/membro.js":
            return self.responder(200, open(os.path.join(AQUI, "membro.js"), "rb").read(), "text/javascript")
        self.membro(p, None)

    def do_POST(self):
        p, txt = urlsplit(self.path).path, self.corpo()
        if p not in ACESSO:
            return self.membro(p, txt)
        d = json.loads(txt or "{}")
        with trava:
            self.responder(*ACESSO[p](d.get("mundo", ""), str(d.get("playerId", "")), d.get("aparelho", ""), d))

    # Chamadas do motor à API: o token tem de ser do jogador dado; GET lê e POST grava o documento.
    def membro(self, p, txt):
        t = tokens.get((self.headers.get("Authorization") or "")[7:])
        if not p.startswith("/api/membro/") or not t or t[1] != self.headers.get("X-Jogador"):
            return self.responder(401, {"erro": "token"})
        with trava:
            if txt is not None:
                docs[t, p] = txt
            self.responder(200, docs.get((t, p)) or "{}")

class Jogo(Base):
    mundo = ""

    def do_GET(self):
        u, mu = urlsplit(self.path), mundos[self.mundo]
        if u.path == "/map/player.txt":
            n = lambda i: sum(a[3] == i for a in mu["aldeias"].values())
            txt = "".join("%s,%s,%s,%d,0,0\n" % (i, quote_plus(j[0]), j[1], n(i)) for i, j in mu["jogadores"].items())
        elif u.path == "/map/village.txt":
            txt = "".join("%s,%s,%s,%s,%s,0,0\n" % (i, quote_plus(a[0]), *a[1:]) for i, a in mu["aldeias"].items())
        elif u.path == "/game.php":
            return self.pagina(parse_qs(u.query).get("village", [next(iter(mu["aldeias"]))])[0])
        else:  # favicon.ico, a sonda do disparo
            txt = ""
        self.responder(200, txt, "text/plain")

    # A tela principal da aldeia, com game_data e o formulário de troca de nome.
    def pagina(self, aid):
        a = mundos[self.mundo]["aldeias"].get(aid)
        if not a:
            return self.responder(404, "aldeia inexistente", "text/plain")
        self.responder(200, """<html><head><script>var game_data={village:{id:%s,name:%s}};</script></head><body>
<h1>%s</h1><form action="/game.php?village=%s&amp;screen=main&amp;action=change_name" method="post">
<input type="hidden" name="h" value="%s"><input type="text" name="name" value="%s"><input type="submit" value="Renomear">
</form></body></html>""" % (aid, json.dumps(a[0]), html.escape(a[0]), aid, CSRF, html.escape(a[0])), "text/html")

    # Troca de nome (com o token CSRF da página) ou, qualquer outro POST, um comando do disparo.
    def do_POST(self):
        q, f = parse_qs(urlsplit(self.path).query), parse_qs(self.corpo())
        if q.get("action") != ["change_name"]:
            return self.responder(200, "comando recebido", "text/plain")
        aid = q.get("village", [""])[0]
        a = mundos[self.mundo]["aldeias"].get(aid)
        if not a or f.get("h") != [CSRF] or not f.get("name"):
            return self.responder(403, "recusado", "text/plain")
        a[0] = f["name"][0]
        self.pagina(aid)

def main():
    carregar()
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    for i, m in enumerate(sorted(mundos)):
        s = ThreadingHTTPServer(("localhost", porta + 1 + i if porta else 0), type("Jogo", (Jogo,), {"mundo": m}))
        mundos[m]["porta"] = s.server_address[1]
        threading.Thread(target=s.serve_forever, daemon=True).start()
    s = ThreadingHTTPServer(("localhost", porta), Painel)
    print("porta", s.server_address[1], flush=True)
    s.serve_forever()

if __name__ == "__main__":
    main()
