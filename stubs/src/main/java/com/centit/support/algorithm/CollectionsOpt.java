/*
 * Stand-in for com.centit.support.algorithm.CollectionsOpt (outside library, not served by any
 * registry): collection helpers, written from the members the sources call.
 */
package com.centit.support.algorithm;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.common.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public abstract class CollectionsOpt {

    /** A map built from name, value, name, value, ... */
    public static Map<String, Object> createHashMap(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(StringBaseOpt.castObjectToString(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    /** A map from an array of names and an array of values, paired by position. */
    public static Map<String, Object> createHashMap(String[] keys, Object[] values) {
        Map<String, Object> map = new HashMap<>();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length && i < values.length; i++) {
                map.put(keys[i], values[i]);
            }
        }
        return map;
    }

    public static <T, R> List<R> mapCollectionToList(Collection<T> collection, Function<T, R> mapper) {
        List<R> list = new ArrayList<>();
        if (collection != null) {
            collection.forEach(item -> list.add(mapper.apply(item)));
        }
        return list;
    }

    /** Parent and child are related when the child's parent id equals the parent's id. */
    public static <T> BiPredicate<T, T> mapParentAndChild(Function<T, ?> getId, Function<T, ?> getParentId) {
        return (parent, child) -> getParentId.apply(child) != null
            && Objects.equals(getId.apply(parent), getParentId.apply(child));
    }

    private static <T> boolean hasParent(List<T> list, T item, BiPredicate<? super T, ? super T> isParentOf) {
        for (T other : list) {
            if (other != item && isParentOf.test(other, item)) {
                return true;
            }
        }
        return false;
    }

    /** Nodes whose parent is not in the list are roots; children follow in list order. */
    public static <T> List<TreeNode<T>> storedAsTree(List<T> list, BiPredicate<? super T, ? super T> isParentOf) {
        List<TreeNode<T>> roots = new ArrayList<>();
        if (list == null) {
            return roots;
        }
        for (T item : list) {
            if (!hasParent(list, item, isParentOf)) {
                roots.add(buildNode(list, item, isParentOf, new ArrayList<>()));
            }
        }
        return roots;
    }

    private static <T> TreeNode<T> buildNode(List<T> list, T item, BiPredicate<? super T, ? super T> isParentOf,
                                             List<T> path) {
        TreeNode<T> node = new TreeNode<>(item);
        path.add(item);
        for (T child : list) {
            if (child != item && !path.contains(child) && isParentOf.test(item, child)) {
                node.addChild(buildNode(list, child, isParentOf, path));
            }
        }
        path.remove(path.size() - 1);
        return node;
    }

    /** Reorders the list in place: each root followed by its descendants, depth first. */
    public static <T> void sortAsTree(List<T> list, BiPredicate<? super T, ? super T> isParentOf) {
        List<T> sorted = new ArrayList<>();
        for (TreeNode<T> root : storedAsTree(list, isParentOf)) {
            flatten(root, sorted);
        }
        list.clear();
        list.addAll(sorted);
    }

    private static <T> void flatten(TreeNode<T> node, List<T> sorted) {
        sorted.add(node.getValue());
        node.getChildren().forEach(child -> flatten(child, sorted));
    }

    public static <T> JSONArray treeToJSONArray(List<TreeNode<T>> tree, String childrenName) {
        return TreeNode.toJSONArray(tree, childrenName);
    }

    /**
     * Compares an old and a new list by the comparator: left holds what is only in the new list,
     * middle the pairs (old, new) found in both, right what is only in the old list.
     */
    public static <T> Triple<List<T>, List<Pair<T, T>>, List<T>> compareTwoList(List<T> oldList, List<T> newList,
                                                                                 Comparator<T> comparator) {
        List<T> olds = oldList == null ? new ArrayList<>() : oldList;
        List<T> news = newList == null ? new ArrayList<>() : newList;
        List<T> inserts = new ArrayList<>();
        List<Pair<T, T>> updates = new ArrayList<>();
        for (T n : news) {
            T match = olds.stream().filter(o -> comparator.compare(o, n) == 0).findFirst().orElse(null);
            if (match == null) {
                inserts.add(n);
            } else {
                updates.add(new ImmutablePair<>(match, n));
            }
        }
        List<T> deletes = olds.stream().filter(o -> news.stream().noneMatch(n -> comparator.compare(o, n) == 0)).toList();
        return new ImmutableTriple<>(inserts, updates, new ArrayList<>(deletes));
    }

    public static List<String> arrayToList(String[] array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList(array));
    }

    /** A map as it is, a bean or json text as a map of its properties; null stays null. */
    @SuppressWarnings("unchecked")
    /** Both maps in one; a key of the first wins. Either may be null. */
    public static Map<String, Object> unionTwoMap(Map<String, Object> first, Map<String, Object> second) {
        Map<String, Object> union = new HashMap<>();
        if (second != null) {
            union.putAll(second);
        }
        if (first != null) {
            union.putAll(first);
        }
        return union;
    }

    public static <T, R> Set<R> mapCollectionToSet(Collection<T> collection, Function<? super T, ? extends R> mapper) {
        Set<R> set = new HashSet<>();
        if (collection != null) {
            collection.forEach(item -> set.add(mapper.apply(item)));
        }
        return set;
    }

    public static Map<String, Object> objectToMap(Object obj) {
        if (obj == null || obj instanceof Map<?, ?>) {
            return (Map<String, Object>) obj;
        }
        return obj instanceof String str ? com.alibaba.fastjson2.JSON.parseObject(str) : com.alibaba.fastjson2.JSONObject.from(obj);
    }

    /** As mapCollectionToList; with skipNull the null results are left out. */
    public static <T, R> List<R> mapCollectionToList(Collection<T> collection, Function<T, R> mapper, boolean skipNull) {
        List<R> list = mapCollectionToList(collection, mapper);
        if (skipNull) {
            list.removeIf(Objects::isNull);
        }
        return list;
    }

    /** A new list of copies of the rows, so sorting or changing it leaves the source as it is. */
    public static List<Map<String, Object>> cloneList(List<Map<String, Object>> list) {
        List<Map<String, Object>> copy = new ArrayList<>();
        list.forEach(row -> copy.add(new HashMap<>(row)));
        return copy;
    }

    /** The rows as a nested JSON tree, children under childrenName. */
    public static <T> JSONArray sortAsTreeAndToJSON2(List<T> list, BiPredicate<? super T, ? super T> isParentOf,
                                                     String childrenName) {
        return TreeNode.toJSONArray(storedAsTree(list, isParentOf), childrenName);
    }

    /** Each value as its text; null is an empty map. */
    public static Map<String, String> objectMapToStringMap(Map<String, Object> map) {
        Map<String, String> stringMap = new HashMap<>();
        if (map != null) {
            map.forEach((key, value) -> stringMap.put(key, StringBaseOpt.castObjectToString(value)));
        }
        return stringMap;
    }
}
