/*
 * Compile-time int constants for string resource ids, grouped in the nested StringIds class so
 * they can be passed wherever an int resource id is expected. Each value is fixed in this source
 * rather than looked up at run time, so the numbers must be kept in step with the app's resources
 * by hand.
 */
package net.galnoren.android.model;

public final class ResourceIds {

    /**
     * Every field here is public static final int. All but one are initialised inline, which makes
     * them compile-time constants that the compiler copies into each class that reads them. After
     * changing a value here, those callers must be recompiled to see it.
     */
    public final static class StringIds {
        public final static int app_name = 2131689530;
        public final static int dialog_title_alert = 2131689668;
        public final static int dialog_title_confirm = 2131689669;
        public final static int dialog_title_error = 2131689670;
        public final static int dialog_title_information = 2131689671;
        public final static int dialog_title_progress = 2131689672;
        public final static int dialog_confirm_install_tweecha = 2131689649;
        public final static int dialog_confirm_install_theme = 2131689647;
        public final static int label_yes = 2131690262;
        public final static int label_no = 2131690081;
        public final static int label_ok = 2131690089;
        public final static int label_cancel = 2131689917;
        /**
         * Declared blank and assigned in the static block below. Unlike its neighbours, it is
         * therefore not a compile-time constant: it cannot be used as a switch case label, and
         * callers read it from this class at run time.
         */
        public final static int twitter_official_app;
        public final static int status_bar_notification_info_overflow = 2131690394;
        public final static int error_file_not_found = 2131689701;
        public final static int error_out_of_memory = 2131689706;
        public final static int info_not_implemented = 2131689788;

        public final static int search_menu_title = 2131690379;

        /**
         * This group runs in consecutive ascending values, one per name, from the first entry to
         * the last.
         */
        public final static int abc_action_bar_home_description = 2131689492;
        public final static int abc_action_bar_up_description = 2131689493;
        public final static int abc_action_menu_overflow_description = 2131689494;
        public final static int abc_action_mode_done = 2131689495;
        public final static int abc_activity_chooser_view_see_all = 2131689496;
        public final static int abc_activitychooserview_choose_application = 2131689497;
        public final static int abc_capital_off = 2131689498;
        public final static int abc_capital_on = 2131689499;
        public final static int abc_font_family_body_1_material = 2131689500;
        public final static int abc_font_family_body_2_material = 2131689501;
        public final static int abc_font_family_button_material = 2131689502;
        public final static int abc_font_family_caption_material = 2131689503;
        public final static int abc_font_family_display_1_material = 2131689504;
        public final static int abc_font_family_display_2_material = 2131689505;
        public final static int abc_font_family_display_3_material = 2131689506;
        public final static int abc_font_family_display_4_material = 2131689507;
        public final static int abc_font_family_headline_material = 2131689508;
        public final static int abc_font_family_menu_material = 2131689509;
        public final static int abc_font_family_subhead_material = 2131689510;
        public final static int abc_font_family_title_material = 2131689511;
        public final static int abc_search_hint = 2131689512;
        public final static int abc_searchview_description_clear = 2131689513;
        public final static int abc_searchview_description_query = 2131689514;
        public final static int abc_searchview_description_search = 2131689515;
        public final static int abc_searchview_description_submit = 2131689516;
        public final static int abc_searchview_description_voice = 2131689517;
        public final static int abc_shareactionprovider_share_with = 2131689518;
        public final static int abc_shareactionprovider_share_with_application = 2131689519;
        public final static int abc_toolbar_collapse_description = 2131689520;
        public final static int confirm_install_app = 2131689628;

        static {
            // A blank static final field must be assigned exactly once in a static initializer.
            // Removing or duplicating this assignment is a compile error.
            twitter_official_app = 2131690475;
        }
    }
}
