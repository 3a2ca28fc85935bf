// Stand-in for the vendor framework's miui.text.ChinesePinyinConverter.
package miui.text;

import java.util.ArrayList;

/**
 * Splits a name into tokens. No pinyin table ships here, so each character becomes a token whose
 * target is the character itself (Latin letters and digits keep their own spelling).
 */
public class ChinesePinyinConverter {
    private static ChinesePinyinConverter sInstance;

    public static class Token {
        public String source;
        public String target;
    }

    public static synchronized ChinesePinyinConverter getInstance() {
        if (sInstance == null) {
            sInstance = new ChinesePinyinConverter();
        }
        return sInstance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        if (input == null) {
            return tokens;
        }
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            Token token = new Token();
            token.source = String.valueOf(c);
            token.target = token.source;
            tokens.add(token);
        }
        return tokens;
    }
}
