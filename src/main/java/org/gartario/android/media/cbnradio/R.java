package org.gartario.android.media.cbnradio;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040001;
        public static final int blue=0x7f040002;
        public static final int darkgrey=0x7f040004;
        public static final int darkorange=0x7f040006;
        public static final int lightblack=0x7f040005;
        public static final int orange=0x7f040007;
        public static final int red=0x7f040003;
        public static final int white=0x7f040000;
    }
    public static final class drawable {
        public static final int about_en=0x7f020000;
        public static final int about_pt=0x7f020001;
        public static final int banner=0x7f020002;
        public static final int barra_cbn=0x7f020003;
        public static final int barra_cbn_320=0x7f020004;
        public static final int bg_subtitle=0x7f020005;
        public static final int blue=0x7f020015;
        public static final int botao_top_back_barra=0x7f020006;
        public static final int face=0x7f020007;
        public static final int goto_right=0x7f020008;
        public static final int green=0x7f020016;
        public static final int icon=0x7f020009;
        public static final int icon_about_iphone=0x7f02000a;
        public static final int icone_podcast=0x7f02000b;
        public static final int icone_radios=0x7f02000c;
        public static final int pause=0x7f02000d;
        public static final int play=0x7f02000e;
        public static final int player_btn_vol=0x7f02000f;
        public static final int player_btnleft_bg=0x7f020010;
        public static final int player_slide_bar=0x7f020011;
        public static final int player_vol_bg=0x7f020012;
        public static final int red=0x7f020014;
        public static final int screen_background_black=0x7f020018;
        public static final int tela_abertura_cbn=0x7f020013;
        public static final int translucent_background=0x7f020019;
        public static final int transparent_background=0x7f02001a;
        public static final int yellow=0x7f020017;
    }
    public static final class id {
        public static final int btnBack=0x7f080002;
        public static final int btnPlayerPlay=0x7f080009;
        public static final int btnPlayerStop=0x7f080008;
        public static final int imgAdBanner=0x7f08000b;
        public static final int imgLoadBanner=0x7f080017;
        public static final int imgProgram=0x7f080011;
        public static final int item_icon=0x7f080001;
        public static final int item_text=0x7f080000;
        public static final int podcastList=0x7f08000d;
        public static final int podcastList1=0x7f08000e;
        public static final int podcastList2=0x7f08000f;
        public static final int podcastText=0x7f080004;
        public static final int quit=0x7f080018;
        public static final int radioList=0x7f080016;
        public static final int seekBar=0x7f08000a;
        public static final int txt1=0x7f080005;
        public static final int txt2=0x7f080006;
        public static final int txt3=0x7f080007;
        public static final int txtCurrPodcast=0x7f080003;
        public static final int txtCurrRadio=0x7f080010;
        public static final int txtPodcasts=0x7f08000c;
        public static final int txtProgramAuthor=0x7f080013;
        public static final int txtProgramTime=0x7f080014;
        public static final int txtProgramTitle=0x7f080012;
        public static final int txtRadios=0x7f080015;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int customtabshape=0x7f030001;
        public static final int list_item_pictxt=0x7f030002;
        public static final int main=0x7f030003;
        public static final int podcast_activity=0x7f030004;
        public static final int podcasts=0x7f030005;
        public static final int podcasts_menu1=0x7f030006;
        public static final int podcasts_menu2=0x7f030007;
        public static final int radio_activity=0x7f030008;
        public static final int radios=0x7f030009;
        public static final int selectedtabshape=0x7f03000a;
        public static final int selecttabbackground=0x7f03000b;
        public static final int splash1=0x7f03000c;
        public static final int splash2=0x7f03000d;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
    }
    public static final class string {
        public static final int RingingPhoneData=0x7f050006;
        public static final int app_name=0x7f050000;
        public static final int player_running=0x7f050004;
        public static final int player_service_label=0x7f050005;
        public static final int player_stopped=0x7f050003;
        public static final int podcasts_en=0x7f050002;
        public static final int radios_en=0x7f050001;
    }
    public static final class style {
        public static final int Theme=0x7f060000;
        public static final int TextAppearance_Theme_PlainText=0x7f060005;
        public static final int Theme_PlainText=0x7f060001;
        public static final int Theme_Translucent=0x7f060003;
        public static final int Theme_Transparent=0x7f060004;
        public static final int Theme_Wallpaper=0x7f060002;
    }
}
