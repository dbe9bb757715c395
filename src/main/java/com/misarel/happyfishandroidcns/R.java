package com.misarel.happyfishandroidcns;

public final class R {

    public static final class bool {
        public static int SDKBBKEnabled = 2131034146;
        public static int SDKCMGAMEPayEnabled = 2131034152;
        public static int SDKCMGAMEPayEnabledForce = 2131034153;
        public static int SDKCMMMPayEnabled = 2131034155;
        public static int SDKEGamePayEnabled = 2131034159;
        public static int SDKUnipayPayEnabled = 2131034187;
        public static int SDKWXWBEnabled = 2131034190;
        public static int SDKWeiBoEnabled = 2131034192;
        public static int SDKWeiXinEnabled = 2131034193;
        public static int SDKWeiXinShareEnabled = 2131034195;
        public static int apkUpdateEnabled = 2131034204;
        public static int blackFishUsingNetwork = 2131034207;
        public static int customPermissionStyle = 2131034210;
        public static int showAccountPolicy = 2131034227;
        public static int showPermissionDesc = 2131034229;

        private bool() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099691;
        public static int colorPrimary = 2131099692;
        public static int colorPrimaryDark = 2131099693;

        private color() {
        }
    }

    public static final class drawable {
        public static int icon = 2131230986;
        public static int notification_icon = 2131231005;

        private drawable() {
        }
    }

    public static final class string {
        public static int DCServerHost = 2131689488;
        public static int PlatformChannel = 2131689496;
        public static int ServerHost = 2131689500;
        public static int ServerHost2 = 2131689501;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755014;
        public static int FullScreen = 2131755178;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886082;
        public static int provider_paths = 2131886083;

        private xml() {
        }
    }

    private R() {
    }
}
