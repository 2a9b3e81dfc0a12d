package com.pridavex.ane;

/** Base class of the extension's functions. */
public class AneFuncBase {
}
