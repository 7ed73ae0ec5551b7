/*
 * Turns a DWD forecast into the eight slots (label, value, detail, forecast index) that the
 * weather header's grid and the weather overlay's 8-hour and 8-day tabs show. mode() maps the
 * stored header setting ("current", "day", "week", "details") to the header's layout mode.
 * Without data a slot keeps its label, shows a dash and has index -1.
 */
package eu.ya5.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class WeatherSlots {
    static final class Slot {
        final String label, value, detail; final int index;
        Slot(String label, String value, String detail, int index) { this.label = label; this.value = value; this.detail = detail; this.index = index; }
    }

    /** "day" shows the coming hours, "week" the coming days; anything unknown is "current". */
    static String mode(String stored) {
        if (stored.equals("day")) return "hours";
        if (stored.equals("week")) return "days";
        return stored.equals("details") ? "details" : "current";
    }

    /** The eight full hours after now, each with the first forecast step at or after it. */
    static Slot[] hours(DwdForecast f, long now) {
        Slot[] slots = new Slot[8];
        long hour = now - now % 3600000L + 3600000L;
        for (int i = 0; i < 8; i++) {
            long t = hour + i * 3600000L; int n = f == null ? -1 : f.next(t);
            // A step more than an hour later belongs to another slot, so it is not borrowed.
            if (n >= 0 && f.times.get(n) - t >= 3600000L) n = -1;
            slots[i] = new Slot(format("HH:mm", t), n < 0 ? "–" : f.temp(n).replace(" °C", "°"), n < 0 ? "" : f.condition(n), n);
        }
        return slots;
    }

    /** The eight days from tomorrow with their highest and lowest temperature; the icon is the step nearest noon. */
    static Slot[] days(DwdForecast f, long now) {
        Slot[] slots = new Slot[8];
        Calendar day = Calendar.getInstance(); day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 8; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            long start = day.getTimeInMillis(), noon = start + 12 * 3600000L;
            Calendar end = (Calendar) day.clone(); end.add(Calendar.DAY_OF_MONTH, 1);
            double high = Double.NaN, low = Double.NaN; int icon = -1;
            for (int n = 0; f != null && n < f.times.size(); n++) {
                long t = f.times.get(n); double k = f.value("TTT", n);
                if (t < start || t >= end.getTimeInMillis() || Double.isNaN(k)) continue;
                if (Double.isNaN(high) || k > high) high = k;
                if (Double.isNaN(low) || k < low) low = k;
                if (icon < 0 || Math.abs(t - noon) < Math.abs(f.times.get(icon) - noon)) icon = n;
            }
            slots[i] = new Slot(format("EE dd.MM.", start), icon < 0 ? "–" : celsius(high) + " / " + celsius(low), icon < 0 ? "" : f.condition(icon), icon);
        }
        return slots;
    }

    /**
     * Two rows for the next 24 hours and the 24 hours after: highest and lowest temperature,
     * precipitation sum and cloud cover, in the order of the header's fixed icons (sun, night,
     * rain, cloud).
     */
    static Slot[] details(DwdForecast f, long now) {
        Slot[] slots = new Slot[8]; String[] names = {"Heute", "Morgen"};
        for (int row = 0; row < 2; row++) {
            long from = now + row * 86400000L, to = from + 86400000L;
            double high = Double.NaN, low = Double.NaN, rain = 0, clouds = 0; int first = -1, count = 0;
            for (int n = 0; f != null && n < f.times.size(); n++) {
                long t = f.times.get(n); if (t < from || t >= to) continue;
                if (first < 0) first = n;
                double k = f.value("TTT", n), r = f.value("RR1c", n), c = f.value("N", n);
                if (!Double.isNaN(k)) { if (Double.isNaN(high) || k > high) high = k; if (Double.isNaN(low) || k < low) low = k; }
                if (!Double.isNaN(r)) rain += r;
                if (!Double.isNaN(c)) { clouds += c; count++; }
            }
            String name = names[row];
            slots[row * 4] = new Slot(name + " max", celsius(high), "Höchstwert", first);
            slots[row * 4 + 1] = new Slot(name + " min", celsius(low), "Tiefstwert", first);
            slots[row * 4 + 2] = new Slot(name + " Regen", first < 0 ? "–" : String.format(Locale.GERMANY, "%.1f mm", rain), "Niederschlag", first);
            slots[row * 4 + 3] = new Slot(name + " Wolken", count == 0 ? "–" : Math.round(clouds / count) + " %", "Bewölkung", first);
        }
        return slots;
    }

    static String celsius(double kelvin) { return Double.isNaN(kelvin) ? "–" : Math.round(kelvin - 273.15) + "°"; }

    static String format(String pattern, long time) { return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(time)); }
}
