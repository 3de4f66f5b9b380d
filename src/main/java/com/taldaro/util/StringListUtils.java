/*
 * List helpers: set-style union and plain concatenation of ArrayLists, turning a queue of strings
 * into one text value joined by three newlines and back, and JSON serialization of a list with
 * Gson.
 */
package com.taldaro.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class StringListUtils {
  public static final String SEPARATOR = "\n\n\n";
  
  public static <E> ArrayList<E> union(ArrayList<? extends E> list1, ArrayList<? extends E> list2) {
    // Keeps list1's order and any duplicates it has; list2 elements are appended only when not
    // already present by equals, e.g. [a, a, b] and [b, c] give [a, a, b, c]. The contains check
    // makes this quadratic.
    ArrayList<E> result = new ArrayList<E>(list1);
    for (E element : list2) {
      if (!result.contains(element)) {
        result.add(element);
      }
    }
    return result;
  }

  @SafeVarargs
  public static <E> ArrayList<E> merge(ArrayList<? extends E>... arrays) {
    ArrayList<E> list = new ArrayList<E>();
    for (ArrayList<? extends E> array : arrays) {
      list.addAll(array);
    }
    return list;
  }

  public static Queue<String> split(String value) {
    return split(value, SEPARATOR);
  }
  
  private static Queue<String> split(String value, String regex) {
    // Null or empty input returns null rather than an empty queue, while join maps null or empty
    // back to "".
    if (value != null && !value.equals("")) {
      // String.split treats the separator as a regex and drops trailing empty parts, so
      // "a\n\n\nb\n\n\n" yields [a, b].
      String[] array = value.split(regex);
      return new LinkedList<String>(Arrays.asList(array));
    }
    return null;
  }

  public static String join(Queue<String> list) {
    return join(list, SEPARATOR);
  }

  private static String join(Queue<String> list, String separator) {
    if (list == null || list.size() == 0) {
      return "";
    }
    Iterator<String> i = list.iterator();
    StringBuilder builder = new StringBuilder();
    while (i.hasNext()) {
      builder.append(i.next());
      if (i.hasNext()) {
        builder.append(separator);
      }
    }
    return builder.toString();
  }
  
  public static String toJson(List<?> list) {
    Gson gson = new GsonBuilder().create();
    Type type = new TypeToken<ArrayList<?>>() {
    }.getType();
    return gson.toJson(list, type);
  }
}
