/*
 * Stand-in for the form validation library (not served): the text must not be blank.
 */
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

public class NotEmptyValidator extends AbstractValidator {

    public NotEmptyValidator(Context context) {
    }

    @Override
    public boolean isValid(String value) {
        return !value.trim().isEmpty();
    }

    @Override
    public String getMessage() {
        return "Este campo es obligatorio";
    }
}
