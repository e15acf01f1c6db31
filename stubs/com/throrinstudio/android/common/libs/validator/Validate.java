/*
 * Stand-in for the form validation library (not served): the validators of one field. The first
 * one that fails sets its message as the field's error; a valid field has its error cleared.
 */
package com.throrinstudio.android.common.libs.validator;

import android.widget.EditText;

import com.throrinstudio.android.common.libs.validator.validator.AbstractValidator;

import java.util.ArrayList;
import java.util.List;

public class Validate {
    private final EditText field;
    private final List<AbstractValidator> validators = new ArrayList<>();

    public Validate(EditText field) {
        this.field = field;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public boolean isValid() {
        String value = field.getText().toString();
        for (AbstractValidator validator : validators) {
            if (!validator.isValid(value)) {
                field.setError(validator.getMessage());
                return false;
            }
        }
        field.setError(null);
        return true;
    }
}
