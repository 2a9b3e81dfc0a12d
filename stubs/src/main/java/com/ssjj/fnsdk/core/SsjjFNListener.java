// Stand-in for the FN SDK (a sign-in and publishing SDK that can't be had): a call's callback; the
// extension passes none.
package com.ssjj.fnsdk.core;

public interface SsjjFNListener {
}
