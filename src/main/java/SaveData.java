/**
 * Card counts of the human team's players by shirt, kept across matches.
 */
public final class SaveData {
    public static byte[] playerCards = new byte[20];
}
