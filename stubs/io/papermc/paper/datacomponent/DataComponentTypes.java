// Paper API 替身（stand-in）
package io.papermc.paper.datacomponent;

public final class DataComponentTypes {
    /**
     * Paper declares this as a typed data component, not a string.
     */
    public static final String REPAIR_COST = "repair_cost";
}
