/*
 * Request with no options: this Builder has no setters and only builds an empty request.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request, which is not served: an empty request built by its
 * Builder.
 */
public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
