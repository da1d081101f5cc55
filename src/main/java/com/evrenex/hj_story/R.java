package com.evrenex.hj_story;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black_filled=0x7f040002;
        public static final int black_half_trans=0x7f040003;
        public static final int black_trans=0x7f040000;
        public static final int white=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f05000e;
        public static final int activity_vertical_margin=0x7f05000f;
        public static final int bottom_button_margin=0x7f050010;
        public static final int bottom_button_padding=0x7f050011;
        public static final int half_dp=0x7f050008;
        public static final int large_width=0x7f050000;
        public static final int remove_ad_margin=0x7f05000d;
        public static final int sharebutton_pad=0x7f050009;
        public static final int tail_font_size=0x7f05000b;
        public static final int thumbnail_tail_margin=0x7f050007;
        public static final int thumbnail_text_size=0x7f050005;
        public static final int thumbnail_title_top_margin=0x7f050006;
        public static final int title_date_padding=0x7f050004;
        public static final int title_date_right_margin=0x7f050002;
        public static final int title_date_size=0x7f050001;
        public static final int title_title_size=0x7f050003;
        public static final int tutorial_margin=0x7f05000c;
        public static final int zero_dp=0x7f05000a;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int about2=0x7f020001;
        public static final int about3=0x7f020002;
        public static final int archive=0x7f020003;
        public static final int cache_cleared=0x7f020004;
        public static final int edit=0x7f020005;
        public static final int extra=0x7f020006;
        public static final int fav=0x7f020007;
        public static final int fav_off=0x7f020008;
        public static final int fav_on=0x7f020009;
        public static final int home=0x7f02000a;
        public static final int iab_button_99cents=0x7f02000b;
        public static final int iab_button_buynow=0x7f02000c;
        public static final int iab_button_nothanks=0x7f02000d;
        public static final int iab_button_thankyou=0x7f02000e;
        public static final int ic_action_search=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int imagepack_desc_sample=0x7f020011;
        public static final int lock_200x200=0x7f020012;
        public static final int remove_ad=0x7f020013;
        public static final int sample_image=0x7f020014;
        public static final int sample_thumb=0x7f020015;
        public static final int share=0x7f020016;
        public static final int splash=0x7f020017;
        public static final int thanks=0x7f020018;
        public static final int title_left=0x7f020019;
        public static final int title_right=0x7f02001a;
        public static final int tutorial_bar=0x7f02001b;
        public static final int tutorial_customize=0x7f02001c;
        public static final int tutorial_fav=0x7f02001d;
        public static final int tutorial_share=0x7f02001e;
        public static final int tutorial_tap=0x7f02001f;
        public static final int tutorial_title=0x7f020020;
        public static final int ui_main_botmenu_archive_off_140x110=0x7f020021;
        public static final int ui_main_botmenu_archive_on_140x110=0x7f020022;
        public static final int ui_main_botmenu_bg_110x640=0x7f020023;
        public static final int ui_main_botmenu_fav_off_140x110=0x7f020024;
        public static final int ui_main_botmenu_fav_on_140x110=0x7f020025;
        public static final int ui_main_botmenu_home_off_140x110=0x7f020026;
        public static final int ui_main_botmenu_home_on_140x110=0x7f020027;
        public static final int ui_main_botmenu_setting_off_140x110=0x7f020028;
        public static final int ui_main_botmenu_setting_on_140x110=0x7f020029;
        public static final int ui_main_thumbnail_selector=0x7f02002a;
        public static final int ui_main_thumbnailframe_200x200=0x7f02002b;
        public static final int ui_main_thumbnailframe_gold_200x200=0x7f02002c;
        public static final int ui_main_toptitlebar_50x640=0x7f02002d;
        public static final int ui_main_widetab=0x7f02002e;
        public static final int ui_main_widetab_640x44=0x7f02002f;
        public static final int ui_main_widetab_gold_640x44=0x7f020030;
        public static final int ui_main_widetab_gold_left=0x7f020031;
        public static final int ui_main_widetab_gold_right=0x7f020032;
        public static final int ui_main_widetab_left=0x7f020033;
        public static final int ui_main_widetab_right=0x7f020034;
        public static final int ui_setting_about=0x7f020035;
        public static final int ui_setting_bg=0x7f020036;
        public static final int ui_setting_clear_cache=0x7f020037;
        public static final int ui_setting_comingsoon_200x200=0x7f020038;
        public static final int ui_setting_imagebackframe_200x250=0x7f020039;
        public static final int ui_setting_imagepackpurchase_header=0x7f02003a;
        public static final int ui_setting_othersheader=0x7f02003b;
        public static final int ui_setting_removead_message_50x640=0x7f02003c;
        public static final int ui_setting_sync=0x7f02003d;
        public static final int ui_setting_thanks=0x7f02003e;
        public static final int ui_setting_tutorial=0x7f02003f;
        public static final int white=0x7f020040;
    }
    public static final class id {
        public static final int LockIcon=0x7f09002a;
        public static final int action_settings=0x7f09003f;
        public static final int archiveButton=0x7f09000a;
        public static final int button1=0x7f090032;
        public static final int buttonAbout=0x7f090011;
        public static final int buttonCacheCleared=0x7f09000d;
        public static final int buttonClearCache=0x7f090014;
        public static final int buttonEditMessage=0x7f09001e;
        public static final int buttonFav=0x7f09001c;
        public static final int buttonRemoveAD=0x7f09001d;
        public static final int buttonShare=0x7f09001a;
        public static final int buttonThanks=0x7f090012;
        public static final int buttonTutorial=0x7f090013;
        public static final int button_buy=0x7f09003a;
        public static final int button_cancel=0x7f090039;
        public static final int contentsView=0x7f090006;
        public static final int contentsViewParent=0x7f090005;
        public static final int date=0x7f090023;
        public static final int desc=0x7f090001;
        public static final int email=0x7f090003;
        public static final int extraButton=0x7f09000b;
        public static final int extraview=0x7f090007;
        public static final int facebook=0x7f090002;
        public static final int favButton=0x7f090009;
        public static final int frameFav=0x7f09001b;
        public static final int frameShare=0x7f090018;
        public static final int frame_left=0x7f09003b;
        public static final int frame_right=0x7f09003d;
        public static final int header=0x7f09000e;
        public static final int header2=0x7f090010;
        public static final int homeButton=0x7f090008;
        public static final int imageBG=0x7f09002b;
        public static final int imageInfo=0x7f090025;
        public static final int imageInfoDate=0x7f090030;
        public static final int imageInfoDesc=0x7f090031;
        public static final int imageInfoScrollView=0x7f09002e;
        public static final int imageInfoTitle=0x7f09002f;
        public static final int imageView=0x7f090017;
        public static final int imageView1=0x7f09000c;
        public static final int imageView2=0x7f090036;
        public static final int imageViewParent=0x7f090016;
        public static final int inputText=0x7f09001f;
        public static final int linearLayout1=0x7f090038;
        public static final int margin=0x7f090019;
        public static final int menu_settings=0x7f09003e;
        public static final int name=0x7f09003c;
        public static final int price=0x7f090033;
        public static final int priceFrame=0x7f090035;
        public static final int priceLabel=0x7f090037;
        public static final int productImageView=0x7f090034;
        public static final int progressBar=0x7f09002d;
        public static final int rootAll=0x7f090004;
        public static final int scrollTarget=0x7f090015;
        public static final int scrollView1=0x7f090000;
        public static final int selector=0x7f09002c;
        public static final int thumbnailBarContents=0x7f090024;
        public static final int thumbnailBarContentsScrollView=0x7f09000f;
        public static final int thumbnailBarScrollGroup=0x7f090020;
        public static final int title=0x7f090022;
        public static final int titleBar=0x7f090021;
        public static final int tutorialBG=0x7f090026;
        public static final int tutorialFav=0x7f090028;
        public static final int tutorialShare=0x7f090027;
        public static final int tutorialTap=0x7f090029;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_splash=0x7f030002;
        public static final int cache_cleared=0x7f030003;
        public static final int extraview=0x7f030004;
        public static final int image_view_with_thumbnailbars=0x7f030005;
        public static final int imagecell=0x7f030006;
        public static final int imageinfo=0x7f030007;
        public static final int productimagecell=0x7f030008;
        public static final int productinfo=0x7f030009;
        public static final int thanks=0x7f03000a;
        public static final int thumbnailbar_tail=0x7f03000b;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
        public static final int splash=0x7f080001;
    }
    public static final class string {
        public static final int action_settings=0x7f06000c;
        public static final int app_name=0x7f060000;
        public static final int empty=0x7f060008;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int sample_date=0x7f060009;
        public static final int sample_title=0x7f06000a;
        public static final int tab_archive=0x7f060006;
        public static final int tab_extra=0x7f060007;
        public static final int tab_fav=0x7f060005;
        public static final int tab_home=0x7f060004;
        public static final int title_activity_main=0x7f060003;
        public static final int title_activity_splash=0x7f06000b;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
