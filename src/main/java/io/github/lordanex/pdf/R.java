package io.github.lordanex.pdf;

public final class R {
    public static final class string {
        public static final int scan_app = 2130968576;
    }

    public static final class mipmap {
        public static final int ic_ps_scan_app = 2130903040;
    }

    public static final class drawable {
        public static final int ic_pdf_addtext = 2130837504;
        public static final int ic_pdf_compress = 2130837505;
        public static final int ic_pdf_docx2pdf = 2130837506;
        public static final int ic_pdf_doodle = 2130837507;
        public static final int ic_pdf_idcard = 2130837508;
        public static final int ic_pdf_img2pdf = 2130837509;
        public static final int ic_pdf_import = 2130837510;
        public static final int ic_pdf_lock = 2130837511;
        public static final int ic_pdf_merge = 2130837512;
        public static final int ic_pdf_more = 2130837513;
        public static final int ic_pdf_nav_files = 2130837514;
        public static final int ic_pdf_nav_home = 2130837515;
        public static final int ic_pdf_pdf2jpg = 2130837516;
        public static final int ic_pdf_pdf2ppt = 2130837517;
        public static final int ic_pdf_pdf2word = 2130837518;
        public static final int ic_pdf_pen = 2130837519;
        public static final int ic_pdf_ppt2pdf = 2130837520;
        public static final int ic_pdf_print = 2130837521;
        public static final int ic_pdf_scan = 2130837522;
        public static final int ic_pdf_select = 2130837523;
        public static final int ic_pdf_settings = 2130837524;
        public static final int ic_pdf_sign = 2130837525;
        public static final int ic_pdf_signline = 2130837526;
        public static final int ic_pdf_sort = 2130837527;
        public static final int ic_pdf_text = 2130837528;
        public static final int ic_pdf_undo = 2130837529;
        public static final int ic_pdf_unlock = 2130837530;
        public static final int ic_ps_scan_app_bg = 2130837531;
        public static final int ic_ps_scan_app_fg = 2130837532;
        public static final int ic_ps_scan_app_mono = 2130837533;
    }

    public static final class attr {}
}
