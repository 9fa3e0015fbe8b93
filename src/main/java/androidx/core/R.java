package androidx.core;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int alpha = 2130903080;
      public static final int font = 2130903089;
      public static final int fontProviderAuthority = 2130903090;
      public static final int fontProviderCerts = 2130903091;
      public static final int fontProviderFetchStrategy = 2130903092;
      public static final int fontProviderFetchTimeout = 2130903093;
      public static final int fontProviderPackage = 2130903094;
      public static final int fontProviderQuery = 2130903095;
      public static final int fontStyle = 2130903096;
      public static final int fontVariationSettings = 2130903097;
      public static final int fontWeight = 2130903098;
      public static final int ttcIndex = 2130903130;

      private attr() {
      }
   }

   public static final class color {
      public static final int notification_action_color_filter = 2130968659;
      public static final int notification_icon_bg_color = 2130968660;
      public static final int ripple_material_light = 2130968673;
      public static final int secondary_text_default_material_light = 2130968675;

      private color() {
      }
   }

   public static final class dimen {
      public static final int compat_button_inset_horizontal_material = 2131034171;
      public static final int compat_button_inset_vertical_material = 2131034172;
      public static final int compat_button_padding_horizontal_material = 2131034173;
      public static final int compat_button_padding_vertical_material = 2131034174;
      public static final int compat_control_corner_material = 2131034175;
      public static final int compat_notification_large_icon_max_height = 2131034176;
      public static final int compat_notification_large_icon_max_width = 2131034177;
      public static final int notification_action_icon_size = 2131034201;
      public static final int notification_action_text_size = 2131034202;
      public static final int notification_big_circle_margin = 2131034203;
      public static final int notification_content_margin_start = 2131034204;
      public static final int notification_large_icon_height = 2131034205;
      public static final int notification_large_icon_width = 2131034206;
      public static final int notification_main_column_padding_top = 2131034207;
      public static final int notification_media_narrow_margin = 2131034208;
      public static final int notification_right_icon_size = 2131034209;
      public static final int notification_right_side_padding_top = 2131034210;
      public static final int notification_small_icon_background_padding = 2131034211;
      public static final int notification_small_icon_size_as_large = 2131034212;
      public static final int notification_subtext_size = 2131034213;
      public static final int notification_top_pad = 2131034214;
      public static final int notification_top_pad_large_text = 2131034215;

      private dimen() {
      }
   }

   public static final class drawable {
      public static final int notification_action_background = 2131099894;
      public static final int notification_bg = 2131099895;
      public static final int notification_bg_low = 2131099896;
      public static final int notification_bg_low_normal = 2131099897;
      public static final int notification_bg_low_pressed = 2131099898;
      public static final int notification_bg_normal = 2131099899;
      public static final int notification_bg_normal_pressed = 2131099900;
      public static final int notification_icon_background = 2131099901;
      public static final int notification_template_icon_bg = 2131099902;
      public static final int notification_template_icon_low_bg = 2131099903;
      public static final int notification_tile_bg = 2131099904;
      public static final int notify_panel_notification_icon_bg = 2131099905;

      private drawable() {
      }
   }

   public static final class id {
      public static final int action_container = 2131165189;
      public static final int action_divider = 2131165190;
      public static final int action_image = 2131165191;
      public static final int action_text = 2131165192;
      public static final int actions = 2131165193;
      public static final int async = 2131165195;
      public static final int blocking = 2131165197;
      public static final int chronometer = 2131165241;
      public static final int forever = 2131165266;
      public static final int icon = 2131165280;
      public static final int icon_group = 2131165282;
      public static final int info = 2131165301;
      public static final int italic = 2131165303;
      public static final int line1 = 2131165320;
      public static final int line3 = 2131165321;
      public static final int normal = 2131165341;
      public static final int notification_background = 2131165342;
      public static final int notification_main_column = 2131165343;
      public static final int notification_main_column_container = 2131165344;
      public static final int right_icon = 2131165364;
      public static final int right_side = 2131165365;
      public static final int tag_transition_group = 2131165385;
      public static final int tag_unhandled_key_event_manager = 2131165386;
      public static final int tag_unhandled_key_listeners = 2131165387;
      public static final int text = 2131165390;
      public static final int text2 = 2131165391;
      public static final int time = 2131165395;
      public static final int title = 2131165396;

      private id() {
      }
   }

   public static final class integer {
      public static final int status_bar_notification_info_maxnum = 2131230723;

      private integer() {
      }
   }

   public static final class layout {
      public static final int notification_action = 2131296306;
      public static final int notification_action_tombstone = 2131296307;
      public static final int notification_template_custom_big = 2131296314;
      public static final int notification_template_icon_group = 2131296315;
      public static final int notification_template_part_chronometer = 2131296319;
      public static final int notification_template_part_time = 2131296320;

      private layout() {
      }
   }

   public static final class string {
      public static final int status_bar_notification_info_overflow = 2131558773;

      private string() {
      }
   }

   public static final class style {
      public static final int TextAppearance_Compat_Notification = 2131623986;
      public static final int TextAppearance_Compat_Notification_Info = 2131623987;
      public static final int TextAppearance_Compat_Notification_Line2 = 2131623989;
      public static final int TextAppearance_Compat_Notification_Time = 2131623992;
      public static final int TextAppearance_Compat_Notification_Title = 2131623994;
      public static final int Widget_Compat_NotificationActionContainer = 2131624014;
      public static final int Widget_Compat_NotificationActionText = 2131624015;

      private style() {
      }
   }

   public static final class styleable {
      public static final int ColorStateListItem_alpha = 2;
      public static final int ColorStateListItem_android_alpha = 1;
      public static final int ColorStateListItem_android_color = 0;
      public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130903080};
      public static final int FontFamilyFont_android_font = 0;
      public static final int FontFamilyFont_android_fontStyle = 2;
      public static final int FontFamilyFont_android_fontVariationSettings = 4;
      public static final int FontFamilyFont_android_fontWeight = 1;
      public static final int FontFamilyFont_android_ttcIndex = 3;
      public static final int FontFamilyFont_font = 5;
      public static final int FontFamilyFont_fontStyle = 6;
      public static final int FontFamilyFont_fontVariationSettings = 7;
      public static final int FontFamilyFont_fontWeight = 8;
      public static final int FontFamilyFont_ttcIndex = 9;
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903089, 2130903096, 2130903097, 2130903098, 2130903130};
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 1;
      public static final int FontFamily_fontProviderFetchStrategy = 2;
      public static final int FontFamily_fontProviderFetchTimeout = 3;
      public static final int FontFamily_fontProviderPackage = 4;
      public static final int FontFamily_fontProviderQuery = 5;
      public static final int[] FontFamily = new int[]{2130903090, 2130903091, 2130903092, 2130903093, 2130903094, 2130903095};
      public static final int GradientColorItem_android_color = 0;
      public static final int GradientColorItem_android_offset = 1;
      public static final int[] GradientColorItem = new int[]{16843173, 16844052};
      public static final int GradientColor_android_centerColor = 7;
      public static final int GradientColor_android_centerX = 3;
      public static final int GradientColor_android_centerY = 4;
      public static final int GradientColor_android_endColor = 1;
      public static final int GradientColor_android_endX = 10;
      public static final int GradientColor_android_endY = 11;
      public static final int GradientColor_android_gradientRadius = 5;
      public static final int GradientColor_android_startColor = 0;
      public static final int GradientColor_android_startX = 8;
      public static final int GradientColor_android_startY = 9;
      public static final int GradientColor_android_tileMode = 6;
      public static final int GradientColor_android_type = 2;
      public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

      private styleable() {
      }
   }
}
