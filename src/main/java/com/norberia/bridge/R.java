package com.norberia.bridge;

/**
 * The resource ids the app uses: its texts, layouts and images.
 */
public final class R {

    public static final class drawable {

        public static int ic_launcher_background = 2131165331;

        public static int ic_launcher_foreground = 2131165332;

        public static int ic_stat_norberia = 2131165341;

        private drawable() {
        }
    }

    public static final class id {

        public static int addressText = 2131230788;

        public static int batteryButton = 2131230804;

        public static int codeText = 2131230827;

        public static int copyCodeButton = 2131230836;

        public static int libraryButton = 2131230932;

        public static int newCodeButton = 2131231005;

        public static int startButton = 2131231104;

        public static int stateText = 2131231108;

        public static int stopButton = 2131231112;

        public static int versionText = 2131231170;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {

        public static int allow_in_the_background = 2131689499;

        public static int app_name = 2131689501;

        public static int battery_already_ok = 2131689503;

        public static int battery_could_not_open = 2131689504;

        public static int bridge_channel = 2131689511;

        public static int bridge_code_in_notification = 2131689512;

        public static int bridge_failed = 2131689513;

        public static int bridge_running = 2131689514;

        public static int bridge_starting = 2131689515;

        public static int bridge_starting_detail = 2131689516;

        public static int bridge_stopped = 2131689517;

        public static int bridge_version = 2131689518;

        public static int code_heading = 2131689530;

        public static int copied = 2131689531;

        public static int copy_the_code = 2131689532;

        public static int how_to_pair = 2131689539;

        public static int how_to_pair_detail = 2131689540;

        public static int keep_it_running = 2131689543;

        public static int keep_it_running_detail = 2131689544;

        public static int library_where = 2131689545;

        public static int new_code = 2131689646;

        public static int new_code_made = 2131689647;

        public static int not_running = 2131689648;

        public static int notification_needed = 2131689649;

        public static int start = 2131689661;

        public static int stop = 2131689663;

        public static int tagline = 2131689664;

        public static int where_the_songs_go = 2131689665;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_NorbeRiaBridge = 2131755553;

        private style() {
        }
    }

    private R() {
    }
}
