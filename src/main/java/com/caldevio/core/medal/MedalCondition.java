/*
 * Parses a JSON medal condition with Gson into a type string and a semicolon-separated factor
 * string. The factor string is then split into a key/value map, which the typed getters read.
 * setFactors adds entries to the existing map without clearing it, so keys from an earlier call
 * stay unless they are overwritten.
 */
package com.caldevio.core.medal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取勋章的条件设置
 */
public class MedalCondition extends Condition {
    public static final String FACTORS_SEPARATOR = ";";
    private String type;
    private String factors; // key1=value1;key2=value2;key3=value3;...,例：days=60;count=120
    private Map<String, String> factorMap = new HashMap<>();

    public MedalCondition(String medalCondition) {
        Gson gson = new Gson();
        // The JSON must hold string fields type and factors, the shape that ConditionFactors
        // mirrors.
        ConditionFactors conditionFactors = gson.fromJson(medalCondition, new TypeToken<ConditionFactors>() {
        }.getType());
        setType(conditionFactors.getType());
        setFactors(conditionFactors.getFactors());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFactors() {
        return factors;
    }

    public void setFactors(String factors) {
        this.factors = factors;
        initFactorMap(factors);
    }

    private void initFactorMap(String factors) {
        if (factors == null || factors.length() == 0)
            return;
        String[] factorsArray = factors.split(FACTORS_SEPARATOR);
        for (String factor : factorsArray) {
            int index = factor.indexOf("=");
            // index > 0 skips entries without '=' and entries with an empty key such as '=5'. An
            // empty value is kept: 'days=' maps days to an empty string, which getIntFactor then
            // rejects with NumberFormatException.
            if (index > 0) {
                // Only the first '=' splits an entry, so 'a=b=c' stores key a with value 'b=c'. A
                // repeated key keeps its last value.
                factorMap.put(factor.substring(0, index), factor.substring(index + 1));
            }
        }
    }

    public String getFactor(String key) {
        return factorMap == null ? null : factorMap.get(key);
    }

    public int getIntFactor(String key) {
        // An absent key reads as 0. A present but non-numeric value throws NumberFormatException
        // from Integer.parseInt.
        return factorMap != null && factorMap.get(key) != null ? Integer.parseInt(factorMap.get(key)) : 0;
    }

    public long getLongFactor(String key) {
        return factorMap != null && factorMap.get(key) != null ? Long.parseLong(factorMap.get(key)) : 0l;
    }

    /**
     * Returns the raw string without parsing it as a date, so callers must match it as text.
     */
    public String getDateFactor(String key) {
        return factorMap == null ? null : factorMap.get(key);
    }

    /**
     * Gson target that mirrors the JSON object; the constructor copies its two fields into the
     * enclosing instance.
     */
    protected static class ConditionFactors {
        private String type;
        private String factors;


        public String getFactors() {
            return factors;
        }

        public void setFactors(String factors) {
            this.factors = factors;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
