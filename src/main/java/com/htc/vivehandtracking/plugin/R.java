package com.htc.vivehandtracking.plugin;

public final class R {
	public static final class style {
		public static final int Theme_WaveVR_Base = 0x7f060002;
		public static final int Theme_WaveVR_Black = 0x7f060003;
		public static final int Theme_WaveVR_Loading = 0x7f060004;
		public static final int Animation_Activity_fade_in_out = 0x7f060000;
		public static final int BaseUnityTheme = 0x7f060001;
		public static final int UnityThemeSelector = 0x7f060005;
		public static final int UnityThemeSelector_Translucent = 0x7f060006;
	}
	public static final class string {
		public static final int Grip = 0x7f050003;
		public static final int BumperKey = 0x7f050001;
		public static final int TriggerKey = 0x7f050006;
		public static final int app_name = 0x7f050008;
		public static final int DigitalTriggerKey = 0x7f050002;
		public static final int AppKey = 0x7f050000;
		public static final int HomeKey = 0x7f050004;
		public static final int game_view_content_description = 0x7f050009;
		public static final int VolumeKey = 0x7f050007;
		public static final int wvr_vr_mode_component = 0x7f05000e;
		public static final int TouchPad = 0x7f050005;
		public static final int lock_screen_text = 0x7f05000a;
		public static final int notify_title = 0x7f05000d;
		public static final int notify_content = 0x7f05000b;
		public static final int notify_key = 0x7f05000c;
	}
	public static final class layout {
		public static final int error_layout = 0x7f040000;
		public static final int gaze_layout = 0x7f040001;
		public static final int presentation_main_layout = 0x7f040002;
	}
	public static final class id {
		public static final int progressBar1 = 0x7f030003;
		public static final int left = 0x7f030001;
		public static final int right = 0x7f030004;
		public static final int error = 0x7f030000;
		public static final int loading_textview = 0x7f030002;
	}
	public static final class drawable {
		public static final int app_banner = 0x7f020000;
		public static final int font = 0x7f020004;
		public static final int app_icon = 0x7f020001;
		public static final int link_lock_screen_bg = 0x7f020005;
		public static final int circle_shape = 0x7f020002;
		public static final int circular_progress_bar = 0x7f020003;
		public static final int runtime_loading = 0x7f020006;
	}

	public static final class anim {
		public static final int fade_in = 0x7f010000;
		public static final int fade_out = 0x7f010001;
	}
}
