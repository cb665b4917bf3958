package stub;

/**
 * Map moves for the stand-in game server (not the real one): 700_704, sent after each roll
 * (node = the destination) and every 8 s when idle (node = the current one). The reply's 15
 * fields are computed from the player's state.
 */
public class Moves {
    private final World world;

    public Moves(World world, GameServerStub server) {
        this.world = world;
        server.register("700_704", this::move);
    }

    // 700_704_<id>_<node>_<tileType>_<facing>_<banks>_<cursor>_<pin>
    Object move(String[] f) {
        World.Player p = world.session(f, 2);
        int node = Integer.parseInt(f[3]);
        int tile = Integer.parseInt(f[4]);
        boolean moved = node != p.node;
        p.node = node;
        p.facing = Integer.parseInt(f[5]);
        String[] fields = new String[15];
        java.util.Arrays.fill(fields, "");
        if (moved) {
            fields[1] = Events.args(world, p, tile);
        }
        return World.ok(String.join("|", fields));
    }
}
