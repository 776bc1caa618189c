/*
 * Declares a two-constant enum, HORIZONTAL and VERTICAL, for code that must pick between the two
 * directions.
 */
package calculator.descriptions;

public enum  Orientation {HORIZONTAL,VERTICAL};
