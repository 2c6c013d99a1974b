/*
 * Models one tracker event bound to a non-empty endpoint, with two parameter layers: forty typed
 * custom slots plus level, and a free-form extra map. getEventParams turns the non-null typed
 * slots into a fresh map, and toJson writes that map first and the extra map second, so an extra
 * entry with the same key as a typed slot wins in the JSON. Extras arrive through the
 * constructors, putParam and putParams; only the Map constructor copies entries without filtering
 * nulls, and toJson's putOpt drops those later.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TrackerUtils.trackEvent passes an endpoint and a map straight to MRGSTracker.trackEvent without
 * building this class.
 */
@Deprecated
public class MRGSTrackerEvent {

    /**
     * These strings are the exact keys getEventParams and toJson emit, numbered 1 to 20 for
     * strings and 1 to 10 for ints and floats; an extra parameter that reuses one of them
     * overrides the typed slot in toJson.
     */
    public static final String PARAM_CUSTOM_STRING_1 = "customString_1";
    public static final String PARAM_CUSTOM_STRING_2 = "customString_2";
    public static final String PARAM_CUSTOM_STRING_3 = "customString_3";
    public static final String PARAM_CUSTOM_STRING_4 = "customString_4";
    public static final String PARAM_CUSTOM_STRING_5 = "customString_5";
    public static final String PARAM_CUSTOM_STRING_6 = "customString_6";
    public static final String PARAM_CUSTOM_STRING_7 = "customString_7";
    public static final String PARAM_CUSTOM_STRING_8 = "customString_8";
    public static final String PARAM_CUSTOM_STRING_9 = "customString_9";
    public static final String PARAM_CUSTOM_STRING_10 = "customString_10";
    public static final String PARAM_CUSTOM_STRING_11 = "customString_11";
    public static final String PARAM_CUSTOM_STRING_12 = "customString_12";
    public static final String PARAM_CUSTOM_STRING_13 = "customString_13";
    public static final String PARAM_CUSTOM_STRING_14 = "customString_14";
    public static final String PARAM_CUSTOM_STRING_15 = "customString_15";
    public static final String PARAM_CUSTOM_STRING_16 = "customString_16";
    public static final String PARAM_CUSTOM_STRING_17 = "customString_17";
    public static final String PARAM_CUSTOM_STRING_18 = "customString_18";
    public static final String PARAM_CUSTOM_STRING_19 = "customString_19";
    public static final String PARAM_CUSTOM_STRING_20 = "customString_20";
    public static final String PARAM_CUSTOM_INT_1 = "customInt_1";
    public static final String PARAM_CUSTOM_INT_2 = "customInt_2";
    public static final String PARAM_CUSTOM_INT_3 = "customInt_3";
    public static final String PARAM_CUSTOM_INT_4 = "customInt_4";
    public static final String PARAM_CUSTOM_INT_5 = "customInt_5";
    public static final String PARAM_CUSTOM_INT_6 = "customInt_6";
    public static final String PARAM_CUSTOM_INT_7 = "customInt_7";
    public static final String PARAM_CUSTOM_INT_8 = "customInt_8";
    public static final String PARAM_CUSTOM_INT_9 = "customInt_9";
    public static final String PARAM_CUSTOM_INT_10 = "customInt_10";
    public static final String PARAM_CUSTOM_FLOAT_1 = "customFloat_1";
    public static final String PARAM_CUSTOM_FLOAT_2 = "customFloat_2";
    public static final String PARAM_CUSTOM_FLOAT_3 = "customFloat_3";
    public static final String PARAM_CUSTOM_FLOAT_4 = "customFloat_4";
    public static final String PARAM_CUSTOM_FLOAT_5 = "customFloat_5";
    public static final String PARAM_CUSTOM_FLOAT_6 = "customFloat_6";
    public static final String PARAM_CUSTOM_FLOAT_7 = "customFloat_7";
    public static final String PARAM_CUSTOM_FLOAT_8 = "customFloat_8";
    public static final String PARAM_CUSTOM_FLOAT_9 = "customFloat_9";
    public static final String PARAM_CUSTOM_FLOAT_10 = "customFloat_10";
    /**
     * level uses the plain key "level", so putParam("level", ...) collides with setLevel in the
     * JSON.
     */
    public static final String PARAM_LEVEL = "level";

    /**
     * Each slot starts null, meaning unset; getEventParams omits unset slots, so a slot adds
     * nothing to the output until a setter gives it a value.
     */
    private String customString1;
    private String customString2;
    private String customString3;
    private String customString4;
    private String customString5;
    private String customString6;
    private String customString7;
    private String customString8;
    private String customString9;
    private String customString10;
    private String customString11;
    private String customString12;
    private String customString13;
    private String customString14;
    private String customString15;
    private String customString16;
    private String customString17;
    private String customString18;
    private String customString19;
    private String customString20;

    /**
     * Boxed Integer so that null can mean unset; toString still prints these as "null" rather than
     * omitting them.
     */
    private Integer customInt1;
    private Integer customInt2;
    private Integer customInt3;
    private Integer customInt4;
    private Integer customInt5;
    private Integer customInt6;
    private Integer customInt7;
    private Integer customInt8;
    private Integer customInt9;
    private Integer customInt10;

    /**
     * Float values go into the JSON unchanged; a NaN or infinite value makes toJson throw
     * JSONException.
     */
    private Float customFloat1;
    private Float customFloat2;
    private Float customFloat3;
    private Float customFloat4;
    private Float customFloat5;
    private Float customFloat6;
    private Float customFloat7;
    private Float customFloat8;
    private Float customFloat9;
    private Float customFloat10;

    private Integer level;

    /**
     * Both constructors that take params check it before assigning, and the single-argument
     * constructor delegates to one of them, so no instance holds a null or empty endpoint.
     */
    public final String endpoint;

    /**
     * Created as a HashMap, which the String constructor relies on when it casts this field for
     * TrackerUtils.optParams; getExtraParams hands it out live.
     */
    private final Map<String,Object> extraParams = new HashMap<>();

    /**
     * The cast picks the Map overload, since a bare null would be ambiguous between the String and
     * Map constructors; a null map leaves the extras empty.
     */
    public MRGSTrackerEvent(@NonNull String endpoint) {
        this(endpoint, (Map<String, Object>) null);
    }

    /**
     * The String is parsed as a JSON object and its top-level keys are copied into the extras.
     * Example: "{\"coins\":5}" yields extras {coins=5}. Empty text is ignored and malformed text
     * is logged; either way the event is built with no extras.
     */
    public MRGSTrackerEvent(@NonNull String endpoint, String params) {
        // Checked first, so an invalid endpoint throws IllegalArgumentException without any
        // parsing of params.
        if(MRGSStringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;
        // A JSON null arrives from optParams as JSONObject.NULL, which is non-null and so is
        // stored; toJson later writes it back as null.
        TrackerUtils.optParams(params, (HashMap<String, Object>) extraParams);
    }

    /**
     * Entries are copied, so adding or removing keys in the caller's map afterwards does not
     * affect the event. Unlike putParams, putAll keeps null values and a null key; toJson skips
     * them because putOpt ignores nulls.
     */
    public MRGSTrackerEvent(@NonNull String endpoint, Map<String, Object> params) {
        if(MRGSStringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }

        this.endpoint = endpoint;
        // A null or empty map leaves the extras empty, which is the path the single-argument
        // constructor takes.
        if (params != null && !params.isEmpty()) {
            extraParams.putAll(params);
        }
    }

    /**
     * Getters return the stored boxed value as is; null means the slot is unset.
     */
    public Float getCustomFloat1() {
        return customFloat1;
    }

    public Float getCustomFloat10() {
        return customFloat10;
    }

    public Float getCustomFloat2() {
        return customFloat2;
    }

    public Float getCustomFloat3() {
        return customFloat3;
    }

    public Float getCustomFloat4() {
        return customFloat4;
    }

    public Float getCustomFloat5() {
        return customFloat5;
    }

    public Float getCustomFloat6() {
        return customFloat6;
    }

    public Float getCustomFloat7() {
        return customFloat7;
    }

    public Float getCustomFloat8() {
        return customFloat8;
    }

    public Float getCustomFloat9() {
        return customFloat9;
    }

    public Integer getCustomInt1() {
        return customInt1;
    }

    public Integer getCustomInt10() {
        return customInt10;
    }

    public Integer getCustomInt2() {
        return customInt2;
    }

    public Integer getCustomInt3() {
        return customInt3;
    }

    public Integer getCustomInt4() {
        return customInt4;
    }

    public Integer getCustomInt5() {
        return customInt5;
    }

    public Integer getCustomInt6() {
        return customInt6;
    }

    public Integer getCustomInt7() {
        return customInt7;
    }

    public Integer getCustomInt8() {
        return customInt8;
    }

    public Integer getCustomInt9() {
        return customInt9;
    }

    public String getCustomString1() {
        return customString1;
    }

    public String getCustomString10() {
        return customString10;
    }

    public String getCustomString11() {
        return customString11;
    }

    public String getCustomString12() {
        return customString12;
    }

    public String getCustomString13() {
        return customString13;
    }

    public String getCustomString14() {
        return customString14;
    }

    public String getCustomString15() {
        return customString15;
    }

    public String getCustomString16() {
        return customString16;
    }

    public String getCustomString17() {
        return customString17;
    }

    public String getCustomString18() {
        return customString18;
    }

    public String getCustomString19() {
        return customString19;
    }

    public String getCustomString2() {
        return customString2;
    }

    public String getCustomString20() {
        return customString20;
    }

    public String getCustomString3() {
        return customString3;
    }

    public String getCustomString4() {
        return customString4;
    }

    public String getCustomString5() {
        return customString5;
    }

    public String getCustomString6() {
        return customString6;
    }

    public String getCustomString7() {
        return customString7;
    }

    public String getCustomString8() {
        return customString8;
    }

    public String getCustomString9() {
        return customString9;
    }

    /**
     * Builds a new HashMap on every call, holding only the non-null slots plus level; extras are
     * not included. Example: with customInt1 = 5, level = 3 and nothing else set, the result is
     * {customInt1=5, level=3}. Changing the returned map does not change the event.
     */
    public Map<String, Object> getEventParams() {
        HashMap<String, Object> params = new HashMap<>();
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_1, customString1, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_2, customString2, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_3, customString3, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_4, customString4, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_5, customString5, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_6, customString6, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_7, customString7, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_8, customString8, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_9, customString9, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_10, customString10, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_11, customString11, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_12, customString12, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_13, customString13, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_14, customString14, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_15, customString15, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_16, customString16, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_17, customString17, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_18, customString18, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_19, customString19, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_STRING_20, customString20, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_1, customInt1, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_2, customInt2, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_3, customInt3, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_4, customInt4, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_5, customInt5, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_6, customInt6, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_7, customInt7, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_8, customInt8, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_9, customInt9, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_INT_10, customInt10, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_1, customFloat1, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_2, customFloat2, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_3, customFloat3, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_4, customFloat4, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_5, customFloat5, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_6, customFloat6, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_7, customFloat7, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_8, customFloat8, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_9, customFloat9, params);
        TrackerUtils.putIfNotNull(PARAM_CUSTOM_FLOAT_10, customFloat10, params);
        TrackerUtils.putIfNotNull(PARAM_LEVEL, level, params);
        return params;
    }

    /**
     * Returns the live map rather than a copy, so a caller can add, change or remove extras
     * through it, including null values that putParam would refuse.
     */
    @NonNull
    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * A null key or value is ignored rather than stored, so putParam(key, null) leaves any
     * existing entry in place; removing a key takes getExtraParams().remove.
     */
    public void putParam(String key, Object value) {
        TrackerUtils.putIfNotNull(key, value, extraParams);
    }

    /**
     * A null or empty map is a no-op. Entries are filtered one by one like putParam, so from {a=1,
     * b=null} only a is added, any existing b is kept, and keys already present are overwritten.
     */
    public void putParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> paramEntry : params.entrySet()) {
            TrackerUtils.putIfNotNull(paramEntry.getKey(), paramEntry.getValue(), extraParams);
        }
    }

    /**
     * Setters store the value as given; passing null clears the slot, so getEventParams drops its
     * key again.
     */
    public void setCustomFloat1(Float customFloat1) {
        this.customFloat1 = customFloat1;
    }

    public void setCustomFloat10(Float customFloat10) {
        this.customFloat10 = customFloat10;
    }

    public void setCustomFloat2(Float customFloat2) {
        this.customFloat2 = customFloat2;
    }

    public void setCustomFloat3(Float customFloat3) {
        this.customFloat3 = customFloat3;
    }

    public void setCustomFloat4(Float customFloat4) {
        this.customFloat4 = customFloat4;
    }

    public void setCustomFloat5(Float customFloat5) {
        this.customFloat5 = customFloat5;
    }

    public void setCustomFloat6(Float customFloat6) {
        this.customFloat6 = customFloat6;
    }

    public void setCustomFloat7(Float customFloat7) {
        this.customFloat7 = customFloat7;
    }

    public void setCustomFloat8(Float customFloat8) {
        this.customFloat8 = customFloat8;
    }

    public void setCustomFloat9(Float customFloat9) {
        this.customFloat9 = customFloat9;
    }

    public void setCustomInt1(Integer customInt1) {
        this.customInt1 = customInt1;
    }

    public void setCustomInt10(Integer customInt10) {
        this.customInt10 = customInt10;
    }

    public void setCustomInt2(Integer customInt2) {
        this.customInt2 = customInt2;
    }

    public void setCustomInt3(Integer customInt3) {
        this.customInt3 = customInt3;
    }

    public void setCustomInt4(Integer customInt4) {
        this.customInt4 = customInt4;
    }

    public void setCustomInt5(Integer customInt5) {
        this.customInt5 = customInt5;
    }

    public void setCustomInt6(Integer customInt6) {
        this.customInt6 = customInt6;
    }

    public void setCustomInt7(Integer customInt7) {
        this.customInt7 = customInt7;
    }

    public void setCustomInt8(Integer customInt8) {
        this.customInt8 = customInt8;
    }

    public void setCustomInt9(Integer customInt9) {
        this.customInt9 = customInt9;
    }

    /**
     * Only null counts as unset, so an empty string set here is still emitted under its key.
     */
    public void setCustomString1(String customString1) {
        this.customString1 = customString1;
    }

    public void setCustomString10(String customString10) {
        this.customString10 = customString10;
    }

    public void setCustomString11(String customString11) {
        this.customString11 = customString11;
    }

    public void setCustomString12(String customString12) {
        this.customString12 = customString12;
    }

    public void setCustomString13(String customString13) {
        this.customString13 = customString13;
    }

    public void setCustomString14(String customString14) {
        this.customString14 = customString14;
    }

    public void setCustomString15(String customString15) {
        this.customString15 = customString15;
    }

    public void setCustomString16(String customString16) {
        this.customString16 = customString16;
    }

    public void setCustomString17(String customString17) {
        this.customString17 = customString17;
    }

    public void setCustomString18(String customString18) {
        this.customString18 = customString18;
    }

    public void setCustomString19(String customString19) {
        this.customString19 = customString19;
    }

    public void setCustomString2(String customString2) {
        this.customString2 = customString2;
    }

    public void setCustomString20(String customString20) {
        this.customString20 = customString20;
    }

    public void setCustomString3(String customString3) {
        this.customString3 = customString3;
    }

    public void setCustomString4(String customString4) {
        this.customString4 = customString4;
    }

    public void setCustomString5(String customString5) {
        this.customString5 = customString5;
    }

    public void setCustomString6(String customString6) {
        this.customString6 = customString6;
    }

    public void setCustomString7(String customString7) {
        this.customString7 = customString7;
    }

    public void setCustomString8(String customString8) {
        this.customString8 = customString8;
    }

    public void setCustomString9(String customString9) {
        this.customString9 = customString9;
    }

    /**
     * Follows the same rule as the custom setters: null removes "level" from getEventParams.
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * Typed slots go in first and extras second, and putOpt overwrites, so on a key clash the
     * extra wins: setLevel(3) plus putParam("level", 7) gives "level":7. putOpt skips null keys
     * and values, and a NaN or infinite number makes it throw JSONException to the caller. Key
     * order in the output is not fixed, since both sources are HashMaps.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        Map<String, Object> eventParams = getEventParams();
        for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
            out.putOpt(entry.getKey(), entry.getValue());
        }

        // Reads the live extras map without copying or clearing it, so repeated calls give the
        // same JSON until the event is changed.
        Map<String, Object> extraParams = getExtraParams();
        for (Map.Entry<String, Object> entry: extraParams.entrySet()) {
            out.putOpt(entry.getKey(), entry.getValue());
        }

        return out;
    }

    /**
     * Lists every slot, including unset ones as null, plus the endpoint and extras; string slots
     * are wrapped in quotes, so an unset string prints as 'null' and cannot be confused with an
     * empty one.
     */
    @NonNull
    @Override
    public String toString() {
        return "MRGSTrackerEvent{" +
                "customString1='" + customString1 + '\'' +
                ", customString2='" + customString2 + '\'' +
                ", customString3='" + customString3 + '\'' +
                ", customString4='" + customString4 + '\'' +
                ", customString5='" + customString5 + '\'' +
                ", customString6='" + customString6 + '\'' +
                ", customString7='" + customString7 + '\'' +
                ", customString8='" + customString8 + '\'' +
                ", customString9='" + customString9 + '\'' +
                ", customString10='" + customString10 + '\'' +
                ", customString11='" + customString11 + '\'' +
                ", customString12='" + customString12 + '\'' +
                ", customString13='" + customString13 + '\'' +
                ", customString14='" + customString14 + '\'' +
                ", customString15='" + customString15 + '\'' +
                ", customString16='" + customString16 + '\'' +
                ", customString17='" + customString17 + '\'' +
                ", customString18='" + customString18 + '\'' +
                ", customString19='" + customString19 + '\'' +
                ", customString20='" + customString20 + '\'' +
                ", customInt1=" + customInt1 +
                ", customInt2=" + customInt2 +
                ", customInt3=" + customInt3 +
                ", customInt4=" + customInt4 +
                ", customInt5=" + customInt5 +
                ", customInt6=" + customInt6 +
                ", customInt7=" + customInt7 +
                ", customInt8=" + customInt8 +
                ", customInt9=" + customInt9 +
                ", customInt10=" + customInt10 +
                ", customFloat1=" + customFloat1 +
                ", customFloat2=" + customFloat2 +
                ", customFloat3=" + customFloat3 +
                ", customFloat4=" + customFloat4 +
                ", customFloat5=" + customFloat5 +
                ", customFloat6=" + customFloat6 +
                ", customFloat7=" + customFloat7 +
                ", customFloat8=" + customFloat8 +
                ", customFloat9=" + customFloat9 +
                ", customFloat10=" + customFloat10 +
                ", level=" + level +
                ", endpoint='" + endpoint + '\'' +
                ", extraParams=" + extraParams +
                '}';
    }
}
