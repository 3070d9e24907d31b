/*
 * Defines the two agent stat measurements. Each one pairs a reported name, a five-minute window,
 * the stat key class and the list of value fields, and Jackson writes each constant as an object
 * with upper-snake property names. While each constant is built, it reflects over its key class to
 * collect the tag names that isValidField checks against.
 */
package com.zoho.waf.agent.stats;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.zoho.waf.util.ConverterUtil;
import com.zoho.waf.util.json.DurationSerializer;
import com.zoho.waf.util.stats.Measurement;
import com.zoho.waf.util.stats.StatsKeyBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonNaming(PropertyNamingStrategies.UpperSnakeCaseStrategy.class)
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum AgentStatMeasurement implements Measurement{
    /**
     * HTTP_API has three value fields, which match the three numbers WAFAgentStats passes after
     * the key when it accumulates access stats.
     */
    HTTP_API  ("HTTP_API", Duration.ofMinutes(5) , HttpAPIAccessStat.class, ImmutableList.of("count", "time_taken", "file_count")),
    /**
     * The reported name here is "HttpAPIAttack", not the constant name, so getName and name()
     * return different strings.
     */
    HTTP_API_ATTACK  ("HttpAPIAttack", Duration.ofMinutes(5) , HttpAPIAttackStat.class, ImmutableList.of("count"));

    @JsonProperty("NAME")
    public final  String measurementName;
    @JsonProperty("FIELD")
    public final  List<String> fields;
    @JsonSerialize(using = DurationSerializer.class)
    public final Duration windowDuration;
    public final Class<? extends StatsKeyBase> clazz;

    @JsonProperty("TAG")
    private Set<String> allFields;

    AgentStatMeasurement(String measurementName, Duration windowDuration, Class<? extends StatsKeyBase> clazz, List<String> fields ){
        this.measurementName = measurementName;
        this.windowDuration = windowDuration;
        this.clazz = clazz;
        this.fields = fields;
        // This runs last in the constructor because getAllFields reads clazz, which must already
        // be assigned.
        allFields = getAllFields();
    }

    @Override
    public String getName() {
        return measurementName;
    }

    @Override
    public Duration getWindowDuration() {
        return windowDuration;
    }

    @Override
    public List<String> getFields() {
        return fields;
    }

    /**
     * Takes only fields declared directly on the key class, not inherited ones. It keeps the
     * non-static, non-private ones other than startTimestamp and converts each name from
     * lowerCamel to lower_underscore, so actionParam becomes action_param.
     */
    private ImmutableSet<String> getAllFields(){
        Set<String> fields = new HashSet<>();
        for(Field field: clazz.getDeclaredFields() ){
            if(!Modifier.isStatic(field.getModifiers()) && !Modifier.isPrivate(field.getModifiers()) && !field.getName().equals("startTimestamp")){
                fields.add(ConverterUtil.LOWER_CAMEL_TO_LOWER_UNDERSCORE.convert(field.getName()));
            }
        }
        return ImmutableSet.copyOf(fields);
    }

    /**
     * Checks against the converted underscore names, so "mime_type" is valid but "mimeType" is
     * not.
     */
    public boolean isValidField(String field){
        if(allFields.contains(field)){
            return true;
        }else{
            return false;
        }
    }

}
