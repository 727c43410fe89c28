package com.zaltarix.guaji.uc;

public final class R
{
	public static final class attr
	{
	}

	public static final class color
	{
		/** 界面背景颜色 */
		public static final int AppBackgroundColor = 0x7f040004;
		public static final int TextColorBlack = 0x7f040005;
		public static final int TextColorWhite = 0x7f040006;
		public static final int TextColorBlue = 0x7f040007;
		public static final int TextColorGray = 0x7f040008;
		public static final int TextColorRed = 0x7f040009;
		public static final int BgColor = 0x7f04000a;
		/** black */
		public static final int black = 0x7f040000;
		/** white */
		public static final int white = 0x7f040001;
		/** blue */
		public static final int blue = 0x7f040002;
		/** red */
		public static final int red = 0x7f040003;
		

	}

	public static final class dimen
	{
		public static final int button_height = 0x7f050000;
		/** 底部TAB菜单字体大小 */
		public static final int bottom_tab_font_size = 0x7f050001;

		public static final int bottom_tab_padding_up = 0x7f050002;
		public static final int bottom_tab_padding_drawable = 0x7f050003;
		public static final int switch_logo_bottom_padding = 0x7f050004;
	}

	public static final class drawable
	{
		public static final int icon = 0x7f020000;
		public static final int pngbp_gameicon_64 = 0x7f020001;
	}

	public static final class id
	{
		public static final int img = 0x7f070000;
		public static final int title = 0x7f070001;
		public static final int info = 0x7f070002;
		public static final int webView1 = 0x7f070003;
		public static final int text = 0x7f070005;
		public static final int image = 0x7f070004;
		public static final int editText1 = 0x7f070006;
		public static final int progress = 0x7f070007;
		public static final int textPer = 0x7f070008;
	}

	public static final class layout
	{
		public static final int ad_banner = 0x7f030000;
		public static final int ad_popup = 0x7f030003;
		public static final int progress = 0x7f030005;
		public static final int ad_browser = 0x7f030001;
		public static final int ad_notification = 0x7f030002;
		public static final int input_edit_text = 0x7f030004;
	}

	public static final class string
	{
		public static final int gl2jni_activity = 0x7f060000;
		public static final int gl2jni_downloading = 0x7f060001;
	};

}
