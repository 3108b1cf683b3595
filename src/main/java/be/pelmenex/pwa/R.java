package be.pelmenex.pwa;

/** Koppelt leesbare namen aan de hulpbronnen van deze app. */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099762;

        public static int oranjerood = 2131100590;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230892;

        public static int ic_launcher_foreground = 2131230893;

        public static int ic_stat_vandaag = 2131230903;

        public static int logo_pelmenex = 2131230905;

        public static int prent_coaching = 2131230979;

        public static int splash = 2131230980;

        public static int splash_scherm = 2131230981;

        public static int vandaag_kaart = 2131230985;

        public static int vandaag_prent_rand = 2131230986;

        public static int vandaag_prent_rand_klein = 2131230987;

        public static int widget_achtergrond = 2131230988;

        public static int widget_balk = 2131230989;

        public static int widget_bus = 2131230990;

        public static int widget_logo = 2131230991;

        public static int widget_logo_vlak = 2131230992;

        public static int widget_pil = 2131230993;

        public static int widget_prent_rand = 2131230994;

        public static int widget_speld_3d = 2131230995;

        private drawable() {}
    }

    public static final class id {
        public static int FirstFragment = 2131296261;

        public static int SecondFragment = 2131296270;

        public static int action_FirstFragment_to_SecondFragment = 2131296311;

        public static int action_SecondFragment_to_FirstFragment = 2131296312;

        public static int nav_graph = 2131296595;

        public static int vandaag_klok = 2131296798;

        public static int vandaag_klokrij = 2131296799;

        public static int vandaag_kolom = 2131296800;

        public static int vandaag_prent = 2131296801;

        public static int vandaag_regels = 2131296802;

        public static int vandaag_rek = 2131296803;

        public static int vandaag_titel = 2131296804;

        public static int vandaag_tot = 2131296805;

        public static int vandaag_tot_onder = 2131296806;

        public static int vandaag_zin = 2131296807;

        public static int widget_achter = 2131296822;

        public static int widget_dag = 2131296823;

        public static int widget_inhoud = 2131296824;

        public static int widget_klok = 2131296825;

        public static int widget_klok2 = 2131296826;

        public static int widget_kop = 2131296827;

        public static int widget_kop_titel = 2131296828;

        public static int widget_leeg = 2131296829;

        public static int widget_logo = 2131296830;

        public static int widget_pil = 2131296831;

        public static int widget_pil2 = 2131296832;

        public static int widget_prent = 2131296833;

        public static int widget_prent_vak = 2131296834;

        public static int widget_regels = 2131296835;

        public static int widget_rit = 2131296836;

        public static int widget_rit_icoon = 2131296837;

        public static int widget_rit_tekst = 2131296838;

        public static int widget_titel = 2131296839;

        public static int widget_vlak = 2131296840;

        public static int widget_wanneer = 2131296841;

        public static int widget_wanneer2 = 2131296842;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492895;

        public static int vandaag_kaart = 2131492985;

        public static int vandaag_kort = 2131492986;

        public static int widget_volgende = 2131492987;

        public static int widget_volgende_klein = 2131492988;

        public static int widget_volgende_voorbeeld = 2131492989;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623937;

        public static int ic_launcher_foreground = 2131623938;

        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {}
    }

    public static final class raw {
        public static int licentie_fluent_emoji = 2131820545;

        public static int wekker_belletje = 2131820546;

        public static int wekker_vrolijk = 2131820547;

        public static int wekker_wekker = 2131820548;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886108;

        public static int custom_url_scheme = 2131886146;

        public static int gcm_defaultSenderId = 2131886165;

        public static int google_api_key = 2131886169;

        public static int google_app_id = 2131886170;

        public static int google_crash_reporting_api_key = 2131886171;

        public static int google_storage_bucket = 2131886172;

        public static int package_name = 2131886290;

        public static int project_id = 2131886297;

        public static int snel_agenda = 2131886305;

        public static int snel_bar = 2131886306;

        public static int snel_busjes = 2131886307;

        public static int snel_lounge = 2131886308;

        public static int title_activity_main = 2131886311;

        public static int widget_naam = 2131886312;

        public static int widget_uitleg = 2131886313;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951627;

        public static int AppTheme_NoActionBar = 2131951629;

        public static int AppTheme_NoActionBarLaunch = 2131951630;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132082688;

        public static int file_paths = 2132082689;

        public static int snelkoppelingen = 2132082696;

        public static int widget_volgende_info = 2132082697;

        private xml() {}
    }
}
