package com.torbenix.unisdk.gamesec;

public final class R {
    private R(){}

    public final static class xml {
        public static final int sg_apk_path = 0x7f100005;
    }
    public final static class string {
        public static final int app_name = 0x7f0d001b;
        public static final int sg_app_store_not_exist = 0x7f0d008e;
        public static final int sg_app_store_select = 0x7f0d008f;
        public static final int sg_dialog_ok = 0x7f0d0090;
        public static final int sg_permission_failed = 0x7f0d0091;
    }
    public final static class drawable {
        public static final int sg_rounded_top = 0x7f0600f5;
    }
    public final static class anim{
        public static final int sg_bottom_slide_in = 0x7f010023;
        public static final int sg_bottom_slide_out = 0x7f010024;
    }
}
