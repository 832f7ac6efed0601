/*
 * Declares named int constants, gathered in the nested StringIds class. Neither class holds state
 * or has methods, and every value is fixed once StringIds is initialized.
 */
package net.galnoren.android;

public final class Resources2 {

    /**
     * Holds only static final ints, read by name. All but two have constant initializers, so they
     * are compile-time constants usable as switch case labels and in annotations.
     */
    public static final class StringIds {
        public static final int label_ok = 2131690089;
        public static final int label_yes = 2131690262;
        public static final int label_no = 2131690081;
        public static final int label_cancel = 2131689917;
        public static final int error_out_of_memory = 2131689706;
        public static final int info_not_implemented = 2131689788;
        public static final int dialog_confirm_install_tweecha = 2131689649;
        public static final int dialog_confirm_install_theme = 2131689647;
        public static final int dialog_title_alert = 2131689668;
        public static final int dialog_title_confirm = 2131689669;
        public static final int dialog_title_error = 2131689670;
        public static final int dialog_title_information = 2131689671;
        public static final int dialog_title_progress = 2131689672;

        /**
         * Blank final with no initializer here. Java requires the static block below to assign it
         * exactly once during class initialization.
         */
        public static final int confirm_install_app;

        public static final int error_file_not_found;
        static {
            confirm_install_app = 2131689628;
            error_file_not_found = 2131689701;
        };

        public static final int app_name = 2131689530;
        public static final int twitter_official_app = 2131690475;
        /**
         * The abc_ constants from here to abc_toolbar_collapse_description have consecutive
         * values, rising by one per line from 2131689492 to 2131689520.
         */
        public static final int abc_action_bar_home_description = 2131689492;
        public static final int abc_action_bar_up_description = 2131689493;
        public static final int abc_action_menu_overflow_description = 2131689494;
        public static final int abc_action_mode_done = 2131689495;
        public static final int abc_activity_chooser_view_see_all = 2131689496;
        public static final int abc_activitychooserview_choose_application = 2131689497;
        public static final int abc_capital_off = 2131689498;
        public static final int abc_capital_on = 2131689499;
        public static final int abc_font_family_body_1_material = 2131689500;
        public static final int abc_font_family_body_2_material = 2131689501;
        public static final int abc_font_family_button_material = 2131689502;
        public static final int abc_font_family_caption_material = 2131689503;
        public static final int abc_font_family_display_1_material = 2131689504;
        public static final int abc_font_family_display_2_material = 2131689505;
        public static final int abc_font_family_display_3_material = 2131689506;
        public static final int abc_font_family_display_4_material = 2131689507;
        public static final int abc_font_family_headline_material = 2131689508;
        public static final int abc_font_family_menu_material = 2131689509;
        public static final int abc_font_family_subhead_material = 2131689510;
        public static final int abc_font_family_title_material = 2131689511;
        public static final int abc_search_hint = 2131689512;
        public static final int abc_searchview_description_clear = 2131689513;
        public static final int abc_searchview_description_query = 2131689514;
        public static final int abc_searchview_description_search = 2131689515;
        public static final int abc_searchview_description_submit = 2131689516;
        public static final int abc_searchview_description_voice = 2131689517;
        public static final int abc_shareactionprovider_share_with = 2131689518;
        public static final int abc_shareactionprovider_share_with_application = 2131689519;
        public static final int abc_toolbar_collapse_description = 2131689520;
        /**
         * These two values stand apart from the consecutive run above.
         */
        public static final int search_menu_title = 2131690379;
        public static final int status_bar_notification_info_overflow = 2131690394;
    }
}
