/*
 * Defines int constants, each a key for one text resource, grouped into connection and MTU
 * messages, file and OTA-config load results, OTA progress and error messages, a block prefixed
 * abc_, and a few app-level entries. All fields are static final int literals, so Java inlines
 * them as compile-time constants into any class that reads them; a changed value reaches such a
 * class only once that class is recompiled too. No two constants share a value.
 */
package app.res;

/** String resource ids. */
public final class StringIds {

	/**
	 * Connection and MTU messages: values rise with declaration order through this whole first
	 * block but skip some numbers, for example none equals 2131492931, so they do not form a dense
	 * run.
	 */
	public static final int config_mtu_failed = 2131492928;

	public static final int config_mtu_successfully = 2131492929;

	public static final int configing_mtu = 2131492930;

	public static final int connect_failed = 2131492932;

	public static final int connect_reconnect_try = 2131492933;

	public static final int connected = 2131492934;

	public static final int connecting_device = 2131492935;

	public static final int disconnected = 2131492941;

	public static final int discover_services_error = 2131492942;

	/**
	 * Load results come in failed/successfully pairs with the failed entry one below its
	 * successful partner, e.g. load_file_failed 2131492960 and load_file_successfully 2131492961.
	 */
	public static final int load_file_failed = 2131492960;

	public static final int load_file_successfully = 2131492961;

	public static final int load_ota_config_failed = 2131492962;

	public static final int load_ota_config_successfully = 2131492963;

	/**
	 * OTA messages continue the rising order of the first block up to 2131492989; that block as a
	 * whole sits above every abc_ value.
	 */
	public static final int old_ota_profile = 2131492981;

	public static final int ota_config_failed = 2131492984;

	public static final int ota_config_time_out = 2131492985;

	public static final int ota_error_service_uuid = 2131492986;

	public static final int ota_ing = 2131492988;

	public static final int ota_time_out = 2131492989;

	/**
	 * The abc_ block is one unbroken run from 2131492864 to 2131492902, each entry one above the
	 * one before, though it is declared after the higher-valued first block.
	 */
	public static final int abc_action_bar_home_description = 2131492864;

	public static final int abc_action_bar_up_description = 2131492865;

	public static final int abc_action_menu_overflow_description = 2131492866;

	public static final int abc_action_mode_done = 2131492867;

	public static final int abc_activity_chooser_view_see_all = 2131492868;

	public static final int abc_activitychooserview_choose_application = 2131492869;

	public static final int abc_capital_off = 2131492870;

	public static final int abc_capital_on = 2131492871;

	public static final int abc_font_family_body_1_material = 2131492872;

	public static final int abc_font_family_body_2_material = 2131492873;

	public static final int abc_font_family_button_material = 2131492874;

	public static final int abc_font_family_caption_material = 2131492875;

	public static final int abc_font_family_display_1_material = 2131492876;

	public static final int abc_font_family_display_2_material = 2131492877;

	public static final int abc_font_family_display_3_material = 2131492878;

	public static final int abc_font_family_display_4_material = 2131492879;

	public static final int abc_font_family_headline_material = 2131492880;

	public static final int abc_font_family_menu_material = 2131492881;

	public static final int abc_font_family_subhead_material = 2131492882;

	public static final int abc_font_family_title_material = 2131492883;

	public static final int abc_menu_alt_shortcut_label = 2131492884;

	public static final int abc_menu_ctrl_shortcut_label = 2131492885;

	public static final int abc_menu_delete_shortcut_label = 2131492886;

	public static final int abc_menu_enter_shortcut_label = 2131492887;

	public static final int abc_menu_function_shortcut_label = 2131492888;

	public static final int abc_menu_meta_shortcut_label = 2131492889;

	public static final int abc_menu_shift_shortcut_label = 2131492890;

	public static final int abc_menu_space_shortcut_label = 2131492891;

	public static final int abc_menu_sym_shortcut_label = 2131492892;

	public static final int abc_prepend_shortcut_label = 2131492893;

	public static final int abc_search_hint = 2131492894;

	public static final int abc_searchview_description_clear = 2131492895;

	public static final int abc_searchview_description_query = 2131492896;

	public static final int abc_searchview_description_search = 2131492897;

	public static final int abc_searchview_description_submit = 2131492898;

	public static final int abc_searchview_description_voice = 2131492899;

	public static final int abc_shareactionprovider_share_with = 2131492900;

	public static final int abc_shareactionprovider_share_with_application = 2131492901;

	public static final int abc_toolbar_collapse_description = 2131492902;

	/**
	 * The last three entries fall outside both runs: app_name sits just past the abc_ block, and
	 * the final two are well above everything else.
	 */
	public static final int app_name = 2131492904;

	public static final int search_menu_title = 2131493014;

	public static final int status_bar_notification_info_overflow = 2131493019;
}
