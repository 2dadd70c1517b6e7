/*
 * Turns a Throwable into a flat Object array for an error event. It holds exception_name,
 * description, stack_trace when the printed trace is non-empty, and error_code when errorCode is
 * non-null.
 */
package app.errors;

import android.text.TextUtils;
import android.util.Pair;

import com.digitalturbine.ignite.authenticator.events.c_2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public abstract class ErrorReports {
    /**
     * throwable must be non-null. getMessage may return null, so the description value can be
     * null.
     */
    public static Object[] buildErrorFields(Throwable throwable, c_2 errorCode) {
        ArrayList arrayList = new ArrayList(3);
        arrayList.add(new Pair("exception_name", throwable.getClass().getSimpleName()));
        arrayList.add(new Pair("description", throwable.getMessage()));
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.getBuffer().toString();
        if (!TextUtils.isEmpty(stackTrace)) {
            arrayList.add(new Pair("stack_trace", stackTrace));
        }
        if (errorCode != null) {
            arrayList.add(new Pair("error_code", errorCode.e()));
        }
        // Flattened as key, value, key, value, ...
        Object[] fields = new Object[arrayList.size() * 2];
        int index = 0;
        // With all four pairs the array has 8 slots: keys land at indices 0, 2, 4 and 6, and each
        // value sits at the odd index after its key.
        for (int i = 0; i < arrayList.size(); ++i) {
            Pair pair = (Pair) arrayList.get(i);
            fields[index] = pair.first;
            int valueIndex = index + 1;
            fields[valueIndex] = pair.second;
            index = valueIndex + 1;
        }
        return fields;
    }
}
