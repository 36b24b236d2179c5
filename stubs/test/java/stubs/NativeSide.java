/*
 * Stand-in for the game's native code, which implements the java side's native methods: Robolectric
 * shadows that answer the URL getters from settings (system properties piktomir.statsUrl and
 * piktomir.serverUrl) and record and print every emit... callback, so that a caller can wait for it.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.tordeno.Piktomir.BTLEManager;
import ru.tordeno.Piktomir.MatsRecognizer;
import ru.tordeno.Piktomir.ProgramRecognizer;
import ru.tordeno.Piktomir.SignPrediction;

public final class NativeSide {
    private static final List<Object[]> calls = new ArrayList<>();

    private static synchronized void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ');
            if (arg instanceof SignPrediction[]) {
                for (SignPrediction sp : (SignPrediction[]) arg) {
                    line.append(sp.getLabel()).append('(').append(sp.getConfidence()).append(") ");
                }
            } else {
                line.append(arg);
            }
        }
        System.out.println(line);
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        NativeSide.class.notifyAll();
    }

    /** Waits for the next call of that name and returns its arguments. */
    public static synchronized Object[] await(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + name + " call");
            }
            NativeSide.class.wait(left);
        }
    }

    public static synchronized void clear() {
        calls.clear();
    }

    @Implements(ProgramRecognizer.class)
    public static class ProgramRecognizerSide {
        @Implementation
        protected static void emitErrorCallback(String text) {
            record("ProgramRecognizer.emitErrorCallback", text);
        }

        @Implementation
        protected static void emitSuccessCallback(SignPrediction[] predictions, float bmWidth, float bmHeight) {
            record("ProgramRecognizer.emitSuccessCallback", predictions, bmWidth, bmHeight);
        }

        @Implementation
        protected static String getStatsURL() {
            return System.getProperty("piktomir.statsUrl");
        }
    }

    @Implements(MatsRecognizer.class)
    public static class MatsRecognizerSide {
        @Implementation
        protected static void emitSuccessCallback(String result) {
            record("MatsRecognizer.emitSuccessCallback", result);
        }

        @Implementation
        protected static void emitErrorCallback(String result) {
            record("MatsRecognizer.emitErrorCallback", result);
        }

        @Implementation
        protected static String getServerURL() {
            return System.getProperty("piktomir.serverUrl");
        }
    }

    @Implements(BTLEManager.class)
    public static class BTLEManagerSide {
        @Implementation
        protected static void emitReceivedData(String data) {
            record("BTLEManager.emitReceivedData", data);
        }

        @Implementation
        protected static void emitConnected() {
            record("BTLEManager.emitConnected");
        }

        @Implementation
        protected static void emitDisconnected() {
            record("BTLEManager.emitDisconnected");
        }
    }
}
