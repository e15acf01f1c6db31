/*
 * Serves Joda time zones by wrapping the platform's TimeZone. The set of zone IDs is read once
 * from the platform, and getZone answers only IDs in that set. Each answer except UTC wraps one
 * platform zone, and Joda asks that zone for its offset at each instant.
 */
package com.dravalia;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Joda time zone provider backed by the platform's java.util.TimeZone, so Joda doesn't load its
 * own compiled zone data at start. Offsets come from the platform zone for each instant.
 */
public class FastDateTimeZoneProvider implements Provider {
    /**
     * Read once when the class loads; getAvailableIDs hands callers this same unmodifiable set.
     */
    private static final Set<String> AVAILABLE_IDS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs())));

    @Override
    public DateTimeZone getZone(String id) {
        // An ID the platform doesn't list, or a null one, gives no zone.
        if (id == null || !AVAILABLE_IDS.contains(id)) {
            return null;
        }
        // UTC maps to Joda's own UTC constant instead of a wrapper.
        if ("UTC".equals(id)) {
            return DateTimeZone.UTC;
        }
        return new PlatformZone(TimeZone.getTimeZone(id));
    }

    @Override
    public Set<String> getAvailableIDs() {
        return AVAILABLE_IDS;
    }

    private static class PlatformZone extends DateTimeZone {
        private final TimeZone zone;

        PlatformZone(TimeZone zone) {
            // The platform zone's ID becomes the Joda zone ID, which equals and hashCode compare.
            super(zone.getID());
            this.zone = zone;
        }

        @Override
        public String getNameKey(long instant) {
            return null;
        }

        @Override
        public int getOffset(long instant) {
            // The platform offset at that instant, daylight time included, in milliseconds.
            return zone.getOffset(instant);
        }

        @Override
        public int getStandardOffset(long instant) {
            // The raw offset doesn't depend on the instant, so every date gets the platform zone's
            // present standard offset.
            return zone.getRawOffset();
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        /**
         * The platform zone doesn't list its transitions, so none is reported.
         */
        @Override
        public long nextTransition(long instant) {
            return instant;
        }

        @Override
        public long previousTransition(long instant) {
            return instant;
        }

        @Override
        public boolean equals(Object other) {
            // Two wrappers are equal when their IDs match, even if they wrap different TimeZone
            // objects.
            return other instanceof PlatformZone && getID().equals(((PlatformZone) other).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }
}
