/*
 * Process-wide holder, in static fields, for the application context, options, main directory,
 * user agent, image loader and a shared thread pool. init must run before the other members are
 * used: it stores the options, starts the Volley queue, builds the image loader on it and sets the
 * log level. initLog sets the log tag and debug flag, and it should come before init, because the
 * level AlLog picks depends on that flag.
 */
package cn.m4399.giab.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.giab.support.network.NetworkImageLoader;
import cn.m4399.giab.support.volley.VolleyQueue;

import com.android.volley.toolbox.ImageLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlContext {
    private static final int THREAD_POOL_MIN_SIZE = 5;
    private static final int THREAD_POOL_MAX_SIZE = 12;
    private static final int RATIO_WAIT_TO_COMPUTE = 3;
    private static Context sAppContext;
    private static Options sOptions;
    private static String sMainDir;
    private static ExecutorService mExecutor;
    private static NetworkImageLoader mImageLoader;
    private static String sUserAgent;

    public static Context appContext() {
        return sAppContext;
    }

    /**
     * @return always false
     */
    public static boolean isDebugBuildType() {
        return false;
    }

    /**
     * Creates the fixed pool on the first call and reuses it afterwards; nothing in this class
     * shuts it down.
     */
    public static ExecutorService executor() {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(threadPoolSize());
        }
        return mExecutor;
    }

    /**
     * Null until init has run.
     */
    public static ImageLoader imageLoader() {
        return mImageLoader;
    }

    /**
     * Inflates with no parent, so the XML root's layout params are not applied; the cast is
     * unchecked, so a wrong T fails where the caller assigns it.
     */
    public static <T extends View> T inflate(int resId) {
        return (T) inflater().inflate(resId, null);
    }

    public static LayoutInflater inflater() {
        return LayoutInflater.from(sAppContext);
    }

    public static void init(Options options) {
        sOptions = options;
        sAppContext = options.appContext;
        sMainDir = options.mainDir;
        sUserAgent = options.userAgent;

        // Initialize network component.
        VolleyQueue.init(sAppContext);
        mImageLoader = new NetworkImageLoader(VolleyQueue.get());

        // Initialize the log
        AlLog.debuggable(options.debuggable);
    }

    public static void initLog(String tag, String flag) {
        AlLog.init(tag, flag);
    }

    public static String mainDir() {
        return sMainDir;
    }

    /**
     * Before init, this returns a fresh empty Options, which is not stored, so callers get empty
     * fields rather than null.
     */
    public static Options options() {
        return sOptions == null ? new Options() : sOptions;
    }

    // Calculate appropriate thread pool size.
    private static int threadPoolSize() {
        // Example: 2 cores give 8 threads; 1 core gives 4, which is raised to the minimum of 5; 4
        // cores give 16, which is capped at 12.
        int processors = Runtime.getRuntime().availableProcessors();
        int waitCompute = processors * 4;
        return waitCompute < THREAD_POOL_MIN_SIZE ? THREAD_POOL_MIN_SIZE :
                Math.min(waitCompute, THREAD_POOL_MAX_SIZE);
    }

    public static String userAgent() {
        return sUserAgent;
    }

    /**
     * Builder passed to init; each setter returns this so that calls can be chained.
     */
    public static class Options {
        String appId;
        String sdkName;
        String userAgent;
        String mainDir;
        boolean debuggable;
        Context appContext;

        public Options appContext(Context c) {
            this.appContext = c;
            return this;
        }

        public Options appId(String app) {
            this.appId = app;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options mainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public Options sdkName(String name) {
            this.sdkName = name;
            return this;
        }

        public Options userAgent(String agent) {
            this.userAgent = agent;
            return this;
        }
    }
}
