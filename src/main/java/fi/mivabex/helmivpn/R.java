package fi.mivabex.helmivpn;

public final class R {

    public static final class string {
        public static int app_name = 2131623964;
        public static int username = 2131624111;
        public static int password = 2131624097;
        public static int login = 2131623995;
        public static int logout = 2131623996;
        public static int company_network = 2131623983;
        public static int connect = 2131623984;
        public static int disconnected = 2131623985;
        public static int keep_on = 2131623994;
        public static int support = 2131624110;
        public static int version_line = 2131624112;
    }

    public static final class xml {
        public static int network_security = 2131820544;
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class id {
        public static int username = 2131231174;
        public static int password = 2131231039;
        public static int login = 2131230940;
        public static int error = 2131230880;
        public static int status = 2131231113;
        public static int detail = 2131230853;
        public static int connect = 2131230830;
        public static int company_label = 2131230827;
        public static int company = 2131230826;
        public static int intra = 2131230922;
        public static int keep = 2131230929;
        public static int logout = 2131230941;
        public static int traffic = 2131231157;
        public static int status_dot = 2131231114;
    }

    public static final class drawable {
        public static int ic_logo = 2131165329;
        public static int status_dot = 2131165412;
        public static int card_bg = 2131165313;
        public static int ic_stat = 2131165338;
    }

    public static final class color {
        public static int ink = 2131034208;
        public static int muted = 2131034865;
        public static int panel = 2131034868;
        public static int green = 2131034205;
        public static int line = 2131034210;
        public static int input_stroke = 2131034209;
        public static int text = 2131034892;
        public static int teal = 2131034891;
        public static int switch_track = 2131034890;
        public static int switch_thumb = 2131034883;
    }

    public static final class style {
        public static int Theme_Helmi = 2131690027;
        public static int Helmi_Button = 2131689762;
        public static int Helmi_Button_Quiet = 2131689763;
        public static int Helmi_Input = 2131689764;
        public static int Helmi_Switch = 2131689765;
    }

    private R() {}
}
