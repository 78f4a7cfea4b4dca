package solvitix.util;

import java.util.HashMap;

// The properties of an object by slot name: the "PROPERTIES" content of the object edit context, compared by value.
public class Data extends HashMap<String, Object> {
}
