package com.adventnet.iam.security;

import java.io.File;

import org.apache.tomcat.util.http.fileupload.disk.DiskFileItem;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;

/** A file upload kept on disk under the name that the security filter gives it. */
public class SecurityDiskFileItem extends DiskFileItem {

	private final File tempFile;

	SecurityDiskFileItem(TempFileName tempFileName, File repository, String fieldName, String contentType, boolean isFormField, String fileName) {
		super(fieldName, contentType, isFormField, fileName, 0, repository);
		this.tempFile = new File(repository, tempFileName.getName());
	}

	public static SecurityDiskFileItem createDiskFileItem(TempFileName tempFileName, DiskFileItemFactory factory, String fieldName, String contentType, boolean isFormField, String fileName) {
		return new SecurityDiskFileItem(tempFileName, factory.getRepository(), fieldName, contentType, isFormField, fileName);
	}

	@Override
	public File getTempFile() {
		return tempFile;
	}
}
