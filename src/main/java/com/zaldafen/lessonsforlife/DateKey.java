/*
 * Packs a calendar date and a small index into one int, which serves as both the equality key and
 * the hash code.
 */
package com.zaldafen.lessonsforlife;

import java.util.Calendar;
import java.util.Date;

final class DateKey {
    private final int packedKey;

    DateKey(Date date, int index) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        // Stored as years since 2000, so the offset fits the seven bits between the index and the
        // month.
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Packs day, month, years since 2000 and the index into a single int.
        packedKey = (day << 14) | (month << 10) | (year << 3) | index;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DateKey)) {
            return false;
        }

        return packedKey == ((DateKey) other).packedKey;
    }

    @Override
    public int hashCode() {
        // Two unequal keys never share a hash, because the hash is the packed value itself.
        return packedKey;
    }
}
