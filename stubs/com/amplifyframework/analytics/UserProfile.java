// Stand-in for Amplify Android 1.x Analytics (com.amplifyframework.analytics.UserProfile), which no registry
// here serves: the base of AWSPinpointUserProfile (src/main/java), with the members it uses.
package com.amplifyframework.analytics;

import androidx.core.util.ObjectsCompat;

public class UserProfile {
    private final String name;
    private final String email;
    private final String plan;
    private final Location location;
    private final AnalyticsProperties customProperties;

    protected UserProfile(Builder<?, ?> builder) {
        this.name = builder.name;
        this.email = builder.email;
        this.plan = builder.plan;
        this.location = builder.location;
        this.customProperties = builder.customProperties;
    }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public String getPlan() { return plan; }

    public Location getLocation() { return location; }

    public AnalyticsProperties getCustomProperties() { return customProperties; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        UserProfile that = (UserProfile) other;
        return ObjectsCompat.equals(name, that.name) && ObjectsCompat.equals(email, that.email)
                && ObjectsCompat.equals(plan, that.plan) && ObjectsCompat.equals(location, that.location)
                && ObjectsCompat.equals(customProperties, that.customProperties);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(name, email, plan, location, customProperties);
    }

    /** Where the user is. */
    public static final class Location {
        private final Double latitude;
        private final Double longitude;
        private final String city;
        private final String country;

        /**
         * Amplify makes a Location through Location.builder() and exposes getters for its fields;
         * this stub has neither, so this constructor is the only way to make one and the values
         * are read only through equals, hashCode and toString.
         */
        public Location(Double latitude, Double longitude, String city, String country) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.city = city;
            this.country = country;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Location)) return false;
            Location that = (Location) other;
            return ObjectsCompat.equals(latitude, that.latitude) && ObjectsCompat.equals(longitude, that.longitude)
                    && ObjectsCompat.equals(city, that.city) && ObjectsCompat.equals(country, that.country);
        }

        @Override
        public int hashCode() {
            return ObjectsCompat.hash(latitude, longitude, city, country);
        }

        @Override
        public String toString() {
            return "Location{latitude=" + latitude + ", longitude=" + longitude + ", city='" + city + "', country='" + country + "'}";
        }
    }

    /** Builder of a profile; B is the concrete builder, T the profile it builds. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B, T>, T extends UserProfile> {
        private String name;
        private String email;
        private String plan;
        private Location location;
        private AnalyticsProperties customProperties;

        public B name(String name) { this.name = name; return (B) this; }

        public B email(String email) { this.email = email; return (B) this; }

        public B plan(String plan) { this.plan = plan; return (B) this; }

        public B location(Location location) { this.location = location; return (B) this; }

        public B customProperties(AnalyticsProperties customProperties) { this.customProperties = customProperties; return (B) this; }

        public abstract T build();
    }
}
