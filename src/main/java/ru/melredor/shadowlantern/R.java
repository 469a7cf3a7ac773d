package ru.melredor.shadowlantern;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_lantern = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296256;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2130968576;
        public static int ic_ui_arrow_left = 2130968577;
        public static int ic_ui_captions = 2130968578;
        public static int ic_ui_circle_play = 2130968579;
        public static int ic_ui_download = 2130968580;
        public static int ic_ui_hard_drive = 2130968581;
        public static int ic_ui_heart = 2130968582;
        public static int ic_ui_house = 2130968583;
        public static int ic_ui_info = 2130968584;
        public static int ic_ui_languages = 2130968585;
        public static int ic_ui_library_big = 2130968586;
        public static int ic_ui_lock_keyhole = 2130968587;
        public static int ic_ui_menu = 2130968588;
        public static int ic_ui_mic = 2130968589;
        public static int ic_ui_network = 2130968590;
        public static int ic_ui_palette = 2130968591;
        public static int ic_ui_panels_top_left = 2130968592;
        public static int ic_ui_pause = 2130968593;
        public static int ic_ui_play = 2130968594;
        public static int ic_ui_refresh_cw = 2130968595;
        public static int ic_ui_search = 2130968596;
        public static int ic_ui_settings_2 = 2130968597;
        public static int ic_ui_sliders_horizontal = 2130968598;
        public static int ic_ui_speech = 2130968599;
        public static int ic_ui_square = 2130968600;
        public static int ic_ui_usb = 2130968601;
        public static int ic_ui_volume_2 = 2130968602;
        public static int ic_ui_x = 2130968603;

        public static int qr_app = 2130968616;
        public static int qr_channel = 2130968617;
        public static int qr_click = 2130968618;
        public static int qr_das = 2130968619;
        public static int qr_deti = 2130968620;
        public static int qr_gff = 2130968621;
        public static int qr_hum = 2130968622;
        public static int qr_orfey = 2130968623;
        public static int qr_project = 2130968624;
        public static int qr_rain = 2130968625;
        public static int qr_rgdb = 2130968626;
        public static int qr_su = 2130968627;
    }

    public static final class id {
        private id() {
        }

        public static int catalog_art_binding = 2131034152;
        public static int catalog_art_revision = 2131034153;
        public static int ui_header_rank = 2131034188;
        public static int ui_icon = 2131034189;
        public static int ui_model_node = 2131034190;
        public static int ui_model_role = 2131034191;
        public static int ui_model_rule = 2131034192;
    }

    public static final class style {
        private style() {
        }

        public static int Lantern = 2131361792;
        public static int LanternLight = 2131361793;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131492864;
    }
}
