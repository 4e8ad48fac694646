package com.solvelin.inappbilling_v2;

public final class R {
    private R() {}

    public static final class string {
        public static final int
                debug_call_location = 0x7f100047;

        private string() {}
    }

    public static final class array {
        public static final int test_devices = 0x7f030006;

        private array() {}
    }
}
