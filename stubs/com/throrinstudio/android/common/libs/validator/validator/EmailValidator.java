/*
 * Stand-in for the form validation library (not served): the text must be an email address.
 */
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;
import android.util.Patterns;

public class EmailValidator extends AbstractValidator {

    public EmailValidator(Context context) {
    }

    @Override
    public boolean isValid(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    @Override
    public String getMessage() {
        return "Correo electrónico no válido";
    }
}
