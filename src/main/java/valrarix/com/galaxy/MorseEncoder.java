package valrarix.com.galaxy;

/**
 * Text to International Morse code. Each letter or digit gives its code followed by one space, a
 * space gives "/ " and any other character a single space, so MorseSignalActivity can step
 * through the result: one symbol per dot or dash, one after each letter, two for a word gap.
 */
public class MorseEncoder {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String[] CODES = {
            ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
            "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
            "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."
    };

    public static String encode(String text) {
        StringBuilder morse = new StringBuilder();
        for (char c : text.toCharArray()) {
            int index = LETTERS.indexOf(Character.toUpperCase(c));
            if (c == ' ') {
                morse.append("/ ");
            } else if (index >= 0) {
                morse.append(CODES[index]).append(' ');
            } else {
                morse.append(' ');
            }
        }
        return morse.toString();
    }
}
