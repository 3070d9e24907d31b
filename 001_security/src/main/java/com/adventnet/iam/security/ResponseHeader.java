package com.adventnet.iam.security;

/** Response headers that the security filter sets. */
public class ResponseHeader {

	public enum NAME {
		CONTENT_LENGTH("Content-Length");

		private final String name;

		NAME(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
