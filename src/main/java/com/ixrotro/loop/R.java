package com.ixrotro.loop;

public final class R {
    public static final class anim {
        public static final int fade_out=0x7f040000;
        public static final int pop_fade_in=0x7f040001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int use_activity=0x7f080000;
        public static final int use_provider=0x7f080001;
    }
    public static final class color {
        public static final int abc_search_url_text_normal=0x7f090000;
        public static final int abc_search_url_text_pressed=0x7f090001;
        public static final int bg_item_selected=0x7f090002;
        public static final int btn_cover=0x7f090003;
        public static final int color_black_20=0x7f090004;
        public static final int color_blue_20=0x7f090005;
        public static final int color_grid_divider=0x7f090006;
        public static final int color_king_pink=0x7f090007;
        public static final int color_minibar_pressed=0x7f090008;
        public static final int color_transparent=0x7f090009;
        public static final int color_white_100=0x7f09000a;
        public static final int color_white_20=0x7f09000b;
        public static final int color_white_95=0x7f09000c;
        public static final int divider=0x7f09000d;
        public static final int listview_selector_background=0x7f09000e;
        public static final int sk_app_main=0x7f09000f;
        public static final int sk_color_838383=0x7f090010;
        public static final int sk_color_dividing_line=0x7f090011;
        public static final int sk_color_online_search_line_color=0x7f090012;
        public static final int sk_list_tow_line_1st_nor=0x7f090013;
        public static final int sk_small_btn_text=0x7f090014;
        public static final int sk_title_bar_background=0x7f090015;
        public static final int sk_ui_mini_bar_info=0x7f090016;
        public static final int sk_ui_mini_bar_progress=0x7f090017;
        public static final int sk_ui_mini_bar_title=0x7f090018;
        public static final int sk_window_bg_color=0x7f090019;
        public static final int white=0x7f09001a;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int dialog_buttom_horizontal_margin=0x7f060002;
        public static final int dialog_buttom_horizontal_padding=0x7f060003;
        public static final int dialog_buttom_vertical_margin=0x7f060004;
        public static final int dialog_buttom_vertical_padding=0x7f060005;
        public static final int dialog_left_right_margin=0x7f060006;
        public static final int dialog_padding=0x7f060007;
        public static final int king_rank_button_height=0x7f060008;
        public static final int king_rank_button_width=0x7f060009;
        public static final int layout_padding_left=0x7f06000a;
        public static final int layout_padding_right=0x7f06000b;
        public static final int list_item_padding=0x7f06000c;
        public static final int listview_head_padding=0x7f06000d;
        public static final int playerview_seekbar_line_height=0x7f06000e;
        public static final int playerview_seekbar_offset=0x7f06000f;
        public static final int playerview_seekbar_padding=0x7f060010;
        public static final int ui_mini_bar_height=0x7f060011;
        public static final int ui_mini_bar_info=0x7f060012;
        public static final int ui_mini_bar_prgoress=0x7f060013;
        public static final int ui_mini_bar_title=0x7f060014;
    }
    public static final class drawable {
        public static final int bg_btn_fill_width_pressed=0x7f020000;
        public static final int bg_btn_fill_width_selected=0x7f020001;
        public static final int bg_dialog_btn=0x7f020002;
        public static final int bg_item_default=0x7f020003;
        public static final int bt_dialog_textcolor_selector=0x7f020004;
        public static final int bt_list_button_roundplay_press=0x7f020005;
        public static final int bt_list_order_normal=0x7f020006;
        public static final int bt_list_order_press=0x7f020007;
        public static final int bt_list_random_press=0x7f020008;
        public static final int bt_list_roundsingle_press=0x7f020009;
        public static final int bt_minibar_next_normal=0x7f02000a;
        public static final int bt_minibar_pause_normal=0x7f02000b;
        public static final int bt_minibar_play_normal=0x7f02000c;
        public static final int bt_minibar_playinglist_normal=0x7f02000d;
        public static final int bt_playpage_button_volumecontrol=0x7f02000e;
        public static final int btn_toggle_button_cache_off=0x7f02000f;
        public static final int btn_toggle_button_cache_on=0x7f020010;
        public static final int check_box_blue_selector=0x7f020011;
        public static final int ic_checkbox_blue_selected=0x7f020012;
        public static final int ic_checkbox_unselected=0x7f020013;
        public static final int ic_file=0x7f020014;
        public static final int ic_folder=0x7f020015;
        public static final int ic_launcher=0x7f020016;
        public static final int ic_lmp=0x7f020017;
        public static final int ic_music=0x7f020018;
        public static final int ic_ogg=0x7f020019;
        public static final int ic_provider=0x7f02001a;
        public static final int ic_thxml=0x7f02001b;
        public static final int icon_about=0x7f02001c;
        public static final int icon_clear=0x7f02001d;
        public static final int icon_exit=0x7f02001e;
        public static final int icon_save=0x7f02001f;
        public static final int local_listview_background=0x7f020020;
        public static final int loop=0x7f020021;
        public static final int minibar_press=0x7f020022;
        public static final int minibar_progress_dra=0x7f020023;
        public static final int nav_icon_return=0x7f020024;
        public static final int splash=0x7f020025;
        public static final int ui_mini_bar_progress_background=0x7f020026;
        public static final int ui_mini_bar_progress_progress=0x7f020027;
        public static final int ui_mini_bar_progress_second_progress=0x7f020028;
    }
    public static final class id {
        public static final int about=0x7f0c0008;
        public static final int action_settings=0x7f0c0045;
        public static final int addOnline=0x7f0c0005;
        public static final int bar_divider=0x7f0c0019;
        public static final int btn_title_left=0x7f0c003e;
        public static final int clear=0x7f0c0009;
        public static final int content=0x7f0c0002;
        public static final int dialog_common_button_choice=0x7f0c0036;
        public static final int dialog_common_cancel=0x7f0c0038;
        public static final int dialog_common_confirm=0x7f0c0037;
        public static final int dialog_layout=0x7f0c0026;
        public static final int exit=0x7f0c0007;
        public static final int focusView=0x7f0c0003;
        public static final int info_container=0x7f0c0040;
        public static final int inputCustom=0x7f0c003a;
        public static final int inputNameLayout=0x7f0c0039;
        public static final int inputPcm=0x7f0c002b;
        public static final int inputPcmLayout=0x7f0c002a;
        public static final int inputSecond=0x7f0c0031;
        public static final int inputSecondLayout=0x7f0c0030;
        public static final int introduce=0x7f0c0000;
        public static final int item_title=0x7f0c0043;
        public static final int item_title_area=0x7f0c0042;
        public static final int limit=0x7f0c0014;
        public static final int limitLoop=0x7f0c0015;
        public static final int listContainer=0x7f0c0025;
        public static final int listName=0x7f0c000d;
        public static final int listNameLayout=0x7f0c000c;
        public static final int loopCount=0x7f0c0017;
        public static final int loopIcon=0x7f0c0044;
        public static final int loopZone=0x7f0c0011;
        public static final int mb_container=0x7f0c001a;
        public static final int mb_control_container=0x7f0c001e;
        public static final int mb_root=0x7f0c0018;
        public static final int mb_text_trackname_version=0x7f0c001c;
        public static final int name=0x7f0c001b;
        public static final int nameText=0x7f0c003b;
        public static final int next=0x7f0c0021;
        public static final int noChange=0x7f0c0029;
        public static final int noChangeLayout=0x7f0c0028;
        public static final int oggLoopSwitch=0x7f0c0010;
        public static final int oggLoopTitle=0x7f0c000f;
        public static final int openfile=0x7f0c001f;
        public static final int path_text=0x7f0c0001;
        public static final int pcmLayout=0x7f0c002d;
        public static final int pcmLength=0x7f0c002f;
        public static final int pcmStart=0x7f0c002e;
        public static final int pcmText=0x7f0c002c;
        public static final int playListName=0x7f0c0006;
        public static final int playMode=0x7f0c000b;
        public static final int progressContainer=0x7f0c0024;
        public static final int progress_seekbar=0x7f0c0022;
        public static final int progress_text=0x7f0c001d;
        public static final int save=0x7f0c000a;
        public static final int secondLayout=0x7f0c0033;
        public static final int secondLength=0x7f0c0035;
        public static final int secondStart=0x7f0c0034;
        public static final int secondText=0x7f0c0032;
        public static final int sk_imageview=0x7f0c003d;
        public static final int sk_togglebutton=0x7f0c003c;
        public static final int song_list=0x7f0c000e;
        public static final int start=0x7f0c0020;
        public static final int title=0x7f0c0027;
        public static final int tvLoopCount=0x7f0c0016;
        public static final int tv_fileinfo=0x7f0c0023;
        public static final int tv_top_title=0x7f0c003f;
        public static final int typeIcon=0x7f0c0041;
        public static final int unlimit=0x7f0c0012;
        public static final int unlimitLoop=0x7f0c0013;
        public static final int url=0x7f0c0004;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_file_chooser=0x7f030001;
        public static final int activity_play_list=0x7f030002;
        public static final int activity_splash=0x7f030003;
        public static final int file=0x7f030004;
        public static final int file_check=0x7f030005;
        public static final int fragment_container=0x7f030006;
        public static final int layout_dialog_loop_info=0x7f030007;
        public static final int layout_dialog_name=0x7f030008;
        public static final int layout_dialog_save=0x7f030009;
        public static final int skin_toggle_button=0x7f03000a;
        public static final int title_bar=0x7f03000b;
        public static final int ui_detail_music_item=0x7f03000c;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class string {
        public static final int about_introduce=0x7f0a0000;
        public static final int action_settings=0x7f0a0001;
        public static final int app_name=0x7f0a0002;
        public static final int app_version=0x7f0a0003;
        public static final int empty_directory=0x7f0a0004;
        public static final int error_0=0x7f0a0005;
        public static final int error_01=0x7f0a0006;
        public static final int error_1=0x7f0a0007;
        public static final int error_14=0x7f0a0008;
        public static final int error_18=0x7f0a0009;
        public static final int error_19=0x7f0a000a;
        public static final int error_2=0x7f0a000b;
        public static final int error_20=0x7f0a000c;
        public static final int error_2000=0x7f0a000d;
        public static final int error_21=0x7f0a000e;
        public static final int error_22=0x7f0a000f;
        public static final int error_23=0x7f0a0010;
        public static final int error_24=0x7f0a0011;
        public static final int error_25=0x7f0a0012;
        public static final int error_27=0x7f0a0013;
        public static final int error_29=0x7f0a0014;
        public static final int error_3=0x7f0a0015;
        public static final int error_31=0x7f0a0016;
        public static final int error_32=0x7f0a0017;
        public static final int error_33=0x7f0a0018;
        public static final int error_34=0x7f0a0019;
        public static final int error_37=0x7f0a001a;
        public static final int error_38=0x7f0a001b;
        public static final int error_39=0x7f0a001c;
        public static final int error_4=0x7f0a001d;
        public static final int error_40=0x7f0a001e;
        public static final int error_41=0x7f0a001f;
        public static final int error_42=0x7f0a0020;
        public static final int error_43=0x7f0a0021;
        public static final int error_44=0x7f0a0022;
        public static final int error_45=0x7f0a0023;
        public static final int error_46=0x7f0a0024;
        public static final int error_5=0x7f0a0025;
        public static final int error_6=0x7f0a0026;
        public static final int error_7=0x7f0a0027;
        public static final int error_8=0x7f0a0028;
        public static final int error_9=0x7f0a0029;
        public static final int error_selecting_file=0x7f0a002a;
        public static final int internal_storage=0x7f0a002b;
        public static final int select_files=0x7f0a002c;
        public static final int storage_removed=0x7f0a002d;
        public static final int version=0x7f0a002e;
    }
    public static final class style {
        public static final int AnimationWindowFade=0x7f070001;
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070002;
        public static final int CenterDialog=0x7f070003;
        public static final int CenterDialogLayout=0x7f070004;
        public static final int DialogButtonNormal=0x7f070005;
        public static final int DialogWithOutAnimation=0x7f070006;
        public static final int NoTitle=0x7f070007;
        public static final int Splash=0x7f070008;
        public static final int fileChooserName=0x7f070009;
    }
    public static final class xml {
        public static final int mimetypes=0x7f050000;
    }
}
