package com.adventnet.iam.security;

import java.util.UUID;

/** A unique name for an uploaded file kept on disk, telling the URL it was uploaded to. */
public class TempFileName {

	private final String name;

	public TempFileName(ActionRule actionRule) {
		String path = actionRule.getPath() != null ? actionRule.getPath().replaceAll("[^A-Za-z0-9]", "_") : "";
		this.name = "upload" + path + "_" + UUID.randomUUID() + ".tmp";
	}

	public String getName() {
		return name;
	}
}
