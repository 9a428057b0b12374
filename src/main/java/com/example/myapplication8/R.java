package com.example.myapplication8;

public final class R {
    private R() {}

    public static final class color { public static int black = 2130837506, white = 2130837518, purple_200 = 2130837511, purple_500 = 2130837512, purple_700 = 2130837513, teal_200 = 2130837514, teal_700 = 2130837515; private color() {} }
    public static final class drawable { public static int ic_launcher_background = 2130968583, ic_launcher_foreground = 2130968584; private drawable() {} }
    public static final class mipmap { public static int ic_launcher = 2131230720, ic_launcher_round = 2131230721; private mipmap() {} }
    public static final class string { public static int app_name = 2131296257; private string() {} }
    public static final class style { public static int Theme_MyApplication8 = 2131361802; private style() {} }
    public static final class xml { public static int backup_rules = 2131492864, data_extraction_rules = 2131492865, file_paths = 2131492866; private xml() {} }
}
