/*
 * Holds one level's play state (tile grids, units, doors, beams, triggers and mobiles) and drives
 * level loading, collision reactions and a two-peer network game. loadLevel must run first: it
 * resets the session, reads the level through the engine, builds the physics Mesh and sets
 * requestedMode, which picks this side's role. With requestedMode 2 this side receives the peer's
 * input frames in syncState and sends countdown, command or snapshot frames in transferState; with
 * requestedMode 4 the roles are reversed. The physics callbacks collide, onTileEntered, onHit and
 * onTileHit change the same arrays, and onTileEntered queues events in history for the next
 * snapshot. tick runs the per-frame update and moves state to nextState, which starts reloads,
 * saves and menu screens, while reset drops all level data.
 */
package unnamed;

import game.engine.core.Core;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameSession {

    /**
     * Read after a scanForHazard call. It describes only the hazard cell that call returned.
     */
    public static boolean foundHurtingWater;
    public final static int[] terrainSpeed = {1024, 1024, 682, 341, 1024, 341};
    public final static int[] blockMask = {-1, -1, -1536, -1, -1, -1536};
    public final static int[] flagMask = {-1, -1, -1, -1, 32768, -1};
    /**
     * Indexed by a tile value from terrainFlags[1] and handed to physics.init in loadLevel.
     * onTileEntered also uses it to decide whether blocking rules apply on a tile.
     */
    private static boolean[] walkable = {true, true, true, true, true, true, false, true, false, false, true, true, true,
            false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, false, false, true, true};
    /**
     * Indexed by the tile value in terrainFlags[1], and only index 14 is true. onTileEntered
     * destroys such a tile when a unit enters it hard enough or while attacking.
     */
    public final static boolean[] solidTile = {false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, true, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false};
    public final static boolean[] fastTile = {true, true, true, false, false, false, false, false, false, true, false, true,
            false, true, false, true, true, false, false, false, false, true, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true};
    /**
     * Indexed by tileTypes[x][y] in onTileEntered. Bits 2, 4 and 8 and the groups 48 and 192 are
     * matched against the unit's side and input to build unit.blockedFlags. For example, type 3
     * maps to 2, so only the rule for a unit left of the tile can fire.
     */
    private final static short[] tileBits = {0, 4, 8, 2, 4, 12, 10, 2, 8, 6, 12, 14, 10, 0, 14, 32, 16, 128, 64, 0, 0, 0, 0,
            40, 24, 128, 64, 8, 0};

    /**
     * Tile type per cell, indexed [x][y]. onTileEntered writes -1 when a solid tile breaks, and
     * loadLevel passes the grid to physics.init.
     */
    public byte[][] tileTypes;
    public Vec2[][] tileNodes;
    /**
     * Per-row and per-column flags that gate the trigger scans in onTileEntered and onTileHit. A
     * cell whose row or column is unflagged never reaches the loop over triggers.
     */
    public boolean[] triggerRows;
    public boolean[] triggerColumns;
    public boolean[] markRows;
    public boolean[] markColumns;
    public short[][] marks;
    public int markCount;
    /**
     * Map size in tiles. scanForHazard clamps its range to it, and onTileEntered bounds its 3x3
     * redraw by it.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * After loadLevel this is the same array object as physics.viewBoxes, so writes through either
     * reference are seen by both. reset clears only the Mesh's reference.
     */
    public int[][] viewBoxes;
    /**
     * Index into units of the locally controlled unit. It is 1 when requestedMode is 4 and 0
     * otherwise, with otherUnit holding the remaining index.
     */
    public int activeUnit;
    public int otherUnit;
    /**
     * Game mode set by loadLevel. Modes 0 and 2 save progress and update achievements in tick.
     * Modes 4 and 5 start a countdown at wave 1, keep counters between levels and end the match
     * when a counter equals 5. Scores travel in command 3 only in mode 2.
     */
    public byte mode;
    public int scoreA;
    public int scoreB;
    public int scoreC;
    /**
     * Sent as the first int of each snapshot and overwritten on the receiving side. loadLevel sets
     * it to 0.
     */
    public int gold;
    public int roundWinner;
    public boolean flagSet;
    /**
     * Countdown state, where wave -1 means no countdown. While wave is at least 0 and ticks is
     * positive, transferState advances stage and subPhase and sends them in command 4 instead of a
     * snapshot, and readCommand copies them on the other side.
     */
    public int wave;
    public int subPhase;
    /**
     * Gates both the countdown and the tag 5 start request. loadLevel resets it to 0.
     */
    public int ticks;
    /**
     * Level file opened together with fileKey when slot is -1.
     */
    public String fileName;
    public byte[] fileKey;
    /**
     * Set from engine.link in loadLevel. Every frame of both sync methods goes through it.
     */
    private Network link;
    private int stage;
    /**
     * Events for the peer, each stored as a byte array. loadLevel creates the vector only for
     * requestedMode 2. transferState appends its contents to the snapshot and then empties it.
     */
    public Vector history;
    /**
     * One-shot command tag. sendCommand sends tags 1, 2, 3 and 5 and resets the field to 0 before
     * writing. While it is nonzero, tick does not apply nextState, so the command leaves before
     * the state changes.
     */
    public byte pendingCommand;
    /**
     * When true, syncState and transferState do nothing and pumpFrames stops waiting.
     */
    public boolean finished;
    /**
     * The peer's camera box, in the same fixed-point units as positions, read from each input
     * frame. transferState widens it before culling objects.
     */
    public int[] viewport;
    /**
     * Sent as a byte in command 3, so only values in byte range survive the trip.
     */
    public int difficulty;
    /**
     * Snapshot indices are positions in these arrays, sent as single bytes. Both peers therefore
     * need identical arrays for the same level.
     */
    public Mobile[] mobiles;
    public Beam[] beams;
    public Entity[] doors;
    public Trigger[] triggers;
    public Unit[] units;
    /**
     * Entries are set to null by event tag 2 on the receiving side.
     */
    public Constraint[] effects;
    /**
     * Indexed [layer][x][y]. Layer 1 holds the tile value used by the solid, damage and walkable
     * checks and is set to -1 when a tile is destroyed. Layer 2 holds the hazard values 6, 7 and
     * 36 read by scanForHazard and isHazardTile.
     */
    public byte[][][] terrainFlags;
    /**
     * Stays -1 until loadLevel runs. Value 2 makes this side receive input and send snapshots, and
     * value 4 does the opposite. loadLevel builds the physics Mesh only when requestedMode & 3 is
     * nonzero.
     */
    public byte requestedMode = -1;
    /**
     * State of tick's machine: 0 runs agent.update, 6 the paused view, and 7 marks a load in
     * progress. Setting nextState to 2, 4, 5 or 8 makes the next tick run the matching step once.
     */
    public byte state = -1;
    public byte nextState = -1;
    /**
     * Index into SaveSlots.levelFiles, or -1 for the custom file in fileName. Slot 0 has its own
     * rules: hints, no item smashing by mobiles, and an automatic advance in tick's state 5 step.
     */
    public int slot = -1;
    /**
     * Indexed by unit number, and each destroyed item adds 30 to every unit's counter. counters[i]
     * travels in snapshots packed with the water flag, and counters and cooldowns 0 and 1 travel
     * in command 3.
     */
    public int[] counters = new int[10];
    public int[] cooldowns = new int[10];
    public Core engine;
    public CellListener gameView;
    public SaveSlots resources;
    public Mesh physics;
    public Brain agent;

    /**
     * The view and saveSlots are taken from the core before Brain is built. Mesh gets a
     * back-reference to this session through its session field.
     */
    public GameSession(Core core) {
        engine = core;
        gameView = engine.view;
        resources = engine.saveSlots;
        physics = new Mesh();
        physics.session = this;
        agent = new Brain(engine, this);
    }

       /* Collision dispatch */

    public static void collide(Cloth first, Cloth second) {
        // Only revision 1 owners are treated as Unit. Each unit records the other cloth as a
        // child, so when two units touch, both record each other. supported is set only for a unit
        // touching a revision 4 cloth.
        if (first.revision == 1) {
            ((Unit) first.owner).offerPush(second);
        }
        if (second.revision == 1) {
            ((Unit) second.owner).offerPush(first);
        }
        // Checked separately from the push offers, so a unit touching a revision 4 cloth both
        // records it and becomes supported. Two units, or two revision 4 cloths, set no supported
        // flag.
        if (first.revision == 1 && second.revision == 4) {
            ((Unit) first.owner).supported = true;
        } else if (second.revision == 1 && first.revision == 4) {
            ((Unit) second.owner).supported = true;
        }
    }

    /**
     * Writes a progress record through engine.openWrite in the order level, scoreA, scoreB,
     * scoreC, flagSet. A write failure is swallowed, but closeRecord(true) still runs, so the
     * record is closed even when only partly written.
     */
    private void writeSave(String record, int level) {
        try {
            engine.openWrite(record);
            engine.out.writeInt(level);
            engine.out.writeInt(scoreA);
            engine.out.writeInt(scoreB);
            engine.out.writeInt(scoreC);
            engine.out.writeBoolean(flagSet);
        } catch (Exception e) {
        }
        engine.closeRecord(true);
    }

    /**
     * Handles a command frame whose first byte is its tag. For tag 0 or any unknown tag it returns
     * false and leaves the stream just past the tag, so the caller can read the frame body. An
     * IOException from a bad slot or a short frame goes to the caller, which aborts.
     */
    private boolean readCommand(DataInputStream dis) throws IOException {
        boolean handled = true;
        switch (dis.readByte()) {
            case 2:
                // Tag 2 calls engine.menu.finish(false) and touches no session state.
                engine.menu.finish(false);
                break;
            case 1:
                // Tag 1 sets nextState to 2 so the next tick reloads the level. Nothing after the
                // tag is read.
                nextState = 2;
                dis.close();
                break;
            case 3:
                int requestedSlot = dis.readInt();
                // Valid slots run from -1 to levelFiles.length - 1, and anything else rejects the
                // frame before any field is stored. The fields follow in the order sendCommand
                // writes them, with the three scores only in mode 2, so both peers must share the
                // same mode.
                if (requestedSlot < -1 || requestedSlot >= SaveSlots.levelFiles.length) {
                    throw new IOException();
                }
                slot = requestedSlot;
                difficulty = dis.readByte();
                counters[0] = dis.readInt();
                counters[1] = dis.readInt();
                cooldowns[0] = dis.readInt();
                cooldowns[1] = dis.readInt();
                if (mode == 2) {
                    scoreA = dis.readInt();
                    scoreB = dis.readInt();
                    scoreC = dis.readInt();
                }
                // nextState 5 makes this side's next tick run its state 5 step with the received
                // slot.
                nextState = 5;
                break;
            case 4:
                // Tag 4 copies the sender's countdown fields.
                wave = dis.readInt();
                stage = dis.readInt();
                subPhase = dis.readInt();
                break;
            case 5:
                // Tag 5 is the peer's request to start a countdown and only takes effect while
                // wave is negative. Starting at wave 0 and stage 4, transferState counts subPhase
                // up to 6 and then drops wave back to -1.
                if (wave < 0) {
                    wave = 0;
                    stage = 4;
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Returns the index unchanged so the call can sit inside an array subscript. A value outside 0
     * to length - 1 throws IOException, which the receive path turns into abortLoad.
     */
    private static int checkIndex(int index, int length) throws IOException {
        if (index < 0 || index >= length) {
            throw new IOException();
        }
        return index;
    }

    // Keeps the screen alive until the peer's next message arrives.
    private void pumpFrames() {
        long start = System.currentTimeMillis();
        long lastDraw = start;
        while (!finished && !link.hasMessage()) {
            engine.poll();
            long now = System.currentTimeMillis();
            // Nothing is drawn during the first 500 ms of a wait. After that the screen is
            // repainted at most once per Core.frameInterval, and between repaints the loop sleeps
            // 1 ms instead of spinning.
            if (now - start > 500 && now - lastDraw > Core.frameInterval) {
                // In screenMode 1 the repaint happens only while the menu is active. In other
                // screen modes agent.suppressed is raised just for the repaint and lowered again
                // afterwards.
                if (engine.screenMode == 1) {
                    if (engine.menu.isActive()) {
                        gameView.repaint();
                    }
                } else {
                    agent.suppressed = true;
                    gameView.repaint();
                    agent.suppressed = false;
                }
                lastDraw = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Called when a frame cannot be received, read or written. It drops the level through reset,
     * closes the engine's link and switches to menu screen 10 with screenMode 1.
     */
    private void abortLoad() {
        reset();
        engine.link.close();
        engine.menu.setScreen((byte) 10);
        engine.screenMode = 1;
    }

    /**
     * Returns true only when a command frame went out, and callers then skip their regular frame
     * for that call. pendingCommand is cleared before writing, so a command is sent at most once
     * even if link.write throws.
     */
    private boolean sendCommand() throws IOException {
        byte command = pendingCommand;
        pendingCommand = 0;
        boolean handled = true;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        switch (command) {
            case 2:
                // Each command goes out as its own link.write of a buffer that starts with the tag
                // byte readCommand switches on.
                out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                out.writeByte(2);
                link.write(bytes.toByteArray());
                break;
            case 1:
                out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                out.writeByte(1);
                link.write(bytes.toByteArray());
                break;
            case 3:
                out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                // Field order must match readCommand case 3: slot, difficulty as a byte, two
                // counters, two cooldowns, then the scores in mode 2.
                out.writeByte(3);
                out.writeInt(slot);
                out.writeByte(difficulty);
                out.writeInt(counters[0]);
                out.writeInt(counters[1]);
                out.writeInt(cooldowns[0]);
                out.writeInt(cooldowns[1]);
                if (mode == 2) {
                    out.writeInt(scoreA);
                    out.writeInt(scoreB);
                    out.writeInt(scoreC);
                }
                link.write(bytes.toByteArray());
                break;
            case 5:
                out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                out.writeByte(5);
                link.write(bytes.toByteArray());
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Sends input in requestedMode 4 and receives it in requestedMode 2, and does nothing in other
     * modes. Each call sends or receives at most one frame.
     */
    public final void syncState() {
        if (!finished) {
            if (requestedMode == 4) {
                try {
                    ByteArrayOutputStream bytes = null;
                    DataOutputStream out = null;
                    // While a countdown runs on this side, a tag 5 request replaces the input
                    // frame on every call. No input is sent until wave turns negative again.
                    if (wave >= 0 && ticks > 0) {
                        pendingCommand = 5;
                    }
                    if (sendCommand()) {
                        return;
                    }
                    // Input frame: tag 0, four camera ints, a key byte, then stickX, stickY and
                    // stance as bytes. syncState's receiving branch reads exactly this
                    // order.
                    out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                    out.writeByte(0);
                    out.writeInt(agent.camera[0]);
                    out.writeInt(agent.camera[1]);
                    out.writeInt(agent.camera[2]);
                    out.writeInt(agent.camera[3]);
                    // Input state of the local unit as bit flags
                    byte keys = 0;
                    if (units[activeUnit].wantJump) {
                        keys |= 1;
                    }
                    if (units[activeUnit].wantDrop) {
                        keys |= 2;
                    }
                    if (units[activeUnit].wantLeft) {
                        keys |= 4;
                    }
                    if (units[activeUnit].wantRight) {
                        keys |= 8;
                    }
                    if (units[activeUnit].attacking) {
                        // Bit 4 (value 16) is never set, and the receiver ignores it too.
                        keys |= 1 << 5;
                    }
                    out.writeByte(keys);
                    out.writeByte(units[activeUnit].stickX);
                    out.writeByte(units[activeUnit].stickY);
                    out.writeByte(units[activeUnit].stance);
                    link.write(bytes.toByteArray());

                } catch (IOException e) {
                    // Any IOException while building or writing the frame ends the session through
                    // abortLoad.
                    abortLoad();
                }

            } else if (requestedMode == 2) {
                // Emptied before waiting, so the next snapshot carries only events recorded after
                // this call.
                history.removeAllElements();
                pumpFrames();
                if (!finished) {
                    ByteArrayInputStream received = link.receive();
                    if (received == null) {
                        // A null frame is handled the same way as a read error.
                        abortLoad();
                    } else {
                        try {
                            DataInputStream in;
                            in = new DataInputStream(received);
                            // A command frame is handled entirely by readCommand. Any other frame
                            // is tag 0 input, and its body is read here in the order the sending
                            // branch wrote it.
                            if (!readCommand(in)) {
                                if (viewport == null) {
                                    // Created on the first input frame and reused afterwards.
                                    // transferState reads it when building snapshots.
                                    viewport = new int[4];
                                }
                                viewport[0] = in.readInt();
                                viewport[1] = in.readInt();
                                viewport[2] = in.readInt();
                                viewport[3] = in.readInt();
                                byte keys = in.readByte();
                                // Uses the sender's masks (1 jump, 2 drop, 4 left, 8 right, 32
                                // attacking) and applies them to otherUnit, the peer's unit.
                                units[otherUnit].wantJump = (keys & 1) != 0;
                                units[otherUnit].wantDrop = (keys & 2) != 0;
                                units[otherUnit].wantLeft = (keys & 4) != 0;
                                units[otherUnit].wantRight = (keys & 8) != 0;
                                units[otherUnit].attacking = (keys & (1 << 5)) != 0;
                                units[otherUnit].stickX = in.readByte();
                                units[otherUnit].stickY = in.readByte();
                                units[otherUnit].stance = in.readByte();
                            }
                        } catch (IOException e) {
                            abortLoad();
                        }

                    }
                }
            }
        }
    }

    // Returns the first tile row inside the box that holds a hazard, or -1.
    public final int scanForHazard(int[] box) {
        // foundHurtingWater is static, so it reflects the most recent scan by any session. It is
        // cleared first so it is true only when this scan found value 36 (hurting water).
        foundHurtingWater = false;
        // Box coordinates carry 15 fractional bits per tile, so >> 15 gives tile indices. For
        // example, x = 100000 gives column 3, because 3 << 15 = 98304 and 4 << 15 = 131072. The
        // range is then clamped to the map.
        int left = box[0] >> 15;
        int top = box[1] >> 15;
        int right = box[2] >> 15;
        int bottom = box[3] >> 15;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= mapWidth) {
            right = mapWidth - 1;
        }
        if (bottom >= mapHeight) {
            bottom = mapHeight - 1;
        }
        // Rows are scanned top to bottom, so the result is the topmost hazard row, and within a
        // row the leftmost hazard cell decides the flag. A box entirely outside the map clamps to
        // an empty range and returns -1.
        for (; top <= bottom; top++) {
            for (int column = left; column <= right; column++) {
                switch (terrainFlags[2][column][top]) {
                    case 36:
                        foundHurtingWater = true;
                        return top;
                    // Values 6 and 7 also end the scan but leave foundHurtingWater false.
                    case 6:
                    case 7:
                        return top;
                }

            }
        }
        return -1;
    }

    /**
     * Compares with equals rather than identity and keeps looping after a match, so every mobile
     * whose body equals cloth is destroyed.
     */
    public final void onBodyMoved(Cloth cloth) {
        for (int i = 0, l = mobiles.length; i < l; i++) {
            if (mobiles[i].body.equals(cloth)) {
                mobiles[i].destroy();
            }
        }
    }

    /**
     * Trigger checks apply to any cloth. The solid, damage and blocking rules further down apply
     * only to revision 1 cloths, whose owner is cast to Unit.
     */
    public final void onTileEntered(Cloth cloth, int x, int y) {
        // triggerColumns is indexed by x and triggerRows by y. Both must be set for triggers on
        // this cell to be checked.
        if (triggerColumns[x] && triggerRows[y]) {
            for (int i = 0; i < triggers.length; i++) {
                Trigger t = triggers[i];
                if (t.column == x && t.row == y) {
                    boolean inside = false;
                    for (int j = 0; j < cloth.particles.length; j++) {
                        Vec2 c = cloth.particles[j].position;
                        // A particle counts as inside when its x lies within the tile's column
                        // span, ends included, and its y is above the tile top plus 4096, an
                        // eighth of a tile. For x = 3 the span is 98304 to 131072.
                        if (c.x >= x << 15 && c.x <= (x + 1) << 15 && c.y < (y << 15) + 4096) {
                            inside = true;
                            break;
                        }

                    }
                    if (inside) {
                        // The sound plays only when the trigger was not yet activated and its
                        // bounds overlap the local camera. triggered is set whether or not the
                        // sound plays.
                        if (!t.activated && MathUtil.overlaps(agent.camera, t.bounds)) {
                            engine.playSound(5, false);
                        }
                        t.triggered = true;
                    }
                }

            }
        }
        if (cloth.revision == 1) {
            Unit unit = (Unit) cloth.owner;
            byte tile = terrainFlags[1][x][y];
            if (solidTile[tile]) {
                // This is the squared length of the unit's displacement, so 31457280 is compared
                // against a squared speed. While attackTimer is positive, any nonzero movement is
                // enough.
                long impact = unit.cloth.getDisplacement().lengthSquaredExact();
                if (impact > 31457280L || (unit.attackTimer > 0 && impact > 0L)) {
                    // Sound and effects follow only this side's camera. centerX and centerY are
                    // pixel coordinates at 32 pixels per tile plus 16 to reach the middle, so tile
                    // (2, 5) gives (80, 176).
                    if (MathUtil.overlaps(agent.camera, unit.cloth.getBounds())) {
                        engine.playSound(6, false);
                        int centerX = (x << 5) + 16;
                        int centerY = (y << 5) + 16;
                        agent.spawnEffect(centerX, centerY, 1);
                        agent.spawnRipple(centerX, centerY, 16, 0);
                    }
                    if (requestedMode == 2) {
                        // The event byte 6 | visible packs tag 3 in the upper bits (6 >> 1 = 3)
                        // and the peer-viewport flag in bit 0. It is followed by x and y as bytes,
                        // matching case 3 of transferState's event reader.
                        history.addElement(new byte[]{(byte) (6 | (MathUtil.overlaps(viewport, unit.cloth.getBounds()) ? 1 : 0)), (byte) x, (byte) y});
                    }
                    // The search box is the tile grown by 2048 on each side. Constraints of the
                    // unit's cloth whose anchor lies in it get their flags cleared, and
                    // constraints without an anchor are skipped.
                    int minX = (x << 15) - 2048;
                    int minY = (y << 15) - 2048;
                    int maxX = (x + 1 << 15) + 2048;
                    int maxY = (y + 1 << 15) + 2048;
                    for (int j = 0; j < unit.cloth.bufferCount; j++) {
                        Constraint e = unit.cloth.springBuffer[j];
                        if (e.anchor == null) {
                            continue;
                        }
                        if (e.anchor.x < minX || e.anchor.x > maxX) {
                            continue;
                        }
                        if (e.anchor.y < minY || e.anchor.y > maxY) {
                            continue;
                        }
                        e.clearFlags();
                    }
                    // The tile is cleared in both grids, then it and its in-map neighbours are
                    // marked dirty. Returning here skips the damage and blocking checks for the
                    // broken tile.
                    terrainFlags[1][x][y] = -1;
                    tileTypes[x][y] = -1;
                    int left = x - 1;
                    int top = y - 1;
                    int right = x + 1;
                    int bottom = y + 1;
                    for (int cellX = left; cellX <= right; cellX++) {
                        for (int cellY = top; cellY <= bottom; cellY++) {
                            if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight) {
                                engine.markDirty(cellX, cellY);
                            }
                        }
                    }
                    return;
                }
            }
            // Entering a tile with any of these values calls unit.takeDamage(1024), once per
            // entry.
            if (tile == 7 || tile == 10 || tile == 11 || tile == 12 || tile == 68 || tile == 71 || tile == 72) {
                unit.takeDamage(1024);
            }
            // Blocking rules run only when the unit's timer is 0, its prevStance is 2 and the tile
            // is walkable. unitX and unitY are the tile of the unit's centroid and tell which side
            // of the entered tile the unit is on.
            if (unit.timer == 0 && unit.prevStance == 2 && walkable[tile]) {
                Vec2 c = unit.cloth.getCentroid();
                int unitX = c.x >> 15;
                int unitY = c.y >> 15;
                short bits = tileBits[tileTypes[x][y]];
                // Side rules require no horizontal input. For example, a unit centred in column 4
                // entering column 5 with tile type 3 (tileBits 2), stickX 0 and wantLeft false
                // gets flag 2.
                if (!unit.wantLeft && unit.stickX == 0 && unitX < x && (bits & 2) != 0) {
                    unit.blockedFlags |= 2;
                }
                // Bits 16 and 32 are added only while jumping or pushing up, and only once flag 2
                // or 4 is already set. The unit receives whichever of the two the tile has.
                if ((unit.wantJump || unit.stickY < 0) && (unit.blockedFlags & 6) != 0 && unitY <= y && (bits & 48) != 0) {
                    unit.blockedFlags |= bits & 48;
                }
                if (!unit.wantRight && unit.stickX == 0 && unitX > x && (bits & 4) != 0) {
                    unit.blockedFlags |= 4;
                }
                // Flag 8 needs no vertical input and a unit below the tile. Flags 192 are set as a
                // pair for a unit level with or below the tile.
                if (!unit.wantDrop && !unit.wantJump && unit.stickY == 0 && unitY > y && (bits & 8) != 0) {
                    unit.blockedFlags |= 8;
                }
                if (!unit.wantDrop && !unit.wantJump && unit.stickY == 0 && unitY >= y && (bits & 192) != 0) {
                    unit.blockedFlags |= 192;
                }
            }
        }
    }

    /**
     * The first matching branch wins. Unit contacts of kind 2 go to collideWith, mobile contacts
     * of kind 2 may smash the item, and kind 5 and kind 6 contacts fall to the later branches.
     */
    public final void onHit(Cloth cloth, Contact contact) {
        if (cloth.revision == 1 && contact.kind == 2) {
            ((Unit) cloth.owner).collideWith((Entity) contact.owner);
        } else if (cloth.revision == 3 && contact.kind == 2) {
            Mobile mobile = (Mobile) cloth.owner;
            Entity item = (Entity) contact.owner;
            // The mobile's session must not be on slot 0, and the item must be active and not kind
            // 5. Kind 2 items break only against mobile type 4, and the mobile's squared
            // displacement must exceed 10485760.
            if (mobile.session.slot != 0 && !item.isInactive() && (item.kind != 2 || mobile.type == 4) && item.kind != 5 && mobile.body.getDisplacement().lengthSquaredExact() > 10485760L) {
                for (int i = 0; i < mobile.session.units.length; i++) {
                    mobile.session.counters[i] += 30;
                }
                Vec2 c = item.body.particle.position;
                // Shifting positions right by 10 gives pixels: a tile is 1 << 15 units and 32
                // pixels, so one pixel is 1024 units, and x = 98304 becomes pixel 96.
                mobile.session.agent.spawnDebris(c.x >> 10, c.y >> 10, 30, 30);
                item.die();
            }
        } else if (slot == 0 && cloth.revision == 3 && contact.kind == 5 && agent.hintCount <= 1) {
            agent.hintCount++;
            agent.say(10);
        } else if (mode != 4 && mode != 5 && cloth.revision == 1 && (((Unit) cloth.owner).role != 1 || ((Unit) cloth.owner).timer == 0) && contact.kind == 6) {
            physics.removeBodyAt(contact.index);
            contact.particle.flags |= 16;
            Unit carried = (Unit) contact.owner;
            carried.deadBodyCount--;
            if (carried.deadBodyCount == 0) {
                carried.cloth = null;
                Vec2 c = ((Unit) cloth.owner).cloth.getCentroid();
                int column = c.x >> 15;
                int row = c.y >> 15;
                // Drop at the first free neighbouring tile
                if (engine.tileAt(column, row - 1) != 0) {
                    carried.spawn(column << 5, row - 1 << 5);
                } else if (engine.tileAt(column - 1, row) != 0) {
                    carried.spawn(column - 1 << 5, row << 5);
                } else if (engine.tileAt(column + 1, row) != 0) {
                    carried.spawn(column + 1 << 5, row << 5);
                } else {
                    carried.spawn(column << 5, row + 1 << 5);
                }
                // The unit respawns with a quarter of its health, so 4096 becomes 1024, and with
                // state 2.
                carried.health = carried.health >> 2;
                carried.state = 2;
            }
        }
    }

    public final void onTileHit(Contact contact, int x, int y) {
        if (triggerColumns[x] && triggerRows[y]) {
            for (int i = 0; i < triggers.length; i++) {
                Trigger t = triggers[i];
                // Unlike onTileEntered, only the contact's single particle is tested, and it only
                // has to lie above the tile top, with no horizontal check.
                if (t.column == x && t.row == y && contact.particle.position.y < (y << 15)) {
                    if (!t.activated && MathUtil.overlaps(agent.camera, t.bounds)) {
                        engine.playSound(5, false);
                    }
                    t.triggered = true;
                }

            }
        }
        if (contact.kind == 2 || contact.kind == 5) {
            byte tile = terrainFlags[1][x][y];
            // These are the same values that damage units in onTileEntered, without 68, 71 and 72.
            // An item that is already inactive is left alone, so it is counted only once.
            if (tile == 7 || tile == 10 || tile == 11 || tile == 12) {
                Entity item = (Entity) contact.owner;
                if (!item.isInactive()) {
                    item.die();
                    for (int i = 0; i < units.length; i++) {
                        counters[i] += 30;
                    }

                    Vec2 c = contact.particle.position;
                    agent.spawnDebris(c.x >> 10, c.y >> 10, 30, 30);
                }
            }
        }
    }

    /**
     * Returns false when no stream opens or any step throws, and state and nextState then stay 7.
     * On success the level is read, physics is built, counters and the countdown are reset, and
     * state becomes 0.
     */
    public final boolean loadLevel(byte requested, byte gameMode) {
        try {
            Core.prepareLoad();
            reset();
            DataInputStream stream = null;
            // slot -1 opens fileName with fileKey. Any other slot opens its entry in
            // SaveSlots.levelFiles without a key.
            if (slot == -1) {
                stream = engine.openLevel(fileName, fileKey);
            } else {
                stream = engine.openLevel(SaveSlots.levelFiles[slot], null);
            }
            if (stream == null) {
                return false;
            }
            do {
                // Draws random background indices until it finds one whose theme equals
                // agent.theme.
                agent.backgroundIndex = MathUtil.randomBetween(0, Brain.backgrounds.length - 1);
            } while (Brain.backgroundThemes[agent.backgroundIndex] != agent.theme);
            // A full redraw happens when no theme has been loaded or the loaded theme differs. The
            // old theme is released only when one was loaded and differs.
            if (agent.loadedTheme == -1 || agent.loadedTheme != agent.theme) {
                gameView.fullRedraw = true;
                gameView.repaint();
                gameView.fullRedraw = false;
            }
            if (agent.loadedTheme != -1 && agent.loadedTheme != agent.theme) {
                gameView.releaseTheme();
            }
            gameView.resetScroll();
            gameView.resetHud();
            engine.view.fullRedraw = false;
            // Setting state and nextState to 7 stops tick from applying a transition during the
            // load. Both values, and the maxed frameCount, are replaced at the end on success.
            state = 7;
            nextState = 7;
            agent.frameCount = Integer.MAX_VALUE;
            engine.screenMode = 0;
            gameView.repaint();
            long start = System.currentTimeMillis();
            // mode, requestedMode and link are set before the level is read, because the later
            // branches here and both sync methods use them.
            mode = gameMode;
            requestedMode = requested;
            link = engine.link;
            pendingCommand = 0;
            if (requestedMode == 2 && history == null) {
                history = new Vector();
            }
            if (requestedMode == 4) {
                activeUnit = 1;
                otherUnit = 0;
            } else {
                activeUnit = 0;
                otherUnit = 1;
            }
            // True for requestedModes 1 to 3. For 4, 4 & 3 is 0, so the receiving side builds no
            // physics mesh.
            if ((requestedMode & 3) != 0) {
                // Two view boxes for requestedMode 2 and one otherwise. Mesh shares the same array.
                viewBoxes = new int[requestedMode == 2 ? 2 : 1][4];
                Mesh mesh = physics;
                mesh.gravity = 200;
                mesh.viewBoxes = viewBoxes;
                mesh.pendingPolygons = new Vector();
                mesh.pendingLinks = new Vector();
                mesh.pendingBodies = new Vector();
                mesh.extraLinks = new int[16][2];
                mesh.initialized = false;
                mesh.ready = true;
            }
            System.gc();
            // readLevel and startLevel must fill doors, units, mobiles and beams, because
            // physics.init reads their lengths right after.
            engine.readLevel(stream);
            System.gc();
            engine.startLevel();
            if ((requestedMode & 3) != 0) {
                // Capacity is 2 per door plus 34 per unit. For example, 3 doors and 2 units give 6
                // + 36 + 32 = 74.
                int capacity = (doors.length << 1) + units.length * 18 + units.length * 16;
                physics.init(tileTypes, terrainFlags[1], tileNodes, walkable, units.length + mobiles.length + doors.length, beams.length, capacity);
            }
            gold = 0;
            // Modes 4 and 5 keep counters and cooldowns across levels, which tick uses to end a
            // match at 5.
            if (mode != 4 && mode != 5) {
                counters[1] = counters[0] = cooldowns[1] = cooldowns[0] = 0;
            }
            ticks = 0;
            // wave -1 means no countdown. Modes 4 and 5 start at wave 1 with stage -1, and
            // transferState leaves that stage only once agent.frameCount reaches 4.
            if (mode != 4 && mode != 5) {
                wave = -1;
            } else {
                wave = 1;
                stage = -1;
            }
            agent.begin();
            // Keep the loading screen up for at least half a second
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < 500L) {
                Thread.sleep(500L - elapsed);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, returns here before the final state
            // change.
            return false;
        }
        System.gc();
        // Reached only after a full load: lagging is cleared, and state, nextState and frameCount
        // go to 0 so tick starts calling agent.update.
        Core.lagging = false;
        state = 0;
        nextState = 0;
        agent.frameCount = 0;
        return true;
    }

    /**
     * Uses the same value set as scanForHazard, but for a single cell and with no bounds check, so
     * x and y must lie inside the map.
     */
    public final boolean isHazardTile(int x, int y) {
        switch (terrainFlags[2][x][y]) {
            case 6:
            case 7:
            case 36:
                return true;
        }
        return false;
    }

    /**
     * Counterpart of syncState. In requestedMode 2 this side writes one countdown, command or
     * snapshot frame, and in requestedMode 4 it waits for that frame and applies it. Other
     * requestedModes do nothing.
     */
    public final void transferState() {
        if (!finished) {
            // The outer handler swallows any exception not caught inside, including runtime
            // errors, without aborting the session.
            try {
                if (requestedMode == 2) {
                    try {
                        ByteArrayOutputStream bytes = null;
                        DataOutputStream out = null;
                        // A pending command replaces the whole frame for this call.
                        if (sendCommand()) {
                            return;
                        }
                        out = new DataOutputStream(bytes = new ByteArrayOutputStream());
                        if (wave >= 0 && ticks > 0) {
                            if (wave >= 0 && ticks > 0) {
                                // Trace from wave 1: stage -1 waits for frameCount 4, then
                                // subPhase rises 1 to 3, stage 1 to 4 and subPhase 4 to 6. After
                                // that wave drops to 0 and stage returns to -1 to repeat, and the
                                // second run ends at wave -1, which brings snapshots back.
                                if (stage == -1) {
                                    if (agent.frameCount >= 4) {
                                        stage = 0;
                                        subPhase = 0;
                                    }
                                } else {
                                    if (stage == 0 && subPhase < 3) {
                                        subPhase++;
                                    } else if (stage < 4) {
                                        stage++;
                                    } else if (subPhase < 6) {
                                        subPhase++;
                                    } else {
                                        wave--;
                                        stage = -1;
                                    }
                                }
                            }
                            // A tag 4 frame carries only wave, stage and subPhase, so no world
                            // state is sent while the countdown runs.
                            out.writeByte(4);
                            out.writeInt(wave);
                            out.writeInt(stage);
                            out.writeInt(subPhase);
                            link.write(bytes.toByteArray());
                        } else {
                            // Full snapshot of everything near the peer's view
                            viewport[0] -= 32768;
                            viewport[1] -= 32768;
                            viewport[2] += 32768;
                            viewport[3] += 32768;
                            // Snapshot order is tag 0, gold, one block per unit, then doors,
                            // beams, triggers and mobiles as index lists ending in -1, then the
                            // events. The receiving branch reads in the same order.
                            out.writeByte(0);
                            out.writeInt(gold);
                            for (int i = 0; i < units.length; i++) {
                                Unit unit = units[i];
                                // Coordinates go out as shorts of position >> 10, which are
                                // pixels. The receiver restores them with << 10, so the low 10
                                // bits are lost.
                                out.writeByte(unit.bodyCount);
                                int count = unit.bodyCount;
                                for (int j = 0; j < count; j++) {
                                    Vec2 c = unit.bodies[j].particle.position;
                                    out.writeShort(c.x >> 10);
                                    out.writeShort(c.y >> 10);
                                }
                                for (int j = 0; j < unit.cloth.particles.length; j++) {
                                    Particle particle = unit.cloth.particles[j];
                                    out.writeShort(particle.position.x >> 10);
                                    out.writeShort(particle.position.y >> 10);
                                    out.writeByte(particle.flags);
                                }
                                // Health travels as a byte in units of 1024. 5120 is sent as 5 and
                                // comes back as 5120, and 5500 also comes back as 5120.
                                out.writeByte(unit.health >> 10);
                                // counters[i] shares a short with the water flag in bit 0. The
                                // receiver masks with 65535 and shifts right by one to separate
                                // them.
                                int packed = counters[i] << 1 | (unit.inWater ? 1 : 0);
                                out.writeShort(packed);
                                // Bits 0-1 hold prevStance, bits 2-3 state, bit 4 a running attack
                                // and bits 5 and up cloth.mode. The timer byte follows only for
                                // state 2, and the receiver checks the state before reading it.
                                int flags = unit.prevStance | (unit.state << 2) | (unit.attackTimer > 0 ? 16 : 0);
                                out.writeByte(flags | unit.cloth.mode << 5);
                                if (unit.state == 2) {
                                    out.writeByte(unit.timer);
                                }
                                // The receiver stores this int as unit.lastSpeed and compares it
                                // with 10240 for the splash sound.
                                out.writeInt(unit.cloth.getDisplacement().length());
                            }
                            for (int i = 0; i < doors.length; i++) {
                                Entity door = doors[i];
                                // Doors in state 2 or outside the widened viewport are left out of
                                // the list, and the receiver then moves them out of sight.
                                if (door.state == 2 || !MathUtil.overlaps(viewport, door.getBounds())) {
                                    continue;
                                }
                                out.writeByte(i);
                                out.writeShort(door.body.particle.position.x >> 10);
                                out.writeShort(door.body.particle.position.y >> 10);
                                // Tail coordinates are written only for doors with a tail, and the
                                // receiver checks its own door's tail, so both peers' doors must
                                // agree on having one.
                                if (door.tail != null) {
                                    out.writeShort(door.tail.particle.position.x >> 10);
                                    out.writeShort(door.tail.particle.position.y >> 10);
                                }
                                // Bits 0-2 hold state, bit 3 facingRight, bit 4 timer running, bit 5
                                // inWater, bits 6-10 frame and bits 11 up velocity.
                                int bits = door.state;
                                if (door.facingRight) {
                                    bits |= 8;
                                }
                                if (door.timer != -1) {
                                    bits |= 16;
                                }
                                if (door.inWater) {
                                    bits |= 32;
                                }
                                bits |= door.frame << 6;
                                out.writeShort(bits |= door.velocity << 11);
                            }
                            out.writeByte(-1);
                            for (int i = 0; i < beams.length; i++) {
                                Beam beam = beams[i];
                                if (!MathUtil.overlaps(viewport, beam.shape.getBounds())) {
                                    continue;
                                }
                                out.writeByte(i);
                                out.writeShort(beam.shape.position.x >> 10);
                                out.writeShort(beam.shape.position.y >> 10);
                            }
                            out.writeByte(-1);
                            for (int i = 0; i < triggers.length; i++) {
                                Trigger trigger = triggers[i];
                                if (!MathUtil.overlaps(viewport, trigger.bounds)) {
                                    continue;
                                }
                                out.writeByte(i);
                                // Bit 0 is activated and bit 1 is the target's enabled flag.
                                int bits = triggers[i].activated ? 1 : 0;
                                if (triggers[i].target.enabled) {
                                    bits |= 2;
                                }
                                out.writeByte(bits);
                            }
                            out.writeByte(-1);
                            for (int i = 0; i < mobiles.length; i++) {
                                Mobile mobile = mobiles[i];
                                if (!MathUtil.overlaps(viewport, mobile.body.getBounds())) {
                                    continue;
                                }
                                out.writeByte(i);
                                // Body particles go first, followed by finalParticles and
                                // finalConstraints when present. The receiver uses its own arrays'
                                // lengths to know how many shorts to read.
                                for (int j = 0; j < mobile.body.particles.length; j++) {
                                    Vec2 c = mobile.body.particles[j].position;
                                    out.writeShort(c.x >> 10);
                                    out.writeShort(c.y >> 10);
                                }
                                if (mobile.body.finalParticles != null) {
                                    for (int j = 0; j < mobile.body.finalParticles.length; j++) {
                                        Vec2 c = mobile.body.finalParticles[j].position;
                                        out.writeShort(c.x >> 10);
                                        out.writeShort(c.y >> 10);
                                    }
                                }
                                if (mobile.body.finalConstraints != null) {
                                    for (int j = 0; j < mobile.body.finalConstraints.length; j++) {
                                        Constraint joint = mobile.body.finalConstraints[j];
                                        // 32767 marks a removed joint, -32768 an attached one
                                        if (joint == null) {
                                            out.writeShort(32767);
                                            continue;
                                        }
                                        if (joint.second != null) {
                                            out.writeShort(-32768);
                                            continue;
                                        }
                                        // A joint without a second body writes its anchor as two
                                        // shorts. The receiver reads a second short only after a
                                        // value that is neither marker.
                                        if (joint.second == null) {
                                            out.writeShort(joint.anchor.x >> 10);
                                            out.writeShort(joint.anchor.y >> 10);
                                        }
                                    }
                                }
                                // Bits 0-1 hold the state and bit 2 inWater.
                                int bits = mobile.state;
                                if (mobile.inWater) {
                                    bits |= 4;
                                }
                                out.writeByte(bits);
                            }
                            out.writeByte(-1);
                            // Events follow a count byte as raw bytes. The receiver knows each
                            // event's length from its tag, so no lengths are written.
                            int eventCount = history.size();
                            out.writeByte(eventCount);
                            for (int i = 0; i < eventCount; i++) {
                                byte[] event = (byte[]) history.elementAt(i);
                                for (int k = 0; k < event.length; k++) {
                                    out.writeByte(event[k]);
                                }
                            }
                            // Emptied only after a full snapshot has been built. Countdown and
                            // command frames return earlier and leave it as it is.
                            history.removeAllElements();
                            link.write(bytes.toByteArray());
                        }
                    } catch (IOException e) {
                        abortLoad();
                    }
                } else if (requestedMode == 4) {
                    pumpFrames();
                    if (!finished) {
                        ByteArrayInputStream received = link.receive();
                        if (received == null) {
                            abortLoad();
                        } else {
                            try {
                                DataInputStream in = new DataInputStream(received);
                                if (readCommand(in)) {
                                    return;
                                }
                                gold = in.readInt();
                                for (int i = 0; i < units.length; i++) {
                                    Unit unit = units[i];
                                    byte projectileCount = in.readByte();
                                    // The body count must fit unit.bodies, and a negative or
                                    // larger count aborts.
                                    if (projectileCount < 0 || projectileCount > unit.bodies.length) {
                                        throw new IOException();
                                    }
                                    unit.bodyCount = projectileCount;
                                    int count = unit.bodyCount;
                                    for (int j = 0; j < count; j++) {
                                        if (unit.bodies[j] == null) {
                                            // Missing bodies are created on demand with fixed
                                            // sizes, so received positions always have somewhere
                                            // to go.
                                            unit.bodies[j] = new Contact(new Particle(new Vec2(), 2048), 5120);
                                        }
                                        Vec2 current = unit.bodies[j].particle.position;
                                        Vec2 previous = unit.bodies[j].particle.correction;
                                        // position and correction both get the received value, so
                                        // the two stay equal after each update.
                                        current.x = previous.x = in.readShort() << 10;
                                        current.y = previous.y = in.readShort() << 10;
                                    }
                                    for (int j = 0; j < unit.cloth.particles.length; j++) {
                                        Particle particle = unit.cloth.particles[j];
                                        Vec2 current = particle.position;
                                        Vec2 previous = particle.correction;
                                        previous.x = current.x = in.readShort() << 10;
                                        previous.y = current.y = in.readShort() << 10;
                                        particle.flags = in.readByte();
                                    }
                                    int energy = in.readByte() << 10;
                                    // A drop in energy starts timer at 2. It vibrates only
                                    // for the local unit.
                                    if (unit.health > energy) {
                                        unit.timer = 2;
                                        if (unit.slot == activeUnit) {
                                            engine.vibrate(Core.vibrationTime / 2);
                                        }
                                    }
                                    unit.health = energy;
                                    // The mask undoes sign extension. For example, counter 20000
                                    // with water is packed as 40001, read as the short -25535,
                                    // masked back to 40001, and split into 20000 and flag 1.
                                    int packed = in.readShort() & 65535;
                                    counters[i] = packed >> 1;
                                    boolean nowInWater = (packed & 1) != 0;
                                    boolean wasInWater = unit.inWater;
                                    unit.inWater = nowInWater;
                                    byte flags = in.readByte();
                                    unit.prevStance = (byte) (flags & 3);
                                    byte status = (byte) (flags >> 2 & 3);
                                    // The sound plays only on a change into state 1 while the unit
                                    // is inside the camera.
                                    if (status == 1 && unit.state != 1 && MathUtil.overlaps(agent.camera, unit.cloth.getBounds())) {
                                        engine.playSound(4, false);
                                    }
                                    unit.state = status;
                                    // A local attack timer that is already running is kept rather
                                    // than restarted, a stopped one starts at 1, and a clear bit
                                    // stops it.
                                    if ((flags >> 4 & 1) != 0) {
                                        if (unit.attackTimer == 0) {
                                            unit.attackTimer = 1;
                                        }
                                    } else {
                                        unit.attackTimer = 0;
                                    }
                                    unit.cloth.mode = flags >> 5;
                                    if (status == 2) {
                                        unit.timer = in.readByte();
                                    }
                                    unit.lastSpeed = in.readInt();
                                    // The bounds are marked dirty and the cache dropped after the
                                    // particles move, before getBounds is read below.
                                    unit.cloth.boundsDirty = true;
                                    unit.cloth.invalidateCache();
                                    if (!unit.isDead() && MathUtil.overlaps(agent.camera, unit.cloth.getBounds())) {
                                        // Water effects apply only to living units inside the
                                        // camera. The splash sound needs a fresh entry into water
                                        // with lastSpeed above 10240, and the ripple needs the
                                        // unit's top row to lie above hazardRow.
                                        int hazardRow = scanForHazard(unit.cloth.getBounds());
                                        if (nowInWater && !wasInWater && unit.lastSpeed > 10240) {
                                            engine.playSound(7, false);
                                            if (agent.level > 0) {
                                                unit.alignToRow(hazardRow);
                                            }
                                        }
                                        if (agent.level > 1 && unit.cloth.getBounds()[1] >> 15 < hazardRow) {
                                            agent.spawnRipple(unit.cloth.getCentroid().x >> 10, hazardRow << 5, 16, 1);
                                        }
                                    }
                                }
                                while (true) {
                                    byte index = in.readByte();
                                    if (index == -1) {
                                        break;
                                    }
                                    // Door indexes are validated before use, and moved is raised
                                    // on the body and on any tail.
                                    checkIndex(index, doors.length);
                                    Entity door = doors[index];
                                    door.body.moved = true;
                                    if (door.tail != null) {
                                        door.tail.moved = true;
                                    }
                                    Vec2 previous = door.body.particle.correction;
                                    Vec2 current = door.body.particle.position;
                                    previous.x = current.x = in.readShort() << 10;
                                    previous.y = current.y = in.readShort() << 10;
                                    if (door.tail != null) {
                                        previous = door.tail.particle.correction;
                                        current = door.tail.particle.position;
                                        previous.x = current.x = in.readShort() << 10;
                                        previous.y = current.y = in.readShort() << 10;
                                    }
                                    short bits = in.readShort();
                                    byte newState = (byte) (bits & 7);
                                    boolean timed = (bits >> 4 & 1) != 0;
                                    // A change to state 1 without the timer bit, and not from
                                    // state 2, plays sound 8 for kind 1 doors or 4 otherwise and
                                    // spawns debris. A door in state 2 never switches back to 1.
                                    if (newState != door.state) {
                                        if (!timed && newState == 1 && door.state != 2) {
                                            engine.playSound(door.kind == 1 ? 8 : 4, false);
                                            Vec2 c = door.body.particle.position;
                                            agent.spawnDebris(c.x >> 10, c.y >> 10, 30, 30);
                                        }
                                        if (newState != 1 || door.state != 2) {
                                            door.setState(newState);
                                        }
                                    }
                                    door.facingRight = (bits >> 3 & 1) != 0;
                                    if ((bits >> 4 & 1) != 0) {
                                        door.timer = 0;
                                    }
                                    boolean nowInWater = (bits >> 5 & 1) != 0;
                                    if (nowInWater && !door.inWater && agent.level > 0 && MathUtil.overlaps(agent.camera, door.body.getBounds())) {
                                        agent.spawnEffect(door.body.particle.position.x >> 10, scanForHazard(door.body.getBounds()) << 5, 2);
                                    }
                                    door.inWater = nowInWater;
                                    door.frame = (byte) (bits >> 6 & 31);
                                    door.velocity = (byte) (bits >> 11);
                                    // paused marks doors present in this snapshot. The loop below
                                    // clears the mark again, so it lasts only until then.
                                    door.paused = true;
                                }
                                // Objects missing from the snapshot are moved out of sight
                                for (int i = 0; i < doors.length; i++) {
                                    if (doors[i].paused) {
                                        doors[i].paused = false;
                                        continue;
                                    }
                                    if (doors[i].state == 2) {
                                        continue;
                                    }
                                    int[] bounds = doors[i].body.getBounds();
                                    // Integer.MIN_VALUE is written into all four entries of the
                                    // array getBounds returns, for the body and then the tail.
                                    // Doors in state 2 keep their bounds.
                                    bounds[3] = bounds[2] = bounds[1] = bounds[0] = Integer.MIN_VALUE;
                                    if (doors[i].tail == null) {
                                        continue;
                                    }
                                    bounds = doors[i].tail.getBounds();
                                    bounds[3] = bounds[2] = bounds[1] = bounds[0] = Integer.MIN_VALUE;
                                }
                                while (true) {
                                    byte index = in.readByte();
                                    if (index == -1) {
                                        break;
                                    }
                                    checkIndex(index, beams.length);
                                    Beam beam = beams[index];
                                    beam.shape.position.x = in.readShort() << 10;
                                    beam.shape.position.y = in.readShort() << 10;
                                    // synced marks beams present in this snapshot. Unmarked beams
                                    // are placed at 1073741823, which is 2^30 - 1, about 32768
                                    // tiles from the origin on both axes.
                                    beam.synced = true;
                                }
                                for (int i = 0; i < beams.length; i++) {
                                    if (beams[i].synced) {
                                        beams[i].synced = false;
                                        continue;
                                    }
                                    beams[i].shape.position.set(1073741823, 1073741823);
                                }
                                while (true) {
                                    byte index = in.readByte();
                                    if (index == -1) {
                                        break;
                                    }
                                    checkIndex(index, triggers.length);
                                    byte bits = in.readByte();
                                    // A trigger turning on calls activate, an active one turning
                                    // off calls deactivate, and an unchanged one is skipped.
                                    // Triggers not listed in the frame keep their state.
                                    boolean on = (bits & 1) != 0;
                                    triggers[index].target.enabled = (bits & 2) != 0;
                                    if (on && !triggers[index].activated && MathUtil.overlaps(agent.camera, triggers[index].bounds)) {
                                        engine.playSound(5, false);
                                    }
                                    if (on && !triggers[index].activated) {
                                        triggers[index].activate();
                                        continue;
                                    }
                                    if (on || !triggers[index].activated) {
                                        continue;
                                    }
                                    triggers[index].deactivate();
                                }
                                while (true) {
                                    byte index = in.readByte();
                                    if (index == -1) {
                                        break;
                                    }
                                    checkIndex(index, mobiles.length);
                                    Mobile mobile = mobiles[index];
                                    for (int j = 0; j < mobile.body.particles.length; j++) {
                                        Particle particle = mobile.body.particles[j];
                                        Vec2 previous = particle.correction;
                                        Vec2 current = particle.position;
                                        previous.x = current.x = in.readShort() << 10;
                                        previous.y = current.y = in.readShort() << 10;
                                    }
                                    if (mobile.body.finalParticles != null) {
                                        for (int j = 0; j < mobile.body.finalParticles.length; j++) {
                                            Particle particle = mobile.body.finalParticles[j];
                                            Vec2 previous = particle.correction;
                                            Vec2 current = particle.position;
                                            previous.x = current.x = in.readShort() << 10;
                                            previous.y = current.y = in.readShort() << 10;
                                        }
                                    }
                                    if (mobile.body.finalConstraints != null) {
                                        for (int j = 0; j < mobile.body.finalConstraints.length; j++) {
                                            Constraint joint = mobile.body.finalConstraints[j];
                                            // Short.MAX_VALUE removes the local joint, and
                                            // Short.MIN_VALUE leaves it as it is. Any other value
                                            // is the anchor x, followed by a second short for y.
                                            short value = in.readShort();
                                            if (value == Short.MAX_VALUE) {
                                                mobile.body.finalConstraints[j] = null;
                                                continue;
                                            }
                                            if (value == Short.MIN_VALUE) {
                                                continue;
                                            }
                                            Vec2 anchor = joint.anchor;
                                            anchor.x = value << 10;
                                            anchor.y = in.readShort() << 10;
                                        }
                                    }
                                    byte bits = in.readByte();
                                    byte newState = (byte) (bits & 3);
                                    // A change into state 2 destroys the mobile first. As with
                                    // doors, state 2 is never replaced by 1.
                                    if (mobile.state != newState) {
                                        if (newState == 2 && mobile.state != 2) {
                                            mobile.destroy();
                                        }
                                        if (newState != 1 || mobile.state != 2) {
                                            mobile.state = newState;
                                        }
                                    }
                                    boolean nowInWater = (bits >> 2 & 1) != 0;
                                    mobile.body.boundsDirty = true;
                                    mobile.body.invalidateCache();
                                    if (nowInWater && !mobile.inWater && agent.level > 0 && MathUtil.overlaps(agent.camera, mobile.body.getBounds())) {
                                        agent.spawnEffect(mobile.body.getCentroid().x >> 10, scanForHazard(mobile.body.getBounds()) << 5, 2);
                                    }
                                    mobile.inWater = nowInWater;
                                    // synced plays the role of the doors' paused mark: mobiles
                                    // left out of the snapshot get all-MIN_VALUE bounds.
                                    mobile.synced = true;
                                }
                                for (int i = 0; i < mobiles.length; i++) {
                                    if (mobiles[i].synced) {
                                        mobiles[i].synced = false;
                                        continue;
                                    }
                                    int[] bounds = mobiles[i].body.getBounds();
                                    bounds[3] = bounds[2] = bounds[1] = bounds[0] = Integer.MIN_VALUE;
                                }
                                byte eventCount = in.readByte();
                                byte event;
                                // Tags 0, 1 and 3 read x and y, tags 2 and 7 read one extra byte,
                                // tags 4, 5 and 6 read nothing more, and an unknown tag reads
                                // nothing more either.
                                for (int i = 0; i < eventCount; i++) {
                                    event = in.readByte();
                                    // Upper bits select the event, bit 0 says whether it is on screen
                                    switch (event >> 1) {
                                        case 4:
                                            units[activeUnit].stance = units[activeUnit].prevStance;
                                            // falls through
                                        case 5:
                                            engine.playSound(0, false);
                                            continue;
                                        case 6:
                                            if ((event & 1) != 0) {
                                                engine.playSound(11, false);
                                                continue;
                                            }
                                            engine.playSound(10, false);
                                            continue;
                                        case 3: {
                                            // x and y are read as unsigned bytes and checked
                                            // against terrainFlags[1] before use.
                                            int x = in.readByte() & 255;
                                            int y = in.readByte() & 255;
                                            checkIndex(x, terrainFlags[1].length);
                                            checkIndex(y, terrainFlags[1][x].length);
                                            if ((event & 1) != 0) {
                                                engine.playSound(6, false);
                                                int centerX = (x << 5) + 16;
                                                int centerY = (y << 5) + 16;
                                                agent.spawnEffect(centerX, centerY, 1);
                                                agent.spawnRipple(centerX, centerY, 16, 0);
                                            }
                                            terrainFlags[1][x][y] = -1;
                                            // As on the host, the 3x3 block is reshaped and redrawn.
                                            for (int cellX = x - 1; cellX <= x + 1; cellX++) {
                                                for (int cellY = y - 1; cellY <= y + 1; cellY++) {
                                                    engine.markDirty(cellX, cellY);
                                                }
                                            }
                                            continue;
                                        }
                                        case 7: {
                                            int message = in.readByte() & 255;
                                            agent.say(message);
                                            continue;
                                        }
                                        case 2: {
                                            if ((event & 1) != 0) {
                                                engine.playSound(9, false);
                                            }
                                            // The effect index is an unsigned byte checked against
                                            // effects.length, and its slot is cleared.
                                            effects[checkIndex(in.readByte() & 255, effects.length)] = null;
                                            continue;
                                        }
                                        case 1: {
                                            int x = in.readByte() & 255;
                                            int y = in.readByte() & 255;
                                            checkIndex(x, terrainFlags[1].length);
                                            checkIndex(y, terrainFlags[1][x].length);
                                            if ((event & 1) != 0) {
                                                engine.playSound(1, false);
                                                agent.spawnEffect((x << 5) + 16, (y << 5) + 16, 5);
                                            }
                                            terrainFlags[1][x][y] = -1;
                                            continue;
                                        }
                                        case 0: {
                                            int x = in.readByte() & 255;
                                            int y = in.readByte() & 255;
                                            checkIndex(x, terrainFlags[1].length);
                                            checkIndex(y, terrainFlags[1][x].length);
                                            if ((event & 1) != 0) {
                                                engine.playSound(2, false);
                                                agent.spawnEffect((x << 5) + 16, (y << 5) + 16, 4);
                                            }
                                            terrainFlags[1][x][y] = -1;
                                            // Tag 0 always spawns debris at the tile centre, even
                                            // off screen, while its sound and effect need bit 0.
                                            agent.spawnDebris((x << 5) + 16, (y << 5) + 16, 10, 10);
                                            continue;
                                        }
                                    }
                                }
                                return;
                            } catch (IOException e) {
                                abortLoad();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs in two phases, the per-state update and then at most one state transition. Each phase
     * swallows its own exceptions, so a failed update does not stop the transition.
     */
    public final void tick() {
        try {
            switch (state) {
                case 0:
                    agent.update();
                    // lagging is raised once agent.slowFrameCount passes 10 and cleared by a
                    // successful loadLevel.
                    if (agent.slowFrameCount > 10) {
                        Core.lagging = true;
                    }
                    break;
                case 6:
                    gameView.updatePaused();

            }

        } catch (Exception e) {
        }
        try {
            // No transition happens while a command is pending, so the command frame goes out
            // first. state is updated before the switch, so any state changes loadLevel makes take
            // over.
            if (pendingCommand != 0 || nextState == state) {
                return;
            }
            state = nextState;
            switch (nextState) {
                case 2:
                    loadLevel(requestedMode, mode);
                    break;
                case 4: {
                    // Only modes 0 and 2 save, under the separate record names "save" and "msave".
                    // Nothing is written when SaveSlots.nextLevel returns -1.
                    if (mode == 0 || mode == 2) {
                        int next = SaveSlots.nextLevel(slot);
                        if (next != -1) {
                            writeSave(mode == 0 ? "save" : "msave", next);
                        }
                    }
                    break;
                }
                case 5:
                    // From slot 0 the session moves straight to the next slot, saves it and loads
                    // it as requestedMode 1, mode 0.
                    if (slot == 0) {
                        slot = SaveSlots.nextLevel(slot);
                        writeSave("save", slot);
                        loadLevel((byte) 1, (byte) 0);
                    } else {
                        if (mode == 0 || mode == 2) {
                            try {
                                int reached;
                                // The achievement record holds the single-player best, the
                                // multiplayer best and achievementFlags, followed by up to 200
                                // bytes that are kept unchanged. Any read or write failure skips
                                // the update.
                                engine.openRead("achi");
                                int singleBest = engine.in.readInt();
                                int multiBest = engine.in.readInt();
                                agent.achievementFlags = engine.in.readInt();
                                byte[] rest = new byte[200];
                                // read gives -1 for a record with no tail.
                                int restLength = Math.max(engine.in.read(rest), 0);
                                engine.closeRecord(false);
                                boolean improved = false;
                                // A best score rises only when the reached level number exceeds
                                // it. With levelNumber 4 the reached value is 5, which replaces a
                                // best of 3 but not one of 6, and only an improvement rewrites the
                                // record.
                                if (mode == 0 && (reached = SaveSlots.levelNumber(slot) + 1) > singleBest) {
                                    singleBest = reached;
                                    improved = true;
                                } else if (mode == 2 && (reached = SaveSlots.multiLevelNumber(slot) + 1) > multiBest) {
                                    multiBest = reached;
                                    improved = true;
                                }
                                if (improved) {
                                    engine.openWrite("achi");
                                    engine.out.writeInt(singleBest);
                                    engine.out.writeInt(multiBest);
                                    engine.out.writeInt(agent.achievementFlags);
                                    engine.out.write(rest, 0, restLength);
                                    engine.closeRecord(true);
                                }
                            } catch (Exception e) {
                            }
                        }
                        agent.slowFrameCount = 0;
                    }
                    break;
                case 8:
                    // reset runs first, so every branch below starts with no level loaded.
                    reset();
                    if (mode == 0 || mode == 2) {
                        // Modes 0 and 2 advance to the next slot and reload unless the slot is 35
                        // in mode 0 or 67 in mode 2. There the screen depends on requestedMode,
                        // and the save record is deleted when engine.menu.isComplete is false.
                        if ((mode != 0 || slot != 35) && (mode != 2 || slot != 67)) {
                            slot = SaveSlots.nextLevel(slot);
                            nextState = 2;
                        } else if (requestedMode == 2) {
                            engine.screenMode = 1;
                            if (engine.menu.isComplete()) {
                                engine.menu.setScreen((byte) 26);
                            } else {
                                engine.deleteRecord("msave");
                                engine.menu.setScreen((byte) 31);
                            }
                        } else if (requestedMode == 4) {
                            engine.menu.setScreen((byte) 9);
                            engine.screenMode = 1;
                            gameView.repaint();
                            engine.menu.finish(false);
                        } else {
                            engine.screenMode = 1;
                            if (engine.menu.isComplete()) {
                                engine.menu.setScreen((byte) 26);
                            } else {
                                engine.deleteRecord("save");
                                engine.menu.setScreen((byte) 31);
                            }
                        }
                        break;
                    }
                    // For the remaining modes, requestedMode 1 returns to a level list with
                    // selection levelNumber(slot) - 1, or to screen 61 for a custom file.
                    if (requestedMode == 1) {
                        engine.screenMode = 1;
                        if (slot != -1) {
                            engine.menu.setScreen((byte) 4);
                            engine.menu.selection = SaveSlots.levelNumber(slot) - 1;
                            engine.menu.setTransition(CellListener.transition(1));
                        } else {
                            engine.menu.setScreen((byte) 61);
                        }
                    } else if (mode == 4 || mode == 5) {
                        // Modes 4 and 5 end only when either counter equals exactly 5. Otherwise
                        // the level reloads with the counters kept.
                        if (counters[0] == 5 || counters[1] == 5) {
                            if (requestedMode == 2) {
                                engine.screenMode = 1;
                                engine.menu.setScreen((byte) 17);
                            } else {
                                engine.screenMode = 1;
                                engine.menu.setScreen((byte) 9);
                                engine.menu.finish(false);
                            }
                        } else {
                            nextState = 2;
                        }
                    } else if (requestedMode == 4) {
                        engine.screenMode = 1;
                        engine.menu.setScreen((byte) 9);
                        engine.menu.finish(false);
                    } else if (requestedMode == 2) {
                        engine.screenMode = 1;
                        if (SaveSlots.isMultiLevel(slot)) {
                            engine.menu.setScreen((byte) 20);
                            engine.menu.selection = SaveSlots.multiLevelNumber(slot);
                        } else {
                            engine.menu.setScreen((byte) 47);
                            engine.menu.selection = SaveSlots.levelNumber(slot);
                        }
                        // The selection is the level number minus one, raised to 0 if that gives
                        // -1, so number 1 selects 0 and number 0 also selects 0.
                        engine.menu.selection--;
                        engine.menu.setTransition(CellListener.transition(1));
                        if (engine.menu.selection == -1) {
                            engine.menu.selection = 0;
                        }
                    }
                    break;
            }
            return;
        } catch (Exception e) {

        }
    }

    /**
     * Drops every level array and empties the Mesh. ready goes false, and each link, polygon and
     * body entry up to its count is nulled before the arrays are released. history is nulled too,
     * so loadLevel creates a new one for requestedMode 2.
     */
    public final void reset() {
        agent.clear();
        terrainFlags = null;
        triggerColumns = null;
        triggerRows = null;
        markColumns = null;
        markRows = null;
        marks = null;
        tileTypes = null;
        tileNodes = null;
        mobiles = null;
        doors = null;
        units = null;
        beams = null;
        triggers = null;
        effects = null;
        if (physics != null) {
            Mesh mesh = physics;
            mesh.ready = false;
            if (mesh.links != null) {
                for (int i = 0; i < mesh.linkCount; i++) {
                    mesh.links[i] = null;
                }
                mesh.links = null;
                mesh.linkCount = 0;
            }
            if (mesh.polygons != null) {
                for (int i = 0; i < mesh.polygonCount; i++) {
                    mesh.polygons[i] = null;
                }
                mesh.polygons = null;
                mesh.polygonCount = 0;
            }
            if (mesh.bodies != null) {
                for (int i = 0; i < mesh.bodyCount; i++) {
                    mesh.bodies[i] = null;
                }
                mesh.bodies = null;
                mesh.bodyCount = 0;
            }
            mesh.extraLinks = null;
            mesh.viewBoxes = null;
            mesh.hitPolygons = null;
            mesh.hitBodies = null;
            mesh.polygonIndex = null;
            mesh.linkIndex = null;
            mesh.bodyIndex = null;
            mesh.cellTypes = null;
            mesh.cellFlags = null;
            mesh.cellVectors = null;
            mesh.cellActive = null;
        }
        if (history != null) {
            history.removeAllElements();
        }
        history = null;
        System.gc();
    }
}
