package solvitix.util;

// Describes an item for tool tips: type "object" (Long or OmeaObjectId), "object-code" or "function" (String).
public interface DescriptionResolver {
    /**
     * Returns the tool tip text for the item of the given type and id.
     */
    String describe(String type, Object id);
}
