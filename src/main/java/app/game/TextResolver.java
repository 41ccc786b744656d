package app.game;

/**
 * Hands script text to DialogBox and SelectMenu unchanged. Scripts carry the control chars those
 * read themselves: chars 1 to 4 with an id up to ']' (string, int, role text, color), char 5 for a
 * line break and char 7 between options.
 */
public final class TextResolver {
   public static String resolve(String text) {
      return text;
   }
}
