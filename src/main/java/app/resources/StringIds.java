/*
 * Holds int identifiers for strings as public static final fields, in name order with values that
 * rise in that same order. Most are inline compile-time constants that are copied into readers,
 * while the two mr_controller group fields are blank finals set in the closing static block and so
 * are read from this class at run time.
 */
package app.resources;

public final class StringIds {
  /**
   * Starts 29 consecutive values, 2131623936 through 2131623964, one per abc_ name in declaration
   * order.
   */
  public static final int abc_action_bar_home_description = 2131623936;

  public static final int abc_action_bar_up_description = 2131623937;

  public static final int abc_action_menu_overflow_description = 2131623938;

  public static final int abc_action_mode_done = 2131623939;

  public static final int abc_activity_chooser_view_see_all = 2131623940;

  public static final int abc_activitychooserview_choose_application = 2131623941;

  public static final int abc_capital_off = 2131623942;

  public static final int abc_capital_on = 2131623943;

  public static final int abc_font_family_body_1_material = 2131623944;

  public static final int abc_font_family_body_2_material = 2131623945;

  public static final int abc_font_family_button_material = 2131623946;

  public static final int abc_font_family_caption_material = 2131623947;

  public static final int abc_font_family_display_1_material = 2131623948;

  public static final int abc_font_family_display_2_material = 2131623949;

  public static final int abc_font_family_display_3_material = 2131623950;

  public static final int abc_font_family_display_4_material = 2131623951;

  public static final int abc_font_family_headline_material = 2131623952;

  public static final int abc_font_family_menu_material = 2131623953;

  public static final int abc_font_family_subhead_material = 2131623954;

  public static final int abc_font_family_title_material = 2131623955;

  public static final int abc_search_hint = 2131623956;

  public static final int abc_searchview_description_clear = 2131623957;

  public static final int abc_searchview_description_query = 2131623958;

  public static final int abc_searchview_description_search = 2131623959;

  public static final int abc_searchview_description_submit = 2131623960;

  public static final int abc_searchview_description_voice = 2131623961;

  public static final int abc_shareactionprovider_share_with = 2131623962;

  public static final int abc_shareactionprovider_share_with_application = 2131623963;

  public static final int abc_toolbar_collapse_description = 2131623964;

  /**
   * The numbers jump from 2131623964 to 2131623997, leaving 32 values between them without a name
   * here. From this point, 21 consecutive values run to 2131624017.
   */
  public static final int mr_button_content_description = 2131623997;

  public static final int mr_cast_button_connected = 2131623998;

  public static final int mr_cast_button_connecting = 2131623999;

  public static final int mr_cast_button_disconnected = 2131624000;

  public static final int mr_chooser_searching = 2131624001;

  public static final int mr_chooser_title = 2131624002;

  public static final int mr_controller_album_art = 2131624003;

  public static final int mr_controller_casting_screen = 2131624004;

  public static final int mr_controller_close_description = 2131624005;

  /**
   * A blank final given 2131624006 by the static block, between mr_controller_close_description at
   * 2131624005 and mr_controller_disconnect at 2131624007. Because it is not a constant
   * expression, it cannot serve as a switch case label.
   */
  public static final int mr_controller_collapse_group;

  public static final int mr_controller_disconnect = 2131624007;

  /**
   * Set to 2131624008 in the static block, so the numbers stay consecutive between
   * mr_controller_disconnect and mr_controller_no_info_available.
   */
  public static final int mr_controller_expand_group;

  public static final int mr_controller_no_info_available = 2131624009;

  public static final int mr_controller_no_media_selected = 2131624010;

  public static final int mr_controller_pause = 2131624011;

  public static final int mr_controller_play = 2131624012;

  public static final int mr_controller_stop = 2131624013;

  public static final int mr_controller_stop_casting = 2131624014;

  public static final int mr_controller_volume_slider = 2131624015;

  public static final int mr_system_route_name = 2131624016;

  public static final int mr_user_route_category_name = 2131624017;

  /**
   * The numbers jump from 2131624017 to 2131624029 for the last two names, which take the two
   * largest values.
   */
  public static final int search_menu_title = 2131624029;

  public static final int status_bar_notification_info_overflow = 2131624030;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // These two assignments are the only writes the blank finals can take; dropping either one
    // stops the class from compiling.
    mr_controller_collapse_group = 2131624006;
    mr_controller_expand_group = 2131624008;
  }
}
