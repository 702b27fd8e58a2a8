// Stand-in for the translation service that the backend proxies (Google Translate): a plain
// word-by-word translation between Spanish and English from a small word list.
package backend;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Translates Spanish and English word by word with a small word list; words it does not know are
 * kept as they are. Detection counts the words of each language that the text contains.
 */
final class Translator {

    private static final String[][] WORDS = {
            {"hola", "hello"}, {"adiós", "goodbye"}, {"gracias", "thanks"}, {"por favor", "please"},
            {"sí", "yes"}, {"no", "no"}, {"buenos días", "good morning"}, {"buenas noches", "good night"},
            {"buenas tardes", "good afternoon"}, {"amigo", "friend"}, {"amiga", "friend"},
            {"amigos", "friends"}, {"comida", "food"}, {"cena", "dinner"}, {"desayuno", "breakfast"},
            {"comer", "eat"}, {"beber", "drink"}, {"agua", "water"}, {"café", "coffee"},
            {"cerveza", "beer"}, {"vino", "wine"}, {"restaurante", "restaurant"},
            {"restaurantes", "restaurants"}, {"hotel", "hotel"}, {"bar", "bar"}, {"tienda", "store"},
            {"ciudad", "city"}, {"calle", "street"}, {"casa", "house"}, {"noche", "night"},
            {"día", "day"}, {"hoy", "today"}, {"mañana", "tomorrow"}, {"ayer", "yesterday"},
            {"ahora", "now"}, {"aquí", "here"}, {"allí", "there"}, {"dónde", "where"},
            {"cuándo", "when"}, {"cuánto", "how much"}, {"qué", "what"}, {"quién", "who"},
            {"cómo", "how"}, {"estás", "are you"}, {"está", "is"}, {"es", "is"}, {"soy", "I am"},
            {"eres", "you are"}, {"somos", "we are"}, {"son", "are"}, {"yo", "I"}, {"tú", "you"},
            {"usted", "you"}, {"él", "he"}, {"ella", "she"}, {"nosotros", "we"}, {"ellos", "they"},
            {"el", "the"}, {"la", "the"}, {"los", "the"}, {"las", "the"}, {"un", "a"}, {"una", "a"},
            {"y", "and"}, {"o", "or"}, {"pero", "but"}, {"con", "with"}, {"sin", "without"},
            {"para", "for"}, {"de", "of"}, {"en", "in"}, {"muy", "very"}, {"bueno", "good"},
            {"buena", "good"}, {"malo", "bad"}, {"grande", "big"}, {"pequeño", "small"},
            {"nuevo", "new"}, {"rico", "delicious"}, {"deliciosa", "delicious"},
            {"delicioso", "delicious"}, {"precio", "price"}, {"oferta", "deal"}, {"evento", "event"},
            {"eventos", "events"}, {"experiencia", "experience"}, {"reserva", "booking"},
            {"mesa", "table"}, {"menú", "menu"}, {"abierto", "open"}, {"cerrado", "closed"},
            {"quiero", "I want"}, {"tengo", "I have"}, {"vamos", "let's go"}, {"nos vemos", "see you"},
            {"te quiero", "I love you"}, {"feliz", "happy"}, {"cumpleaños", "birthday"},
            {"taco", "taco"}, {"tacos", "tacos"}, {"música", "music"}, {"libro", "book"},
            {"parque", "park"}, {"playa", "beach"}, {"museo", "museum"}, {"mercado", "market"},
    };

    private final Map<String, String> mEsToEn = new HashMap<String, String>();
    private final Map<String, String> mEnToEs = new HashMap<String, String>();

    Translator() {
        for (String[] pair : WORDS) {
            mEsToEn.put(fold(pair[0]), pair[1]);
            if (!mEnToEs.containsKey(pair[1].toLowerCase(Locale.ROOT))) {
                mEnToEs.put(pair[1].toLowerCase(Locale.ROOT), pair[0]);
            }
        }
    }

    /**
     * Only Spanish and English count as supported here, so any other language code makes translate
     * return null; Google Translate, which this stands in for, handles many more languages.
     */
    static boolean supported(String language) {
        return "es".equals(language) || "en".equals(language);
    }

    /** Returns null when the pair is not es/en. */
    String translate(String text, String source, String target) {
        if (text == null) {
            return null;
        }
        if (source == null || source.length() == 0) {
            source = detect(text);
        }
        if (!supported(source) || !supported(target)) {
            return null;
        }
        if (source.equals(target)) {
            return text;
        }
        Map<String, String> words = "es".equals(source) ? mEsToEn : mEnToEs;
        StringBuilder out = new StringBuilder();
        // The text is split into words, spaces and punctuation, and each word or two-word phrase
        // is looked up on its own, so there is no grammar or word reordering as in Google
        // Translate, and a word missing from WORDS comes back unchanged.
        String[] tokens = text.split("(?<=[\\s,.;:!?¡¿])|(?=[\\s,.;:!?¡¿])");
        int i = 0;
        while (i < tokens.length) {
            String token = tokens[i];
            if (isWord(token)) {
                // two-word phrases first ("buenos días", "por favor")
                if (i + 2 < tokens.length && " ".equals(tokens[i + 1]) && isWord(tokens[i + 2])) {
                    String phrase = words.get(key(token + " " + tokens[i + 2], source));
                    if (phrase != null) {
                        out.append(matchCase(token, phrase));
                        i += 3;
                        continue;
                    }
                }
                String word = words.get(key(token, source));
                out.append(word == null ? token : matchCase(token, word));
            } else if ("¡".equals(token) || "¿".equals(token)) {
                if (!"es".equals(target)) {
                    // English has no opening marks
                    i++;
                    continue;
                }
                out.append(token);
            } else {
                out.append(token);
            }
            i++;
        }
        return out.toString();
    }

    /**
     * Detection can only answer "es" or "en", and a tie gives "es", including text with no known
     * words; Google Translate's detection covers many languages.
     */
    String detect(String text) {
        int es = 0;
        int en = 0;
        if (text != null) {
            for (String token : text.split("[\\s,.;:!?¡¿]+")) {
                if (token.length() == 0) {
                    continue;
                }
                if (mEsToEn.containsKey(fold(token))) {
                    es++;
                }
                if (mEnToEs.containsKey(token.toLowerCase(Locale.ROOT))) {
                    en++;
                }
                if (token.matches(".*[áéíóúñ¿¡].*")) {
                    es++;
                }
            }
        }
        return en > es ? "en" : "es";
    }

    private static boolean isWord(String token) {
        return token.length() > 0 && Character.isLetterOrDigit(token.charAt(0));
    }

    private static String key(String token, String source) {
        return "es".equals(source) ? fold(token) : token.toLowerCase(Locale.ROOT);
    }

    /** Lower case without accents, so "Dias" finds "días". */
    static String fold(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        String decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "");
    }

    private static String matchCase(String original, String translated) {
        if (original.length() > 1 && original.equals(original.toUpperCase(Locale.ROOT))) {
            return translated.toUpperCase(Locale.ROOT);
        }
        if (Character.isUpperCase(original.charAt(0)) && translated.length() > 0) {
            return Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
        }
        return translated;
    }
}
