package com.torridex.app;

/**
 * 自动生成的资源类
 */
public final class R {
    private R() {}
    
    public static final class color {
        public static int ic_launcher_background = 0x7f060079;
        private color() {}
    }
    
    public static final class drawable {
        public static int ic_back_white = 0x7f0800ee;
        public static int ic_check_circle_green = 0x7f0800f5;
        public static int ic_disappear = 0x7f0800f8;
        public static int ic_download = 0x7f0800f9;
        public static int ic_edit = 0x7f0800fa;
        public static int ic_edit_button = 0x7f0800fb;
        public static int ic_edit_white = 0x7f0800fc;
        public static int ic_launcher_background = 0x7f0800fe;
        public static int ic_launcher_foreground = 0x7f0800ff;
        public static int ic_motion_imitate = 0x7f080103;
        public static int ic_video_generate = 0x7f080109;
        public static int ic_wechat_download = 0x7f08010a;
        public static int img_21 = 0x7f08010c;
        public static int splash = 0x7f080156;
        public static int splash_screen = 0x7f080157;
        private drawable() {}
    }
    
    public static final class id {
        public static int splash_image = 0x7f0a01b8;
        private id() {}
    }
    
    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_splash = 0x7f0d001d;
        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_monochrome = 0x7f0f0003;
        public static int ic_launcher_round = 0x7f0f0004;
        private mipmap() {}
    }
    
    public static final class string {
        public static int app_name = 0x7f12001f;
        public static int custom_url_scheme = 0x7f120045;
        public static int package_name = 0x7f1200eb;
        public static int title_activity_main = 0x7f1200f8;
        private string() {}
    }
    
    public static final class style {
        public static int AppTheme = 0x7f13000b;
        public static int AppTheme_NoActionBar = 0x7f13000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f13000d;
        private style() {}
    }
    
    public static final class xml {
        public static int config = 0x7f150001;
        public static int file_paths = 0x7f150002;
        public static int network_security_config = 0x7f150004;
        private xml() {}
    }
}
