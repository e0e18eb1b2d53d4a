/*
 * Static helpers over raw Maps and Lists. They cover null-tolerant lookups, multimaps that create
 * their value lists on demand, nested map paths (read with getNested, built with putNestedPath),
 * string-to-map parsing and array comparison. Because the collections are untyped, a wrong value
 * type shows up as a ClassCastException at the cast.
 */
package com.sybelix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils {

  public static Object getOrDefault(Map map, Object key, Object defaultValue) {
    if (map == null) {
      return defaultValue;
    }
    // A key mapped to null counts as missing and also yields defaultValue.
    return map.get(key) != null ? map.get(key) : defaultValue;
  }

  public static Object getPath(Map map, Object... path) {
    return getNested(map, path);
  }

  public static ArrayList listOf(Object... list) {
    return toList(list);
  }

  public static List addToMultiMap(Object key, Object value, Map map) {
    return addUniqueToMultiMap(key, value, map, false);
  }

  /**
   * The first value for a key creates and stores that key's ArrayList. With uniqueCheck, a value
   * equal to an existing entry is skipped. The list is returned either way.
   */
  public static List addUniqueToMultiMap(Object key, Object value, Map map, boolean uniqueCheck) {
    List list = (List) map.get(key);
    if (list == null) {
      map.put(key, list = new ArrayList());
    }
    if (!uniqueCheck || !list.contains(value)) {
      list.add(value);
    }
    return list;
  }

  /**
   * Both delimiters are treated as regular expressions. Only the first two columns of each row are
   * used, and a later duplicate key overwrites an earlier one. A row without pairDelim throws
   * ArrayIndexOutOfBoundsException. Example: "a=1;b=2" with ';' and '=' gives the sorted map {a=1,
   * b=2}.
   */
  public static Map<String, String> parseMap(String text, char rowDelim, char pairDelim, boolean trim) {
    String[] rows = text.split("" + rowDelim);
    Map<String, String> map = new TreeMap<>();
    for (String row : rows) {
      String[] columns = row.split("" + pairDelim);
      String key = trim ? columns[0].trim() : columns[0];
      String value = trim ? columns[1].trim() : columns[1];
      map.put(key, value);
    }
    return map;
  }

  public static void addToLongCounter(Map map, Object key, long toAdd) {
    // Locks on the map itself, so concurrent callers on one map don't lose increments. Stored
    // values must be Long.
    synchronized (map) {
      Long current = (Long) map.get(key);
      map.put(key, current != null ? current + toAdd : toAdd);
    }
  }

  public static boolean isEmpty(Collection list) {
    return list == null || list.size() == 0;
  }

  public static boolean arraysEqual(Object[] parts1, Object[] parts2, boolean identical) {
    if (parts1 == parts2) {
      // Same array
      return true;
    } else if (parts1 == null || parts2 == null) {
      // One of them is null
      return false;
    } else if (parts1.length != parts2.length) {
      // Different length
      return false;
    }
    for (int i = 0; i < parts1.length; i++) {
      // When identical is true, a null paired with a non-null still counts as equal, so [x, null]
      // against [x, y] gives true.
      if (!Log.equalsOrNull(parts1[i], parts2[i], identical)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reads one map level per key. A missing level gives null, an empty path returns the map itself,
   * and a non-Map in the middle throws ClassCastException. Example: {a={b=1}} with path [a, b]
   * gives 1.
   */
  public static Object getNested(Map map, Object[] path) {

    Object val = map;
    for (int i = 0; i < path.length; i++) {
      if (val == null) {
        return null;
      }
      Object key = path[i];
      val = ((Map) val).get(key);
    }
    return val;
  }

  public static ArrayList toList(Object[] array) {
    if (array == null) {
      return new ArrayList();
    }
    ArrayList list = new ArrayList(array.length);
    for (Object obj : array) {
      list.add(obj);
    }
    return list;
  }

  public static Map mapOf(Object... args) {
    Map map = new HashMap();
    // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i += 2) {
      map.put(args[i], args[i + 1]);
    }
    return map;
  }

  public static void putNested(Map map, Object... args) {
    putNestedPath(map, args);
  }

  /**
   * All but the last two arguments name intermediate maps, which are created as HashMaps when
   * absent. The last two arguments are the key and the value. Example: putNested(m, "a", "b", 5)
   * stores 5 under "b" in m's "a" map.
   */
  public static void putNestedPath(Map rootMap, Object[] args) {

    Map map = rootMap;
    for (int i = 0; i < args.length - 2; i++) {
      Object key = args[i];
      Map existing = (Map) map.get(key);
      if (existing == null) {
        existing = new HashMap();
        map.put(key, existing);
      }
      map = existing;
    }
    map.put(args[args.length - 2], args[args.length - 1]);
  }
}
