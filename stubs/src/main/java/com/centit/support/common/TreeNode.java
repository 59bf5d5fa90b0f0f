/*
 * Stand-in for com.centit.support.common.TreeNode (outside library, not served by any registry):
 * a value with its child nodes.
 */
package com.centit.support.common;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {

    private final T value;
    private final List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode<T>> children) {
        this.children.clear();
        this.children.addAll(children);
    }

    public void addChild(TreeNode<T> child) {
        children.add(child);
    }

    /** The node's value as json, with its children under childrenName. */
    public JSONObject toJSONObject(String childrenName) {
        JSONObject json = value instanceof JSONObject jo ? new JSONObject(jo) : JSONObject.from(value);
        if (!children.isEmpty()) {
            json.put(childrenName, toJSONArray(children, childrenName));
        }
        return json;
    }

    public static <T> JSONArray toJSONArray(List<TreeNode<T>> nodes, String childrenName) {
        JSONArray array = new JSONArray();
        if (nodes != null) {
            nodes.forEach(node -> array.add(node.toJSONObject(childrenName)));
        }
        return array;
    }

    public static <T> JSONArray toJSONArray(List<TreeNode<T>> nodes) {
        return toJSONArray(nodes, "children");
    }
}
