package ch.ixvano.tools;

/**
 * Resource ids used by this library.
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837629;
    }

    public static final class string {
        public static final int com_crashlytics_android_build_id = 2131099674;
    }

    public static final class styleable {
        public static final int ch_ixvano_tools_views_FixedAspectRatioLayout_weight_x = 0;
        public static final int[] ch_ixvano_tools_views_FixedAspectRatioLayout = {2130772086, 2130772087};
        public static final int ch_ixvano_tools_views_FixedAspectRatioLayout_weight_y = 1;
    }

    public static final class attr {
        public static final int weight_x = 2130772086;
        public static final int weight_y = 2130772087;
    }
}
