/*
 * Empty abstract base type that declares no members or behavior.
 */
package com.obtebex.zerohour.license;

public abstract class UpdateBase {
}
