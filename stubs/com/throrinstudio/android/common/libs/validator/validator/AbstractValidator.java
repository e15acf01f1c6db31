/*
 * Stand-in for the form validation library (not served): one rule a field's text must follow.
 */
package com.throrinstudio.android.common.libs.validator.validator;

public abstract class AbstractValidator {
    public abstract boolean isValid(String value);

    public abstract String getMessage();
}
