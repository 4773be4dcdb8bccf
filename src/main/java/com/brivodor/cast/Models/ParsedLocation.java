/*
 * A place with a full name, a short name, a vicinity, an id and change details. It can come from a
 * stored JSON object or from a place-search prediction, and it can be turned back into JSON. The
 * name getters fall back on each other when one is empty.
 */
package com.brivodor.cast.Models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.walkercrou.places.Prediction;

public class ParsedLocation {
    private String id;
    private String shortName;
    private String searchTerm;
    private String name;
    private String vicinity;
    private String changedBy;
    private String changedAt;
    /**
     * True only for objects made by fromJSON, which also keeps the source text in rawJson.
     */
    public boolean isFromJson = false;

    private Map<String, Object> additionalProperties = new HashMap<>();

    public String rawJson;

    public ParsedLocation() { }

    /**
     * Every key is optional; a missing one leaves its field null.
     */
    public static ParsedLocation fromJSON(JSONObject jsonObject) throws JSONException {
        ParsedLocation parsedLocation = new ParsedLocation();
        parsedLocation.isFromJson = true;
        parsedLocation.rawJson = jsonObject.toString();
        if (jsonObject.has("name")) {
            parsedLocation.setName(jsonObject.getString("name"));
        }
        if (jsonObject.has("vicinity")) {
            parsedLocation.setVicinity(jsonObject.getString("vicinity"));
        }
        if (jsonObject.has("id")) {
            parsedLocation.setId(jsonObject.getString("id"));
        }
        if (jsonObject.has("shortName")) {
            parsedLocation.setShortName(jsonObject.getString("shortName"));
        }
        if (jsonObject.has("searchTerm")) {
            parsedLocation.setSearchTerm(jsonObject.getString("searchTerm"));
        }
        if (jsonObject.has("changedBy")) {
            parsedLocation.setChangedBy(jsonObject.getString("changedBy"));
        }
        if (jsonObject.has("changedAt")) {
            parsedLocation.setChangedAt(jsonObject.getString("changedAt"));
        }
        return parsedLocation;
    }


    /**
     * Returns the first value unless it is null or empty; in that case it returns the second, even
     * if that is empty too.
     */
    private String getPreferredName(String val1, String val2) {
         return ((val1 == null || val1.isEmpty()) ? val2 : val1);
    }

    /**
     * Prefers the full name; with name "" and shortName "Cafe", this returns "Cafe".
     */
    public String getName() {
        return getPreferredName(this.name, shortName);


    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The reverse preference of getName, so either name fills in for the other.
     */
    public String getShortName() {
        return getPreferredName(shortName, name);
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public void setChangedBy(String changedBy) {
        this.changedBy = changedBy;
    }

    public String getChangedAt() {
        return changedAt;
    }

    public void setChangedAt(String changedAt) {
        this.changedAt = changedAt;
    }

    public Map<String, Object> getAdditionalProperties() { return this.additionalProperties; }
    public void setAdditionalProperty(String name, Object value) { this.additionalProperties.put(name, value); }

    /**
     * Expects at least one term. The first term becomes both name and short name, and the rest are
     * joined with ", " into the vicinity. Terms "Cafe", "Main St", "Springfield" give the vicinity
     * "Main St, Springfield", while a single term gives an empty vicinity.
     */
    public static ParsedLocation fromPrediction(Prediction prediction) {
        ParsedLocation pl = new ParsedLocation();
        pl.setName(prediction.getTerms().get(0).getValue());
        pl.setShortName(pl.getName());
        StringBuilder joiner = new StringBuilder();
        for (int i = 1; i < prediction.getTerms().size(); i++) {
            if (i != 1) {
                joiner.append(", ");
            }
            joiner.append(prediction.getTerms().get(i).getValue());
        }
        pl.setVicinity(joiner.toString());
        pl.setId(prediction.getPlaceId());
        return pl;
    }

    /**
     * Writes only name, vicinity, id and shortName, each only when non-empty, reading the raw
     * fields rather than the fallback getters. Search term, change details and additional
     * properties are left out.
     */
    public JSONObject formatForJson() throws JSONException {
        JSONObject o = new JSONObject();
        if (!(this.name == null || this.name.isEmpty())) {
            o.put("name", this.name);
        }
        if (!(this.vicinity == null || this.vicinity.isEmpty())) {
            o.put("vicinity", this.vicinity);
        }
        if (!(this.id == null || this.id.isEmpty())) {
            o.put("id", this.id);
        }
        if (!(this.shortName == null || this.shortName.isEmpty())) {
            o.put("shortName", this.shortName);
        }

        return o;
    }

}
