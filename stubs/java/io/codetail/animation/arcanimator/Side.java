package io.codetail.animation.arcanimator;

/**
 * Stand-in for the arc animator's Side: the side of the straight line that the arc bulges to.
 */
public enum Side {
    LEFT, RIGHT
}
