package com.nortadex.tornadotv;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int scale_up_down = 2130772012;

        private anim() {
        }
    }

    public static final class drawable {
        public static int bg_channel_banner = 2131230841;
        public static int bg_channel_list_drawer = 2131230842;
        public static int bg_number_badge = 2131230843;
        public static int channel_item_selector = 2131230852;
        public static int ic_launcher_background = 2131230947;
        public static int ic_tv_placeholder = 2131230956;
        public static int item_scale_animator = 2131230958;
        public static int tvbanner = 2131231034;
        public static int watermark = 2131231035;

        private drawable() {
        }
    }

    public static final class id {
        public static int bannerName = 2131361882;
        public static int bannerNumber = 2131361883;
        public static int channelInfoBanner = 2131361910;
        public static int channelListContainer = 2131361911;
        public static int channelListRecycler = 2131361912;
        public static int channelLogo = 2131361913;
        public static int channelName = 2131361914;
        public static int channelNumber = 2131361915;
        public static int dialogCountdownText = 2131361954;
        public static int playerView = 2131362216;
        public static int preloaderContainer = 2131362220;
        public static int preloaderImage = 2131362221;
        public static int preloaderStatus = 2131362222;
        public static int preloaderVideoView = 2131362223;
        public static int tvCountdown = 2131362352;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int dialog_connecting = 2131558445;
        public static int item_channel = 2131558458;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_TornadoTV = 2131886745;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132017152;

        private xml() {
        }
    }
}
