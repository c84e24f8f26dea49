/*
 * Turns a flat object map into an ordered list of displayable fields. For each field name the
 * caller passes, addFieldFromMap reads the value and its "@@" companion keys into an Attributo;
 * sortAttributi then puts the fields in display order. Callers add all fields first and sort
 * afterwards. The list is returned directly, so screens share it and can change it.
 */
package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An object shown as a page: one {@link Attributo} per field of its object map. A field's display
 * settings come from its companion keys {@code "<field>@@type"}, {@code @@titolo},
 * {@code @@allineamento}, {@code @@invisible}, {@code @@label}, {@code @@fullWidth}, {@code @@zoom},
 * {@code @@template} and {@code @@ordine}.
 */
public class Oggetto {

    /** One field of the object, with its display settings. */
    public static class Attributo {
        public String name;
        public Object value;
        /** IMMAGINE, MAPPA, MULTILINE, TEMPLATE, VIDEO, BOOKING, DOCUMENTO, DATA, URL or TESTO. */
        public String type = "TESTO";
        public boolean invisible;
        public boolean fullWidth;
        /** "", "L", "C", "R" or "J". */
        public String allineamento = "";
        public boolean zoom;
        public boolean isTemplate;
        public String label = "";
        public boolean titolo;
        /** Display order; fields without one keep their map order after the ordered ones. */
        public int ordine = Integer.MAX_VALUE;
    }

    /**
     * Holds the fields in the order they were added until sortAttributi reorders them in place.
     */
    private final List<Attributo> attributi = new ArrayList<>();

    /** Adds the field {@code fieldName} of {@code obj} with its companion settings. */
    public void addFieldFromMap(String fieldName, Map<String, Object> obj) {
        Attributo a = new Attributo();
        a.name = fieldName;
        // Null when the map lacks the key; the field is still added.
        a.value = obj.get(fieldName);
        // The related-object field is turned into a List<Long>, so callers get the same shape
        // whether the server sent a JSON array or text such as "4, 7".
        if ("IdOggettoRelazionato".equalsIgnoreCase(fieldName)) {
            a.value = idList(a.value);
        }
        Object type = obj.get(fieldName + "@@type");
        // Companion values are converted with toString, so a non-string value is kept as its text;
        // when a companion key is absent, the default set in Attributo stays.
        if (type != null) a.type = type.toString();
        Object allineamento = obj.get(fieldName + "@@allineamento");
        if (allineamento != null) a.allineamento = allineamento.toString();
        Object label = obj.get(fieldName + "@@label");
        if (label != null) a.label = label.toString();
        // A flag is true only for the text "true" in any case. A JSON boolean true also passes,
        // because its toString is "true"; 1 or "yes" give false.
        a.titolo = flag(obj.get(fieldName + "@@titolo"));
        a.invisible = flag(obj.get(fieldName + "@@invisible"));
        a.fullWidth = flag(obj.get(fieldName + "@@fullWidth"));
        a.zoom = flag(obj.get(fieldName + "@@zoom"));
        // A field counts as a template either through its own flag or when its type is TEMPLATE.
        a.isTemplate = flag(obj.get(fieldName + "@@template")) || "TEMPLATE".equalsIgnoreCase(a.type);
        Object ordine = obj.get(fieldName + "@@ordine");
        // Only numeric values count. Gson gives numbers as Double, so 2.9 becomes 2 through
        // intValue; text such as "2" is ignored and leaves MAX_VALUE.
        if (ordine instanceof Number) a.ordine = ((Number) ordine).intValue();
        attributi.add(a);
    }

    /** Puts the fields in display order (stable: equal orders keep the order they were added in). */
    public void sortAttributi() {
        // Collections.sort is stable, so fields left at MAX_VALUE keep their insertion order after
        // the numbered ones; for example, orders 3, none, 1 sort to 1, 3, none.
        Collections.sort(attributi, new Comparator<Attributo>() {
            @Override
            public int compare(Attributo a1, Attributo a2) {
                // Integer.compare gives the right sign even when MAX_VALUE is compared with a
                // negative order, where a subtraction would overflow.
                return Integer.compare(a1.ordine, a2.ordine);
            }
        });
    }

    public List<Attributo> attributi() {
        return attributi;
    }

    /** The value of the field named {@code name} (ignoring case), or null. */
    public Object attrValueByName(String name) {
        for (Attributo a : attributi) {
            // When two names differ only in case, the first one in the current list order wins.
            if (a.name.equalsIgnoreCase(name)) return a.value;
        }
        return null;
    }

    private static boolean flag(Object value) {
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

    /** Related ids, given as a list of numbers or as comma-separated text. */
    private static List<Long> idList(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                // Numbers, which Gson gives as Double, are truncated to long; other non-null items
                // are trimmed and parsed, and text that is not a number throws
                // NumberFormatException out of addFieldFromMap.
                if (o instanceof Number) ids.add(((Number) o).longValue());
                else if (o != null) ids.add(Long.parseLong(o.toString().trim()));
            }
        } else if (value != null) {
            // For example, "12, ,7" splits into "12", " " and "7"; the blank piece is skipped,
            // giving [12, 7].
            for (String s : value.toString().split(",")) {
                if (!s.trim().isEmpty()) ids.add(Long.parseLong(s.trim()));
            }
        }
        // Null input gives an empty list, never null.
        return ids;
    }
}
