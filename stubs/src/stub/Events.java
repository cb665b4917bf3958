package stub;

/**
 * Tile events for the stand-in game server (not the real one): the event arguments a move reply
 * carries for the tile the player landed on, and the event requests of EventScreen.
 */
public class Events {
    private final World world;

    public Events(World world, GameServerStub server) {
        this.world = world;
    }

    /** Field 1 of a move reply: the arguments of the event of this tile type ("" = none). */
    static String args(World world, World.Player p, int tile) {
        return "";
    }
}
