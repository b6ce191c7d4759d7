/* Stand-in for play-services-wearable's Node: a device of the Wear network, named by its model. */
package com.google.android.gms.wearable;

public class Node {
    private final String displayName;

    Node(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node && displayName.equals(((Node) other).displayName);
    }

    @Override
    public int hashCode() {
        return displayName.hashCode();
    }

    @Override
    public String toString() {
        return "Node{" + displayName + "}";
    }
}
