/*
 * Public class with no fields, constructors or methods declared.
 */
package com.almero.launcher3;

public class Debug {
}
