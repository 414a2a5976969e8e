package com.melronex.bend;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f060039;
    }

    public static final class drawable {
        public static final int test = 0x7f02010e;
    }
    public static final class bool {
        public static final int is_tablet = 0x7f080003;
    }
}
