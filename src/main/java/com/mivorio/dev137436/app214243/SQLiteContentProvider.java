/*
 * Abstract ContentProvider base that only declares a private per-thread Boolean flag.
 */
package com.mivorio.dev137436.app214243;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadLocalFlag = new ThreadLocal<Boolean>();
}
