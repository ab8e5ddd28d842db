/*
 * Simulates and draws one pooled actor whose behaviour is chosen by a kind number (0 to 6) and a
 * state number. configure turns a slot into a kind and registers its contacts with world.physics,
 * and loadSprites must fill the static sprite tables before draw is used. On each call, update
 * advances the animation and handles falls and hazard buoyancy. It then tracks the nearest living
 * unit and runs the kind's attack or spawn step, which reuses free slots of world.doors (state 2
 * with kind 0) as timed kind-0 actors or, through launchFrom, as kind-6 columns. die puts an actor
 * into state 1 and takes its body out of physics, and kinds other than 5 later return to the free
 * state 2.
 */
package unnamed;

import app.gfx.render.Graphics;
import app.gfx.render.Sprite;

/**
 * State 2 is a free slot, state 1 is set by die, state 5 is the tail's shrinking end, state 4 runs
 * the attack or spawn animation, and state 3 is entered when a steerable actor drifts from home;
 * state 6 is only set for kind 5.
 */
public final class Entity
{
    /**
     * Strips indexed by group (the kindIndex row) and column (the stateIndex, plus overlay column
     * 4). loadSprites allocates the outer array once, and a group stays null when its first strip
     * is missing.
     */
    private static Sprite[][][] sprites;
    /**
     * Base sprite ids per group and column, loaded with an offset of 256; -1 marks a column with
     * no strip. Columns 0 to 3 follow stateIndex, and column 4 holds the overlays draw adds for
     * kinds 1, 2 and 4.
     */
    private static final int[][] spriteIndexTable = { { 279, 280, 288, 293 }, { 218, 219, 230, 234, 227 }, { 238, -1, 239, 242, 248 }, { 251, -1, 256, 252, 304 }, { 297, 306 }, { 300 } };
    /**
     * Consecutive ids in each strip. loadSprites passes the count to the loader and unloadSprites
     * releases that many ids from the base; for example, group 4 column 0 covers ids 553 to 555.
     */
    private static final int[][] spriteCountTable = { { 1, 8, 4, 4, 0 }, { 1, 8, 4, 4, 3 }, { 1, 0, 3, 6, 3 }, { 1, 0, 3, 4, 2 }, { 3, 2 }, { 4 } };
    /**
     * Frames per animation by group and stateIndex. draw stops drawing the body sprite once frame
     * reaches the count, and update wraps to frame 0 there, or ends state 1 for an actor without a
     * tail.
     */
    private static final byte[][] frameCountTable = { { 1, 8, 4, 4, 0 }, { 1, 8, 4, 4, 0 }, { 1, 0, 3, 6, 3 }, { 8, 0, 3, 4, 0 }, { 4, 0, 12, 2, 0 }, { 4, 0, 10, 0, 0 } };
    /**
     * Ticks per frame, compared with frameTimer; a delay of 0 advances one frame on every update.
     */
    private static final byte[][] frameDelayTable = { { 0, 2, 2, 4, 0 }, { 0, 2, 4, 6, 0 }, { 0, 0, 4, 4, 0 }, { 2, 0, 4, 4, 0 }, { 4, 0, 2, 0, 0 }, { 4, 0, 2, 0, 0 } };
    /**
     * Indexed by kind, not by group: the frame on which a state-4 animation lands its hit or
     * spawns. The check only passes on the first tick of that frame, when frameTimer is 1.
     */
    private static int[] targetFrameTable = { 3, 1, 4, -1, 2, 1, 1 };
    /**
     * Maps kind to the group row of the sprite and frame tables. The per-kind arrays that follow
     * are indexed by kind directly.
     */
    public static final int[] kindIndex = { 0, 1, 2, -1, 3, 4, 5 };
    /**
     * Squared distance to a unit's centroid within which a target is picked and kept.
     */
    private static final int[] maxTargetDistance = { 52428800, 1048576000, 1048576000, -1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
    /**
     * Per-kind drive: the push given to kinds 0 and 1 toward a far target, the approach speed cap
     * of kind 4, and the scripted push in slot 0.
     */
    private static final int[] pursuitRange = { 500, 400, 250, 0, 2764, 0, 0 };
    /**
     * Squared distance within which an actor with no cooldown enters state 4, and within which
     * state 4 keeps running instead of falling back to state 0 or 3.
     */
    private static final int[] retreatDistance = { 3145728, 2621440, Integer.MAX_VALUE, -1, 5242880, Integer.MAX_VALUE, 3145728 };
    /**
     * Squared distance within which a hit lands. Steerable kinds push toward targets beyond it,
     * and kind 4 stops approaching once inside half of it.
     */
    private static int[] attackRange = { 1992294, 2621440, 0, -1, 6291456, -1, 3145728 };
    /**
     * Horizontal drift from the home position that moves a steerable actor from state 0 to 3;
     * drifting back inside it returns state 3 to 0.
     */
    private static final int[] turnDistance = { 500, 300, 200, 0, 0, 0, 0 };
    /**
     * Passed to the target's takeDamage when a hit lands or a column touches it.
     */
    public static final int[] reward = { 10240, 20480, 0, -1, 2560, 512, 512 };
    /**
     * Vertical distance from home beyond which update applies a fall death. A value of 0 makes any
     * displacement fatal once the flag tests pass.
     */
    private static final int[] deathDistance = { 3072, 3072, 0, -1, 0 };
    /**
     * Main contact; configure registers it with physics for every kind except 4.
     */
    public Contact body;
    /**
     * Second contact, set only for kind 1. It starts one cell above the body, and update holds it
     * at verticalGap from the body.
     */
    public Contact tail;
    public boolean facingRight;
    /**
     * Current animation frame; configure and setState reset it to 0, together with frameTimer.
     */
    public byte frame;
    /**
     * Ticks spent on the current frame. It equals 1 on the first tick of each frame, which the
     * attack and spawn checks rely on.
     */
    public byte frameTimer;
    public byte kind;
    public boolean inWater;
    /**
     * Ticks left before update calls die; -1 turns the countdown off. A timed actor also plays no
     * hit sound and no death sound.
     */
    public int timer;
    public boolean paused;
    /**
     * Tail y minus body y at configure time, which is -32768 because the tail is placed one cell
     * up. update pulls the pair back to this gap on every tick.
     */
    private int verticalGap;
    /**
     * Nearest living unit within maxTargetDistance. It is cleared when the unit dies or leaves
     * that range, and also by die.
     */
    private Unit target;
    /**
     * True only for kinds 0 and 1. Only these are pushed toward a target and switch between states
     * 0 and 3 by drift.
     */
    private boolean canSteer;
    /**
     * For kinds other than 6, a cooldown that update counts down and that blocks entering state 4.
     * For kind 6, the signed segment count of the column, negative when the column grows downward.
     */
    public int velocity;
    /**
     * Reused result of getBounds, so a caller's array changes on the next call.
     */
    private int[] bounds;
    private GameSession world;
    public byte state;

    /**
     * The slot starts free in state 2 with no body, so configure must run before the actor is
     * activated.
     */
    public Entity(final GameSession world) {
        this.world = world;
        this.state = 2;
    }

    /**
     * Turns world.doors[doorIndex] into a kind-6 column near this actor. Except for the fixed
     * slot-32 spots, it picks a random cell offset, half the time three cells higher. It retries
     * while an active column sits on that cell, up to 100 picks, and the hundredth pick is used
     * even if that cell is occupied.
     */
    private void launchFrom(final int doorIndex) {
        final Entity door = this.world.doors[doorIndex];
        final int cellX = this.body.particle.position.x >> 15;
        int cellY = this.body.particle.position.y >> 15;
        boolean raised;
        Vec2 spawn;
        // Slot 32 with door 0 or 1 uses fixed spots; every other slot or door index is randomised.
        if (this.world.slot != 32 || doorIndex > 1) {
            raised = MathUtil.randomBetween(0, 1) == 1;
            if (raised) {
                cellY -= 3;
            }
            int attempts = 0;
            while (true) {
                int offsetX;
                if (this.world.slot == 32) {
                    // In slot 32, even door indices go two to six cells to the left and odd ones
                    // two to six cells to the right.
                    if ((doorIndex & 0x1) == 0x0) {
                        offsetX = MathUtil.randomBetween(-6, -2);
                    }
                    else {
                        offsetX = MathUtil.randomBetween(2, 6);
                    }
                }
                else if (raised) {
                    // Raised columns range from eight cells left to one cell right, and low ones
                    // from seven to two cells left.
                    offsetX = MathUtil.randomBetween(-8, 1);
                }
                else {
                    offsetX = MathUtil.randomBetween(-7, -2);
                }
                // Look for an active door already standing on the chosen cell.
                boolean occupied = false;
                for (int i = 0; i < this.world.doors.length; ++i) {
                    final Entity other = this.world.doors[i];
                    if (other.kind == 6 && !other.isInactive() && other.body.particle.position.x >> 15 == cellX + offsetX && other.body.particle.position.y >> 15 == cellY) {
                        occupied = true;
                    }
                }
                ++attempts;
                if (!occupied || attempts >= 100) {
                    // The y offset is 16384 - 131072 = -114688 (three and a half cells up) for a
                    // raised spawn, and +16384 otherwise.
                    spawn = this.body.particle.position.sum(new Vec2(offsetX << 15, 16384 - (raised ? 131072 : 0)));
                    break;
                }
            }
        }
        else {
            raised = false;
            int offsetX;
            if (doorIndex == 0) {
                offsetX = -3;
            }
            else {
                offsetX = 3;
            }
            // The fixed spots sit three cells to either side and 311296 units, nine and a half
            // cells, below the actor.
            spawn = this.body.particle.position.sum(new Vec2(offsetX << 15, 311296));
        }
        // configure resets the slot and, for kind 6, shifts the body 13312 units up from the spawn
        // point.
        door.configure((byte)6, spawn);
        if (this.world.slot == 28) {
            // In slot 28, columns expire: the countdown calls die after 200 updates, and the
            // retract in update then frees the slot.
            door.timer = 200;
        }
        // A raised column moves down by twice its half width and gets a negative velocity, so
        // getBounds and draw grow it downward. Every other column grows upward by one or two
        // segments, and the fixed slot-32 spots by two.
        if (raised) {
            door.body.particle.position.y += door.body.halfWidth << 1;
            door.velocity = -MathUtil.randomBetween(1, 2);
        }
        else if (this.world.slot == 32 && doorIndex <= 1) {
            door.velocity = 2;
        }
        else {
            door.velocity = MathUtil.randomBetween(1, 2);
        }
    }
    /**
     * Fills the sprite table from the loader, group by group.
     */
    public static void loadSprites(final CellListener loader) {
        if (Entity.sprites == null) {
            Entity.sprites = new Sprite[spriteIndexTable.length][][];
        }
        for (int i = 0; i < Entity.sprites.length; ++i) {
            // A group whose first strip is absent is left null, so its kinds cannot be drawn.
            if (loader.spriteFor(spriteIndexTable[i][0] + 256) == null) {
                Entity.sprites[i] = null;
            }
            else {
                Entity.sprites[i] = new Sprite[spriteIndexTable[i].length][];
                for (int j = 0; j < Entity.sprites[i].length; ++j) {
                    if (spriteIndexTable[i][j] != -1) {
                        // The last argument is true only for groups 0 and 1, the rows of kinds 0
                        // and 1.
                        Entity.sprites[i][j] = loader.loadSprite(spriteIndexTable[i][j] + 256, spriteCountTable[i][j], i < 2);
                    }
                }
            }
        }
    }
    /**
     * Releases every id of each strip in one group, using the same 256 offset and counts as
     * loadSprites. It leaves the sprites array as it is.
     */
    public static void unloadSprites(final CellListener loader, final int group) {
        for (int i = 0; i < Entity.spriteIndexTable[group].length; ++i) {
            if (Entity.spriteIndexTable[group][i] != -1) {
                for (int j = 0; j < Entity.spriteCountTable[group][i]; ++j) {
                    loader.releaseSprite(256 + Entity.spriteIndexTable[group][i] + j);
                }
            }
        }
    }
    /**
     * Maps state to a table column: states 0 and 6 give 0, state 3 gives 1, state 1 gives 2, state
     * 4 gives 3 and state 5 gives 4. Any other value, state 2 included, runs through the default
     * into case 0 and gives 0.
     */
    private int stateIndex() {
        final byte state = this.state;
        int index = 0;
        switch (state) {
            default: {
                index = 0;
            }
            case 0: {
                return index;
            }
            case 1: {
                return 2;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 0;
            }
        }
    }
    /**
     * Sets the state and restarts the animation. Kinds 2 and 5 entering state 4 while
     * requestedMode is not 4 first look for a free door slot (state 2, kind 0), and without one
     * the call returns with nothing changed except velocity. Kind 5 gets its 100-tick cooldown
     * whether or not a slot is found; kind 2 gets 45 only when one exists.
     */
    public final void setState(final byte state) {
        if (this.world.requestedMode != 4 && (this.kind == 2 || this.kind == 5) && state == 4) {
            final int length = this.world.doors.length;
            boolean freeDoor = false;
            for (int i = 0; i < length; ++i) {
                if (this.world.doors[i].state == 2 && this.world.doors[i].kind == 0) {
                    freeDoor = true;
                    break;
                }
            }
            if (this.kind == 5) {
                this.velocity = 100;
            }
            if (freeDoor && this.kind == 2) {
                this.velocity = 45;
            }
            if (!freeDoor) {
                return;
            }
        }
        this.state = state;
        this.frame = 0;
        this.frameTimer = 0;
    }
    /**
     * Rebuilds the actor as the given kind at the given point: it clears animation, timer and
     * velocity, builds its contacts, and registers them when physics exists and is ready. For kind
     * 1 the caller's vector is moved 3072 down in place.
     */
    public final void configure(final byte kind, final Vec2 position) {
        this.kind = kind;
        this.state = 0;
        this.facingRight = false;
        this.inWater = false;
        this.body = null;
        this.tail = null;
        this.frame = 0;
        this.frameTimer = 0;
        this.timer = -1;
        this.velocity = 0;
        // Kind 4 is never registered with physics, which is why die skips removing it.
        if (this.kind == 4) {
            // Kind 4 keeps progress at 0. update uses it as an approach speed that ramps up, and a
            // landed hit resets it.
            this.body = new Contact(new Particle(position, 0), 39936);
            this.body.progress = 0;
            this.canSteer = false;
        }
        else {
            if (this.kind == 0) {
                this.body = new Contact(new Particle(position, 6144), 12288);
                this.canSteer = true;
            }
            else if (this.kind == 1) {
                position.y += 3072;
                this.body = new Contact(new Particle(position, 16384), 13312);
                (this.tail = new Contact(new Particle(position.difference(new Vec2(0, 32768)), 16384), 14336)).kind = 2;
                this.tail.owner = this;
                this.body.kind = 5;
                this.body.owner = this;
                this.tail.progress = 0;
                // Tail registers before the body. With no physics, or physics not ready, neither
                // is registered.
                if (this.world.physics != null && this.world.physics.ready) {
                    this.world.physics.addBody(this.tail);
                }
                this.verticalGap = this.tail.particle.position.y - this.body.particle.position.y;
                this.tail.partner = this.body;
                this.body.partner = this.tail;
                this.canSteer = true;
            }
            else if (this.kind == 2) {
                this.body = new Contact(new Particle(position, 1000000), 15360);
                this.canSteer = false;
            }
            else if (this.kind == 5) {
                // Kind 5 sits one cell above the given point and starts with a 40-tick cooldown.
                // Its progress is the 0 to 3 counter used by the slot-32 logic in update.
                this.body = new Contact(new Particle(position.difference(new Vec2(0, 32768)), Integer.MAX_VALUE), 45056);
                this.body.progress = 0;
                this.velocity = 40;
                this.canSteer = false;
            }
            else if (this.kind == 6) {
                // progress starts at 0 and grows by 3 per update up to 32 per segment, and draw
                // uses it to slide the column out.
                this.body = new Contact(new Particle(position.difference(new Vec2(0, 13312)), Integer.MAX_VALUE), 13312);
                this.body.progress = 0;
                this.canSteer = false;
            }
            // Single-contact kinds mark the body with contact kind 2 and link it back to this
            // actor, as kind 1 does for its tail.
            if (this.tail == null) {
                this.body.kind = 2;
                this.body.owner = this;
            }
            if (this.kind != 5 && this.kind != 6) {
                this.body.progress = 102;
            }
            // Kind 1 also reaches this step, so its body registers after its tail.
            if (this.world.physics != null && this.world.physics.ready) {
                this.world.physics.addBody(this.body);
            }
        }
    }
    /**
     * Draws nothing in state 2. Positions are shifted right by 10 to get pixels, so a cell of
     * 32768 units is 32 pixels wide. The body sprite is drawn only while frame is below its
     * column's frame count, but the kind-1 tail is drawn regardless.
     */
    public final void draw(final Graphics surface) {
        if (this.state != 2) {
            final int stateIndex = this.stateIndex();
            if (this.frame < Entity.frameCountTable[Entity.kindIndex[this.kind]][stateIndex]) {
                final int screenX = this.body.particle.position.x >> 10;
                final int screenY = this.body.particle.position.y >> 10;
                if (this.kind == 4) {
                    final Sprite base = Entity.sprites[Entity.kindIndex[this.kind]][0][0];
                    int spriteFrame = this.frame;
                    int drawY = screenY;
                    // The idle column bobs with sprite frame 0: frames 0 to 7 give y offsets -4,
                    // -2, 0, 2, 2, 0, -2, -4.
                    if (stateIndex == 0) {
                        if (this.frame < 4) {
                            drawY = screenY + ((this.frame << 1) - 4);
                            spriteFrame = 0;
                        }
                        else {
                            drawY = screenY + ((7 - this.frame << 1) - 4);
                            spriteFrame = 0;
                        }
                    }
                    // A strip wider or narrower than the base is shifted by half the width
                    // difference toward the facing side, which keeps it aligned with the idle
                    // sprite.
                    CellListener.drawSprite(surface, Entity.sprites[Entity.kindIndex[this.kind]][stateIndex], screenX + (Entity.sprites[Entity.kindIndex[this.kind]][stateIndex][spriteFrame].getWidth() - base.getWidth() >> 1) * (this.facingRight ? 1 : -1), drawY + (base.getHeight() >> 1), spriteFrame, !this.facingRight, false, 33);
                    if (this.state == 0 || this.state == 3) {
                        int inputFrame;
                        // The overlay frame follows world.agent.inputBits. With bit 0x10 clear, a
                        // value of 1 in bits 1 to 4 picks frame 1 and a value of 0 or 2 picks
                        // frame 0. Other values, or bit 0x10 set, draw no overlay.
                        if ((this.world.agent.inputBits & 0x10) == 0x0) {
                            switch (this.world.agent.inputBits >> 1 & 0xF) {
                                case 1: {
                                    inputFrame = 1;
                                    break;
                                }
                                case 0:
                                case 2: {
                                    inputFrame = 0;
                                    break;
                                }
                                default: {
                                    inputFrame = -1;
                                    break;
                                }
                            }
                        }
                        else {
                            inputFrame = -1;
                        }
                        if (inputFrame != -1) {
                            CellListener.drawSprite(surface, Entity.sprites[Entity.kindIndex[this.kind]][4], screenX + (this.facingRight ? 1 : -1) * 11, drawY - 15, inputFrame, !this.facingRight, false, 3);
                        }
                    }
                }
                else if (this.kind == 5) {
                    // Kind 5 is drawn 48 pixels below its body. In state 1 it sinks 7 pixels per
                    // frame in slot 32 and 10 elsewhere, through frame 11, since that column
                    // counts 12 frames.
                    int baseY = screenY + 48;
                    if (this.state == 1) {
                        if (this.world.slot == 32) {
                            baseY += this.frame * 7;
                        }
                        else {
                            baseY += this.frame * 10;
                        }
                    }
                    final Sprite[] parts = Entity.sprites[Entity.kindIndex[this.kind]][0];
                    surface.drawImage(parts[0], screenX, baseY, 33);
                    int inputFrame;
                    if ((this.world.agent.inputBits & 0x10) == 0x0) {
                        switch (this.world.agent.inputBits >> 1 & 0xF) {
                            case 1: {
                                inputFrame = 1;
                                break;
                            }
                            case 0:
                            case 2: {
                                inputFrame = 0;
                                break;
                            }
                            default: {
                                inputFrame = -1;
                                break;
                            }
                        }
                    }
                    else {
                        inputFrame = -1;
                    }
                    // State 6 forces overlay frame 1.
                    if (this.state == 6) {
                        inputFrame = 1;
                    }
                    if (inputFrame != -1) {
                        surface.drawImage(Entity.sprites[Entity.kindIndex[this.kind]][1][inputFrame], screenX, baseY, 33);
                    }
                    // Frame 2 of the parts strip is drawn twice, 16 pixels to each side, with the
                    // right copy mirrored.
                    CellListener.drawSprite(surface, parts, screenX - 16, baseY, 2, false, false, 40);
                    CellListener.drawSprite(surface, parts, screenX + 16, baseY, 2, true, false, 36);
                    int armY = baseY - 37;
                    final byte frameCount = Entity.frameCountTable[Entity.kindIndex[this.kind]][0];
                    int lift = 0;
                    if (!this.isInactive()) {
                        // The idle column has 4 frames. For an active actor, frames 0 to 3 give
                        // lift 0, 2, 0 and -2 (for example, frame 1 gives 4 - 2 = 2). The left arm
                        // is drawn at 2 + armY - lift and the right one at armY + lift.
                        if (this.frame << 1 < frameCount >> 1) {
                            lift = this.frame << 1;
                        }
                        else {
                            lift = frameCount - (this.frame << 1);
                        }
                    }
                    // With progress 0, spread is -2 and the arms bob. With progress above 0, the
                    // lift is folded into the spread instead: progress 2 at frame 1 gives a spread
                    // of 10 + 2 = 12 with no bob.
                    int spread = this.body.progress * 6 - 2;
                    if (this.body.progress > 0) {
                        spread = lift + spread;
                        lift = 0;
                    }
                    // State 6 fixes the arms: 5 pixels lower, spread -10 and lift -3.
                    if (this.state == 6) {
                        armY += 5;
                        spread = -10;
                        lift = -3;
                    }
                    CellListener.drawSprite(surface, parts, screenX - spread, (frameCount >> 1) + (armY - lift), 1, false, false, 40);
                    CellListener.drawSprite(surface, parts, screenX + spread, armY + lift, 1, true, false, 36);
                }
                else if (this.kind == 6) {
                    // The column is drawn as |velocity| segments of 32 pixels, flipped vertically
                    // by the sign of velocity.
                    int count;
                    if (this.velocity < 0) {
                        count = -this.velocity;
                    }
                    else {
                        count = this.velocity;
                    }
                    int direction;
                    if (this.velocity < 0) {
                        direction = -1;
                    }
                    else {
                        direction = 1;
                    }
                    // The shift by 5 and the division by 32 cancel, so the offset is (count * 32 -
                    // progress + half width in pixels) * direction. With velocity 2 and half width
                    // h, progress 0 puts the first segment at 64 + h below the body; at progress
                    // 64 it sits at h, and the second segment 32 pixels above it.
                    final int startY = screenY + ((count * 32 - this.body.progress << 5) / 32 + (this.body.halfWidth >> 10)) * direction;
                    for (int i = 0; i < count; ++i) {
                        surface.drawImage(Entity.sprites[Entity.kindIndex[this.kind]][0][this.frame], screenX, startY - (i << 5) * direction, (this.velocity < 0) ? 17 : 33);
                    }
                }
                else if (this.kind == 2) {
                    surface.drawImage(Entity.sprites[Entity.kindIndex[this.kind]][stateIndex][this.frame], screenX, screenY + 16, 33);
                    // During state 4, frames 3 to 5 add overlay frames 0 to 2 from column 4, 30
                    // pixels above the main sprite. kindIndex applied twice still gives row 2 for
                    // kind 2.
                    if (stateIndex == 3 && this.frame >= 3 && this.frame <= 5) {
                        surface.drawImage(Entity.sprites[Entity.kindIndex[Entity.kindIndex[this.kind]]][4][this.frame - 3], screenX, screenY - 14, 33);
                    }
                }
                else {
                    // Kinds 0 and 1 are drawn 12 and 13 pixels below the body point, mirrored by
                    // facingRight.
                    int drawY = screenY;
                    if (this.kind == 0) {
                        drawY += 12;
                    }
                    else if (this.kind == 1) {
                        drawY += 13;
                    }
                    CellListener.drawSprite(surface, Entity.sprites[Entity.kindIndex[this.kind]][stateIndex], screenX, drawY, this.frame, this.facingRight, true, 33);
                }
            }
            if (this.tail != null) {
                // The dying tail is a grey square with a half side of halfWidth * (5 - frame) / 5
                // pixels. It shrinks from the full half width at frame 0 to one fifth at frame 4,
                // and update frees the slot at frame 5.
                if (this.state == 5) {
                    final int radius = this.tail.halfWidth * (5 - this.frame) / 5 >> 10;
                    surface.setColor(49, 49, 49);
                    surface.fillRect((this.tail.particle.position.x >> 10) - radius, (this.tail.particle.position.y >> 10) - radius, radius << 1, radius << 1);
                }
                else {
                    int tailFrame;
                    // The tail uses frame 2 in states 4 and 1, and frame 1 otherwise.
                    if (this.state == 4 || this.state == 1) {
                        tailFrame = 2;
                    }
                    else {
                        tailFrame = 1;
                    }
                    if (this.target != null) {
                        final Vec2 difference = this.target.cloth.getCentroid().difference(this.tail.particle.position);
                        if (difference.y < 0) {
                            int absX;
                            if (difference.x < 0) {
                                absX = -difference.x;
                            }
                            else {
                                absX = difference.x;
                            }
                            // Frame 0 is used when the target centroid is above the tail at more
                            // than 45 degrees. For example, dx = 3072 and dy = -10240 gives 3072 <
                            // 10240.
                            if (absX < -difference.y) {
                                tailFrame = 0;
                            }
                        }
                    }
                    // Frame 0 is drawn unmirrored; the other frames follow facingRight.
                    CellListener.drawSprite(surface, Entity.sprites[this.kind][4], this.tail.particle.position.x >> 10, this.tail.particle.position.y >> 10, tailFrame, (tailFrame == 0) ? false : this.facingRight, true, 3);
                }
            }
        }
    }
    /**
     * Returns the box as {minX, minY, maxX, maxY}. For kind 6 and for actors with a tail it is the
     * shared bounds array, and otherwise it is whatever the body contact returns.
     */
    public final int[] getBounds() {
        if (this.kind == 6) {
            if (this.bounds == null) {
                this.bounds = new int[4];
            }
            this.bounds[0] = this.body.particle.position.x - this.body.halfWidth;
            this.bounds[2] = this.body.particle.position.x + this.body.halfWidth;
            // Both y edges start on the body's far side in the growth direction. Velocity 2 gives
            // y + h as maxY and y + h - 65536 as minY. The box spans the full column whatever the
            // current progress.
            final int edge = this.body.particle.position.y + this.body.halfWidth * ((this.velocity < 0) ? -1 : 1);
            this.bounds[3] = edge;
            this.bounds[1] = edge;
            // The door column extends one cell per unit of velocity.
            if (this.velocity < 0) {
                this.bounds[3] += -this.velocity << 15;
            }
            else {
                this.bounds[1] -= this.velocity << 15;
            }
        }
        else {
            if (this.tail == null) {
                return this.body.getBounds();
            }
            if (this.bounds == null) {
                this.bounds = new int[4];
            }
            final int[] tailBounds = this.tail.getBounds();
            this.bounds[0] = tailBounds[0];
            this.bounds[1] = tailBounds[1];
            this.bounds[2] = tailBounds[2];
            this.bounds[3] = tailBounds[3];
            // For kind 1 the box is the tail's box stretched 38912 units down toward the body.
            if (this.kind == 1) {
                this.bounds[3] += 38912;
            }
        }
        return this.bounds;
    }
    /**
     * True in states 1, 2 and 5, which are the free slot and the two dying states.
     */
    public final boolean isInactive() {
        return this.state == 1 || this.state == 2 || this.state == 5;
    }
    /**
     * Runs one tick. A free slot does nothing. A retracting column shrinks, and the animation
     * steps before the fall, hazard, coupling and behaviour logic, which is skipped in state 1.
     */
    public final void update() {
        if (this.state != 2) {
            // A dying column retracts 3 units per tick. At or below 0 it turns into state 2 with
            // kind 0, which is exactly what setState and the spawners look for as a free slot.
            if (this.kind == 6 && this.state == 1) {
                this.body.progress -= 3;
                if (this.body.progress <= 0) {
                    this.state = 2;
                    this.kind = 0;
                }
            }
            else {
                final int stateIndex = this.stateIndex();
                // stateIndex 4 is state 5. Past the first tick one frame advances per tick, and at
                // frame 5 the slot is freed and the tail leaves physics. The tail was kept
                // registered through the dying state for this.
                if (stateIndex == 4) {
                    if (this.frameTimer == 1) {
                        this.frameTimer = 0;
                        ++this.frame;
                        if (this.frame == 5) {
                            this.state = 2;
                            this.world.physics.removeBodyAt(this.tail.index);
                        }
                    }
                    ++this.frameTimer;
                }
                else {
                    // frameTimer is reset and then incremented at the end of the same tick, so it
                    // is 1 on the first tick of every frame.
                    if (this.frameTimer >= Entity.frameDelayTable[Entity.kindIndex[this.kind]][stateIndex]) {
                        this.frameTimer = 0;
                        ++this.frame;
                        if (this.state == 1) {
                            if (this.tail != null) {
                                // A dying kind 1 keeps counting frames past its 4-frame animation.
                                // From frame 15 it switches to state 5, once the tail particle has
                                // flag 0x2 set.
                                if (this.frame >= 15 && (this.tail.particle.flags & 0x2) != 0x0) {
                                    this.state = 5;
                                    this.frame = 0;
                                    this.frameTimer = 0;
                                    return;
                                }
                            }
                            else if (this.frame == Entity.frameCountTable[Entity.kindIndex[this.kind]][stateIndex]) {
                                this.state = 2;
                                if (this.kind == 4 || this.kind == 5) {
                                    this.world.agent.phase = 6;
                                }
                                // Kind 5 stays in state 1 on its last frame, so draw keeps showing
                                // the sunken pose.
                                if (this.kind == 5) {
                                    this.state = 1;
                                    --this.frame;
                                }
                                return;
                            }
                        }
                        else if (this.frame == Entity.frameCountTable[Entity.kindIndex[this.kind]][stateIndex]) {
                            this.frame = 0;
                            // When the state-4 animation ends while the cooldown is still running,
                            // the actor returns to state 0 instead of looping.
                            if (stateIndex == 3 && this.velocity > 0) {
                                this.setState((byte)0);
                            }
                        }
                    }
                    ++this.frameTimer;
                    if (this.state != 1) {
                        // Fall death outside slot 5: it needs flag 0x2 on the body particle and
                        // flag 0x40 on the body or tail particle. It then compares the distance
                        // from home with deathDistance, in either direction.
                        if (this.world.slot != 5 && (this.body.particle.flags & 0x2) != 0x0 && ((this.body.particle.flags & 0x40) != 0x0 || (this.tail != null && (this.tail.particle.flags & 0x40) != 0x0))) {
                            final int drop = this.body.particle.position.y - this.body.particle.home.y;
                            if (drop > Entity.deathDistance[this.kind] || drop < -Entity.deathDistance[this.kind]) {
                                for (int i = 0; i < this.world.units.length; ++i) {
                                    // Adds 30 to world.counters at each index that world.units
                                    // has.
                                    this.world.counters[i] += 30;
                                }
                                final Vec2 position = this.body.particle.position;
                                this.world.agent.spawnDebris(position.x >> 10, position.y >> 10, 30, 30);
                                this.die();
                                return;
                            }
                        }
                        // A kind-2 actor whose top edge is at or below the map's last row frees
                        // its slot directly, without die.
                        if (this.kind == 2 && this.body.getBounds()[1] >= this.world.mapHeight << 15) {
                            this.state = 2;
                        }
                        else {
                            final int hazardRow = this.world.scanForHazard(this.body.getBounds());
                            if (hazardRow != -1) {
                                // The marker shows only on entering the hazard, because inWater is
                                // set just after.
                                if (!this.inWater && this.world.agent.level > 0 && MathUtil.overlaps(this.world.agent.camera, this.body.getBounds())) {
                                    this.world.agent.spawnEffect(this.body.particle.position.x >> 10, hazardRow << 5, 2);
                                }
                                this.inWater = true;
                                final Contact contact = this.body;
                                // Submerged share of the body, scaled to 1024.
                                int depth = (int)(((long)(contact.limits[3] - (hazardRow << 15)) << 10) / (contact.limits[3] - contact.limits[1]));
                                if (depth > 1024) {
                                    depth = 1024;
                                }
                                // Example: hazardRow 2 (surface at 65536) and limits 49152 to
                                // 81920 give depth (16384 << 10) / 32768 = 512. The push is then
                                // -(200 * 512 >> 9) = -200, and another -100 if the body is 6400
                                // below home, since the second term damps motion away from home.
                                if (depth > 0) {
                                    contact.nudge(new Vec2(0, (int)(-200L * depth >> 9) - (contact.particle.position.y - contact.particle.home.y >> 6)));
                                }
                            }
                            else {
                                this.inWater = false;
                            }
                            if (this.tail != null) {
                                // Keeps the tail above the body. Both take their average x, and
                                // half the gap error moves each one. With a tail at 0 and the body
                                // at 40000, the error is (0 - 40000 + 32768) >> 1 = -3616, which
                                // leaves 3616 and 36384, exactly 32768 apart.
                                final int x = this.tail.particle.position.x + this.body.particle.position.x >> 1;
                                this.tail.particle.position.x = x;
                                this.body.particle.position.x = x;
                                final int gap = this.tail.particle.position.y - this.body.particle.position.y - this.verticalGap >> 1;
                                this.tail.particle.position.y -= gap;
                                final Vec2 bodyPosition = this.body.particle.position;
                                bodyPosition.y = gap + bodyPosition.y;
                            }
                            // Slot 0 is scripted. Up to phase 1 the actor is pushed left. Later it
                            // is pushed right at twice pursuitRange until cell x 19 and left after
                            // that, which for pursuitRange 400 gives -100 or 800. It is held in
                            // state 3.
                            if (this.world.slot == 0) {
                                int push;
                                if (this.world.agent.phase <= 1) {
                                    push = -Entity.pursuitRange[this.kind] >> 2;
                                    this.facingRight = false;
                                }
                                else {
                                    if (this.body.particle.position.x >> 15 >= 19) {
                                        push = -Entity.pursuitRange[this.kind] >> 2;
                                    }
                                    else {
                                        push = Entity.pursuitRange[this.kind] << 1;
                                    }
                                    this.facingRight = true;
                                }
                                this.body.nudge(new Vec2(push, 0));
                                if (this.state != 3) {
                                    this.setState((byte)3);
                                }
                                // Once the tail's cell row reaches the map height, the scene ends.
                                // The phase advances, both mobiles and this actor's contacts leave
                                // physics, the mobile, effect and door arrays are emptied, and the
                                // agent restarts.
                                if (this.tail.particle.position.y >> 15 >= this.world.mapHeight) {
                                    this.world.agent.phase++;
                                    this.world.physics.removeBodyAt(this.world.mobiles[0].index);
                                    this.world.physics.removeBodyAt(this.world.mobiles[1].index);
                                    this.world.physics.removeBodyByPoint(this.body.particle);
                                    this.world.physics.removeBodyByPoint(this.tail.particle);
                                    this.world.mobiles = null;
                                    this.world.mobiles = new Mobile[0];
                                    this.world.effects = null;
                                    this.world.effects = new Constraint[0];
                                    this.world.doors = null;
                                    this.world.doors = new Entity[0];
                                    this.world.agent.restart();
                                    this.world.agent.say(15);
                                }
                            }
                            else {
                                // Outside slot 0, the actor first drops a dead or out-of-range
                                // target, then picks the nearest living unit. Negative squared
                                // distances are skipped.
                                final Vec2 position = this.body.particle.position;
                                if (this.target != null) {
                                    if (this.target.isDead()) {
                                        this.target = null;
                                    }
                                    else if (this.target.cloth.getCentroid().difference(position).lengthSquared() > Entity.maxTargetDistance[this.kind]) {
                                        this.target = null;
                                    }
                                }
                                if (this.target == null) {
                                    for (int i = 0; i < this.world.units.length; ++i) {
                                        if (!this.world.units[i].isDead()) {
                                            final int distance = this.world.units[i].cloth.getCentroid().difference(position).lengthSquared();
                                            if (distance >= 0 && distance <= Entity.maxTargetDistance[this.kind] && (this.target == null || distance < this.target.cloth.getCentroid().difference(position).lengthSquared())) {
                                                this.target = this.world.units[i];
                                            }
                                        }
                                    }
                                }
                                if (this.target != null) {
                                    final Vec2 offset = this.target.cloth.getCentroid().difference(position);
                                    // Kind 4 is scripted by agent.phase. In phase 0 it only faces
                                    // right and does nothing else.
                                    if (this.kind == 4) {
                                        if (this.world.slot == 20) {
                                            if (this.world.agent.phase == 0) {
                                                this.facingRight = true;
                                                return;
                                            }
                                            // Beyond half the attack range it moves its position
                                            // directly, not through a force, at a speed that ramps
                                            // by pursuitRange / 30 per tick (92 for 2764) until it
                                            // passes 2764. The 31st step reaches 2852, and moved
                                            // tells physics the position changed.
                                            if (offset.lengthSquared() > Entity.attackRange[this.kind] / 2) {
                                                offset.normalize();
                                                if (this.body.progress < Entity.pursuitRange[this.kind]) {
                                                    this.body.progress += Entity.pursuitRange[this.kind] / 30;
                                                }
                                                offset.scale(this.body.progress);
                                                position.add(offset);
                                                this.facingRight = (offset.x >= 0);
                                                this.body.moved = true;
                                            }
                                            // In phase 3, a cell with layer-0 terrain value 30
                                            // among the nine cells around the actor advances the
                                            // agent to phase 4.
                                            if (this.world.agent.phase == 3) {
                                                final int cellX = position.x >> 15;
                                                final int cellY = position.y >> 15;
                                                boolean nearMarker = false;
                                                for (int k = cellX - 1; k <= cellX + 1; ++k) {
                                                    for (int l = cellY - 1; l <= cellY + 1; ++l) {
                                                        if (k >= 0 && l >= 0 && k < this.world.mapWidth && l < this.world.mapHeight && this.world.terrainFlags[0][k][l] == 30) {
                                                            nearMarker = true;
                                                        }
                                                    }
                                                }
                                                if (nearMarker) {
                                                    this.world.agent.phase = 4;
                                                    return;
                                                }
                                            }
                                            if (this.world.agent.phase == 4) {
                                                this.world.agent.phase = 5;
                                                this.die();
                                            }
                                            // In slot 20, only phase 1 goes on to the state logic
                                            // below; phase 4 has already called die at this point.
                                            if (this.world.agent.phase != 1) {
                                                return;
                                            }
                                        }
                                        else {
                                            if (this.world.agent.phase == 0) {
                                                this.facingRight = true;
                                                return;
                                            }
                                            // Outside slot 20, phase 4 calls die and still runs
                                            // the rest of this tick. The approach ramps by
                                            // pursuitRange / 60 (46) up to half of pursuitRange.
                                            if (this.world.agent.phase == 4) {
                                                this.world.agent.phase = 5;
                                                this.die();
                                            }
                                            if (offset.lengthSquared() > Entity.attackRange[this.kind] / 2) {
                                                offset.normalize();
                                                if (this.body.progress < Entity.pursuitRange[this.kind] / 2) {
                                                    this.body.progress += Entity.pursuitRange[this.kind] / 60;
                                                }
                                                offset.scale(this.body.progress);
                                                position.add(offset);
                                                this.facingRight = (offset.x >= 0);
                                                this.body.moved = true;
                                            }
                                            if (this.world.agent.phase == 3 && MathUtil.overlaps(this.world.agent.camera, this.body.getBounds())) {
                                                this.world.agent.phase = 4;
                                                this.world.agent.say(92);
                                            }
                                        }
                                    }
                                    else {
                                        // The 5120-unit dead zone (5 pixels) keeps facing from
                                        // flipping when the target is nearly straight above or
                                        // below.
                                        if (offset.x < -5120) {
                                            this.facingRight = false;
                                        }
                                        if (offset.x > 5120) {
                                            this.facingRight = true;
                                        }
                                        if (offset.lengthSquared() > Entity.attackRange[this.kind] && this.canSteer && (this.inWater || (this.body.particle.flags & 0x1) != 0x0)) {
                                            // Kind 0 gets 250 with flag 0x1 and inWater both set,
                                            // 31 if inWater only, and 500 with flag 0x1 only.
                                            final int speed = ((this.body.particle.flags & 0x1) != 0x0 && this.inWater) ? (Entity.pursuitRange[this.kind] >> 1) : (this.inWater ? (Entity.pursuitRange[this.kind] >> 4) : Entity.pursuitRange[this.kind]);
                                            this.body.nudge(new Vec2(this.facingRight ? speed : (-speed), 0));
                                        }
                                    }
                                }
                                // In state 4 without a target, every kind except 2 returns to
                                // state 0; kind 2 keeps its spawn cycle running.
                                if (this.state == 4) {
                                    if (this.target == null && this.kind != 2) {
                                        this.setState((byte)0);
                                    }
                                    else if (this.target == null || this.target.cloth.getCentroid().difference(position).lengthSquared() <= Entity.retreatDistance[this.kind]) {
                                        if (this.kind != 2 && this.kind != 5 || this.world.slot == 67) {
                                            // The hit lands once per animation cycle: on the
                                            // kind's target frame, on its first tick, and only if
                                            // the target is within attackRange.
                                            if (this.frame == Entity.targetFrameTable[this.kind] && this.frameTimer == 1 && this.target != null && this.target.cloth.getCentroid().difference(position).lengthSquared() <= Entity.attackRange[this.kind]) {
                                                if (this.timer == -1) {
                                                    if (MathUtil.overlaps(this.world.agent.camera, this.getBounds())) {
                                                        this.world.engine.playSound(10, false);
                                                    }
                                                    // An untimed actor plays sound 10 when on camera
                                                    // and, when requestedMode is 2 and it overlaps the
                                                    // viewport, appends byte 12 to world.history.
                                                    if (this.world.requestedMode == 2 && MathUtil.overlaps(this.world.viewport, this.getBounds())) {
                                                        this.world.history.addElement(new byte[] { 12 });
                                                    }
                                                }
                                                this.target.takeDamage(Entity.reward[this.kind]);
                                                if (this.kind == 4) {
                                                    this.body.progress = 0;
                                                }
                                            }
                                        }
                                        else if (this.frame == Entity.targetFrameTable[this.kind] && this.frameTimer == 1) {
                                            final int length = this.world.doors.length;
                                            for (int i = 0; i < length; ++i) {
                                                final Entity door = this.world.doors[i];
                                                if (door.state == 2 && door.kind == 0) {
                                                    if (this.kind == 2) {
                                                        if (MathUtil.overlaps(this.world.agent.camera, this.getBounds())) {
                                                            this.world.engine.playSound(11, false);
                                                        }
                                                        if (this.world.requestedMode == 2 && MathUtil.overlaps(this.world.viewport, this.getBounds())) {
                                                            this.world.history.addElement(new byte[] { 13 });
                                                        }
                                                        // Kind 2 places a kind-0 actor 23552 units above
                                                        // itself with a 60-tick timer. Its home is set 1 to
                                                        // 2 pixels behind the facing side and 2 to 5 pixels
                                                        // lower.
                                                        door.configure((byte)0, position.sum(new Vec2(0, -23552)));
                                                        door.timer = 60;
                                                        door.body.particle.home.x = door.body.particle.position.x + ((this.facingRight ? -1 : 1) * MathUtil.randomBetween(1, 2) << 10);
                                                        door.body.particle.home.y = door.body.particle.position.y + (MathUtil.randomBetween(2, 5) << 10);
                                                        break;
                                                    }
                                                    // Kind 5 outside slot 32 launches into the first
                                                    // free slot. In slot 32, door slots 0 and 1 are
                                                    // passed over, since those are launched at phase 0,
                                                    // and the loop goes on to the next free slot.
                                                    if (this.world.slot != 32 || i > 1) {
                                                        this.launchFrom(i);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if (!this.canSteer) {
                                        this.setState((byte)0);
                                    }
                                    else {
                                        this.setState((byte)3);
                                    }
                                }
                                else if (this.kind == 5) {
                                    // In slot 28 during phase 2, a kind-5 actor on camera dies,
                                    // which also triggers the terrain edit in die.
                                    if (this.world.slot == 28 && this.world.agent.phase == 2 && MathUtil.overlaps(this.world.agent.camera, this.getBounds())) {
                                        this.die();
                                        return;
                                    }
                                    // In phase 0 of slot 32, columns are launched into every door
                                    // slot except the last, and then the phase moves to 1.
                                    if (this.world.slot == 32 && this.world.agent.phase == 0) {
                                        for (int i = 0; i < this.world.doors.length - 1; ++i) {
                                            this.launchFrom(i);
                                        }
                                        this.world.agent.phase = 1;
                                    }
                                    // Kind 5 starts its spawn cycle only when idle, in phase 1,
                                    // with counter 0 and its cooldown run out.
                                    if (this.state == 0 && this.world.agent.phase == 1 && this.body.progress == 0 && this.velocity == 0) {
                                        this.setState((byte)4);
                                    }
                                    // In slot 32, progress counts 0..3 while the target is within
                                    // one cell (32768) horizontally. At 3 the body leaves physics,
                                    // and it rejoins when progress drops from 3. die skips the
                                    // removal at 3 for this reason.
                                    if (this.state == 0 && this.target != null && this.world.slot == 32) {
                                        final int dx = this.body.particle.position.x - this.target.cloth.getCentroid().x;
                                        // The target counts as close when within one cell
                                        // horizontally. This does not apply once doors 0 and 1 are
                                        // inactive and the target's box bottom is above the body's
                                        // top edge.
                                        boolean below = ((dx < 0) ? (-dx) : dx) < 32768;
                                        if (this.world.doors[0].isInactive() && this.world.doors[1].isInactive() && this.target.cloth.getBounds()[3] < this.body.particle.position.y - this.body.halfWidth) {
                                            below = false;
                                        }
                                        if (below && this.body.progress < 3) {
                                            ++this.body.progress;
                                            if (this.body.progress == 3) {
                                                this.world.physics.removeBodyAt(this.body.index);
                                            }
                                        }
                                        else if (!below && this.body.progress > 0) {
                                            if (this.body.progress-- == 3) {
                                                this.world.physics.addBody(this.body);
                                            }
                                        }
                                    }
                                    if (this.state == 0 && this.world.slot == 32 && this.body.progress == 0 && this.world.doors[0].isInactive() && this.world.doors[1].isInactive() && this.target != null && this.target.cloth.getCentroid().y < this.body.particle.position.y + this.body.halfWidth) {
                                        this.setState((byte)6);
                                        this.world.agent.say(118);
                                        this.target.stance = 2;
                                    }
                                }
                                else if (this.kind == 6) {
                                    // A column grows 3 units per tick up to 32 per segment and
                                    // damages an overlapping target on every tick.
                                    int count;
                                    if (this.velocity < 0) {
                                        count = -this.velocity;
                                    }
                                    else {
                                        count = this.velocity;
                                    }
                                    final int fullLength = count * 32;
                                    if (this.body.progress < fullLength) {
                                        this.body.progress += 3;
                                        if (this.body.progress > fullLength) {
                                            this.body.progress = fullLength;
                                        }
                                    }
                                    if (this.target != null && MathUtil.overlaps(this.target.cloth.getBounds(), this.getBounds())) {
                                        this.target.takeDamage(Entity.reward[this.kind]);
                                    }
                                }
                                else if (this.kind == 2 || (this.target != null && this.velocity == 0 && this.target.cloth.getCentroid().difference(position).lengthSquared() <= Entity.retreatDistance[this.kind])) {
                                    this.setState((byte)4);
                                }
                                else if (this.state == 3) {
                                    final int drift = this.body.particle.position.x - this.body.particle.home.x;
                                    if (drift > -Entity.turnDistance[this.kind] && drift < Entity.turnDistance[this.kind]) {
                                        this.setState((byte)0);
                                    }
                                }
                                else if (this.canSteer && this.state == 0) {
                                    final int drift = this.body.particle.position.x - this.body.particle.home.x;
                                    if (drift <= -Entity.turnDistance[this.kind] || drift >= Entity.turnDistance[this.kind]) {
                                        this.setState((byte)3);
                                    }
                                }
                                // The cooldown runs down by one per tick for every kind except 6,
                                // whose velocity is its segment count.
                                if (this.kind != 6 && this.velocity > 0) {
                                    --this.velocity;
                                }
                                // The countdown reaching 0 calls die; a timer of -1 is never
                                // decremented.
                                if (this.timer != -1 && --this.timer == 0) {
                                    this.die();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Ignored in states 1, 2 and 5, so repeated calls act once. Kind 5 plays no sound unless in
     * slot 32.
     */
    public final void die() {
        if (this.isInactive()) {
            return;
        }
        // Sound 8 for kind 1 and sound 4 otherwise, only for untimed actors on camera.
        if ((this.kind != 5 || this.world.slot == 32) && this.timer == -1 && MathUtil.overlaps(this.world.agent.camera, this.getBounds())) {
            this.world.engine.playSound((this.kind == 1) ? 8 : 4, false);
        }
        this.setState((byte)1);
        this.target = null;
        // Kind 4 was never registered, and kind 5 at counter 3 was already removed. Kind 1's tail
        // stays registered until update removes it at the end of state 5.
        if (this.kind != 4 && (this.kind != 5 || this.body.progress != 3)) {
            this.world.physics.removeBodyAt(this.body.index);
        }
        if (this.kind == 5) {
            // In slot 28, layer 1 of the three cells below kind 5 is set to -1. In slot 32, the
            // cell two rows below is set to 69. Each changed cell is marked dirty for redrawing.
            if (this.world.slot == 28) {
                final int cellX = this.body.particle.position.x >> 15;
                final int cellY = this.body.particle.position.y >> 15;
                this.world.terrainFlags[1][cellX][cellY + 1] = -1;
                this.world.terrainFlags[1][cellX - 1][cellY + 1] = -1;
                this.world.terrainFlags[1][cellX + 1][cellY + 1] = -1;
                this.world.engine.markDirty(cellX - 1, cellY + 1);
                this.world.engine.markDirty(cellX, cellY + 1);
                this.world.engine.markDirty(cellX + 1, cellY + 1);
            }
            else if (this.world.slot == 32) {
                final int cellX = this.body.particle.position.x >> 15;
                final int cellY = this.body.particle.position.y >> 15;
                this.world.terrainFlags[1][cellX][cellY + 2] = 69;
                this.world.engine.markDirty(cellX, cellY + 2);
            }
        }
        // Unlinking the partners keeps the contacts from referring to each other after death.
        this.body.partner = null;
        if (this.tail != null) {
            this.tail.partner = null;
        }
    }
}
