package com.zalvotec.Common;

public final class R {
	private R() {
	}

	public static final class array {
		private array() {
		}

		public static final int test_devices = 0x7f030006;
	}

	public static final class string {
		private string() {
		}

		public static final int debug_call_location = 0x7f100047;
	}
}
