/*
 * Headings for the snake; NO_DIRECTION holds until the first arrow key.
 */
package sample;

public enum Dir {
    UP, DOWN, LEFT, RIGHT, NO_DIRECTION;
}
