package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 2130837520;
        public static int fastScrollHorizontalThumbDrawable = 2130837521;
        public static int fastScrollHorizontalTrackDrawable = 2130837522;
        public static int fastScrollVerticalThumbDrawable = 2130837523;
        public static int fastScrollVerticalTrackDrawable = 2130837524;
        public static int layoutManager = 2130837547;
        public static int recyclerViewStyle = 2130837563;
        public static int reverseLayout = 2130837569;
        public static int spanCount = 2130837590;
        public static int stackFromEnd = 2130837591;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 2130968618;
        public static int fastscroll_margin = 2130968619;
        public static int fastscroll_minimum_range = 2130968620;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968621;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968622;
        public static int item_touch_helper_swipe_escape_velocity = 2130968623;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131165313;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130837520, 2130837521, 2130837522, 2130837523, 2130837524, attr.layoutManager, attr.reverseLayout, attr.spanCount, attr.stackFromEnd};
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
    }
}
