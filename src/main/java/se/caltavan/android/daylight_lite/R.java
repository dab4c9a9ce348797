package se.caltavan.android.daylight_lite;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int RelativeLayout01=0x7f07000d;
        public static final int adjustbar=0x7f070001;
        public static final int graph=0x7f070004;
        public static final int locationSettingsButton=0x7f07000b;
        public static final int locationlabel=0x7f070009;
        public static final int locationspinner=0x7f07000a;
        public static final int marketlink=0x7f07000e;
        public static final int maxbar=0x7f070006;
        public static final int maxlabel=0x7f070005;
        public static final int minbar=0x7f070008;
        public static final int minlabel=0x7f070007;
        public static final int minus=0x7f070000;
        public static final int plus=0x7f070002;
        public static final int settings=0x7f070003;
        public static final int textlabel=0x7f07000c;
    }
    public static final class layout {
        public static final int daylight_adjust_activity=0x7f030000;
        public static final int daylight_settings_activity=0x7f030001;
        public static final int daylight_settings_activity_enable_location=0x7f030002;
        public static final int daylight_settings_activity_expired=0x7f030003;
        public static final int daylight_settings_activity_waiting=0x7f030004;
    }
    public static final class string {
        public static final int adjust_brightness=0x7f040001;
        public static final int app_label=0x7f040000;
        public static final int location_check=0x7f040003;
        public static final int settings=0x7f040002;
    }
    public static final class array {
        public static final int location_check_array=0x7f050000;
    }
    public static final class style {
        public static final int NotificationWindowTitle=0x7f060002;
        public static final int SeekbarButton=0x7f060003;
        public static final int TextButton=0x7f060004;
        public static final int TextLabel=0x7f060005;
        public static final int Theme_Notification=0x7f060001;
        public static final int Theme_Transparent=0x7f060000;
    }
}
