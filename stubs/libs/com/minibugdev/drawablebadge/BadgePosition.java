/*
 * Stand-in for minibugdev drawablebadge's BadgePosition: the corner of the drawable the badge sits in.
 */
package com.minibugdev.drawablebadge;

/**
 * Corner of the drawable that DrawableBadge puts the count circle in.
 */
public enum BadgePosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
