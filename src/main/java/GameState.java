/**
 * When set, initTeam keeps a team's record and units and writes only its formation, strategy,
 * value and side.
 */
public final class GameState {
    public static boolean skipTeamReset;
}
