/*
 * Stores one tag, with either a string value or a date value, through LPDbAdapter.addTag. The
 * constructors validate on the caller's thread, so bad input fails at construction rather than
 * inside the handler. Exactly one of stringValue and dateTimeValue is non-null, and attempt uses
 * that to choose the addTag overload.
 */
package net.nortavan.logpush;

import java.util.Date;

import lombok.NonNull;

final class SaveTagTask extends RetryableTask<Void> {
    private static final String TAG = SaveTagTask.class.getSimpleName();

    private final LPDbAdapter lpDbAdapter;
    private final String name;
    private final String stringValue;
    private final Date dateTimeValue;

    SaveTagTask(@NonNull LPDbAdapter lpDbAdapter, @NonNull String name, @NonNull String stringValue) {
        if (lpDbAdapter == null) throw new NullPointerException("lpDbAdapter");
        if (name == null) throw new NullPointerException("name");
        if (stringValue == null) throw new NullPointerException("stringValue");

        this.lpDbAdapter = lpDbAdapter;
        // Stores the string the validator returns rather than the raw argument, or throws if
        // validation fails.
        this.name = TagValidator.validateName(name).getStringOrThrowException();
        this.stringValue = TagValidator.validateValue(stringValue).getStringOrThrowException();
        this.dateTimeValue = null;
    }

    SaveTagTask(@NonNull LPDbAdapter lpDbAdapter, @NonNull String name, @NonNull Date dateTimeValue) {
        if (lpDbAdapter == null) throw new NullPointerException("lpDbAdapter");
        if (name == null) throw new NullPointerException("name");
        if (dateTimeValue == null) throw new NullPointerException("dateTimeValue");

        this.lpDbAdapter = lpDbAdapter;
        // Only the name is validated here; a date value is not passed through validateValue.
        this.name = TagValidator.validateName(name).getStringOrThrowException();
        this.stringValue = null;
        this.dateTimeValue = dateTimeValue;
    }

    @Override
    public Void attempt(RichHandler handler) {
        // A null stringValue marks the date form set up by the second constructor.
        if (stringValue != null) {
            lpDbAdapter.addTag(name, stringValue);
        } else {
            lpDbAdapter.addTag(name, dateTimeValue);
        }
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
