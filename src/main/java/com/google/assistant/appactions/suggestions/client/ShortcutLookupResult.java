package com.google.assistant.appactions.suggestions.client;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Result of a shortcut lookup; AutoValue generates the implementation and its Builder
 */

@AutoValue
public abstract class ShortcutLookupResult {

    /**
     * build() throws if setIsShortcutPresent was never called, because a primitive property gets
     * no default. appShortcutIntent may be left unset and then reads as null.
     */
    public static Builder builder() {
        return new AutoValue_ShortcutLookupResult.Builder();
    }

    /**
     * True if the Shortcut is present, else false
     */

    public abstract boolean isShortcutPresent();

    /**
     * AppShortcutIntent found by the lookup
     */
    @Nullable
    public abstract AppShortcutIntent appShortcutIntent();

    /**
     * The two values are set independently and build() does not compare them, so a result may
     * report a shortcut present while appShortcutIntent is null.
     */
    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Sets if the result contains a Shortcut
         */

        public abstract Builder setIsShortcutPresent(boolean isShortcutPresent);

        /**
         *  Sets the AppShortcutIntent Inside the Builder
         */
        public abstract Builder setAppShortcutIntent(
                AppShortcutIntent appShortcutIntent);


        /**
         * Builds the ShortcutLookupResult
         */

        public abstract ShortcutLookupResult build();

    }
}
