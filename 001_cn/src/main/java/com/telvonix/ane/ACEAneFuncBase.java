/*
 * Empty superclass that every function class here extends; it adds no members.
 */
package com.telvonix.ane;

public class ACEAneFuncBase {
}
