/*
 * Holds a user profile made of the parent profile's fields plus an extra set of user attributes.
 * Instances are made through the nested Builder: build passes the builder to the constructor,
 * which lets the parent copy its own fields and then copies the attributes. equals, hashCode and
 * toString each add the attributes to what the parent already covers.
 */
package com.amplifyframework.analytics.pinpoint.models;

import androidx.core.util.ObjectsCompat;

import com.amplifyframework.analytics.AnalyticsProperties;
import com.amplifyframework.analytics.UserProfile;

import java.util.Objects;

/**
 * Value type which represents feature-specific information
 * related to an application's user.
 */
public final class AWSPinpointUserProfile extends UserProfile {

    /**
     * Null when the builder's userAttributes setter was never called, because that setter rejects
     * null.
     */
    private final AnalyticsProperties userAttributes;

    protected AWSPinpointUserProfile(AWSPinpointUserProfile.Builder builder) {
        super(builder);
        this.userAttributes = builder.userAttributes;
    }

    /**
     * Creates a new AWSPinpointUserProfile.Builder used to create
     * a custom AWSPinpointUserProfile.
     *
     * @return A new instance of the AWSPinpointUserProfile.Builder class
     */
    public static AWSPinpointUserProfile.Builder builder() {
        return new AWSPinpointUserProfile.Builder();
    }

    @Override
    public boolean equals(Object thatObject) {
        boolean superEqual = super.equals(thatObject);

        if (!superEqual) {
            return false;
        }

        AWSPinpointUserProfile that = (AWSPinpointUserProfile) thatObject;
        // ObjectsCompat.equals treats two null attribute sets as equal.
        return ObjectsCompat.equals(userAttributes, that.userAttributes);
    }

    /**
     * The user attributes attached to this profile.
     *
     * @return The user attributes
     */
    public AnalyticsProperties getUserAttributes() {
        return userAttributes;
    }

    @Override
    public int hashCode() {
        // Example: a parent hash of 7 and attributes hashing to 5 give 7 * 31 + 5 = 222; null
        // attributes add 0, giving 217.
        int result = super.hashCode() * 31;

        result = result + (userAttributes != null ? userAttributes.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return "UserProfile{" +
                "name='" + getName() + '\'' +
                ", email='" + getEmail() + '\'' +
                ", plan='" + getPlan() + '\'' +
                ", location=" + getLocation() +
                ", customProperties=" + getCustomProperties() +
                ", userProperties=" + userAttributes +
                '}';
    }

    /**
     * Value builder for creating AWSPinpointUserProfile.
     */
    public static final class Builder extends UserProfile.Builder<Builder, AWSPinpointUserProfile> {

        private AnalyticsProperties userAttributes;

        @Override
        public AWSPinpointUserProfile build() {
            return new AWSPinpointUserProfile(this);
        }

        public Builder userAttributes(AnalyticsProperties userAttributes) {
            // Passing null throws NullPointerException here, so a built profile's attributes are
            // either a supplied value or left unset.
            this.userAttributes = Objects.requireNonNull(userAttributes);
            return this;
        }

    }
}
