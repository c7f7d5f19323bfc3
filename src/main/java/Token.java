/**
 * A token with a text, a kind and a list of parts.
 */

public final class Token {
  /**
   * Preceding token.
   */
  public Token prev;

  /**
   * Following token.
   */
  public Token next;

  /**
   * Text of the token.
   */
  public String text;

  /**
   * Parts of the token.
   */
  public String[] items;

  /**
   * Index of the part written by {@link #setItem}.
   */
  public int index;

  /**
   * Kind of the token (an integer constant).
   */
  public int kind;

  /**
   * Is the token enabled? Cleared in the constructor for some kinds.
   */
  public boolean enabled = true;

  /**
   * Weight of each token kind, indexed by kind.
   */
  public static final int[] weights = {
    1, 1, 2, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1,
  };

  /**
   * Flag for each token kind, indexed by kind.
   */
  public static final boolean[] flagTable = {
    true, true, true, false, true, false, false, false,
    true, false, false, false, false, false, false,
  };

  /**
   * Counter for each token kind, indexed by kind.
   */
  public static int[] counts = new int[weights.length];

  /**
   * Create a token.
   *
   * @param s the text of the token
   * @param a the parts of the token
   * @param kn the kind of the token
   */
  public Token(String s, String[] a, int kn) {
    // The parts array is stored as passed, not copied, so setItem writes into the caller's array;
    // a null array makes size and setItem throw NullPointerException.
    text = s;
    items = a;
    kind = kn;

    /*
     * Tokens of these kinds start out disabled.
     */
    switch (kn) {
      // Kinds 4 and 6 through 14 start disabled; kinds 0 to 3, 5 and any other value stay enabled,
      // and kn is not checked against the length of the kind tables.
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        enabled = false;
        break;
      default:
        break;
    }

  }

  /**
   * The count comes from the parts array, not from the text.
   */
  public final int size() {
    return items.length;
  }

  /**
   * The index starts at 0 and is never advanced here, so callers set it first; a value outside 0
   * to size() - 1 throws ArrayIndexOutOfBoundsException.
   */
  public final void setItem(String s) {
    items[index] = s;
  }
}
