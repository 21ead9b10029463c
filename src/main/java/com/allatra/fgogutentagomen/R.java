package com.allatra.fgogutentagomen;

public final class R {
    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
    }

    public static final class string {
        public static final int app_name = 2130903040;
        public static final int kdm__signin_other_error = 2130903041;
        public static final int ot__sns_module__title_share_popup = 2130903042;
        public static final int ot__snsmodule__app_activity_alert_not_found_facebook_application = 2130903043;
        public static final int ot__snsmodule__app_activity_alert_not_found_line_application = 2130903044;
        public static final int ot__snsmodule__app_activity_alert_not_found_twitter_application = 2130903045;
    }

    public static final class attr {
    }

    public static final class style {
        public static final int UnityThemeSelector = 2130968576;
    }
}
