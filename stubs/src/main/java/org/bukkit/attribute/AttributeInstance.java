// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.attribute;

public final class AttributeInstance {

    private final double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
