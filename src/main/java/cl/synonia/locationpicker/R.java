package cl.synonia.locationpicker;

public final class R {
    public static final class string {
        public static final int app_name = 2131361813;
        public static final int comuna = 2131361876;
        public static final int country = 2131361879;
        public static final int provincia = 2131361989;
        public static final int region = 2131361999;
    }
}
