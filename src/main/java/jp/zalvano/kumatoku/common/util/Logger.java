/*
 * Builds debug log lines prefixed with the calling class's simple name, method and line, read from
 * the current thread's stack trace. mIsDebug is a compile-time false, so both d overloads skip
 * their bodies and write nothing; setting it to true turns every d call into a Log.d call.
 */
package jp.zalvano.kumatoku.common.util;

import android.util.Log;

public class Logger
{
    private static final boolean mIsDebug = false;

    private static String getTag()
    {
        return getClassName();
    }

    private static String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getMethodName());
        sb.append("(");
        sb.append(getLineNumber());
        sb.append(")");
        return sb.toString();
    }

    private static String getClassName()
    {
        String result;

        StackTraceElement thisMethodStack = getStackTraceElement();
        result = thisMethodStack.getClassName();
        // Keeps only the text after the last dot, e.g. jp.zalvano.kumatoku.Foo gives Foo; a name
        // without dots gives lastIndexOf -1 and so the whole name.
        int lastDotPos = result.lastIndexOf(".");
        result = result.substring(lastDotPos + 1);

        return result;
    }

    private static String getMethodName()
    {
        StackTraceElement thisMethodStack = getStackTraceElement();

        return thisMethodStack.getMethodName();
    }

    private static int getLineNumber()
    {
        StackTraceElement thisMethodStack = getStackTraceElement();

        return thisMethodStack.getLineNumber();
    }

    /**
     * Index 5 is a fixed depth into the stack, so which frame it names depends on how many calls
     * lie between the logging call site and here; adding or removing a helper layer shifts it to
     * another frame.
     */
    private static StackTraceElement getStackTraceElement()
    {
        return Thread.currentThread().getStackTrace()[5];
    }

    private static String getStackTraceInfo()
    {
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[5];
        StringBuffer sb = new StringBuffer();
        String className = stackTraceElement.getClassName();
        int lastDotPos = className.lastIndexOf(".");
        className = className.substring(lastDotPos + 1);
        // Produces a prefix such as <<Foo#bar:42>> with a trailing space before the message
        // arguments.
        sb.append("<<");
        sb.append(className);
        sb.append("#");
        sb.append(stackTraceElement.getMethodName());
        sb.append(":");
        sb.append(stackTraceElement.getLineNumber());
        sb.append(">> ");
        return sb.toString();
    }

    public static void d(String tag, Object ... args)
    {
        if (mIsDebug)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(getStackTraceInfo());
            // A null varargs array is skipped; null elements are appended by StringBuffer as the
            // text null.
            if (null != args)
            {
                for (Object obj : args)
                {
                    sb.append(obj);
                }
            }
            Log.d(tag, sb.toString());
        }
    }

    public static void d(String tag, Throwable throwable, Object ... args)
    {
        if (mIsDebug)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(getStackTraceInfo());
            if (null != args)
            {
                for (Object obj : args)
                {
                    sb.append(obj);
                }
            }
            Log.d(tag, sb.toString(), throwable);
        }
    }
}
