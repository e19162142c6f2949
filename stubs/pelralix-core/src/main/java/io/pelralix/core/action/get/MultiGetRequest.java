// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.get;

import java.util.ArrayList;
import java.util.List;

/** Several document gets in one request. */
public class MultiGetRequest {

    private final List<Item> items = new ArrayList<>();

    public MultiGetRequest add(Item item) {
        items.add(item);
        return this;
    }

    public List<Item> getItems() {
        return items;
    }

    /** One document to get. */
    public static class Item {
        private String index;

        public Item(String index) {
            this.index = index;
        }

        public String index() {
            return index;
        }

        public Item index(String index) {
            this.index = index;
            return this;
        }
    }
}
