package com.quarenex.ane;

/** Base class of the extension's functions. */
public class AneFuncBase {
}
