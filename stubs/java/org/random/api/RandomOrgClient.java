// Stand-in for the random.org API client: the integers come from a local SecureRandom, with no network.
package org.random.api;

import java.security.SecureRandom;

public final class RandomOrgClient {

	private final SecureRandom random = new SecureRandom();

	private RandomOrgClient() {
	}

	/** The key and the timing arguments have no use without the service. */
	public static RandomOrgClient getRandomOrgClient(final String apiKey, final long blockingTimeout, final long httpTimeout, final boolean serialized) {
		return new RandomOrgClient();
	}

	/** n integers, each from min to max inclusive. */
	public int[] generateIntegers(final int n, final int min, final int max) {
		// The service also limits n, min and max; only these two checks are made here.
		if (n < 0 || min > max) {
			throw new IllegalArgumentException("n=" + n + " min=" + min + " max=" + max);
		}
		final int[] numbers = new int[n];
		for (int i = 0; i < n; i++) {
			numbers[i] = min + random.nextInt(max - min + 1);
		}
		return numbers;
	}
}
