/*
 * Builds grouped lists: callers look a key up with findItem, add the group with addItem when it is
 * missing, then append rows to the group they get back.
 */
package com.raltalix.digivents.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Rows grouped under a text key (such as a formatted date), groups in the order added. */
public class GroupedCollection {

    private final List<Item> items = new ArrayList<>();

    /** The group with this key, or null. */
    public Item findItem(String groupField) {
        for (Item item : items) {
            // Keys are compared with equals, so they match by text; a null key passed in never
            // matches.
            if (item.groupField.equals(groupField))
                return item;
        }
        return null;
    }

    /** Adds a new, empty group with this key. */
    public Item addItem(String groupField) {
        // Keys are not checked for duplicates; adding a key that already exists makes a second
        // group, which findItem never returns because it stops at the first match.
        Item item = new Item(groupField);
        items.add(item);
        return item;
    }

    public int itemsCount() {
        return items.size();
    }

    /** The live list of groups: sorting it reorders the collection. */
    public List<Item> items() {
        return items;
    }

    public static class Item {
        private final String groupField;
        /**
         * The group's rows, in the order they were added.
         */
        private final List<Map<String, Object>> items = new ArrayList<>();

        public Item(String groupField) {
            this.groupField = groupField;
        }

        public String getGroupField() {
            return groupField;
        }

        public void addItem(Map<String, Object> item) {
            items.add(item);
        }

        public List<Map<String, Object>> items() {
            return items;
        }
    }
}
