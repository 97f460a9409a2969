/*
 * Holds one process-wide executor whose single worker thread runs submitted tasks one at a time.
 */
package com.lanvatia.aiengine.inner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutor {
    /**
     * 单线程：回调按提交顺序执行
     */
    public static final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
}
