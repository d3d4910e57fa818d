/*
 * Runs chained checks on one string and keeps the string resource id of the first check that
 * fails. Every later check returns at once, and getErrorStringId gives null when all checks
 * passed.
 */
package pl.bralelix.gxcontrol.widget;

import java.util.List;

import pl.bralelix.gxcontrol.R;

public class Validator {

    private final String text;

    private Integer errorStringId = null;

    /**
     * A null text makes any check that reaches it throw NullPointerException.
     */
    public Validator(String text) {
        this.text = text;
    }

    public Validator notEmpty() {
        if (errorStringId != null) return this;
        if (text.isEmpty()) {
            errorStringId = R.string.error_empty;
        }
        return this;
    }

    public Validator matches(String regex) {
        if (errorStringId != null) return this;
        if (!text.matches(regex)) {
            errorStringId = R.string.error_data;
        }
        return this;
    }

    public Validator notIn(List<String> forbiddenStrings, Integer errorString) {
        if (errorStringId != null) return this;
        if (forbiddenStrings.contains(text)) {
            errorStringId = errorString;
        }
        return this;
    }

    /**
     * A null bound is not checked. For example, length(8, null) on "1234567" sets incorrect_data,
     * while strings of 8 or more characters pass.
     */
    public Validator length(Integer min, Integer max) {
        if (errorStringId != null) return this;
        if (min != null && text.length() < min) {
            errorStringId = R.string.incorrect_data;
        } else if (max != null && text.length() > max) {
            errorStringId = R.string.incorrect_data;
        }

        return this;
    }

    public Integer getErrorStringId() {
        return errorStringId;
    }
}
