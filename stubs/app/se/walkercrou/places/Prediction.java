// Stand-in for the google-places-api-java client's Prediction (see GooglePlaces.java): one
// autocomplete answer, its place id and description terms.
package se.walkercrou.places;

import java.util.List;

public class Prediction {
    private final String placeId;
    private final List<DescriptionTerm> terms;

    Prediction(String placeId, List<DescriptionTerm> terms) {
        this.placeId = placeId;
        this.terms = terms;
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<DescriptionTerm> getTerms() {
        return terms;
    }

    public static class DescriptionTerm {
        private final String value;

        DescriptionTerm(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
