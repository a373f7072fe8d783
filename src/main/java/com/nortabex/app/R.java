package com.nortabex.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int abertura_coroa = 0x7f040000;
        public static int abertura_fundo = 0x7f040001;
        public static int tk_coroa = 0x7f040011;
        public static int ic_launcher_background = 0x7f040002;
        public static int ic_launcher_foreground = 0x7f040003;
        public static int tk_crown = 0x7f040012;
        public static int ic_notif_coroa = 0x7f040004;
    }
    public static final class style {
        private style() {}
        public static int TemaTK = 0x7f0a0000;
    }
    public static final class color {
        private color() {}
        public static int tk_fundo = 0x7f020004;
        public static int tk_ouro = 0x7f020005;
        public static int tk_ouro_fundo = 0x7f020006;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
}
