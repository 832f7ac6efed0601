/*
 * A serializable tree of trend locations, stored flat in a sorted map from a string key to a node.
 * Each node keeps its parent's key and a sorted set of child names. An entry is linked only to a
 * parent already in the map, so callers add the root first, then the entries under it, then
 * country places. Each node also has slots for fetched trends and their update time, both null
 * until assigned.
 */
package net.galnoren.android.model;

import java.io.Serializable;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

import twitter4j.Location;
import twitter4j.Trend;

public final class TrendLocations {

    public static class LocationTree implements Serializable {
        public TreeMap<String, LocationNode> nodesByKey = new TreeMap<String, LocationNode>();
        public String selectedKey = null;
        public String rootKey = null;

        public LocationNode getSelected() {
            return nodesByKey.get(selectedKey);
        }

        /**
         * Stores the node before linking it. Re-adding an existing key therefore replaces that
         * node with a fresh one whose children set is empty. A null parent makes the key the root.
         * A parent key not yet in the map leaves the node unlinked. The child name recorded is the
         * location's name, not the key passed in.
         */
        public void addEntry(String parentKey, String key, Location location) {
            nodesByKey.put(key, new LocationNode(parentKey, location));
            if (parentKey == null) {
                rootKey = key;
            } else {
                LocationNode entry = nodesByKey.get(parentKey);
                if (entry != null) {
                    entry.children.add(location.getName());
                }
            }
        }

        public void addRoot(Location location) {
            addEntry(null, location.getName(), location);
        }

        public void addUnderRoot(Location location) {
            addEntry(rootKey, location.getName(), location);
        }

        public void addCountryPlace(Location location) {
            // Example: a place named Tokyo in country Japan gets the key "Japan/Tokyo" under the
            // parent key "Japan", and "Tokyo" is added to Japan's children.
            addEntry(location.getCountryName(), location.getCountryName() + "/" + location.getName(), location);
        }
    }

    public static class LocationNode implements Serializable {
        public final String parentKey;
        public final int placeCode;
        public final int woeid;
        public final String countryCode;
        public final String name;
        public TreeSet<String> children = new TreeSet<String>();
        public Date updatedAt = null;
        public Trend[] trends = null;

        public LocationNode(String parentKey, int placeCode, int woeid, String countryCode, String name) {
            this.parentKey = parentKey;
            this.placeCode = placeCode;
            this.woeid = woeid;
            this.countryCode = countryCode;
            this.name = name;

        }

        public LocationNode(String parentKey, Location linkTo) {
            this(parentKey, linkTo.getPlaceCode(), linkTo.getWoeid(), linkTo.getCountryCode(), linkTo.getName());
        }
    }
}
