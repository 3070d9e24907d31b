/*
 * Holds one name/value pair taken from a sampled request, tagged with the kind of component it
 * came from. getData writes all three as separate keys.
 */
package com.zoho.waf.agent.http.api.record;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class SampleHttpAPIRequestComponent {

    private static final String COMPONENT_NAME = "COMPONENT_NAME";
    private static final String COMPONENT_TYPE = "COMPONENT_TYPE";
    private static final String COMPONENT_VALUE = "COMPONENT_VALUE";

    private String componentName;
    private String componentValue;
    private String componetType;

    public SampleHttpAPIRequestComponent(String componentName, String componentValue, String componentType) {
        this.componentName = componentName;
        this.componentValue = componentValue;
        componetType = componentType;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * All three keys are always written, even when a value is null. The component type is copied
     * as given.
     */
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(COMPONENT_NAME, componentName);
        data.put(COMPONENT_TYPE, componetType);
        data.put(COMPONENT_VALUE, componentValue);
        return data;
    }
}
