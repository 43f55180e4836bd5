/*
 * Empty abstract class with no members for subclasses to inherit.
 */
package com.obtebex.zerohour.license;

public abstract class LicenseBase {
}
