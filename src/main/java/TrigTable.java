public final class TrigTable {
	/**
	 * Sixteen steps of 22.5 degrees, scaled so that 256 is 1.0.
	 */
	public static final int[] COS_TABLE = {256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237};
	public static final int[] SIN_TABLE = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};

	/**
	 * Quantizes a 2-D displacement vector into one of the 16 direction steps used by
	 * the tables above (0 = +x, 4 = +y, 8 = -x, 12 = -y).
	 *
	 * <p>The multipliers are the tangents of the step boundaries (11.25, 33.75, 56.25
	 * and 78.75 degrees) scaled by 1024, so the comparison needs no division.
	 *
	 * @param deltaX signed horizontal displacement
	 * @param deltaY signed vertical displacement
	 * @return direction index in [0, 15], or -1 when both inputs are zero
	 */
	public static byte directionOf(int deltaX, int deltaY) {
		if (deltaX == 0 && deltaY == 0) {
			return (byte) -1;
		}

		if (deltaX >= 0) {
			if (deltaY >= 0) {
				// The products overflow int once |deltaX| exceeds about 417000 (2^31 / 5147).
				// Strict comparisons put a vector lying exactly on a boundary into the step
				// further from the x axis.
				if ((deltaX * 204) >> 10 > deltaY) return 0;
				if ((deltaX * 684) >> 10 > deltaY) return 1;
				if ((deltaX * 1532) >> 10 > deltaY) return 2;
				if ((deltaX * 5147) >> 10 > deltaY) return 3;
				return 4;
			} else {
				if ((deltaX * 204) >> 10 > -deltaY) return 0;
				if ((deltaX * 684) >> 10 > -deltaY) return 15;
				if ((deltaX * 1532) >> 10 > -deltaY) return 14;
				if ((deltaX * 5147) >> 10 > -deltaY) return 13;
				return 12;
			}
		} else {
			if (deltaY > 0) {
				if ((deltaX * -204) >> 10 > deltaY) return 8;
				if ((deltaX * -684) >> 10 > deltaY) return 7;
				if ((deltaX * -1532) >> 10 > deltaY) return 6;
				if ((deltaX * -5147) >> 10 > deltaY) return 5;
				return 4;
			} else {
				if ((deltaX * -204) >> 10 > -deltaY) return 8;
				if ((deltaX * -684) >> 10 > -deltaY) return 9;
				if ((deltaX * -1532) >> 10 > -deltaY) return 10;
				if ((deltaX * -5147) >> 10 > -deltaY) return 11;
				return 12;
			}
		}
	}
}
