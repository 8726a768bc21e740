/*
 * Wraps android.util.Log so that every SDK component logs under a shared prefix and obeys two
 * process-wide switches. createLogger returns a LoggerInstance, and each of its calls reads the
 * object's flags at the moment it runs, so toggling a flag also affects loggers created earlier.
 * Verbose and debug messages are dropped unless their flag is on, while info, warn, error and wtf
 * always reach Log.
 */
package ai.telvarel.mobile

import android.util.Log

/**
 * Centralized logging utility for the Telvarel SDK
 */
object Logger {
    /**
     * Tags are built as "Telvarel:<tag>", so createLogger("TelvarelAndroid") logs under
     * "Telvarel:TelvarelAndroid".
     */
    private const val TAG_PREFIX = "Telvarel"
    /**
     * Both flags start false, so v and d print nothing until their setter is called; they are
     * independent, so turning on verbose does not turn on debug.
     */
    private var isDebugEnabled = false
    private var isVerboseEnabled = false

    /**
     * Enable or disable debug logging
     */
    fun setDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }

    /**
     * Enable or disable verbose logging
     */
    fun setVerboseEnabled(enabled: Boolean) {
        isVerboseEnabled = enabled
    }

    /**
     * Create a logger instance for a specific component
     */
    fun createLogger(tag: String): LoggerInstance {
        return LoggerInstance("$TAG_PREFIX:$tag")
    }

    /**
     * Holds only the prefixed tag; every method calls the Log overload that takes a throwable only
     * when one was passed, so a null throwable logs just the message.
     */
    class LoggerInstance(private val tag: String) {
        fun v(message: String, throwable: Throwable? = null) {
            if (isVerboseEnabled) {
                if (throwable != null) {
                    Log.v(tag, message, throwable)
                } else {
                    Log.v(tag, message)
                }
            }
        }

        fun d(message: String, throwable: Throwable? = null) {
            if (isDebugEnabled) {
                if (throwable != null) {
                    Log.d(tag, message, throwable)
                } else {
                    Log.d(tag, message)
                }
            }
        }

        fun i(message: String, throwable: Throwable? = null) {
            if (throwable != null) {
                Log.i(tag, message, throwable)
            } else {
                Log.i(tag, message)
            }
        }

        fun w(message: String, throwable: Throwable? = null) {
            if (throwable != null) {
                Log.w(tag, message, throwable)
            } else {
                Log.w(tag, message)
            }
        }

        fun e(message: String, throwable: Throwable? = null) {
            if (throwable != null) {
                Log.e(tag, message, throwable)
            } else {
                Log.e(tag, message)
            }
        }

        fun wtf(message: String, throwable: Throwable? = null) {
            if (throwable != null) {
                Log.wtf(tag, message, throwable)
            } else {
                Log.wtf(tag, message)
            }
        }
    }
}
