package com.mirenia.pvzsuper.jikecommontools;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int icon_close = 2131034173;
        public static final int lingdang_de_jike_my_ak = 2131034181;
        public static final int player_next = 2131034218;
        public static final int player_pause = 2131034219;
        public static final int player_prev = 2131034220;
        public static final int player_start = 2131034221;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_icon_close = 2131099669;
        public static final int btn_player_next = 2131099671;
        public static final int btn_player_pause = 2131099672;
        public static final int btn_player_prev = 2131099673;
        public static final int btn_player_start = 2131099674;
        public static final int imageview1 = 2131099746;
        public static final int title_1 = 2131099842;
        public static final int title_2 = 2131099843;

        private id() {
        }
    }

    public static final class layout {
        public static final int service_notific_layout = 2131230782;
        public static final int service_notific_player_layout = 2131230783;
        public static final int service_notific_player_layout_small = 2131230784;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131296257;

        private string() {
        }
    }
}
