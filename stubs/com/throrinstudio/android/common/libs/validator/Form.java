/*
 * Stand-in for the form validation library (not served): a form is valid when all its fields are.
 */
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {
    private final List<Validate> validates = new ArrayList<>();

    public void addValidates(Validate validate) {
        validates.add(validate);
    }

    /** Checks every field, so each invalid one shows its error, and tells whether all passed. */
    public boolean validate() {
        boolean valid = true;
        for (Validate validate : validates) {
            valid &= validate.isValid();
        }
        return valid;
    }
}
