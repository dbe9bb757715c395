package com.branovex.sdk;

public final class R {
	public static final class layout {
		public static final int egame_sdk_fee_layout = 0x7f030032;
	}
	public static final class id {
		public static final int logo = 0x7f0a00bf;
		public static final int title = 0x7f0a00c0;
		public static final int close = 0x7f0a00c1;
		public static final int fee_info_layout = 0x7f0a00c2;
		public static final int game_name_text = 0x7f0a00c3;
		public static final int tools_name_text = 0x7f0a00c4;
		public static final int tools_price_text = 0x7f0a00c5;
		public static final int tools_desc_text = 0x7f0a00c6;
		public static final int fee_tip = 0x7f0a00c7;
		public static final int confirm = 0x7f0a00c8;
		public static final int one_confirm_btn_layout = 0x7f0a00c9;
		public static final int one_confirm = 0x7f0a00ca;
		public static final int one_cancel = 0x7f0a00cb;
		public static final int other_pay_layout = 0x7f0a00cc;
		public static final int alipay = 0x7f0a00cd;
		public static final int morepay = 0x7f0a00ce;
		public static final int fee_two_layout = 0x7f0a00cf;
		public static final int two_tip = 0x7f0a00d0;
		public static final int number_layout = 0x7f0a00d1;
		public static final int input = 0x7f0a00d2;
		public static final int number_tip = 0x7f0a00d3;
		public static final int number_pay = 0x7f0a00d4;
		public static final int number_cancel = 0x7f0a00d5;
		public static final int progress_layout = 0x7f0a00d6;
		public static final int progress = 0x7f0a00d7;
		public static final int progress_tip = 0x7f0a00d8;
		public static final int tip_layout = 0x7f0a00d9;
		public static final int result_tip = 0x7f0a00da;
		public static final int return_game = 0x7f0a00db;
		public static final int list_layout = 0x7f0a00dc;
		public static final int sms_layout = 0x7f0a00dd;
		public static final int icon_phone = 0x7f0a00de;
		public static final int text_phone = 0x7f0a00df;
		public static final int text1_phone = 0x7f0a00e0;
		public static final int alipay_layout = 0x7f0a00e1;
		public static final int icon_alipay = 0x7f0a00e2;
		public static final int text_alipay = 0x7f0a00e3;
		public static final int text1_alipay = 0x7f0a00e4;
		public static final int more_layout = 0x7f0a00e5;
		public static final int icon_more = 0x7f0a00e6;
		public static final int text_more = 0x7f0a00e7;
		public static final int text1_more = 0x7f0a00e8;
		public static final int line = 0x7f0a00e9;
		public static final int custom_service = 0x7f0a00ea;
	}

	public static final class drawable {
		public static final int egame_sdk_btn_close_selector = 0x7f020065;
		public static final int egame_sdk_btn_green_selector = 0x7f020066;
		public static final int egame_sdk_btn_grey_selector = 0x7f020067;
		public static final int egame_sdk_egame_logo = 0x7f020068;
		public static final int egame_sdk_icon_arrow_right = 0x7f020069;
		public static final int egame_sdk_icon_pay_alipay = 0x7f02006a;
		public static final int egame_sdk_icon_pay_more = 0x7f02006b;
		public static final int egame_sdk_icon_pay_phone = 0x7f02006c;
		public static final int egame_sdk_list_item_selector = 0x7f02006d;
		public static final int egame_sdk_popup_btn_close_normal = 0x7f02006e;
		public static final int egame_sdk_popup_btn_close_pressed = 0x7f02006f;
		public static final int egame_sdk_popup_btn_green_normal = 0x7f020070;
		public static final int egame_sdk_popup_btn_green_pressed = 0x7f020071;
		public static final int egame_sdk_popup_btn_grey_normal = 0x7f020072;
		public static final int egame_sdk_popup_btn_grey_pressed = 0x7f020073;
		public static final int egame_sdk_popup_dotted_line = 0x7f020074;
		public static final int egame_sdk_popup_import_box = 0x7f020075;
		public static final int egame_sdk_popup_loading = 0x7f020076;
		public static final int egame_sdk_popup_orange_bg = 0x7f020077;
		public static final int egame_sdk_popup_parting = 0x7f020078;
		public static final int egame_sdk_popup_title = 0x7f020079;
		public static final int egame_sdk_popup_white_bg = 0x7f02007a;
		public static final int egame_sdk_pressed = 0x7f02007b;
		public static final int egame_sdk_progress_loading_style = 0x7f02007c;
		public static final int ic_launcher = 0x7f0200dd;
	}
}
