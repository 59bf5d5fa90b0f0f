/*
 * Stand-in for com.centit.support.common.LeftRightPair (outside library, not served by any
 * registry): two values carried together.
 */
package com.centit.support.common;

public class LeftRightPair<L, R> {
    private final L left;
    private final R right;

    public LeftRightPair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> LeftRightPair<L, R> of(L left, R right) {
        return new LeftRightPair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
