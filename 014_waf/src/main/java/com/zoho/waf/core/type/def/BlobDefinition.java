package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Property;

/**
 * Binary content (file, body) checked by size and mime type.
 */
public interface BlobDefinition extends TypeDefinition {

	enum BLOB_PROPERTY implements Property {
		MAX_SIZE, MIME_TYPE;

		@Override
		public boolean isAllowedForLearn() {
			return false;
		}
	}
}
