package ch.ixvano.data;

public final class R {
	public static final class attr {
		public static final int weight_x=0x7f010076;
		public static final int weight_y=0x7f010077;
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f02007d;
	}
	public static final class string {
		public static final int com_crashlytics_android_build_id=0x7f06001a;
	}
	public static final class styleable {
		public static final int ch_ixvano_tools_views_FixedAspectRatioLayout_weight_x = 0;
		public static final int ch_ixvano_tools_views_FixedAspectRatioLayout_weight_y = 1;
		public static final int[] ch_ixvano_tools_views_FixedAspectRatioLayout = {
				0x7f010076, 0x7f010077
		};
	}
}
