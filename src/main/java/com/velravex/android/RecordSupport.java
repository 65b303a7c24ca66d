/*
 * Helpers for records: hash combines three values null-safely with the usual 31 multiplier, and
 * describe builds "Name[label=value, ...]" from ';'-separated labels.
 */
package com.velravex.android;

import java.util.Objects;

/** Small hashCode/toString implementations for app-private records. */
public final class RecordSupport {
    private RecordSupport() {}

    public static int hash(Object first, Object second, Object third) {
        return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static String describe(Object[] values, Class<?> type, String names) {
        // Empty names gives "Name[]"; values must have at least as many entries as there are
        // labels.
        String[] labels = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder value = new StringBuilder(type.getSimpleName()).append('[');
        for (int index = 0; index < labels.length; index++) {
            value.append(labels[index]).append('=')
                    .append(values[index]);
            if (index != labels.length - 1) value.append(", ");
        }
        return value.append(']').toString();
    }
}
