/*
 * Holds a file's name with its content given as a File, an InputStream or a byte array, and
 * exposes that content as one stream. The extension is taken from the name at construction, and
 * getContent builds a stream from the File or bytes on first call and caches it.
 */
package com.zoho.waf.api.ma;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInput {

	private String fileName;
	private String fileExtension;
	private File file;
	private InputStream contentStream; 
	private byte[] bytesContent;
	
	public FileInput(String fileName, File content) {
		
		this.fileName = fileName;
		file = content;
		
		initFileExtension();
	}
	
	public FileInput(String fileName, InputStream content) {
		
		this.fileName = fileName;
		contentStream = content;
		
		initFileExtension();
	}
	
	public FileInput(String fileName, byte[] content) {
		
		this.fileName = fileName;
		bytesContent = content;
		
		initFileExtension();
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getFileExtension() {
		return fileExtension;
	}	
	
	/**
	 * Takes the text after the last dot: "report.tar.gz" gives "gz" and "notes." gives an empty
	 * string, while a name without a dot, or a null name, leaves it null.
	 */
	private void initFileExtension() {						
		if(fileName != null) {
			int idx = fileName.lastIndexOf(".");
			
			if(idx != -1) {
				fileExtension = fileName.substring(idx + 1);
			}
		}
	}
	
	/**
	 * The length is known only for File content; stream and byte content return -1.
	 */
	public long getFileLength() {
		if(file != null) {
			return file.length(); 
		}	
		
		return -1L;
	}
	
	/**
	 * Repeated calls return the same cached stream, so content already read does not start over. A
	 * missing file throws FileNotFoundException.
	 */
	public InputStream getContent() throws FileNotFoundException {
		if(contentStream == null) {
			if(file != null && bytesContent == null) {
				contentStream = new FileInputStream(file);
			} else if(file == null && bytesContent != null){
				contentStream = new ByteArrayInputStream(bytesContent);
			}
		}
		
		return contentStream; 
	}			
}
