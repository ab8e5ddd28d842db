/*
 * Simulates one soft-bodied character as a polygon Cloth in the session's physics, and draws it.
 * The constructor and spawn build the polygon, respawning at the old centroid when one exists.
 * update runs once per step: it reads terrain tiles, water hazards, scripted enemy input and
 * player input, and turns them into particle velocities. draw renders the body, face sprites and
 * debris according to state. takeDamage moves a live unit to STATE_DYING, putting one Contact per
 * particle in physics in place of the polygon, and also adds short-lived debris Contacts that
 * update ages and removes. offerPush stores a target that the next attack in update consumes, and
 * loadSprites must run before draw reaches the frame sets.
 */
package unnamed;

import game.engine.core.Core;
import app.gfx.render.Graphics;
import app.gfx.render.Sprite;

/**
 * Public fields such as the input flags, stance, state, health, cloth and bodies are read and
 * written by other code between calls. update consumes the want flags, stick axes and blockedFlags
 * each step and clears supported at its end.
 */
public final class Unit {
    /**
     * Life cycle: takeDamage is the only shown path into STATE_DYING. STATE_DEAD counts timer up
     * to 10 in update and then returns to STATE_LIVE, and spawn always resets to STATE_LIVE.
     */
    private static final int STATE_LIVE = 0;
    private static final int STATE_DYING = 1;
    private static final int STATE_DEAD = 2;

    /**
     * Capacity of bodies and bodyStates. takeDamage stops adding debris once bodyCount reaches it,
     * so at most 16 debris Contacts exist per unit.
     */
    private static final int MAX_CONTACTS = 16;
    /**
     * Compared with the cloth's squared displacement when it enters a hazard. Only motion whose
     * squared length exceeds 10240 plays the splash sound and may call alignToRow.
     */
    private static final int SCAN_RANGE = 10240;

    /**
     * Side values index frames[side] and palette[style][side]. SIDE_PLAYER is also the index in
     * session.units of the unit that scripted and boss enemies chase.
     */
    private static final int SIDE_PLAYER = 0;
    private static final int SIDE_ENEMY = 1;

    /**
     * Role picks the polygon size in spawn, the input scale in update, and whether an enemy is
     * scripted. Among enemies only role 0 reads terrain pickups, and takeDamage never moves NPC or
     * scripted enemies into STATE_DYING.
     */
    private static final int ROLE_INPUT = 0;
    private static final int ROLE_NPC = 1;
    private static final int ROLE_SCRIPTED = 2;
    private static final int ROLE_BOSS = 3;

    /**
     * STANCE_SLIDE zeroes cloth.unit, and STANCE_STICK sets cloth flag bit 1 and enables the
     * spring-based speeds. Leaving STANCE_STICK flushes the cloth's springs. prevStance lags
     * stance until update compares them, and it is what draw and offerPush read.
     */
    private static final int STANCE_STAND = 0;
    private static final int STANCE_SLIDE = 1;
    private static final int STANCE_STICK = 2;

    /**
     * A tile-8 pickup heals 10240, a tenth of this, and hurting water removes 2048 per step, so a
     * full unit is emptied after 50 steps there. takeDamage(HEALTH_MAX) empties any health in one
     * call.
     */
    private static final int HEALTH_MAX = 102400;
    /**
     * Radius given to every debris Contact created in takeDamage; the particles of a dying body
     * get 4096 instead.
     */
    private static final int INFLUENCE_RADIUS = 5120;

    /**
     * Marker colours as RGB triples indexed palette[brain.style][side], used by the marker in
     * draw, so brain.style must be 0 to 2 whenever a marker is drawn.
     */
    private static final int[][][] palette = {
        { {50, 49, 20}, {200, 200, 200} },
        { {58, 49, 20}, {200, 200, 200} },
        { {38, 30, 10}, {200, 200, 200} },
    };
    /**
     * Sentinel for an unset heading. The first draw with no overlay copies the extent angle
     * directly instead of easing toward it.
     */
    private static final int HEADING_NONE = Integer.MAX_VALUE;

    /**
     * Fill colour per player slot. draw and the dead circle index it with slot for non-enemy
     * units, so a player unit's slot must be 0 or 1.
     */
    private static int[] colors = { 0xff000000, 0xff121516 };
    /**
     * Face frame sets per side, built by loadSprites. frames[1] stays null when sprite 516 is
     * missing, and draw hands frames[side] to CellListener.drawFrames.
     */
    private static Sprite[][] frames;

    /**
     * Debris Contacts kept packed in indices 0 to bodyCount-1. Removal moves the last entry into
     * the hole, so their order is not kept.
     */
    public Contact[] bodies;
    public int bodyCount;

    /**
     * Cache for the marker search in draw. While the centroid stays in tile (lastTileX,
     * lastTileY), the stored target tile is reused without scanning, and lastTileX of -1 forces a
     * fresh scan.
     */
    private int lastTileX, lastTileY;
    private int targetTileX, targetTileY;
    /**
     * wasJumping gives edge detection for wantJump, and jumpFrames counts a charged jump, with 0
     * meaning none. wasHolding is true while the stick is not pushed up, so an upward flick needs
     * a release first.
     */
    private boolean wasJumping;
    private int jumpFrames;
    private boolean wasHolding;
    /**
     * Overlay animation counters for draw, each -1 when idle. bubbleFrame follows attackTimer,
     * flashFrame cycles while timer is positive, and alertPhase runs 0 to 5.
     */
    private int bubbleFrame;
    private int flashFrame;
    private int alertPhase;
    /**
     * Shared counter: draw uses it to delay the alert animation, and update counts dying steps
     * with it. takeDamage resets it to 0 on entering STATE_DYING.
     */
    private int idleCounter;
    /**
     * Face angle in the units returned by extent.angle(). It is eased toward the body's
     * orientation and snapped to 1647099 after blinks and while overlays run.
     */
    private int heading;
    /**
     * Cloth offered by offerPush with pendingTimer set to 3. update decrements the timer before
     * the attack check, so the offer survives the next two updates and is dropped on the third
     * unless an attack uses it first.
     */
    private Cloth pendingPush;
    private int pendingTimer;
    /**
     * Outline renderer sized to the polygon's particle count; spawn rebuilds it for every new
     * cloth.
     */
    private OutlinePainter painter;
    /**
     * Throttle for debris: takeDamage adds debris only while this is 0 and then sets 2. update
     * lowers it only while debris are active, that is brain.level above 1 or slot 11.
     */
    private int spawnCooldown;
    /**
     * Per-debris pair parallel to bodies. Element 0 is an age that counts to 30, where 30 means
     * fading, and element 1 counts fade steps until removal at 4.
     */
    private int[][] bodyStates;
    private int size;

    /**
     * Index into session.counters, session.cooldowns and colors. It is also compared with
     * session.activeUnit and otherUnit to choose between sounds and history records.
     */
    public int slot;
    public byte stance;
    public byte prevStance;
    public byte state;
    /**
     * timer serves two states. While live it is the hurt-flash count that takeDamage sets to 2 and
     * draw consumes; while dead it counts update steps up to 10.
     */
    public int timer;
    public int health;
    /**
     * Integer.MIN_VALUE means no attack yet, and then it is not decremented. Starting an attack
     * sets 56 and a resolved push sets 0; after that it counts down each live step. A positive
     * value shows the bubble and lets collideWith break entities, and a new attack starts only
     * below -20.
     */
    public int attackTimer;
    /**
     * Delay before the next blink may start: 20 after a blink and 5 after a failed random roll.
     */
    private int cooldown;
    public boolean inWater;
    /**
     * Set by other code during a step and cleared at the end of update, so it only reports contact
     * since the last update.
     */
    public boolean supported;
    public boolean atGoal;
    /**
     * Squared cloth displacement last measured by draw, recorded only when requestedMode is 1.
     */
    public int lastSpeed;
    /**
     * Number of particles turned into Contacts when this unit started dying.
     */
    public int deadBodyCount;
    public Cloth cloth;
    private int animFrame;
    private GameSession session;
    /**
     * brain is copied from session.agent in the constructor, so units built from one session while
     * agent is unchanged read and write the same phase, level and camera.
     */
    private Brain brain;

    /**
     * Per-step input flags, set by other code or, for scripted enemies, by update itself after
     * resetInput. wantLeft wins over wantRight when both are set.
     */
    public boolean wantJump;
    public boolean wantDrop;
    public boolean wantLeft;
    public boolean wantRight;
    public boolean attacking;
    /**
     * Analog axes divided by 127 where used, so the range is -127 to 127, with negative y meaning
     * up. A stickY below -100 counts as an upward flick.
     */
    public int stickX;
    public int stickY;
    /**
     * Bits set by other code for one step. Bits 2 and 128 push right, 4 and 64 push left, and 192
     * or 8 push up. Bits 32 and 16 also aim the rotation left or right.
     */
    public int blockedFlags;

    /**
     * side and role are fixed at construction. spawn reads role for the polygon size, so a role
     * change would only show in size at the next spawn.
     */
    public byte side;
    public byte role;

    /**
     * Sets the heading sentinel and takes the brain before spawn, because spawn reads the session
     * and the role. Enemy units then preload sprites 516 to 530, which draw uses for their face,
     * bubble, alert and flash images.
     */
    public Unit(GameSession session, byte side, byte role, int x, int y) {
        this.heading = HEADING_NONE;
        this.session = session;
        this.side = side;
        this.role = role;
        this.brain = this.session.agent;
        this.spawn(x, y);

        if (this.side == SIDE_ENEMY) {
            for (int i = 516; i <= 530; i++) {
                this.session.gameView.loadSprite(i);
            }
        }
    }

    /**
     * Fills the static frames, and must run before any draw that reaches the frame-set branch.
     * Enemy frames load only when sprite 516 is already available; otherwise frames[1] stays null.
     */
    public static void loadSprites(CellListener cellListener) {
        frames = new Sprite[2][];
        frames[0] = cellListener.loadFrames(110);
        if (cellListener.spriteFor(516) == null) {
            frames[1] = null;
        } else {
            frames[1] = cellListener.loadFrames(516);
        }
    }

    /**
     * Builds a fresh polygon and resets all per-life state. The arguments are shifted by 10, the
     * same fraction bits that draw removes with >> 10, but they are used only when there is no
     * previous cloth. Example: spawn(64, 96) with no cloth places the shape around (65536, 98304).
     */
    public final void spawn(int col, int row) {
        Vec2 spawnPos = new Vec2(col << 10, row << 10);

        if (this.cloth != null) {
            // A live or dead cloth is removed from physics whole. A dying one has its particles
            // (their remains) removed from physics one by one.
            if (this.state != STATE_DYING) {
                spawnPos = this.cloth.getCentroid();
                if (this.session.physics != null && this.session.physics.ready) {
                    this.session.physics.removePolygon(this.cloth);
                }
            } else {
                spawnPos = this.cloth.getCentroid();
                if (this.session.physics != null && this.session.physics.ready) {
                    int particleCount = this.cloth.particles.length;
                    for (int i = 0; i < particleCount; i++) {
                        this.session.physics.removeBodyByPoint(this.cloth.particles[i]);
                    }
                }
            }

            // The old cloth object is emptied of its arrays and its cache is invalidated after
            // physics has released it, so anything still holding it sees no particles or springs.
            Cloth oldCloth = this.cloth;
            oldCloth.constraints = null;
            oldCloth.particles = null;
            oldCloth.springBuffer = null;
            oldCloth.invalidateCache();
        }

        // attackTimer of MIN_VALUE lets the first attack start at once, cooldown 20 delays the
        // first blink, and lastTileX of -1 forces a marker scan on the next draw.
        this.state = STATE_LIVE;
        this.jumpFrames = 0;
        this.blockedFlags = 0;
        this.supported = false;
        this.inWater = false;
        this.timer = 0;
        this.health = HEALTH_MAX;
        this.attackTimer = Integer.MIN_VALUE;
        this.animFrame = -1;
        this.cooldown = 20;
        this.alertPhase = -1;
        this.bubbleFrame = -1;
        this.flashFrame = -1;
        this.bodies = null;
        this.bodyStates = null;
        // Fresh debris storage: bodyCount 0 with MAX_CONTACTS slots, each state pair starting at
        // zero.
        this.bodies = new Contact[MAX_CONTACTS];
        this.bodyStates = new int[MAX_CONTACTS][2];
        this.bodyCount = 0;
        this.spawnCooldown = 0;
        this.lastTileX = -1;
        this.cloth = null;
        // revision 1 marks the cloth as belonging to a Unit. offerPush and the attack code test
        // revision == 1 before casting owner to Unit, so owner must be set here.
        this.cloth = new Cloth(0, true, true, false, false);
        this.cloth.revision = 1;
        this.cloth.owner = this;
        this.cloth.repeat = 2;
        // Half width and half height of the shape by role: input 24/18, NPC 20/14, scripted 26/18
        // and boss 30/18. size also feeds the jump squash test in update.
        this.size = 24;
        int halfHeight = 18;
        if (this.role == ROLE_NPC) {
            this.size = 20;
            halfHeight = 14;
        } else if (this.role == ROLE_SCRIPTED) {
            this.size = 26;
        } else if (this.role == ROLE_BOSS) {
            this.size = 30;
        }

        // The shape points are offset by spawnPos; the same array later sizes the painter.
        Vec2[] shapePoints = MathUtil.makeShape(this.size, halfHeight);
        for (int i = 0; i < shapePoints.length; i++) {
            shapePoints[i].add(spawnPos);
        }

        // The cloth is filled, connected, built and finished before it is added to physics.
        // Physics is skipped when absent or not ready, as in the removal above.
        this.cloth.addParticles(shapePoints, 1024);
        this.cloth.connectParticles(1024, -1, -1);
        this.cloth.build();
        this.cloth.finish();

        if (this.session.physics != null && this.session.physics.ready) {
            this.session.physics.addPolygon(this.cloth);
        }

        this.painter = null;
        this.painter = new OutlinePainter((byte) 4, shapePoints.length);
        // Both stances start equal, so the first update sees no stance change and flushes nothing.
        this.prevStance = STANCE_STAND;
        this.stance = STANCE_STAND;
    }

    /**
     * Runs one step. A live unit reads tiles, hazards and scripted or player input, adds movement,
     * jump and rotation velocities to its particles, and dies if crushed. A dying unit counts down
     * to a session state change, and a dead unit waits 10 steps. Debris aging and the supported
     * reset follow in every state.
     */
    public final void update() {
        // atGoal is recomputed from the brain phase and level slot at the start of each step,
        // before tile 13 may also set it, so it never carries over from the previous step.
        this.atGoal =
            (this.brain.phase == 6
                && (this.session.slot == 20 || this.session.slot == 23 || this.session.slot == 28 || this.session.slot == 32))
                || (this.brain.phase == 2 && this.session.slot == 34);

        if (this.state == STATE_LIVE) {
            // On slot 28 in phase 1, once this unit's counter reaches 180, brain.say(110) runs,
            // the phase moves to 2 and every door of kind 6 dies. Phase 2 then drives the forced
            // run and jump input further down.
            if (this.session.slot == 28 && this.brain.phase == 1) {
                if (this.session.counters[this.slot] >= 180) {
                    this.brain.say(110);
                    this.brain.phase++;

                    for (int i = 0; i < this.session.doors.length; i++) {
                        if (this.session.doors[i].kind == 6) {
                            this.session.doors[i].die();
                        }
                    }
                }
            }

            if (this.session.slot == 32) {
                if (this.session.doors[0].isInactive()
                    && this.session.doors[1].isInactive()
                    && !this.session.doors[this.session.doors.length - 1].isInactive()
                    && this.cloth.getCentroid().x >> 15 == this.session.doors[this.session.doors.length - 1].body.particle.position.x >> 15
                    && this.cloth.getCentroid().y >> 15
                        >= this.session.doors[this.session.doors.length - 1].body.particle.position.y >> 15) {
                    // On slot 32, once the first two doors are inactive and the last is not, a
                    // unit in the last door's tile column at or below its row is lifted 5000 and
                    // forced to slide.
                    this.cloth.translate(new Vec2(0, -5000));
                    this.stance = STANCE_SLIDE;
                }
            }

            int[] bounds = this.cloth.getBounds();
            // Tile pickups run for player units and role 0 enemies only; scripted enemies pass
            // through tiles untouched.
            if (this.side != SIDE_ENEMY || this.role == ROLE_INPUT) {
                // Bounds are fixed point, and >> 15 turns them into tile indices of 32 pixels
                // each. The range is clamped to the map so the scan never indexes outside
                // terrainFlags.
                int startCol = bounds[0] >> 15;
                int startRow = bounds[1] >> 15;
                int endCol = bounds[2] >> 15;
                int endRow = bounds[3] >> 15;

                if (startCol < 0) {
                    startCol = 0;
                }

                if (startRow < 0) {
                    startRow = 0;
                }

                if (endCol >= this.session.mapWidth) {
                    endCol = this.session.mapWidth - 1;
                }

                if (endRow >= this.session.mapHeight) {
                    endRow = this.session.mapHeight - 1;
                }

                Vec2 queryPoint = new Vec2();
                for (int col = startCol; col <= endCol; col++) {
                    for (int row = startRow; row <= endRow; row++) {
                        // Layer 1 holds pickups. Tiles 8, 9 and 70 need the polygon to contain the
                        // tile centre, while every other value reacts as soon as the tile lies in
                        // the bounding box.
                        byte tile = this.session.terrainFlags[1][col][row];
                        if (tile != 8 && tile != 9 && tile != 70) {
                            if (tile == 13) {
                                this.atGoal = true;
                            } else if (tile == 43 && this.session.requestedMode == 1) {
                                this.session.cooldowns[this.slot]++;
                                this.session.terrainFlags[1][col][row] = -1;
                                int[] spawnedTile = null;
                                for (int i = 0; i < this.session.engine.spawnPoints.length; i++) {
                                    if (this.session.engine.spawnPoints[i][0] == col
                                        && this.session.engine.spawnPoints[i][1] == row) {
                                        spawnedTile = this.session.engine.spawnAt(SaveSlots.levelIndex(this.session.slot), i);
                                    }
                                }

                                // Only the active unit passes the spawned result to brain.reveal.
                                if (this.slot == this.session.activeUnit) {
                                    this.brain.reveal(spawnedTile);
                                } else if (this.session.requestedMode == 2) {
                                    this.session.history.addElement(new byte[] { 16 });
                                }
                            } else if (this.session.markColumns[col] && this.session.markRows[row]) {
                                boolean foundSeen = false;
                                for (int i = 0; i < this.session.markCount; i++) {
                                    if (this.session.marks[i][0] == col && this.session.marks[i][1] == row) {
                                        short markType = this.session.marks[i][2];
                                        // On slot 35, mark type 3 resets the brain phase to 0
                                        // without consuming anything. Type 131 is acted on only in
                                        // phase 0 and is never removed.
                                        boolean skipMark = this.session.slot == 35 && markType == 131;
                                        boolean visitedZone = this.session.slot == 35 && markType == 3;
                                        if (visitedZone) {
                                            this.brain.phase = 0;
                                        } else {
                                            if (!skipMark || this.brain.phase == 0) {
                                                foundSeen = true;
                                                // In requestedMode 2 the mark is spoken and recorded
                                                // only in mode 2, or in mode 3 on a special slot; in
                                                // other modes only the active unit speaks it.
                                                if (this.session.requestedMode == 2) {
                                                    if (this.session.mode == 2
                                                        || (this.session.mode == 3 && SaveSlots.isSpecial(this.session.slot))) {
                                                        this.brain.say(markType);
                                                        this.session.history.addElement(
                                                            new byte[] { 14, (byte) markType }
                                                        );
                                                    }
                                                } else if (this.slot == this.session.activeUnit) {
                                                    this.brain.say(markType);
                                                }

                                                if (!skipMark) {
                                                    // Consumes every mark of the same type within 4
                                                    // tiles in each direction, a 9 by 9 box that
                                                    // includes this one. Removal swaps the last mark
                                                    // into slot j and steps j back so the moved mark is
                                                    // also tested. Example: with 5 marks, removing j=1
                                                    // copies mark 4 into slot 1, markCount becomes 4,
                                                    // and slot 1 is tested again.
                                                    for (int j = 0; j < this.session.markCount; j++) {
                                                        if (this.session.marks[j][2] == markType
                                                            && this.session.marks[j][0] >= col - 4
                                                            && this.session.marks[j][0] <= col + 4
                                                            && this.session.marks[j][1] >= row - 4
                                                            && this.session.marks[j][1] <= row + 4) {
                                                            // Clearing these flags can also clear a row or
                                                            // column still used by a surviving mark, which is
                                                            // why both filters are rebuilt from all remaining
                                                            // marks afterwards.
                                                            this.session.markRows[this.session.marks[j][1]] = false;
                                                            this.session.markColumns[this.session.marks[j][0]] = false;
                                                            this.session.markCount--;
                                                            if (j != this.session.markCount) {
                                                                this.session.marks[j] = this.session.marks[this.session.markCount];
                                                            }

                                                            this.session.marks[this.session.markCount] = null;
                                                            j--;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }

                                // Sets the filters again for every remaining mark so no surviving
                                // mark is hidden by the clearing above.
                                if (foundSeen) {
                                    for (int i = 0; i < this.session.markCount; i++) {
                                        this.session.markRows[this.session.marks[i][1]] = true;
                                        this.session.markColumns[this.session.marks[i][0]] = true;
                                    }
                                }
                            }
                        } else {
                            // Tile centre in fixed point: col << 15 plus half a tile, 16384.
                            // Example: col 3 gives 98304 + 16384 = 114688, which is pixel 112.
                            queryPoint.x = (col << 15) + 16384;
                            queryPoint.y = (row << 15) + 16384;
                            if (this.cloth.containsPoint(queryPoint)) {
                                switch (tile) {
                                    case 8:
                                        if (this.slot == this.session.activeUnit) {
                                            this.session.engine.playSound(1, false);
                                            this.brain.spawnEffect(queryPoint.x >> 10, queryPoint.y >> 10, 5);
                                        }

                                        // Heals a tenth of HEALTH_MAX with a cap: 95000 + 10240 =
                                        // 105240 becomes 102400.
                                        this.health += 10240;
                                        if (this.health > HEALTH_MAX) {
                                            this.health = HEALTH_MAX;
                                        }

                                        if (this.session.requestedMode == 2) {
                                            // History entries are byte arrays holding a type, then
                                            // the tile column and row. A heal uses type 2, or 3
                                            // when this unit is otherUnit.
                                            int recordType = 2;
                                            if (this.slot == this.session.otherUnit) {
                                                recordType = 3;
                                            }

                                            this.session.history.addElement(new byte[] { (byte) recordType, (byte) col, (byte) row });
                                        }
                                        break;
                                    case 9:
                                        if (this.slot == this.session.activeUnit) {
                                            this.session.engine.playSound(2, false);
                                            this.brain.spawnEffect(queryPoint.x >> 10, queryPoint.y >> 10, 4);
                                        }

                                        // Tile 9 adds 10 to this unit's counter and spawns debris
                                        // at the tile centre; its history type is 0, or 1 for
                                        // otherUnit.
                                        this.session.counters[this.slot] += 10;
                                        this.brain.spawnDebris(queryPoint.x >> 10, queryPoint.y >> 10, 10, 10);
                                        if (this.session.requestedMode == 2) {
                                            int recordType = 0;
                                            if (this.slot == this.session.otherUnit) {
                                                recordType = 1;
                                            }

                                            this.session.history.addElement(new byte[] { (byte) recordType, (byte) col, (byte) row });
                                        }
                                        break;
                                    case 70:
                                        if (this.slot == this.session.activeUnit) {
                                            this.session.engine.playSound(2, false);
                                        }

                                        // Tile 70 spawns through spawnAt with index -1. It then
                                        // shows text 85 with its last entry extended by padding
                                        // and the level's code, and requests session state 6. The
                                        // loaded array is left as it was, since only the new
                                        // copy's last entry differs.
                                        int levelIndex = SaveSlots.levelIndex(this.session.slot);
                                        this.session.engine.spawnAt(levelIndex, -1);
                                        this.session.terrainFlags[1][col][row] = -1;
                                        byte[][] message = this.session.resources.loadBytes(85);
                                        byte[][] replacement = new byte[message.length][];
                                        System.arraycopy(message, 0, replacement, 0, message.length - 1);
                                        replacement[replacement.length - 1] = SaveSlots.concat(
                                            new byte[][] { message[message.length - 1], { SaveSlots.pad(3, ' ') }, SaveSlots.pad(3, Core.levelCodes[levelIndex]) }
                                        );

                                        this.brain.bubbleX = 0;
                                        this.brain.bubbleY = -11;
                                        this.session.gameView.showDialog(replacement, CellListener.screenHeight / 2 - 20);
                                        this.session.nextState = 6;
                                        break;
                                }

                                // Every pickup whose centre is contained is cleared from layer 1
                                // after its effect, so each triggers once; pickups whose centre
                                // lies outside stay for later steps.
                                this.session.terrainFlags[1][col][row] = -1;
                            }
                        }
                    }
                }
            }

            // Worked timing: an attack sets 56 after this decrement. The timer reaches 0 after 56
            // more steps and -21 after 77, so with attacking held a new attack starts every 77
            // steps. A resolved push sets 0, which leaves 21 steps.
            if (this.attackTimer != Integer.MIN_VALUE) {
                this.attackTimer--;
            }

            // The offer expires when its timer reaches 0; until then the attack check later in
            // this step still sees it.
            if (this.pendingPush != null) {
                this.pendingTimer--;
                if (this.pendingTimer == 0) {
                    this.pendingPush = null;
                }
            }

            // scanForHazard gives the hazard's tile row, or -1. The splash sound and alignToRow
            // happen only on entry (inWater still false), on camera, and when the squared
            // displacement exceeds SCAN_RANGE.
            int hazardRow = this.session.scanForHazard(bounds);
            if (hazardRow != -1) {
                if (MathUtil.overlaps(this.brain.camera, bounds)) {
                    if (!this.inWater && this.cloth.getDisplacement().lengthSquared() > SCAN_RANGE) {
                        this.session.engine.playSound(7, false);
                        if (this.brain.level > 0 && !GameSession.foundHurtingWater) {
                            this.alignToRow(hazardRow);
                        }
                    }

                    // A ripple spawns only while the cloth's top row is above the hazard row; row
                    // << 5 converts the row to pixels.
                    if (this.brain.level > 1 && this.cloth.getBounds()[1] >> 15 < hazardRow) {
                        this.brain.spawnRipple(this.cloth.getCentroid().x >> 10, hazardRow << 5, 16, 1);
                    }
                }

                this.inWater = true;
                // While the hazard persists, inWater stays true. That changes the speeds and the
                // jump help used below.
                this.cloth.applyOffset(hazardRow << 15, 200, 5, false);

                // Hurting water costs 2048 per step, so a full unit is emptied after 50 steps.
                if (GameSession.foundHurtingWater) {
                    this.takeDamage(2048);
                }
            } else {
                this.inWater = false;
            }

            // Scripted enemies (role above 0) have their input cleared every step and rebuilt
            // here, so outside input never reaches them. The handleInput block below then turns it
            // into motion.
            if (this.side == SIDE_ENEMY && this.role > 0) {
                this.resetInput();
                switch (this.role) {
                    case ROLE_NPC:
                        Vec2 npcCentroid = this.cloth.getCentroid();
                        if (this.session.terrainFlags[1][npcCentroid.x >> 15][npcCentroid.y >> 15] == 13) {
                            this.brain.say(67);
                        }

                        // NPC route by phase, read from the centroid tile. Phase 0 walks to column
                        // 7 and holds there. Phases 1 to 9 run right along a fixed path, switching
                        // between standing and sticking. Phases 4 and 5 fall back to 2 when the
                        // body drops to row 10 or lower left of column 29, and phase 8 falls back
                        // to 7 at column 30 or less and row 5 or more.
                        switch (this.brain.phase) {
                            case 0:
                                if (this.cloth.getCentroid().x >> 15 < 7) {
                                    this.wantRight = true;
                                } else if (this.cloth.getCentroid().x >> 15 > 7) {
                                    this.wantLeft = true;
                                }
                                break;
                            case 1:
                                this.stance = STANCE_STAND;
                                this.wantRight = true;
                                if (this.cloth.getCentroid().x >> 15 >= 10) {
                                    this.brain.phase++;
                                }
                                break;
                            case 2:
                                this.stance = STANCE_STICK;
                                this.wantRight = true;
                                if (this.cloth.getCentroid().x >> 15 >= 13) {
                                    this.brain.phase++;
                                }
                                break;
                            case 3:
                                this.stance = STANCE_STAND;
                                this.wantRight = true;
                                if (this.cloth.getCentroid().x >> 15 > 28) {
                                    this.brain.phase++;
                                }
                                break;
                            case 4:
                                this.stance = STANCE_STICK;
                                this.wantRight = true;
                                this.wantJump = true;
                                if (this.cloth.getCentroid().y >> 15 <= 5) {
                                    this.brain.phase++;
                                } else if (this.cloth.getCentroid().x >> 15 < 29 && this.cloth.getCentroid().y >> 15 >= 10) {
                                    this.brain.phase = 2;
                                }
                                break;
                            case 5:
                                this.stance = STANCE_STICK;
                                this.wantLeft = true;
                                this.wantJump = true;
                                if (this.cloth.getCentroid().x >> 15 < 27) {
                                    this.brain.phase++;
                                } else if (this.cloth.getCentroid().x >> 15 < 29 && this.cloth.getCentroid().y >> 15 >= 10) {
                                    this.brain.phase = 2;
                                }
                                break;
                            case 6:
                                this.stance = STANCE_STAND;
                                this.wantDrop = true;
                                this.wantLeft = true;
                                if (this.cloth.getCentroid().x >> 15 <= 22) {
                                    this.brain.phase++;
                                }
                                break;
                            case 7:
                                this.stance = STANCE_STICK;
                                this.wantJump = true;
                                this.wantLeft = true;
                                if (this.cloth.getCentroid().y >> 15 <= 1) {
                                    this.brain.phase++;
                                }
                                break;
                            case 8:
                                this.stance = STANCE_STAND;
                                this.wantRight = true;
                                if (this.cloth.getCentroid().y >> 15 >= 18) {
                                    this.brain.phase++;
                                } else if (this.cloth.getCentroid().x >> 15 <= 30 && this.cloth.getCentroid().y >> 15 >= 5) {
                                    this.brain.phase = 7;
                                }
                                break;
                            case 9:
                                this.stance = STANCE_STICK;
                                this.wantRight = true;
                                break;
                        }
                        break;
                    case ROLE_SCRIPTED:
                        // A phase 0 scripted enemy starts chasing at once. When the player is
                        // higher and not near the top rows, it climbs toward the player's side of
                        // column 7, staying between columns 1 and 13; a player in column 7 exactly
                        // gives no input then. Otherwise it steers by the signs of the
                        // player-minus-self vector.
                        if (this.brain.phase == 0) {
                            this.brain.phase = 1;
                        }

                        if (this.brain.phase == 1) {
                            Unit playerUnit = this.session.units[SIDE_PLAYER];
                            this.stance = STANCE_STICK;
                            Vec2 playerPos = playerUnit.cloth.getCentroid();
                            Vec2 companionPos = this.cloth.getCentroid();
                            Vec2 diffVec = playerPos.difference(companionPos);
                            if (playerPos.y < companionPos.y && companionPos.y >> 15 > 1 && playerPos.y >> 15 < 15) {
                                int playerCol = playerPos.x >> 15;
                                int companionCol = companionPos.x >> 15;
                                if (playerCol < 7) {
                                    if (companionCol > 1) {
                                        this.wantLeft = true;
                                    }
                                    this.wantJump = true;
                                } else if (playerCol > 7) {
                                    if (companionCol < 13) {
                                        this.wantRight = true;
                                    }
                                    this.wantJump = true;
                                }
                            } else {
                                if (diffVec.x > 0) {
                                    this.wantRight = true;
                                } else if (diffVec.x < 0) {
                                    this.wantLeft = true;
                                }

                                if (diffVec.y > 0) {
                                    this.wantDrop = true;
                                } else if (diffVec.y < 0) {
                                    this.wantJump = true;
                                }
                            }
                        }
                        break;
                    case ROLE_BOSS:
                        // Boss: phase 0 keeps both beams off. Any other phase is pinned to 1,
                        // starts both beams whenever the first is inactive, and chases the player
                        // sideways. It chases vertically by sign only with a pending push or at
                        // row 5 or above; otherwise it keeps jumping.
                        if (this.brain.phase == 0) {
                            this.session.beams[0].active = false;
                            this.session.beams[1].active = false;
                        } else {
                            this.brain.phase = 1;
                            if (!this.session.beams[0].active) {
                                this.session.beams[0].start((byte) 0, 0);
                                this.session.beams[1].start((byte) 0, 0);
                            }

                            Unit playerUnit = this.session.units[SIDE_PLAYER];
                            this.stance = STANCE_STICK;
                            Vec2 playerPos = playerUnit.cloth.getCentroid();
                            Vec2 companionPos = this.cloth.getCentroid();
                            Vec2 diffVec = playerPos.difference(companionPos);
                            if (diffVec.x > 0) {
                                this.wantRight = true;
                            } else if (diffVec.x < 0) {
                                this.wantLeft = true;
                            }

                            if (this.pendingPush != null || companionPos.y >> 15 <= 5) {
                                if (diffVec.y > 0) {
                                    this.wantDrop = true;
                                } else if (diffVec.y < 0) {
                                    this.wantJump = true;
                                }
                            } else {
                                this.wantJump = true;
                            }
                        }
                        break;
                }
            }

            // Labelled so the slot 34 phase 0 case can leave early. Everything after the slot
            // overrides belongs to this block, including the blockedFlags reset.
            handleInput: {
                // Slot 0 drives the player directly. Phase 0 runs right, sticking, until column 7,
                // then calls say(9) and moves to phase 1. Phase 2 stands still, and phase 3 and
                // above call brain.advance each step while running right.
                if (this.session.slot == 0) {
                    if (this.brain.phase == 0) {
                        this.wantRight = true;
                        this.stance = STANCE_STICK;
                        if (this.cloth.getCentroid().x >> 15 >= 7) {
                            this.brain.phase++;
                            this.brain.say(9);
                        }
                    } else if (this.brain.phase == 1) {
                        this.wantRight = true;
                    } else if (this.brain.phase == 2) {
                        this.stance = STANCE_STAND;
                        this.wantRight = false;
                    } else if (this.brain.phase >= 3) {
                        this.brain.advance();
                        this.wantRight = true;
                    }
                } else if (this.session.slot == 14 && this.side == SIDE_PLAYER) {
                    // Slot 14: once the player's centroid x passes 206438, phase 1 starts, each
                    // particle's correction is set equal to its position, and say(61) runs.
                    if (this.brain.phase == 0 && this.cloth.getCentroid().x > 206438) {
                        this.brain.phase = 1;
                        for (int j = 0; j < this.cloth.particles.length; j++) {
                            this.cloth.particles[j].correction.copyFrom(this.cloth.particles[j].position);
                        }
                        this.brain.say(61);
                    }
                } else {
                    // On level 34 all movement handling is skipped during phase 0.
                    if (this.session.slot == 34 && this.brain.phase == 0) {
                        break handleInput;
                    }

                    // Slots 35 and 28 in phase 2 discard outside input and force a standing run
                    // right, with a jump on slot 28.
                    if (this.session.slot == 35 && this.brain.phase == 2) {
                        this.resetInput();
                        this.wantRight = true;
                        this.stance = STANCE_STAND;
                    } else if (this.session.slot == 28 && this.brain.phase == 2) {
                        this.resetInput();
                        this.wantRight = true;
                        this.wantJump = true;
                        this.stance = STANCE_STAND;
                    }
                }

                // An attack with a pending push resolves it along the line between centroids. The
                // target moves away by 5700 for a scripted unit, 2800 for other units including
                // the boss, and 11400 for cloths of other owners. The same vector is then scaled
                // by -512 for scripted and boss targets, -1024 for other units and -256 for other
                // cloths to move this unit the other way. The active unit plays sound 0; any other
                // unit logs history entry 9 instead.
                if (this.attacking && this.pendingPush != null) {
                    if (this.slot == this.session.activeUnit) {
                        this.session.engine.playSound(0, false);
                    } else {
                        this.session.history.addElement(new byte[] { 9 });
                    }

                    Vec2 pushDir = this.pendingPush.getCentroid().difference(this.cloth.getCentroid());
                    pushDir.normalize();
                    boolean pullHit = this.pendingPush.revision == 1;
                    boolean liftedHit = pullHit && ((Unit)this.pendingPush.owner).role == ROLE_SCRIPTED;
                    boolean bossPush = pullHit && ((Unit)this.pendingPush.owner).role == ROLE_BOSS;
                    if (pullHit) {
                        ((Unit)this.pendingPush.owner).cloth.flushSprings();
                    }

                    pushDir.scale((liftedHit ? 57 : (pullHit ? 28 : 114)) * 100);
                    this.pendingPush.translateUnpinned(pushDir);
                    pushDir.scale(liftedHit ? -512 : ((!liftedHit && !bossPush) ? (pullHit ? -1024 : -256) : -512));
                    this.cloth.translateUnpinned(pushDir);
                    this.cloth.flushSprings();
                    this.pendingPush = null;
                    this.attackTimer = 0;
                }

                // Starts a new 56-step attack window. MIN_VALUE also passes the test, so the first
                // attack needs no wait.
                if (this.attacking && this.attackTimer < -20) {
                    this.attackTimer = 56;
                }

                // Leaving STANCE_STICK flushes the springs and any pending push, so neither
                // outlives the stance.
                if (this.stance != this.prevStance) {
                    if (this.stance != STANCE_STICK && this.prevStance == STANCE_STICK) {
                        this.cloth.flushSprings();
                        this.pendingPush = null;
                    }

                    this.prevStance = this.stance;
                }

                // A jump starts only with no charge running, a fresh wantJump press or an upward
                // flick after a released stick, cloth mode bit 1 set, and extent.y greater than
                // |extent.x|. With mode bit 2 clear the jump fires now; with it set a charge
                // starts instead. Releasing both jump and stick cancels a charge.
                boolean wantsJump = false;
                Vec2 extent = this.cloth.getExtent();
                if (this.jumpFrames == 0
                    && (
                        (this.wantJump && !this.wasJumping)
                        || (this.wasHolding && this.stickY < -100)
                    )
                    && (this.cloth.mode & 1) != 0
                    && extent.x < extent.y
                    && extent.x > -extent.y
                    && extent.y > 0) {
                    this.wasHolding = false;
                    if ((this.cloth.mode & 2) == 0) {
                        wantsJump = true;
                    } else {
                        this.jumpFrames = 1;
                    }
                } else if (!this.wantJump && this.stickY >= -100) {
                    this.jumpFrames = 0;
                }

                // A charge starts at 1 and is raised to 2 in the same step. It fires at once if
                // the cloth is already shorter than 1.4 times its size, or else when it reaches
                // 11, nine steps later. Example: size 24 gives (24576 * 14) / 10 = 34406, so a
                // cloth under 34406 units tall fires on the first step. While charging, 1000 is
                // added downward further on.
                if (this.jumpFrames > 0) {
                    bounds = this.cloth.getBounds();
                    this.jumpFrames++;
                    if (this.jumpFrames > 10 || (this.jumpFrames == 2 && bounds[3] - bounds[1] < ((this.size << 10) * 14) / 10)) {
                        wantsJump = true;
                        this.jumpFrames = 0;
                    }
                }

                // wasHolding becomes true only while the stick is not pushed up and false once it
                // is, so each upward push counts as one flick.
                this.wasJumping = this.wantJump;
                if (!this.wasHolding && this.stickY >= -100) {
                    this.wasHolding = true;
                } else if (this.wasHolding && this.stickY < -100) {
                    this.wasHolding = false;
                }

                if (this.stance == STANCE_SLIDE) {
                    // Sliding sets unit to 0; every other stance uses 1024.
                    this.cloth.unit = 0;
                } else {
                    this.cloth.unit = 1024;
                }

                if (this.stance == STANCE_STICK) {
                    this.cloth.flags |= 1;
                } else {
                    this.cloth.flags &= ~1;
                }

                // Jump impulse: each particle's dot product with (0,-1024), shifted by 10, is
                // minus its y, so dot minus minDot is its height above the lowest particle.
                // Velocity along impulseDir grows with that height, so upper particles are thrown
                // hardest, and it goes only to particles with flag bit 1 clear.
                if (wantsJump && !extent.isZero()) {
                    Vec2 impulseDir = new Vec2(0, -1024);
                    int particleCount = this.cloth.particles.length;
                    int[] dotProducts = new int[particleCount];
                    int maxDot = Integer.MIN_VALUE;
                    int airborneCount = 0;
                    int minDot = Integer.MAX_VALUE;

                    for (int i = 0; i < particleCount; i++) {
                        dotProducts[i] =
                            (this.cloth.particles[i].position.x * impulseDir.x
                                + this.cloth.particles[i].position.y * impulseDir.y)
                            >> 10;
                        if (dotProducts[i] < minDot) {
                            minDot = dotProducts[i];
                        }

                        if (dotProducts[i] > maxDot) {
                            maxDot = dotProducts[i];
                        }

                        if ((this.cloth.particles[i].flags & 1) != 0) {
                            airborneCount++;
                        }
                    }

                    // No impulse when all particles share one height or none has flag bit 1, which
                    // also keeps the divisor below from being zero. The factor is airborneCount <<
                    // 20 over projectionRange times particleCount: 4 of 16 particles with range
                    // 24576 give 4194304 / 393216 = 10.
                    int projectionRange = maxDot - minDot;
                    if (projectionRange != 0 && airborneCount > 0) {
                        if (this.slot == this.session.activeUnit) {
                            this.session.engine.playSound(0, false);
                        } else if (this.session.requestedMode == 2) {
                            this.session.history.addElement(new byte[] { 11 });
                        }

                        impulseDir.scale(25000);
                        impulseDir.scale((int)(((long)airborneCount << 20) / ((long)projectionRange * particleCount)));

                        for (int i = 0; i < particleCount; i++) {
                            if ((this.cloth.particles[i].flags & 1) == 0) {
                                dotProducts[i] -= minDot;
                                Vec2 impulseVel = this.cloth.particles[i].velocity;
                                impulseVel.x += ((long)impulseDir.x * dotProducts[i]) >> 10;
                                impulseVel = this.cloth.particles[i].velocity;
                                impulseVel.y += ((long)impulseDir.y * dotProducts[i]) >> 10;
                            }
                        }
                    }

                    // A jump from STANCE_STICK also flushes the cloth's buffered springs.
                    if (this.stance == STANCE_STICK) {
                        this.cloth.flushSprings();
                    }
                }

                // onSpring is true only in STANCE_STICK, when supported was reported this step or
                // any buffered spring has an anchor. It selects the faster speeds below.
                boolean onSpring;
                if (this.stance == STANCE_STICK) {
                    if (!this.supported) {
                        Cloth checkCloth = this.cloth;
                        onSpring = false;

                        for (int i = 0; i < checkCloth.bufferCount; i++) {
                            if (checkCloth.springBuffer[i].anchor != null) {
                                onSpring = true;
                                break;
                            }
                        }
                    } else {
                        onSpring = true;
                    }
                } else {
                    onSpring = false;
                }

                int horizontalSpeed;
                int verticalSpeed;
                Vec2 input = new Vec2();
                if (this.wantLeft || this.wantRight) {
                    int direction = this.wantLeft ? -1 : (this.wantRight ? 1 : 0);
                    // Horizontal speed: 150 on a spring, 100 in water with cloth mode bit 2 clear,
                    // and otherwise 50.
                    horizontalSpeed = onSpring ? 150 : (this.inWater && (this.cloth.mode & 2) == 0 ? 100 : 50);
                    input.translate(direction * horizontalSpeed, 0);
                }

                // Jump input on a spring is -350 when extent.y is negative, else -350 scaled by
                // |extent.x| over the extent's length; extent (3, 4) gives -350 * 3 / 5 = -210.
                // Off springs it is -100 on land and nothing in water.
                if (this.wantJump) {
                    if (onSpring) {
                        if (extent.y < 0) {
                            input.translate(0, -350);
                        } else if (!extent.isZero()) {
                            int absX = extent.x < 0 ? -extent.x : extent.x;
                            input.translate(0, (int)(-350L * absX / extent.length()));
                        }
                    } else if (!this.inWater) {
                        input.translate(0, -100);
                    }
                }

                // A charge pushes down 1000 each step. Otherwise a drop pushes down 500 with mode
                // bit 2 set, 400 in water, and 100 elsewhere.
                if (this.jumpFrames > 0) {
                    verticalSpeed = 1000;
                    input.translate(0, verticalSpeed);
                } else if (this.wantDrop) {
                    verticalSpeed = (this.cloth.mode & 2) != 0 ? 500 : (this.inWater ? 400 : 100);
                    input.translate(0, verticalSpeed);
                }

                // The stick is read only when the flags produced no input, scaled by its
                // deflection over 127. stickX 64 at speed 150 gives 75, and stickY -127 gives the
                // full -350 or -100 lift.
                if (input.isZero()) {
                    if (this.stickX != 0) {
                        horizontalSpeed = onSpring ? 150 : (this.inWater && (this.cloth.mode & 2) == 0 ? 100 : 50);
                        input.translate((this.stickX * horizontalSpeed) / 127, 0);
                    }

                    if (this.stickY < 0) {
                        if (onSpring) {
                            if (extent.y < 0) {
                                input.translate(0, -this.stickY * -350 / 127);
                            } else if (!extent.isZero()) {
                                int absX = extent.x < 0 ? -extent.x : extent.x;
                                input.translate(0, -this.stickY * (int)(-350L * absX / extent.length()) / 127);
                            }
                        } else if (!this.inWater) {
                            input.translate(0, -this.stickY * -100 / 127);
                        }
                    }

                    if (this.stickY > 0) {
                        verticalSpeed = (this.cloth.mode & 2) != 0 ? 500 : (this.inWater ? 400 : 100);
                        input.translate(0, (this.stickY * verticalSpeed) / 127);
                    }
                }

                // Blocked bits 2 and 128 push right, and 4 and 64 push left. 128 or 64 also push up
                // 350. Bit 8 pushes up 700, but only when neither of those is set.
                if ((this.blockedFlags & 130) != 0) {
                    input.translate(150, 0);
                }

                if ((this.blockedFlags & 68) != 0) {
                    input.translate(-150, 0);
                }

                if ((this.blockedFlags & 192) != 0) {
                    input.translate(0, -350);
                } else if ((this.blockedFlags & 8) != 0) {
                    input.translate(0, -700);
                }

                // Scripted roles have the total input scaled, by 1945 for NPC and 1331 for
                // scripted and boss; player units and role 0 enemies keep it unscaled.
                if (this.role == ROLE_NPC) {
                    input.scale(1945);
                } else if (this.role == ROLE_SCRIPTED || this.role == ROLE_BOSS) {
                    input.scale(1331);
                }

                // The same vector goes to each particle that qualifies, so input moves the body
                // without turning it; turning is handled separately below.
                if (!input.isZero()) {
                    Cloth cloth = this.cloth;
                    for (int i = 0; i < cloth.particles.length; i++) {
                        Particle particle = cloth.particles[i];
                        // Input goes only to particles with bits 1 and 4 clear and a mass
                        // other than MAX_VALUE.
                        if ((particle.flags & 5) == 0 && particle.mass != Integer.MAX_VALUE) {
                            particle.velocity.x += input.x;
                            particle.velocity.y += input.y;
                        }
                    }
                }

                // Rotation needs cloth mode bit 1. The digital flags give the aim, with blocked
                // bits 32 and 16 counting as left and right. With no digital aim the raw stick is
                // used, and the torque is then scaled by its length.
                if ((this.cloth.mode & 1) != 0) {
                    Vec2 aimDir = new Vec2(
                        this.wantLeft || (this.blockedFlags & 32) != 0
                            ? -1
                            : (this.wantRight || (this.blockedFlags & 16) != 0 ? 1 : 0),
                        this.wantJump ? -1 : (this.wantDrop ? 1 : 0)
                    );

                    boolean hasDirection = false;
                    if (aimDir.isZero()) {
                        aimDir.set(this.stickX, this.stickY);
                        hasDirection = true;
                    }

                    // No torque is applied for a zero aim or a zero extent, or when the aim is
                    // exactly (0,-1) while extent.y is positive.
                    if (!aimDir.isZero()
                        && !extent.isZero()
                        && (aimDir.x != 0
                            || aimDir.y != -1
                            || extent.y <= 0
                            || (extent.x >= extent.y && extent.x <= -extent.y))) {
                        // The sign of the extent-aim cross product picks the turn direction.
                        // Torque is 300 on a spring or with no buffered springs, else 200, and is
                        // shifted up by 10.
                        int cross = extent.cross(aimDir);
                        int rotationDir = cross > 0 ? -1 : (cross < 0 ? 1 : 0);
                        Vec2 centroid = this.cloth.getCentroid();
                        int torque = hasDirection
                            ? ((onSpring || !this.cloth.hasBufferedSprings() ? 300 : 200) * rotationDir * aimDir.length() / 127) << 10
                            : (onSpring || !this.cloth.hasBufferedSprings() ? 300 : 200) * rotationDir << 10;
                        int particleCount = this.cloth.particles.length;

                        // Each particle gets a velocity perpendicular to its offset from the
                        // centroid, of size about torque >> 10 whatever its distance, because the
                        // offset is multiplied by torque / length. Example: offset (10240, 10240)
                        // has length about 14482 and impulse 307200 / 14482 = 21, giving 210 on
                        // each axis, about 297 in all. Particles with dx or dy exactly 0 are
                        // skipped.
                        for (int i = 0; i < particleCount; i++) {
                            Particle particle = this.cloth.particles[i];
                            int dy = -particle.position.y + centroid.y;
                            int dx = particle.position.x - centroid.x;
                            if (dy != 0 && dx != 0) {
                                int length = MathUtil.hypot(dy, dx);
                                int impulse = torque / length;
                                particle.velocity.x += (dy * impulse) >> 10;
                                particle.velocity.y += (dx * impulse) >> 10;
                            }
                        }
                    }
                }

                // The break for slot 34 skips this line, so blockedFlags carry over to the next
                // update.
                this.blockedFlags = 0;
            }

            // Outside slot 32, a polygon whose absolute area falls below half its stored area
            // takes HEALTH_MAX damage, which kills player, role 0 and boss units.
            if (this.session.slot != 32) {
                int area = this.cloth.computeArea();
                area = area >= 0 ? area : -area;
                if (area < this.cloth.area >> 1) {
                    this.takeDamage(HEALTH_MAX);
                }
            }
        } else if (this.state == STATE_DYING) {
            this.cloth.boundsDirty = true;
            this.cloth.clampSprings();
            this.cloth.invalidateCache();

            // idleCounter is raised here only when requestedMode is 1, because the && stops
            // evaluation early. Once it passes 100 the block runs on every later step: a
            // player-side unit requests state 2, and a dying boss calls say(129) while the active
            // unit lives and has not reached the goal.
            if (this.session.requestedMode == 1 && this.idleCounter++ >= 100) {
                if (this.side == SIDE_PLAYER) {
                    this.session.nextState = 2;
                } else if (this.role == ROLE_BOSS && this.session.units[this.session.activeUnit].state == STATE_LIVE && !this.session.units[this.session.activeUnit].atGoal) {
                    this.brain.say(129);
                }
            }

            // In modes 4 and 5 the round ends after about 50 dying steps: state 5 is requested,
            // and the winner is 1 for slot 0 and 0 otherwise, whose counter rises. This condition
            // raises idleCounter separately from the one above, and once past 50 it runs again on
            // every later step.
            if ((this.session.mode == 4 || this.session.mode == 5) && this.idleCounter++ >= 50) {
                this.session.nextState = 5;
                if (this.session.requestedMode == 2) {
                    this.session.pendingCommand = 3;
                }

                this.session.roundWinner = this.slot == 0 ? 1 : 0;
                this.session.counters[this.session.roundWinner]++;
            }
        } else if (this.state == STATE_DEAD) {
            // A dead unit returns to STATE_LIVE after 10 steps with timer back at 0; meanwhile
            // draw shows a growing circle.
            this.timer++;
            if (this.timer == 10) {
                this.timer = 0;
                this.state = STATE_LIVE;
            }
        }

        // Debris aging runs in every state when brain.level is above 1 or on slot 11. Debris off
        // camera in mode 1, or not seen by the brain in mode 2, jumps to fade step 3 and is
        // therefore removed in this same step.
        if (this.brain.level > 1 || this.session.slot == 11) {
            for (int i = 0; i != this.bodyCount; i++) {
                int[] data = this.bodyStates[i];
                if ((this.session.requestedMode == 1 && !MathUtil.overlaps(this.brain.camera, this.bodies[i].getBounds()))
                    || (this.session.requestedMode == 2 && !this.brain.canSee(this.bodies[i].getBounds()))) {
                    data[0] = 30;
                    data[1] = 3;
                }

                // A fading entry is removed when its step count reaches 4; from a fresh fade at 0
                // that takes four steps, during which draw shrinks its circle.
                if (data[0] == 30) {
                    data[1]++;
                    if (data[1] == 4) {
                        this.session.physics.removeBodyAt(this.bodies[i].index);
                        this.bodyCount--;
                        // Swap-with-last removal: data is the row object at i, so the last entry's
                        // values are copied into it, and i steps back so the moved entry is
                        // processed too.
                        if (i != this.bodyCount) {
                            this.bodies[i] = this.bodies[this.bodyCount];
                            data[0] = this.bodyStates[this.bodyCount][0];
                            data[1] = this.bodyStates[this.bodyCount][1];
                        }

                        this.bodies[this.bodyCount] = null;
                        i--;
                    }
                } else if (data[0] < 29 || (this.bodies[i].particle.flags & 1) != 0) {
                    data[0]++;
                }
            }

            if (this.spawnCooldown > 0) {
                this.spawnCooldown--;
            }
        }

        // Cleared at the end of every update, so other code must report support again before the
        // next step for onSpring to see it.
        this.supported = false;
    }

    /**
     * Keeps another cloth as the push target for a short window. Only a live unit accepts, and
     * cloths of NPC enemy units are refused. Unit cloths are always accepted, other cloths only
     * when prevStance is STANCE_STICK. Each offer restarts the 3-step timer, and the latest offer
     * replaces earlier ones.
     */
    public final void offerPush(Cloth other) {
        if (this.state == STATE_LIVE && (other.revision != 1 || ((Unit)other.owner).side != SIDE_ENEMY || ((Unit)other.owner).role != ROLE_NPC)) {
            if (other.revision == 1 || this.prevStance == STANCE_STICK) {
                this.pendingPush = other;
                this.pendingTimer = 3;
            }
        }
    }

    /**
     * Draws debris, then the body by state: a live unit gets fill, marker, outline and face; a
     * dying unit one dot or sprite per particle; a dead unit a growing circle. draw also advances
     * the blink, bubble, alert, flash and heading animations, so their speed depends on how often
     * draw runs.
     */
    public final void draw(Graphics graphics) {
        if (this.brain.level > 1 || this.session.slot == 11) {
            graphics.setColor(74, 0, 0);
            for (int i = 0; i != this.bodyCount; i++) {
                int particleX = this.bodies[i].particle.position.x >> 10;
                int particleY = this.bodies[i].particle.position.y >> 10;
                // Fading debris is a circle of radius (5 - step) * 5 / 6, which is 3, 2 and 1
                // pixels for steps 1 to 3. Younger debris uses sprite 118, switching to 129 once
                // older than 15 steps.
                if (this.bodyStates[i][0] == 30) {
                    int radius = ((5 - this.bodyStates[i][1]) * 5 / 6 << 10) >> 10;
                    graphics.fillOval(particleX - radius, particleY - radius, radius << 1, radius << 1);
                } else {
                    graphics.drawImage(
                        this.session.gameView.spriteFor(this.bodyStates[i][0] > 15 ? 129 : 118),
                        particleX,
                        particleY,
                        3
                    );
                }
            }
        }

        if (this.state == STATE_LIVE) {
            // Occasional ripple at the centroid while in water, with brain.level above 1 and input
            // bit 1 clear.
            if (this.inWater && this.brain.level > 1 && (this.brain.inputBits & 1) == 0 && MathUtil.randomBetween(0, 1) == 0) {
                Vec2 centroid = this.cloth.getCentroid();
                this.brain.spawnRipple(centroid.x >> 10, centroid.y >> 10, 0, 2);
            }

            // A blink starts only after the cooldown, with cloth mode bit 1 set and the heading
            // within 183011 of 1647099. In requestedMode 1 the body must also be nearly still,
            // with squared displacement under 1024; other modes use 0 and always pass. A random
            // roll then either starts the blink or waits 5 frames.
            if (this.animFrame == -1) {
                int headingDelta = 1647099 - this.heading;
                if (this.cooldown == 0
                    && (this.cloth.mode & 1) != 0
                    && headingDelta < 183011
                    && headingDelta > -183011) {
                    int displacement = 0;
                    if (this.session.requestedMode == 1) {
                        displacement = this.cloth.getDisplacement().lengthSquared();
                        this.lastSpeed = displacement;
                    }

                    if (displacement < 1024) {
                        if (MathUtil.randomBetween(0, 2) == 0) {
                            this.animFrame = 0;
                        } else {
                            this.cooldown = 5;
                        }
                    }
                }
            } else {
                // The blink runs frames 0 to 4, then ends with cooldown 20 and the heading snapped
                // back to 1647099.
                this.animFrame++;
                if (this.animFrame == 5) {
                    this.animFrame = -1;
                    this.cooldown = 20;
                    this.heading = 1647099;
                }
            }

            if (this.cooldown > 0) {
                this.cooldown--;
            }

            // While attackTimer is positive, the bubble opens from -1 to 1 over two frames and
            // holds; afterwards it closes one frame at a time back to -1. The alert starts only
            // when neither is active, cloth mode bit 1 is clear, and the heading stays near
            // 1647099 for 2 frames.
            if (this.attackTimer > 0) {
                this.heading = 1647099;
                this.alertPhase = -1;
                if (this.bubbleFrame <= 0) {
                    this.bubbleFrame++;
                }
            } else if (this.bubbleFrame >= 0) {
                this.bubbleFrame--;
            } else if (this.alertPhase == -1 && (this.cloth.mode & 1) == 0) {
                int headingDelta = 1647099 - this.heading;
                if (headingDelta < 253399 && headingDelta > -253399) {
                    this.idleCounter++;
                    if (this.idleCounter == 2) {
                        this.alertPhase = 0;
                        this.idleCounter = 0;
                    }
                }
            } else if (this.alertPhase < 2 && this.alertPhase >= 0) {
                this.alertPhase++;
            } else if (this.alertPhase == 2 && (this.cloth.mode & 1) != 0) {
                this.alertPhase = 3;
            } else if (this.alertPhase > 2) {
                this.alertPhase++;
                if (this.alertPhase == 6) {
                    this.alertPhase = -1;
                    this.idleCounter = 0;
                }
            } else {
                this.idleCounter = 0;
            }

            // The heading tracks the body only with no overlay and no blink running; any overlay
            // holds it at 1647099.
            if (this.alertPhase == -1 && this.bubbleFrame == -1 && this.flashFrame == -1) {
                if (this.animFrame == -1) {
                    Vec2 extent = this.cloth.getExtent();
                    if (extent.isZero()) {
                        extent.y = 1024;
                    }

                    int angle = extent.angle();
                    if (this.heading == HEADING_NONE) {
                        this.heading = angle;
                    } else {
                        int angleDelta = angle - this.heading;
                        // The difference is wrapped into -3294198 to 3294198 using one turn of
                        // 6588397, then the heading moves a sixth of it per frame. Example:
                        // heading 6500000 and angle 100000 give -6400000, wrapped to 188397, so
                        // the heading gains 31399.
                        if (angleDelta < -3294198) {
                            angleDelta += 6588397;
                        } else if (angleDelta > 3294198) {
                            angleDelta -= 6588397;
                        }

                        this.heading = MathUtil.normalizeAngle(this.heading + angleDelta / 6);
                    }
                }
            } else {
                this.heading = 1647099;
            }

            this.painter.update(this.cloth.particles, this.cloth.getCentroid());
            // Enemies use one fixed fill value; players use their slot colour.
            int fillColor = this.side == SIDE_ENEMY ? -6710887 : colors[this.slot];

            // The hurt flash steps flashFrame through 0, 1, 2 and back to 0 while timer is
            // positive, picking one of three fill colours. takeDamage's timer of 2 gives two flash
            // frames, and flashFrame returns to -1 on the frame after.
            if (this.timer > 0) {
                if (this.flashFrame++ == 2) {
                    this.flashFrame = 0;
                }

                fillColor = new int[] { -65536, -5177344, -10878976 }[this.flashFrame];
                this.timer--;
            } else {
                this.flashFrame = -1;
            }

            this.painter.draw(graphics, fillColor);

            // Guide marker: any exception inside this block skips the marker for this frame while
            // the rest of draw continues.
            try {
                if (this.brain.level > 1 && this.flashFrame == -1) {
                    Vec2 centroid = this.cloth.getCentroid();
                    int centerX = centroid.x >> 15;
                    int centerY = centroid.y >> 15;

                    if (centerX >= 0
                        && centerY >= 0
                        && centerX < this.session.mapWidth
                        && centerY < this.session.mapHeight) {
                        // Markers show only when the centroid tile is inside the map and its layer
                        // 0 value is non-negative and not solid.
                        byte tile = this.session.terrainFlags[0][centerX][centerY];
                        boolean isOpenTile = tile >= 0 && !GameSession.solidTile[tile];
                        if (isOpenTile) {
                            int particleCount = this.cloth.particles.length;
                            int targetX = -1;
                            int targetY = 0;

                            if (this.lastTileX == centerX && this.lastTileY == centerY) {
                                targetX = this.targetTileX;
                                targetY = this.targetTileY;
                            } else {
                                // Searches a 17 by 17 tile window, clamped to the map, for layer 0
                                // tiles 8, 9 or 30 or layer 2 tile 37 with a clear line, keeping
                                // the nearest by squared tile distance. Ties keep the first found,
                                // lower x and then lower y.
                                int minX = centerX - 8;
                                int minY = centerY - 8;
                                int maxX = centerX + 8;
                                int maxY = centerY + 8;

                                if (minX < 0) {
                                    minX = 0;
                                }

                                if (minY < 0) {
                                    minY = 0;
                                }

                                if (maxX >= this.session.mapWidth) {
                                    maxX = this.session.mapWidth - 1;
                                }

                                if (maxY >= this.session.mapHeight) {
                                    maxY = this.session.mapHeight - 1;
                                }

                                int bestDistance = Integer.MAX_VALUE;
                                for (int x = minX; x <= maxX; x++) {
                                    for (int y = minY; y <= maxY; y++) {
                                        byte terrain = this.session.terrainFlags[0][x][y];
                                        if ((terrain == 8 || terrain == 9 || terrain == 30 || this.session.terrainFlags[2][x][y] == 37)
                                            && this.brain.lineClear(centroid.x, centroid.y, x << 15, y << 15)) {
                                            int dx = x - centerX;
                                            int dy = y - centerY;
                                            int distance = dx * dx + dy * dy;
                                            if (distance < bestDistance) {
                                                bestDistance = distance;
                                                targetX = x;
                                                targetY = y;
                                            }
                                        }
                                    }
                                }
                            }

                            // Style 2 always yields a target: with none found it aims 2 tiles left
                            // and 4 up, and a column of -1 becomes -2 because -1 means no target.
                            if (this.brain.style == 2 && targetX == -1) {
                                targetX = (centroid.x >> 15) - 2;
                                targetY = (centroid.y >> 15) - 4;
                                if (targetX == -1) {
                                    targetX = -2;
                                }
                            }

                            // The cache is written only when a target exists, so a tile with no
                            // target is scanned again on each frame.
                            if (targetX != -1) {
                                this.lastTileX = centerX;
                                this.lastTileY = centerY;
                                this.targetTileX = targetX;
                                this.targetTileY = targetY;

                                // Direction from the centroid to the target tile's centre,
                                // normalised to length 1024.
                                int directionX = (targetX << 15) + 16384 - centroid.x;
                                int directionY = (targetY << 15) + 16384 - centroid.y;
                                int distance = MathUtil.hypot(directionX, directionY);
                                int normalX = (int)(((long)directionX << 10) / distance);
                                int normalY = (int)(((long)directionY << 10) / distance);

                                graphics.setColor(
                                    palette[this.brain.style][this.side][0],
                                    palette[this.brain.style][this.side][1],
                                    palette[this.brain.style][this.side][2]
                                );

                                // Walks the polygon with a sliding window: the edge runs from
                                // currentIndex to nextIndex, previousIndex is the particle before
                                // it and i the one after. Starting from the last three indices
                                // makes the first edge run from particle n-2 to n-1 and the second
                                // from n-1 to 0.
                                int previousIndex = particleCount - 3;
                                int currentIndex = particleCount - 2;
                                int nextIndex = particleCount - 1;

                                for (int i = 0; i < particleCount; i++) {
                                    Vec2 prevPos = this.cloth.particles[previousIndex].position;
                                    Vec2 currentPos = this.cloth.particles[currentIndex].position;
                                    Vec2 nextPos = this.cloth.particles[nextIndex].position;
                                    Vec2 edgePos = this.cloth.particles[i].position;

                                    // (edgeDx, edgeDy) is the edge turned a quarter turn; facing >
                                    // 0 means this normal points toward the target.
                                    int edgeDx = nextPos.y - currentPos.y;
                                    int edgeDy = currentPos.x - nextPos.x;

                                    int facing = edgeDx * normalX + edgeDy * normalY;
                                    if (facing > 0) {
                                        // Both neighbouring particles must lie on the non-positive
                                        // side of the edge normal.
                                        int side = (edgePos.x - nextPos.x) * edgeDy - (edgePos.y - nextPos.y) * edgeDx;
                                        if (side <= 0) {
                                            int prevSide = (currentPos.x - prevPos.x) * edgeDy - (currentPos.y - prevPos.y) * edgeDx;
                                            if (prevSide <= 0) {
                                                int edgeLength = MathUtil.hypot(edgeDx, edgeDy);
                                                int edgeNormalX = (int)(((long)edgeDx << 10) / edgeLength);
                                                int edgeNormalY = (int)(((long)edgeDy << 10) / edgeLength);
                                                // projection is the cross product of the unit normal
                                                // and the target direction over 1024. Only edges
                                                // whose value stays within about a third of 1024
                                                // either way get a marker.
                                                int projection = edgeNormalX * normalY - edgeNormalY * normalX >> 10;
                                                if (projection < 341 && projection > -341) {
                                                    // The marker sits 5 pixels from the edge midpoint
                                                    // against the normal and is an oval that is thin
                                                    // along the normal and long across it: a normal of
                                                    // (1024, 0) gives half sizes 2 by 10.
                                                    int markerX = ((nextPos.x + currentPos.x) >> 1) - edgeNormalX * 5;
                                                    int markerY = ((nextPos.y + currentPos.y) >> 1) - edgeNormalY * 5;
                                                    if (edgeNormalX < 0) {
                                                        edgeNormalX = -edgeNormalX;
                                                    }
                                                    if (edgeNormalY < 0) {
                                                        edgeNormalY = -edgeNormalY;
                                                    }

                                                    int halfW = 2 + (((1024 - edgeNormalX) * 8) >> 10);
                                                    int halfH = 2 + (((1024 - edgeNormalY) * 8) >> 10);

                                                    graphics.fillOval((markerX >> 10) - halfW, (markerY >> 10) - halfH, halfW << 1, halfH << 1);
                                                }
                                            }
                                        }
                                    }

                                    previousIndex = currentIndex;
                                    currentIndex = nextIndex;
                                    nextIndex = i;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Outline colour depends on prevStance, and for player units also on brain.style and
            // brain.level.
            if (this.side == SIDE_ENEMY) {
                this.cloth.draw(
                    graphics,
                    Vec2.ORIGIN,
                    this.prevStance == STANCE_STAND ? 6118749 : (this.prevStance == STANCE_STICK ? 0xCCCCCC : 10834699)
                );
            } else {
                int outlineColor = this.prevStance == STANCE_SLIDE
                    ? (this.brain.style == 2 ? 10976277 : 8610063)
                    : (this.prevStance == STANCE_STICK
                        ? (this.brain.style == 2 ? 12303291 : this.brain.level == 0 ? 8947848 : 6513507)
                        : (this.brain.level == 0 ? 3552822 : 0));
                this.cloth.draw(graphics, Vec2.ORIGIN, outlineColor);
            }

            // Face position: the centroid minus a vector built from heading and 3072, converted to
            // pixels.
            Vec2 centroid = this.cloth.getCentroid();
            Vec2 spriteOffset = centroid.difference(new Vec2(this.heading, 3072L));
            spriteOffset.x >>= 10;
            spriteOffset.y >>= 10;

            // Only one face overlay is drawn, in priority order: hurt flash, attack bubble, alert,
            // then the normal frames. Blink frame 2 draws no face sprite.
            if (this.flashFrame != -1) {
                graphics.drawImage(
                    this.session.gameView.spriteFor(this.side == SIDE_ENEMY ? 525 : 125),
                    centroid.x >> 10,
                    (centroid.y >> 10) - 1,
                    3
                );
                graphics.drawImage(
                    this.session.gameView.spriteFor(this.flashFrame + 126),
                    centroid.x >> 10,
                    (centroid.y >> 10) - 20,
                    3
                );
            } else if (this.bubbleFrame != -1) {
                graphics.drawImage(
                    this.session.gameView.spriteFor(
                        this.side == SIDE_ENEMY ? this.bubbleFrame + 529 : this.bubbleFrame + 123
                    ),
                    centroid.x >> 10,
                    centroid.y >> 10,
                    3
                );
            } else if (this.alertPhase != -1) {
                // Alert sprites play forward then back: phases 0 to 5 map to images 0, 1, 2, 2, 1,
                // 0 after the base index.
                int alertIndex = this.alertPhase < 3 ? this.alertPhase : 5 - this.alertPhase;
                int spriteIndex = this.side == SIDE_ENEMY ? alertIndex + 526 : alertIndex + 120;
                graphics.drawImage(this.session.gameView.spriteFor(spriteIndex), centroid.x >> 10, (centroid.y >> 10) + 1, 3);
            } else if (this.animFrame == -1) {
                CellListener.drawFrames(graphics, frames[this.side], spriteOffset, this.heading - 1647099);
            } else if (this.animFrame != 2) {
                // Blink frames 0 and 4 share one image, and frames 1 and 3 share another.
                int headNumber = this.animFrame == 0 || this.animFrame == 4 ? (this.side == SIDE_ENEMY ? 516 : 110) : (this.side == SIDE_ENEMY ? 524 : 119);
                graphics.drawImage(this.session.gameView.spriteFor(headNumber), spriteOffset.x, spriteOffset.y, 3);
            }
        } else if (this.state == STATE_DYING) {
            final int NODE_FLAG = 16;
            int particleCount = this.cloth.particles.length;
            for (int i = 0; i < particleCount; i++) {
                Particle particle = this.cloth.particles[i];
                // Particles with flag 16 are not drawn.
                if ((particle.flags & NODE_FLAG) == 0) {
                    int particleX = particle.position.x >> 10;
                    int particleY = particle.position.y >> 10;
                    if (this.side == SIDE_ENEMY) {
                        graphics.setColor(-6710887);
                        graphics.fillOval(particleX - 4, particleY - 4, 8, 8);
                    } else {
                        graphics.drawImage(this.session.gameView.spriteFor(109), particleX, particleY, 3);
                    }
                }
            }
        } else if (this.state == STATE_DEAD) {
            if (this.side == SIDE_ENEMY) {
                graphics.setColor(-6710887);
            } else {
                graphics.setColor(colors[this.slot]);
            }

            Vec2 centroid = this.cloth.getCentroid();
            // The dead circle grows with timer: timer 5 gives radius 5 * 24 / 10 = 12 pixels, up
            // to 21 at timer 9.
            int radius = ((this.timer * 24) / 10 << 10) >> 10;
            graphics.fillOval((centroid.x >> 10) - radius, (centroid.y >> 10) - radius, radius << 1, radius << 1);
        }
    }

    /**
     * Handles contact with a game entity. Inactive and kind 2 entities are ignored. Kind 5 damages
     * this unit by its reward value, except on slot 28 after phase 1 or while the entity's state
     * is 6. Any other entity is destroyed when this unit moves fast enough, or moves at all during
     * an attack.
     */
    public final void collideWith(Entity other) {
        final int ENTITY_TELEPORT = 2;
        final int ENTITY_TURRET = 5;
        if (other.isInactive() || other.kind == ENTITY_TELEPORT) {
            return;
        }

        if (other.kind == ENTITY_TURRET
            && (this.session.slot != 28 || this.brain.phase <= 1)
            && other.state != 6) {
            this.takeDamage(Entity.reward[other.kind]);
        } else {
            // Squared displacement is taken as a long here. A kill scores 30 and throws debris
            // only when the entity's timer is -1 or on slot 28, but the entity dies either way.
            long displacement = this.cloth.getDisplacement().lengthSquaredExact();
            if (displacement > 52428800L || (this.attackTimer > 0 && displacement > 0L)) {
                if (other.timer == -1 || this.session.slot == 28) {
                    this.session.counters[this.slot] += 30;
                    Vec2 bodyPos = other.body.particle.position;
                    this.brain.spawnDebris(bodyPos.x >> 10, bodyPos.y >> 10, 30, 30);
                }

                other.die();
            }
        }
    }

    /**
     * Applies damage unless the game view is frozen. The active unit vibrates for hurtDuration
     * converted to frames, timer 2 starts the hurt flash, and health is clamped at 0. At 0, a live
     * player, role 0 or boss unit starts dying: its polygon leaves physics, and each particle
     * joins physics as its own Contact owned by this unit.
     */
    public final void takeDamage(int amount) {
        if (!this.session.gameView.frozen) {
            if (this.slot == this.session.activeUnit) {
                this.session.engine.vibrate(Core.hurtDuration / Core.frameMillis);
            }

            this.timer = 2;
            this.health -= amount;
            if (this.health <= 0) {
                this.health = 0;
                if (this.state == STATE_LIVE && (this.side != SIDE_ENEMY || this.role == ROLE_INPUT || this.role == ROLE_BOSS)) {
                    if (MathUtil.overlaps(this.brain.camera, this.cloth.getBounds())) {
                        this.session.engine.playSound(4, false);
                    }

                    this.state = STATE_DYING;
                    this.idleCounter = 0;
                    this.session.physics.removePolygon(this.cloth);
                    int particleCount = this.cloth.particles.length;

                    for (int i = 0; i < particleCount; i++) {
                        // Each particle becomes its own Contact with radius 4096 once the cloth
                        // leaves physics.
                        Contact body = new Contact(this.cloth.particles[i], 4096);
                        // kind 6 tags the dying particles of player units and role 0 enemies; boss
                        // particles keep the default kind.
                        if (this.side != SIDE_ENEMY || this.role == ROLE_INPUT) {
                            body.kind = 6;
                        }

                        body.owner = this;
                        this.session.physics.addBody(body);
                    }

                    this.deadBodyCount = particleCount;
                }
            }

            // Debris count is one per 1024 of damage with a minimum of one, limited by free slots.
            // Example: 2048 damage adds 2, and HEALTH_MAX adds up to the free slots out of 16.
            if ((this.brain.level > 1 || this.session.slot == 11) && this.spawnCooldown == 0) {
                this.spawnCooldown = 2;
                int bodyCount = amount >> 10;
                if (bodyCount == 0) {
                    bodyCount = 1;
                }

                int[] bounds = this.cloth.getBounds();
                for (int i = 0; this.bodyCount != MAX_CONTACTS && i < bodyCount; i++) {
                    // Each debris particle starts at a random point inside the bounds, inset by 5
                    // pixels at the sides and top and by 10 at the bottom. Its correction is
                    // offset by up to 3 pixels sideways and by 2 to 3 pixels of positive y. It is
                    // locked and starts at age 0.
                    Particle particle = new Particle(
                        new Vec2(
                            MathUtil.randomBetween(bounds[0] + 5120, bounds[2] - 5120),
                            MathUtil.randomBetween(bounds[1] + 5120, bounds[3] - 10240)
                        ),
                        2048
                    );

                    particle.correction.x = particle.position.x + MathUtil.randomBetween(-3072, 3072);
                    particle.correction.y = particle.position.y + MathUtil.randomBetween(2048, 3072);

                    this.bodies[this.bodyCount] = new Contact(particle, INFLUENCE_RADIUS);
                    this.bodies[this.bodyCount].locked = true;
                    this.session.physics.addBody(this.bodies[this.bodyCount]);
                    this.bodyStates[this.bodyCount][0] = 0;
                    this.bodyStates[this.bodyCount][1] = 0;
                    this.bodyCount++;
                }
            }
        }
    }

    /**
     * Spawns an effect on the given row. The centroid's own pixel x is kept when its column holds
     * a hazard. Otherwise the scan goes left to the cloth's left bound, then right to its right
     * bound, using the right scan's stopping column if the left finds none. Example: centroid
     * pixel 100 is tile 3; if tile 3 is not a hazard and tile 2 is, the effect sits at 2 * 32 + 16
     * = 80.
     */
    public final void alignToRow(int row) {
        int centroidX = this.cloth.getCentroid().x >> 10;
        int tileX = centroidX >> 5;

        if (!this.session.isHazardTile(tileX, row)) {
            int bound = this.cloth.getBounds()[0] >> 15;
            int leftX = tileX - 1;

            while (leftX >= bound) {
                if (this.session.isHazardTile(leftX, row)) {
                    break;
                }
                leftX--;
            }

            if (!this.session.isHazardTile(leftX, row)) {
                bound = this.cloth.getBounds()[2] >> 15;
                int rightX = tileX + 1;
                while (rightX <= bound) {
                    if (this.session.isHazardTile(rightX, row)) {
                        break;
                    }
                    rightX++;
                }
                leftX = rightX;
            }

            centroidX = (leftX << 5) + 16;
        }

        this.brain.spawnEffect(centroidX, row << 5, 2);
    }

    /**
     * Flushes this unit's springs and drops any pending push when any buffered spring, or its pair
     * link, touches a particle of target. Every spring is checked against every target particle.
     */
    public final void clearIfTouching(Cloth target) {
        boolean touching = false;
        for (int i = 0; i < this.cloth.bufferCount; i++) {
            for (int j = 0; j < target.particles.length; j++) {
                Link pair = this.cloth.springBuffer[i].pair;
                if (this.cloth.springBuffer[i].first == target.particles[j]
                    || this.cloth.springBuffer[i].second == target.particles[j]
                    || pair != null && (pair.from == target.particles[j] || pair.to == target.particles[j])) {
                    touching = true;
                }
            }
        }

        if (touching) {
            this.cloth.flushSprings();
            this.pendingPush = null;
        }
    }

    /**
     * True only in STATE_DYING; STATE_DEAD reports false.
     */
    public final boolean isDead() {
        return this.state == STATE_DYING;
    }

    /**
     * Clears all per-step inputs. wasHolding is set as if the stick were released, so an upward
     * stick push right after this counts as a flick.
     */
    public final void resetInput() {
        this.attacking = false;
        this.wantRight = false;
        this.wantLeft = false;
        this.wantDrop = false;
        this.wantJump = false;
        this.stickY = 0;
        this.stickX = 0;
        this.wasHolding = true;
    }
}
