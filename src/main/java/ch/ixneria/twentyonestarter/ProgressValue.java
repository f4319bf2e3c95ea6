package ch.ixneria.twentyonestarter;

/**
 * progress of a download between min and max, moved on in equal increases
 */
public class ProgressValue {

	private final int max;

	private double value;

	private double increase = 1;

	public ProgressValue(int min, int max) {
		this.max = max;
		this.value = min;
	}

	/**
	 * the next n increases fill the rest up to max
	 * 
	 * @param n
	 */
	public void setCurrentUsageMaxIncreases(int n) {
		if (n > 0) {
			increase = (max - value) / n;
		}
	}

	public void increaseValue(int k) {
		value = Math.min(max, value + k * increase);
	}

	public void increaseValue() {
		increaseValue(1);
	}

}
