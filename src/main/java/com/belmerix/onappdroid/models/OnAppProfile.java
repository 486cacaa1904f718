/*
 * Maps the signed-in user's profile onto a user object whose permission list is nested two levels
 * deep, and answers permission checks from that list. hasPermissions loops over the requested
 * identifiers and passes each one to hasPermission. hasPermission scans the user's entries for an
 * exact identifier match.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.List;

/**
 * The signed-in user's profile: {"user":{...}}.
 */
public class OnAppProfile implements Cacheable, Serializable {
    private OnAppUser user;

    public OnAppUser getUser() {
        return user;
    }

    public class OnAppUser implements Cacheable, Serializable {
        private int id;
        private String email;
        private String firstName;
        private String lastName;
        /**
         * Each element holds one permission: {"permission":{"identifier":"..."}}.
         */
        private List<OnAppUserPermissions> permissions;

        public int getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /**
         * True when the user's permissions include the given identifier.
         */
        public boolean hasPermission(String identifier) {
            // A profile without a permissions list denies every check instead of failing.
            if (permissions == null) {
                return false;
            }
            for (OnAppUserPermissions permission : permissions) {
                // Entries whose inner permission is null are skipped. The identifier argument must
                // not be null, because equals is called on it once an entry is reached.
                if (permission.getPermission() != null
                        && identifier.equals(permission.getPermission().getIdentifier())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True only when the user holds every one of the given identifiers.
         */
        public boolean hasPermissions(String... identifiers) {
            // Stops at the first identifier the user lacks. Called with no arguments it returns
            // true, so hasPermissions() is true even for a user with no permissions at all.
            for (String identifier : identifiers) {
                if (!hasPermission(identifier)) {
                    return false;
                }
            }
            return true;
        }
    }

    public class OnAppUserPermissions implements Serializable {
        private OnAppPermission permission;

        public OnAppPermission getPermission() {
            return permission;
        }
    }

    public class OnAppPermission implements Serializable {
        private String identifier;

        public String getIdentifier() {
            return identifier;
        }
    }
}
