package com.seldatra.audiolibrary;

public final class R {

    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;

        public static final int AppTheme = 0x7f070002;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020016;
    }

    public static final class string {

        public static final int error_0 = 0x7f0a0005;

        public static final int error_1 = 0x7f0a0007;

        public static final int error_14 = 0x7f0a0008;

        public static final int error_18 = 0x7f0a0009;

        public static final int error_19 = 0x7f0a000a;

        public static final int error_2 = 0x7f0a000b;

        public static final int error_20 = 0x7f0a000c;

        public static final int error_2000 = 0x7f0a000d;

        public static final int error_21 = 0x7f0a000e;

        public static final int error_22 = 0x7f0a000f;

        public static final int error_23 = 0x7f0a0010;

        public static final int error_24 = 0x7f0a0011;

        public static final int error_25 = 0x7f0a0012;

        public static final int error_27 = 0x7f0a0013;

        public static final int error_29 = 0x7f0a0014;

        public static final int error_3 = 0x7f0a0015;

        public static final int error_31 = 0x7f0a0016;

        public static final int error_32 = 0x7f0a0017;

        public static final int error_33 = 0x7f0a0018;

        public static final int error_34 = 0x7f0a0019;

        public static final int error_37 = 0x7f0a001a;

        public static final int error_38 = 0x7f0a001b;

        public static final int error_39 = 0x7f0a001c;

        public static final int error_4 = 0x7f0a001d;

        public static final int error_40 = 0x7f0a001e;

        public static final int error_41 = 0x7f0a001f;

        public static final int error_42 = 0x7f0a0020;

        public static final int error_43 = 0x7f0a0021;

        public static final int error_44 = 0x7f0a0022;

        public static final int error_45 = 0x7f0a0023;

        public static final int error_46 = 0x7f0a0024;

        public static final int error_5 = 0x7f0a0025;

        public static final int error_6 = 0x7f0a0026;

        public static final int error_7 = 0x7f0a0027;

        public static final int error_8 = 0x7f0a0028;

        public static final int error_9 = 0x7f0a0029;

        public static final int error_01 = 0x7f0a0006;

        public static final int version = 0x7f0a002e;
    }
}
