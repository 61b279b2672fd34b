package com.meldanex.intelnav.worldtime;

public final class R {
	public static final class attr {
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f050000;
		public static final int activity_vertical_margin=0x7f050001;
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f020000;
	}
	public static final class id {
		public static final int action_lock_screen=0x7f090006;
		public static final int action_refresh=0x7f090004;
		public static final int activity_main_webview=0x7f090001;
		public static final int activity_second_webview=0x7f090002;
		public static final int container=0x7f090000;
		public static final int grp1=0x7f090003;
		public static final int grp2=0x7f090005;
	}
	public static final class layout {
		public static final int activity_main=0x7f040000;
		public static final int fragment_main=0x7f040001;
	}
	public static final class menu {
		public static final int main=0x7f080000;
	}
	public static final class mipmap {
		public static final int ic_launcher=0x7f030000;
	}
	public static final class string {
		public static final int action_settings=0x7f060000;
		public static final int app_name=0x7f060001;
		public static final int hello_world=0x7f060002;
		public static final int service_description=0x7f060003;
	}
	public static final class style {
		/** 
        Base application theme, dependent on API level. This theme is replaced
        by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
    
         Theme customizations available in newer API levels can go in
        res/values-vXX/styles.xml, while customizations related to
            backward-compatibility can go here.
        

             All customizations that are NOT specific to a particular API-level can go here.
         
        Base application theme for API 11+. This theme completely replaces
        AppBaseTheme from res/values/styles.xml on API 11+ devices.
    
 API 11 theme customizations can go here.
Base application theme for API 14+. This theme completely replaces
        AppBaseTheme from BOTH res/values/styles.xml and
        res/values-v11/styles.xml on API 14+ devices.
    
 API 14 theme customizations can go here.
         */
        public static final int AppTheme=0x7f070000;
	}
}
