/*
 * Formats bytes as dot-separated hex text and renders a throwable with its stack frames and cause
 * chain into one string, recursing once per cause.
 */
package ru.evnozo.cf2;

public class CF2Utils {

    public static String bytesToString(byte[] bytes){
        StringBuffer sb = new StringBuffer();
        for(byte b:bytes){
            // Masking with 0xff turns negative bytes into 0–255; no zero padding, so {10, -1}
            // gives "a.ff.".
            sb.append(Integer.toHexString(b&0xff));
            // Every byte, including the last, gets a trailing dot; an empty array yields "".
            sb.append(".");
        }

        return sb.toString();
    }



    public static String dumpThrowable(Throwable ex){
        StringBuffer sb = new StringBuffer();
        dump(sb, ex);
        return sb.toString();
    }

    private static void dump(StringBuffer sb, Throwable ex){
        sb.append(ex.getClass().getName()).append(":\n");
        // A null message is appended as the text "null".
        sb.append(ex.getMessage()).append("\n");
        StackTraceElement[] ste = ex.getStackTrace();
        StringBuffer shift = new StringBuffer();
        shift.append(" ");
        for(StackTraceElement element:ste){
            sb.append(shift);
            sb.append(element.getClassName());
            sb.append("#");
            sb.append(element.getMethodName());
            sb.append("[l: ");
            sb.append(element.getLineNumber());
            sb.append("]\n");
        }

        Throwable cause = ex.getCause();
        // Each cause is dumped recursively into the same buffer, prefixed by "cause:".
        if(cause!=null){
            sb.append("cause:");
            dump(sb, cause);
        }
    }


}
