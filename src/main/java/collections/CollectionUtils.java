package collections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Hulpjes voor verzamelingen. */
public final class CollectionUtils {

    /** Bits van `standaard` in joinToString: dit argument neemt zijn standaardwaarde. */
    private static final int PREFIX = 2, POSTFIX = 4, TRANSFORM = 32;

    private CollectionUtils() {}

    /** Een nieuwe lijst met de elementen in de volgorde van de verzameling. */
    public static <T> List<T> toList(Iterable<T> elementen) {
        List<T> lijst = new ArrayList<>();
        for (T element : elementen) lijst.add(element);
        return lijst;
    }

    /**
     * Zet prefix, de elementen (als tekst, of door transform) gescheiden door separator, en
     * postfix achter elkaar. Een bit in standaard laat dat argument op zijn standaardwaarde: 2
     * prefix (leeg), 4 postfix (leeg), 32 transform (String.valueOf); 62 laat alles behalve de
     * scheiding standaard.
     */
    public static String joinToString(Iterable<?> elementen, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, Function<Object, CharSequence> transform,
                                      int standaard) {
        StringBuilder tekst = new StringBuilder();
        if ((standaard & PREFIX) == 0 && prefix != null) tekst.append(prefix);
        boolean eerste = true;
        for (Object element : elementen) {
            if (!eerste) tekst.append(separator);
            eerste = false;
            tekst.append((standaard & TRANSFORM) == 0 && transform != null
                    ? transform.apply(element) : String.valueOf(element));
        }
        if ((standaard & POSTFIX) == 0 && postfix != null) tekst.append(postfix);
        return tekst.toString();
    }
}
