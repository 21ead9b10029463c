package jp.telvelia.core;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;

        public static final int app_icon=0x7f020001;

    }
    public static final class string {
        public static final int app_name=0x7f030000;

        public static final int kdm__signin_other_error=0x7f030001;

        public static final int ot__sns_module__title_share_popup=0x7f030002;

        public static final int ot__snsmodule__app_activity_alert_not_found_facebook_application=0x7f030003;

        public static final int ot__snsmodule__app_activity_alert_not_found_line_application=0x7f030004;

        public static final int ot__snsmodule__app_activity_alert_not_found_twitter_application=0x7f030005;

    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f040000;

    }
}
