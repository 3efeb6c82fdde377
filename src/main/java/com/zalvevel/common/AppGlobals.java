package com.zalvevel.common;

/** Another name for GlobalDataStore: the same state. */
public class AppGlobals extends GlobalDataStore {
}
