package com.belmerix.onappdroid.models;

import java.util.List;

/**
 * Error body of a rejected request: {"errors":["..."]}.
 */
public class OnAppErrors {
    /**
     * Null when the parsed body carries no errors array.
     */
    private List<String> errors;

    public List<String> getErrors() {
        return errors;
    }
}
