/*
 * Holds a rule for binary payloads, built from a DataFormat. initialize reads a size ceiling, an
 * optional nested MIME-type rule created through the RuleEngineManager, and an optional type name.
 * getData writes the same three entries back, so the rule can be stored and reloaded.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.BlobDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class BlobRule extends Rule {

    /**
     * Upper bound on blob size; getData treats -1 as unset and leaves it out of the output.
     */
    private long maxSize;

    private Rule mimeTypeRule;

    private TypeDefinition.TYPE type;

    public BlobRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
        super(ruleEngineManager, parent, object);
    }

    @Override
    protected void initialize(DataFormat data) throws RuleException {
        super.initialize(data);
        this.maxSize = WAFCommonUtil
                .toLong(data.get(BlobDefinition.BLOB_PROPERTY.MAX_SIZE.getName()));
        // Only the first child under the MIME_TYPE key is used; with no such child, mimeTypeRule
        // stays null and getData writes no MIME entry.
        DataFormat mimeTypeData = data.getFirstChildAsFormat(BlobDefinition.BLOB_PROPERTY.MIME_TYPE.getName());
        if (mimeTypeData!= null) {
            this.mimeTypeRule = getRuleEngineManager().getRuleInstance(mimeTypeData);
        }

        String typeStr = data.getString("TYPE");
        if (typeStr != null) {
            // Upper-casing lets a lower-case type name in the data match its enum constant; a name
            // that matches no constant makes valueOf throw IllegalArgumentException.
            this.type = TypeDefinition.TYPE.valueOf(StringUtil.toUpperCase(typeStr));
        }
    }

    public long getMaxSize() {
        return maxSize;
    }

    public Rule getMimeTypeRule() {
        return mimeTypeRule;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data =  super.getData(formatter);
        if (this.getMaxSize() != -1) {
            data.put(BlobDefinition.BLOB_PROPERTY.MAX_SIZE.getName(), this.getMaxSize());
        }
        if (this.getMimeTypeRule() != null) {
            data.putChildViaFormat(BlobDefinition.BLOB_PROPERTY.MIME_TYPE.getName(), this.getMimeTypeRule().getData(formatter));
        }
        if (type != null) {
            data.put("TYPE", this.type.getName());
        }
        return data;
    }


}
