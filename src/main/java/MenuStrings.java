// Texts of PokerCanvas's own menu states.
public final class MenuStrings
{
  /**
   * Menu labels in display order.
   */
  public static final String[] menuItems = { "PLAY", "INSTRUCTIONS", "SOUND", "SETTINGS", "SCORECARD", "ABOUT", "EXIT" };
  public static final String[] modeNames = { "EASY", "HARD" };
  /**
   * Poker hand ranks from highest to lowest.
   */
  public static final String[] infoLines = { "ROYAL FLUSH", "STRAIGHT FLUSH", "FOUR OF A KIND", "FULL HOUSE", "FLUSH", "STRAIGHT", "THREE OF A KIND", "TWO PAIR", "JACKS OR BETTER" };
}
