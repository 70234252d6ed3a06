package ru.belsavo.app;

public final class R {
    private R() { /* Not instantiatable. */ }

    public static final class color {
        private color() { /* Not instantiatable. */ }

        public static int accent = 0x7f050019;
        public static int card_status = 0x7f05002c;
        public static int card_status_bad = 0x7f05002d;
        public static int card_status_ok = 0x7f05002e;
        public static int ic_launcher_background = 0x7f050063;
        public static int primary = 0x7f0502f1;
        public static int primary_dark = 0x7f0502f2;
        public static int status_degraded = 0x7f050301;
        public static int status_excellent = 0x7f050302;
        public static int status_good = 0x7f050303;
        public static int status_offline = 0x7f050304;
        public static int status_poor = 0x7f050305;
    }

    public static final class drawable {
        private drawable() { /* Not instantiatable. */ }

        public static int ic_instagram = 0x7f07008f;
        public static int ic_launcher_foreground = 0x7f070091;
        public static int ic_notification = 0x7f070099;
    }

    public static final class id {
        private id() { /* Not instantiatable. */ }

        public static int advancedSection = 0x7f080047;
        public static int btnApplyStrategy = 0x7f080063;
        public static int btnApplyVpnEndpoint = 0x7f080064;
        public static int btnInstagram = 0x7f080065;
        public static int btnOptimizeNow = 0x7f080066;
        public static int btnPrivacyUsageAccess = 0x7f080067;
        public static int btnRememberWifi = 0x7f080068;
        public static int btnRotateVpn = 0x7f080069;
        public static int btnScanWifi = 0x7f08006a;
        public static int btnShutdownAll = 0x7f08006b;
        public static int btnToggleAdvanced = 0x7f08006c;
        public static int btnToggleMonitor = 0x7f08006d;
        public static int btnWhitelistVpn = 0x7f08006e;
        public static int cardStatus = 0x7f080073;
        public static int probeContainer = 0x7f08016f;
        public static int progressBar = 0x7f080170;
        public static int recoveryContainer = 0x7f080175;
        public static int spinnerStrategy = 0x7f0801a7;
        public static int spinnerVpnEndpoint = 0x7f0801a8;
        public static int switchAntiIntercept = 0x7f0801be;
        public static int switchAutoCellular = 0x7f0801bf;
        public static int switchAutoOptimize = 0x7f0801c0;
        public static int switchAutoWifi = 0x7f0801c1;
        public static int switchFullVpn = 0x7f0801c2;
        public static int switchPrivacyAlerts = 0x7f0801c3;
        public static int switchPrivacyAuto = 0x7f0801c4;
        public static int switchPrivacyCamera = 0x7f0801c5;
        public static int switchPrivacyGuard = 0x7f0801c6;
        public static int switchPrivacyMic = 0x7f0801c7;
        public static int switchPrivacyNotify = 0x7f0801c8;
        public static int switchVpn = 0x7f0801c9;
        public static int tvActiveVpnEndpoint = 0x7f0801f8;
        public static int tvCellularInfo = 0x7f0801f9;
        public static int tvDns = 0x7f0801fa;
        public static int tvExternalVpn = 0x7f0801fb;
        public static int tvHintAction = 0x7f0801fc;
        public static int tvHintExplanation = 0x7f0801fd;
        public static int tvHintTitle = 0x7f0801fe;
        public static int tvLatency = 0x7f0801ff;
        public static int tvLog = 0x7f080200;
        public static int tvMonitorStatus = 0x7f080201;
        public static int tvNetworkType = 0x7f080202;
        public static int tvPrivacyGuardStatus = 0x7f080203;
        public static int tvPrivacyStatus = 0x7f080204;
        public static int tvQuality = 0x7f080205;
        public static int tvStatusEmoji = 0x7f080206;
        public static int tvStatusMessage = 0x7f080207;
        public static int tvStatusTitle = 0x7f080208;
        public static int tvStrategy = 0x7f080209;
        public static int tvSuccessRate = 0x7f08020a;
        public static int tvVpnStatus = 0x7f08020b;
        public static int whitelistContainer = 0x7f08021b;
        public static int wifiContainer = 0x7f08021c;
    }

    public static final class layout {
        private layout() { /* Not instantiatable. */ }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() { /* Not instantiatable. */ }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() { /* Not instantiatable. */ }

        public static int active_vpn_none = 0x7f0f001b;
        public static int advanced_title = 0x7f0f001c;
        public static int anti_intercept_desc = 0x7f0f001e;
        public static int anti_intercept_title = 0x7f0f001f;
        public static int app_disabled = 0x7f0f0020;
        public static int app_name = 0x7f0f0021;
        public static int apply_strategy = 0x7f0f0023;
        public static int apply_vpn_endpoint = 0x7f0f0024;
        public static int auto_cellular = 0x7f0f0025;
        public static int auto_optimize = 0x7f0f0026;
        public static int auto_optimize_desc = 0x7f0f0027;
        public static int auto_wifi_failover = 0x7f0f0028;
        public static int btn_fix_internet = 0x7f0f002f;
        public static int btn_instagram = 0x7f0f0030;
        public static int btn_shutdown_all = 0x7f0f0031;
        public static int btn_whitelist = 0x7f0f0032;
        public static int channel_monitor = 0x7f0f003a;
        public static int channel_monitor_desc = 0x7f0f003b;
        public static int channel_security = 0x7f0f003c;
        public static int channel_security_desc = 0x7f0f003d;
        public static int channel_vpn = 0x7f0f003e;
        public static int channel_vpn_desc = 0x7f0f003f;
        public static int external_vpn_detected = 0x7f0f0047;
        public static int full_vpn_mode = 0x7f0f004a;
        public static int hide_advanced = 0x7f0f004b;
        public static int hint_title = 0x7f0f004d;
        public static int instagram_open_fail = 0x7f0f004f;
        public static int label_availability = 0x7f0f0051;
        public static int label_dns = 0x7f0f0052;
        public static int label_latency = 0x7f0f0053;
        public static int label_network = 0x7f0f0054;
        public static int label_quality = 0x7f0f0055;
        public static int label_strategy = 0x7f0f0056;
        public static int location_rationale = 0x7f0f0057;
        public static int log_title = 0x7f0f0058;
        public static int manual_strategy = 0x7f0f0069;
        public static int mini_vpn_desc = 0x7f0f0080;
        public static int mini_vpn_title = 0x7f0f0081;
        public static int monitor_notification_title = 0x7f0f0082;
        public static int monitor_running = 0x7f0f0083;
        public static int monitor_starting = 0x7f0f0084;
        public static int monitor_stopped = 0x7f0f0085;
        public static int optimize_now = 0x7f0f00c4;
        public static int phone_state_rationale = 0x7f0f00ca;
        public static int privacy_action_allow = 0x7f0f00cb;
        public static int privacy_action_block = 0x7f0f00cc;
        public static int privacy_action_settings = 0x7f0f00cd;
        public static int privacy_alerts_desc = 0x7f0f00ce;
        public static int privacy_alerts_title = 0x7f0f00cf;
        public static int privacy_auto_block = 0x7f0f00d0;
        public static int privacy_desc = 0x7f0f00d1;
        public static int privacy_guard_enable = 0x7f0f00d2;
        public static int privacy_guard_status_off = 0x7f0f00d3;
        public static int privacy_guard_status_on = 0x7f0f00d4;
        public static int privacy_manual_camera = 0x7f0f00d5;
        public static int privacy_manual_mic = 0x7f0f00d6;
        public static int privacy_notification_title = 0x7f0f00d7;
        public static int privacy_notify = 0x7f0f00d8;
        public static int privacy_status_ok = 0x7f0f00d9;
        public static int privacy_status_warn = 0x7f0f00da;
        public static int privacy_title = 0x7f0f00db;
        public static int privacy_usage_access = 0x7f0f00dc;
        public static int probe_title = 0x7f0f00dd;
        public static int remember_current_wifi = 0x7f0f00de;
        public static int rotate_vpn = 0x7f0f00df;
        public static int scan_wifi = 0x7f0f00e0;
        public static int show_advanced = 0x7f0f00e5;
        public static int shutdown_done = 0x7f0f00e6;
        public static int start_monitor = 0x7f0f00e9;
        public static int status_checking = 0x7f0f00eb;
        public static int status_offline = 0x7f0f00ec;
        public static int status_ok = 0x7f0f00ed;
        public static int status_problem = 0x7f0f00ee;
        public static int status_title = 0x7f0f00ef;
        public static int stop = 0x7f0f00f0;
        public static int stop_monitor = 0x7f0f00f1;
        public static int toggle_optimize_desc = 0x7f0f00f2;
        public static int toggle_optimize_title = 0x7f0f00f3;
        public static int toggle_vpn_desc = 0x7f0f00f4;
        public static int toggle_vpn_title = 0x7f0f00f5;
        public static int vpn_active = 0x7f0f00f6;
        public static int vpn_inactive = 0x7f0f00f7;
        public static int vpn_need_permission = 0x7f0f00f8;
        public static int vpn_notification_title = 0x7f0f00f9;
        public static int whitelist_desc = 0x7f0f00fa;
        public static int whitelist_title = 0x7f0f00fb;
        public static int wifi_desc = 0x7f0f00fc;
        public static int wifi_title = 0x7f0f00fd;
    }

    public static final class style {
        private style() { /* Not instantiatable. */ }

        public static int Theme_BelsaVo = 0x7f100271;
    }

    public static final class xml {
        private xml() { /* Not instantiatable. */ }

        public static int network_security_config = 0x7f120000;
    }
}
