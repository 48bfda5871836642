/*
 * Game objects for a tile-based platform game: one class serves the player, walking enemies, heavy
 * enemies and traps or pickups, selected by grp. Each tick update runs the group's state machine
 * while the player is in range, then applies gravity; draw advances the animation and paints the
 * sprite and any projectile. Every setState call records prevState, sets frame timing from cGame's
 * tables and reloads size and offset for frame 0. Objects interact through fields: attackers write
 * the victim's dmg, the victim applies it in its own update, and a positive timer0 discards it.
 * Tiles 0 and 6 are passable, and state -1 means removed.
 */
import javax.microedition.lcdui.Graphics;

class cObject {

    byte grp; // object kind
    byte state; // current state
    byte prevState; // state before the last setState
    Point2D pos; // position (bottom centre)
    Point2D size; // current frame size
    Point2D offset; // current frame offset
    byte hp; // health
    byte hitDamage; // damage dealt to others
    byte dmg; // pending damage
    /**
     * Counts down by cGame.frameDelta while positive; while it is above zero each update discards
     * incoming dmg and draw blinks the object. Dying states reset it to 0 and count it into
     * negative values, so its size then measures time since death.
     */
    int timer0; // invulnerability / dying timer

    /**
     * update compares the manhattanDistance from pos to the player's pos with this each tick;
     * beyond it the object does nothing that tick and active stays false, so the player's attack
     * loop skips it.
     */
    int range; // activation distance to the player, -1 for always active
    boolean active; // within activation distance this update
    /**
     * Reset to 0 by every init. The player's jump uses it as the index into climbSteps, falls
     * count ticks for fall damage, hurt states knock back only while it is 0, and dying states set
     * it to -1 so draw can hide the sprite.
     */
    byte sign; // state step counter; negative hides the sprite while dying
    /**
     * Base per-tick distance: walking, crawling, patrol steps and each gravity probe use it
     * directly, charges use twice it, and hurt knockback uses twice (player) or four times
     * (enemies). The constructor derives bottomOffset and the climbSteps heights from it.
     */
    byte side; // movement step
    byte bottomOffset; // bottom alignment value
    byte climbBoost; // extra height added to jump steps
    /**
     * moveStep also sets this when a side step meets slope tile 4 or 5, so the next blocked
     * gravity step runs the landing snap again.
     */
    boolean airborne; // not standing on ground
    byte frame; // current animation frame
    byte frameCount; // frames in the current animation
    int frameDuration; // time per frame
    int frameTime; // time spent on the current frame
    byte animDone; // 1 once the animation wrapped around
    Point2D[] climbSteps; // jump arc steps (player only)
    Point2D target; // ledge to climb onto, or the point to charge at
    /**
     * Traps add frameDelta into this short, so their time limits such as 19000 must stay below
     * 32767.
     */
    short sign2; // sight range, or elapsed time for traps
    byte waypointIndex; // current patrol point
    Point2D[] waypoints; // patrol points
    /**
     * At most one per object: the firing code only creates a shot when this is null, and it is
     * cleared when it hits the player or a blocking tile.
     */
    Point2D projectile = null; // projectile position
    byte dir; // projectile direction; for the player, set when landing on tile 6

    boolean chargeTurn = false; // alternates between charge and shot

    /// group, position, facing (3 or 4), health, damage, activation range, movement step
    cObject(byte _grp, int _x, int _y, byte _facing, byte _hp, byte _hitDamage, int _range, byte _side) {
        grp = _grp;
        pos = new Point2D(_x, _y);
        size = new Point2D();
        offset = new Point2D();

        hp = _hp;
        hitDamage = _hitDamage;
        range = _range;
        side = _side;

        // With side 4, bottomOffset is 3: after the landing snap creeps down to contact, pos is
        // lifted by 3, so the next side-deep gravity probe reaches one pixel into the ground and
        // the object stays grounded.
        bottomOffset = (byte) (side - 1);
        dmg = 0;

        frameTime = 0;
        // Objects start in the air, so their first blocked gravity step runs the landing snap and
        // settles them on the floor.
        airborne = true;
        climbBoost = 0;

        switch (this.grp) {
            case 0: // player
                // Each of the seven jump steps moves 9 sideways; vertically the first three take 8
                // + side, the middle one side, the last three side - 8. With side 4 that is 12,
                // 12, 12, 4, -4, -4, -4, summing to 7 * side = 28 before gravity and climbBoost.
                climbSteps = new Point2D[7];
                climbSteps[0] = new Point2D(9, 8 + side);
                climbSteps[1] = new Point2D(9, 8 + side);
                climbSteps[2] = new Point2D(9, 8 + side);
                climbSteps[3] = new Point2D(9, side);
                climbSteps[4] = new Point2D(9, -8 + side);
                climbSteps[5] = new Point2D(9, -8 + side);
                climbSteps[6] = new Point2D(9, -8 + side);

                // Facing 3 starts the player in the right-facing fall 7 and 4 in the left-facing
                // fall 6; any other value calls no setState, leaving state 0 with frameCount,
                // frameDuration, size and offset still zero.
                switch (_facing) {
                    case 3:
                        // start falling, facing right
                        setState((byte) 7);
                        break;
                    case 4:
                        // start falling, facing left
                        setState((byte) 6);
                        break;
                    default:
                        break;
                }
                // -1 means no pending tile 6 landing; applyGravity sets it to 1 and the idle and
                // walk states of walkUpdate consume it.
                dir = -1;
                break;
            case 13:
                // Group 13 ignores the facing and starts in state 0; prevState becomes 0 as well.
                this.state = (byte) 0;
                setState((byte) 0);
                break;
            default:
                // Facing 3 selects state 1 and 4 selects state 0, read through each group's own
                // state table, so trap groups given facing 3 start in the triggered state 1. Group
                // 5 has no init in setState, so its state stays 0 either way.
                switch (_facing) {
                    case 3:
                        this.setState((byte) 1);
                        break;
                    case 4:
                        this.setState((byte) 0);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /// sets the sight range and the two patrol points
    final void initPatrol(short _range, int _x1, int _y1, int _x2, int _y2) {
        // hopUpdate and shootUpdate index waypoints[waypointIndex] in their patrol states, so
        // enemies in groups 1 to 4, 6 and 7 need this call before their first patrol update. For
        // walking enemies sign2 becomes the lookToward range.
        this.sign2 = _range;
        this.waypointIndex = 0;
        this.waypoints = new Point2D[2];
        this.waypoints[0] = new Point2D(_x1, _y1);
        this.waypoints[1] = new Point2D(_x2, _y2);
    }

    ///drops the references held by this object
    final void release() {
        // After this call pos, size and offset are null, so the object must not be updated, drawn
        // or probed again. climbSteps exists only for the player and waypoints only after
        // initPatrol; the empty catch blocks let release continue when an array was never created.
        pos = null;
        size = null;
        offset = null;
        int step = 0;
        try {
            for (; step < climbSteps.length; step++) {
                climbSteps[step] = null;
            }
            climbSteps = null;
        } catch (Exception ex) {
        }

        target = null;
        int point = 0;
        try {
            for (; point < waypoints.length; point++) {
                waypoints[point] = null;
            }
            waypoints = null;
        } catch (Exception ex) {
        }
        try {
            projectile = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    ///true if the given point lies inside the bounding box, edges included
    final boolean touches(Point2D point) {
        // The box spans size.x >> 1 on either side of pos.x and size.y up from pos.y. For pos
        // (100, 200) and size (20, 40), any point with x in 90..110 and y in 160..200 counts,
        // edges included; a width of 21 still gives a half-width of 10.
        if (((pos.x - (size.x >> 1)) - 0 <= point.x //left
                && (pos.y - size.y) - 0 <= point.y) //top
                && (pos.x + (size.x >> 1)) + 0 >= point.x //right
                && pos.y + 0 >= point.y) { // bottom
            return true;
        }
        return false;
    }

    /// true if the given point lies strictly inside the bounding box
    final boolean collideWithXY(int _x, int _y) {
        // Same box as touches but with strict comparisons, so edge points miss: with pos (100,
        // 200) and size (20, 40), both (90, 180) and (100, 200) are outside. Attack probes
        // therefore test at pos.y - 1 or pos.y - 3 instead of at the feet of an attacker standing
        // on the same ground.
        if (((pos.x - (size.x >> 1)) - 0 < _x // left
                && (pos.y - size.y) - 0 < _y) // top
                && (pos.x + (size.x >> 1)) + 0 > _x // right
                && pos.y + 0 > _y) { // bottom
            return true;
        }

        return false;
    }

    /// steps along the facing direction in tile widths up to _rng and
    /// tells whether the given point comes within 48 of one of the steps
    final boolean lookToward(Point2D _pos, byte _dir, short _rng) {
        // lookX starts at 0 and the loop tests before checking the range, so at least the offset
        // 32 is tested and offset 0 never is. With _rng 100 the tested offsets are 32, 64, 96 and
        // 128, because 96 is still below 100. Any _dir other than 3 looks left.
        int lookX = 0;
        int stepWidth = 32;

        do {
            if (_dir == 3) {
                lookX += stepWidth; // right
            } else {
                lookX -= stepWidth; // left
            }

            // The look point stays at this object's own height, so a target far above or below
            // only counts if `manhattanDistance` still returns less than 48.
            if (_pos.manhattanDistance(this.pos.x + lookX, this.pos.y) < 48) {
                return true;
            }
        } while (Math.abs(lookX) < _rng);

        return false;
    }

    /// advances the animation clock; restart jumps back to the first frame
    final void advanceFrameAnim(boolean restart) {
        // Called with false once per draw, so animation speed follows draws rather than updates.
        // At most one frame advances per call and time beyond frameDuration is dropped: with
        // frameDuration 125 and a delta of 200, frameTime goes to 0, not 75.
        if (!restart) {
            this.frameTime += (int) cGame.frameDelta;
            if (this.frameTime >= this.frameDuration) {
                this.frameTime = 0;
                this.frame++;

                // animDone turns 1 only on the change that wraps to frame 0 and back to 0 at the
                // next frame change; between changes it keeps its value, so update code testing
                // animDone == 1 sees it on every tick spent on frame 0 after a wrap.
                if (this.frame >= this.frameCount) {
                    this.frame = 0;
                    this.animDone = 1;
                } else {
                    this.animDone = 0;
                }

                // size and offset change only here or on a restart; cGame.frameSizes and
                // frameOffsets need an entry for every grp, state and frame reached.
                int frameW = cGame.frameSizes[this.grp][this.state][this.frame][0];
                int frameH = cGame.frameSizes[this.grp][this.state][this.frame][1];
                this.size.setPosition(frameW, frameH);

                int offX = cGame.frameOffsets[this.grp][this.state][this.frame][0];
                int offY = cGame.frameOffsets[this.grp][this.state][this.frame][1];
                this.offset.setPosition(offX, offY);

                return;
            }
        } else {
            // Restart path used by setState: frame 0's size and offset load at once, so a
            // collision probe right after setState already uses the new state's box.
            this.frameTime = 0;
            this.frame = 0;
            this.animDone = 0;

            int frameW = cGame.frameSizes[this.grp][this.state][this.frame][0];
            int frameH = cGame.frameSizes[this.grp][this.state][this.frame][1];
            this.size.setPosition(frameW, frameH);

            int offX = cGame.frameOffsets[this.grp][this.state][this.frame][0];
            int offY = cGame.frameOffsets[this.grp][this.state][this.frame][1];
            this.offset.setPosition(offX, offY);
        }
    }

    /**
     * The patrol, chase and charge code and the removals to -1 write state directly and skip this.
     * prevState takes the old state even when _state equals it.
     */
    final void setState(byte _state) {
        //store old state
        prevState = this.state;
        // Each group's init stores state, frame, frameCount and frameDuration; group 5 and unknown
        // groups have no init, so their state is left as it was while the animation still restarts
        // on it.
        switch (this.grp) {
            case 0: // player
                walkInit(_state);
                break;
            case 1: // walking enemies
            case 2:
            case 3:
            case 4:
                hopInit(_state);
                break;
            case 6: // heavy enemies
            case 7:
                shootInit(_state);
                break;
            case 8: // traps and pickups
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                trapInit(_state);
                break;
            default:
                break;
        }

        // The restart must follow the init, because it reads frameSizes and frameOffsets with the
        // state the init just stored.
        advanceFrameAnim(true);
    }

    /// returns the first blocking tile (not 0 or 6) found at the corners of the
    /// bounding box placed at the given point; direction selects the corners
    final int probeTile(Point2D point, byte direction) {
        // Probe points sit on the box edges at x plus or minus size.x >> 1 and at the bottom, the
        // top or mid-height. direction picks them: 0 all six, 1 left top and bottom, 2 right top
        // and bottom, 3 both top corners, 4 and 5 both bottom corners, any other value none. The
        // first tile other than 0 or 6 wins, in the order of the blocks below.
        int se = 0;
        // top left
        if ((direction == 1 || direction == 3 || direction == 0)
                && (se = cGame.world.tileAt(point.x - (this.size.x >> 1), point.y - this.size.y)) != 0
                && se != 6) {
            return se;
        }
        // bottom left
        if ((direction == 5 || direction == 1 || direction == 4 || direction == 0)
                && (se = cGame.world.tileAt(point.x - (this.size.x >> 1), point.y)) != 0
                && se != 6) {
            return se;
        }
        // top right
        if ((direction == 2 || direction == 3 || direction == 0)
                && (se = cGame.world.tileAt(point.x + (this.size.x >> 1), point.y - this.size.y)) != 0
                && se != 6) {
            return se;
        }
        // bottom right
        if ((direction == 5 || direction == 2 || direction == 4 || direction == 0)
                && (se = cGame.world.tileAt(point.x + (this.size.x >> 1), point.y)) != 0
                && se != 6) {
            return se;
        }
        // middle right
        if (direction == 0
                && (se = cGame.world.tileAt(point.x + (this.size.x >> 1), point.y - (this.size.y >> 1))) != 0
                && se != 6) {
            return se;
        }
        // middle left
        if (direction == 0
                && (se = cGame.world.tileAt(point.x - (this.size.x >> 1), point.y - (this.size.y >> 1))) != 0
                && se != 6) {
            return se;
        }
        // With no blocking probe, every direction except 5 returns the tile under the bottom
        // centre, which may itself block; direction 5 returns the bottom right value, which at
        // that point is 0 or 6. A mask of 6 therefore tests the centre alone.
        if (direction != 5) {
            // check centre
            se = cGame.world.tileAt(point.x, point.y);
        }
        return se;
    }

    /// tries a step in the given direction and returns the tile found there;
    /// with exec the step is taken when the tile is free (0 or 6)
    final int moveStep(byte direction, byte distance, boolean exec, byte corners) {
        // Works on a copy of pos, so with exec false nothing moves and the result is only a
        // lookup. Tiles 0 and 6 let the step happen; callers compare with 0 for open space and
        // with 1 for solid ground and ledge walls. distance is a byte, so callers cast sums such
        // as side << 2.
        Point2D result = new Point2D(this.pos);
        int tileResult;
        switch (direction) {
            case 1: // up
                result.move((byte) 1, distance);
                if (((tileResult = this.probeTile(result, corners)) == 0 || tileResult == 6) && exec) {
                    this.pos.setPosition(result);
                }
                break;
            case 2: // down
                result.move((byte) 2, distance);
                if (((tileResult = this.probeTile(result, corners)) == 0 || tileResult == 6) && exec) {
                    this.pos.setPosition(result);
                }
                break;
            case 3: // right
                result.move((byte) 3, distance);
                // On tile 5 the level step is dropped and retried from pos along direction 5,
                // checked against the single tile at the new bottom centre rather than the box
                // corners. airborne is set even when exec is false.
                if ((tileResult = this.probeTile(result, corners)) == 5) {
                    // step up a slope
                    this.airborne = true;
                    result.setPosition(this.pos);
                    result.move((byte) 5, distance);
                    if (((tileResult = cGame.world.tileAt(result.x, result.y)) == 0 || tileResult == 6) && exec) {
                        this.pos.setPosition(result);
                    }
                    break;
                }
                if ((tileResult == 0 || tileResult == 6) && exec) {
                    this.pos.setPosition(result);
                }
                break;
            case 4: // left
                result.move((byte) 4, distance);
                // Mirror of the right case, with tile 4 and direction 6.
                if ((tileResult = this.probeTile(result, corners)) == 4) {
                    // step up a slope
                    this.airborne = true;
                    result.setPosition(this.pos);
                    result.move((byte) 6, distance);
                    if (((tileResult = cGame.world.tileAt(result.x, result.y)) == 0 || tileResult == 6) && exec) {
                        this.pos.setPosition(result);
                    }
                    break;
                }
                if ((tileResult == 0 || tileResult == 6) && exec) {
                    this.pos.setPosition(result);
                }
                break;
            default:
                // Any other direction moves nothing and reports 1, which callers read like a solid
                // tile.
                tileResult = 1;
                break;
        }
        return tileResult;
    }

    ///pulls the object down one step and snaps it onto the ground when it lands
    ///param byte corners -> which corners are checked against the map
    final void applyGravity(byte corners) {
        int so;
        // Runs after the group's update. The first step moves down by side when the tile there is
        // 0 or 6; only a 0 counts as falling and ends the call.
        if ((so = moveStep((byte) 2, this.side, true, corners)) == 0) {
            this.airborne = true;
            return;
        }
        // A player whose side-deep probe hit tile 1 is raised one pixel at a time while the tile
        // side - 1 below the bottom corners is still 1, so the feet end just high enough that the
        // side-deep probe touches ground. Ledge climb, dead and removed states are left where they
        // are.
        if (this.grp == 0 && this.state != 10 && this.state != 11 && this.state != 20 && this.state != -1 && so == 1) {
            // lift the player out of solid ground
            while (moveStep((byte) 2, (byte) (this.side - 1), false, (byte) 5) == 1) {
                this.pos.move((byte) 1, 1);
            }
        }

        // Tile 6, already moved into by the first step, stops a player without the landing snap
        // and sets dir to 1 for walkUpdate to check.
        if (this.grp == 0 && so == 6) {
            this.airborne = false;
            this.dir = 1;
            return;
        }
        // Landing snap, run only on the first blocked tick after being airborne: creep down one
        // pixel per step until the result is no longer 0, then lift by bottomOffset as worked out
        // in the constructor.
        if (this.airborne) {
            this.airborne = false;

            while (moveStep((byte) 2, (byte) 1, true, corners) == 0) {
            }

            this.pos.y -= this.bottomOffset;
        }
    }

    ///updates the object while the player is within its activation range
    final void update() {
        // active is cleared first so an object skipped for state -1 or distance reads as inactive
        // to the player's attack loop.
        this.active = false;
        if (this.state == -1) {
            return;
        }
        // A range of -1 skips the distance test, so such objects run every tick.
        if (this.range != -1
                && this.pos.manhattanDistance(cGame.player.pos.x,
                        cGame.player.pos.y) > this.range) {
            return;
        }
        this.active = true;

        // Gravity masks per group: the player and groups 3 and 4 use both bottom corners plus the
        // centre (4), groups 1 and 2 only the bottom corners (5), groups 6 to 13 only the centre
        // (6). Group 5 neither acts nor falls.
        switch (this.grp) {
            case 0: // player
                walkUpdate();
                // Player states 16 and 17 skip gravity, since movement on tile 6 is done by the up
                // and down keys in walkUpdate.
                if (this.state != 17 && this.state != 16) {
                    applyGravity((byte) 4);
                    return;
                }
                break;
            case 1: // walking enemies
            case 2:
                hopUpdate();
                applyGravity((byte) 5);
                return;
            case 3:
            case 4:
                hopUpdate();
                applyGravity((byte) 4);
                return;
            case 5: // drawn only
                return;
            case 6: // heavy enemies
            case 7:
                shootUpdate();
                applyGravity((byte) 6);
                break;
            case 8: // traps and pickups
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                trapUpdate();
                applyGravity((byte) 6);
                return;
            default:
                break;
        }
    }

    final void draw(Graphics _gr) {
        if (this.state == -1) {
            return;
        }
        // bottomOffset is added back so the sprite's feet sit on the ground that the landing snap
        // lifted pos away from.
        Point2D _p = cGame.toScreenXY(this.pos.x, this.pos.y + this.bottomOffset);

        // The animation advances before the blink tests, so time hidden by blinking still counts
        // toward frame changes and animDone.
        advanceFrameAnim(false);
        // blink while invulnerable or dying
        if (this.timer0 > 0 && cGame.blinkPhase == 0) {
            // Trap groups 9 and 10 set timer0 to 1 in their last phase only to blink through this
            // test.
            return;
        }
        // Dying objects set sign to -1 after 2000 of their death timer, so the sprite blinks only
        // in the second half of death.
        if (this.hp <= 0 && this.sign < 0 && cGame.blinkPhase == 0) {
            return;
        }
        // Sprite index is grp + 10 for groups 0 to 12 and 28 for group 13; only groups 1, 6 and 7
        // draw a projectile.
        switch (this.grp) {
            case 0: // player
                cGame.drawSpriteAt(_gr, 10, _p, this.size, this.offset);
                return;
            case 1:
                cGame.drawSpriteAt(_gr, 11, _p, this.size, this.offset);
                if (this.projectile != null) {
                    Point2D shot = cGame.toScreen(this.projectile);
                    // The clip is reset to the full screen before the projectile is drawn, because
                    // the sprite draw may have narrowed it. The projectile is an 8-wide black disc
                    // with a white outline, centred on `projectile`.
                    _gr.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                    _gr.setColor(0x000000);
                    _gr.fillArc(shot.x - 4, shot.y - 4, 8, 8, 0, 360);
                    _gr.setColor(0xffffff);
                    _gr.drawArc(shot.x - 4, shot.y - 4, 8, 8, 0, 360);
                    return;
                }
                break;
            case 2:
                cGame.drawSpriteAt(_gr, 12, _p, this.size, this.offset);
                return;
            case 3:
                cGame.drawSpriteAt(_gr, 13, _p, this.size, this.offset);
                return;
            case 4:
                cGame.drawSpriteAt(_gr, 14, _p, this.size, this.offset);
                return;
            case 5:
                cGame.drawSpriteAt(_gr, 15, _p, this.size, this.offset);
                return;
            case 6:
                cGame.drawSpriteAt(_gr, 16, _p, this.size, this.offset);
                if (this.projectile != null) {
                    Point2D shot = cGame.toScreen(this.projectile);
                    // Same disc as the group 1 projectile: clip reset, then a black fill and a
                    // white outline 8 pixels across.
                    _gr.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                    _gr.setColor(0x000000);
                    _gr.fillArc(shot.x - 4, shot.y - 4, 8, 8, 0, 360);
                    _gr.setColor(0xffffff);
                    _gr.drawArc(shot.x - 4, shot.y - 4, 8, 8, 0, 360);
                    return;
                }
                break;
            case 7:
                cGame.drawSpriteAt(_gr, 17, _p, this.size, this.offset);
                if (this.projectile != null) {
                    Point2D shot = cGame.toScreen(this.projectile);
                    _gr.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                    _gr.setColor(0x000000);
                    _gr.fillArc(shot.x - 4, shot.y - 4, 8, 8, 0, 360);
                    _gr.setColor(0xffffff);
                    _gr.drawArc(shot.x - 4, shot.y - 4, 8, 8, 0, 360);
                    return;
                }
                break;
            case 8:
                cGame.drawSpriteAt(_gr, 18, _p, this.size, this.offset);
                return;
            case 9:
                cGame.drawSpriteAt(_gr, 19, _p, this.size, this.offset);
                return;
            case 10:
                cGame.drawSpriteAt(_gr, 20, _p, this.size, this.offset);
                return;
            case 11:
                cGame.drawSpriteAt(_gr, 21, _p, this.size, this.offset);
                return;
            case 12:
                cGame.drawSpriteAt(_gr, 22, _p, this.size, this.offset);
                return;
            case 13:
                cGame.drawSpriteAt(_gr, 28, _p, this.size, this.offset);
                break;
            default:
                break;
        }
    }

    // player states (in each pair the first faces left, the second right)
    // 0/1 idle, 2/3 walk, 4/5 jump, 6/7 fall, 8/9 attack, 10/11 climb onto a ledge,
    // 12/13 crouch, 14/15 crawl, 16/17 on a tile 6 (just entered / moving),
    // 18/19 hurt, 20 dead
    final void walkInit(byte _st) {
        // Each state's total animation time is divided by its frame count from cGame.frameCounts,
        // so every entry used here must be nonzero. An idle with 4 frames gets 125 per frame, an
        // attack with 4 gets 200.
        this.sign = 0;
        this.frame = 0;
        this.state = _st;
        this.frameCount = cGame.frameCounts[this.grp][this.state];

        switch (this.state) {
            case 0: // idle
            case 1:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 2: // walk
            case 3:
                this.frameDuration = 1000 / this.frameCount;
                return;
            case 4: // jump
            case 5:
                this.frameDuration = 1000 / this.frameCount;
                return;
            case 6: // fall
            case 7:
                this.airborne = true;
                this.frameDuration = 1000 / this.frameCount;
                return;
            case 8: // attack
            case 9:
                this.frameDuration = 800 / this.frameCount;
                return;
            case 10: // climb onto a ledge
            case 11:
                this.frameDuration = 700 / this.frameCount;
                return;
            case 12: // crouch
            case 13:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 14: // crawl
            case 15:
                this.frameDuration = 400 / this.frameCount;
                return;
            case 16: {
                // centre on the tile
                Point2D mapPos = cGame.world.toTile(this.pos.x, this.pos.y);
                // Column 2 gives x = 2 * 32 + 16 = 80, the middle of that column; only state 16
                // snaps, state 17 keeps x.
                this.pos.setPosition((mapPos.x * 32) + 16, this.pos.y);
                this.frameDuration = 500 / this.frameCount;
                return;
            }
            case 17:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 18: // hurt
            case 19:
                // playTrack(5, 1) runs on every entry into 18 or 19.
                cGame.playTrack(5, 1);
                this.frameDuration = 500 / this.frameCount;
                return;
            case 20: // dead
                // Reset so the dead state can count timer0 down from 0 into negative values.
                this.timer0 = 0;
                this.frameDuration = 1000 / this.frameCount;
                break;
            default:
                break;
        }
    }

    ///player input and state handling
    final void walkUpdate() {
        // Reads cGame.lastKey once per tick. Each state first applies pending dmg, moving to hurt
        // 18 or 19 by facing, then checks footing, then keys; most branches return right after
        // setState, so the new state acts from the next tick.
        int te = 0; // tile element
        int sw;
        // Damage arriving while timer0 is positive, including fall damage added on the previous
        // tick, is thrown away here.
        if (this.timer0 > 0) {
            this.timer0 -= (int) cGame.frameDelta;
            // no damage while invulnerable
            this.dmg = 0;
        }
        switch (this.state) {
            case 0: // idle
            case 1:
                if (this.dmg > 0) {
                    // hp is a byte reduced by the whole pending dmg; death is decided by the hurt
                    // state once its animation ends.
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 0) {
                        this.setState((byte) 18);
                    } else {
                        this.setState((byte) 19);
                    }
                    return;
                }

                // just landed on a tile 6
                if (this.dir > 0) {
                    // The flag is cleared before the tile test, so each landing on tile 6 is
                    // checked once; either way keys are ignored on this tick.
                    this.dir = -1;
                    if ((te = cGame.world.tileAt(this.pos.x, this.pos.y)) == 6) {
                        this.setState((byte) 16);
                    }
                    return;
                }

                // nothing below: fall
                if (this.moveStep((byte) 2, this.side, false, (byte) 5) == 0) {
                    // Probes side pixels down with the bottom corners and exec false; open space
                    // starts a fall facing the same way.
                    if (this.state == 0) {
                        this.setState((byte) 6);
                    } else {
                        this.setState((byte) 7);
                    }
                    return;
                }

                // The key for the other side only turns: in state 1 a left key gives state 0, and
                // only a left key in state 0 starts walking in state 2. Right mirrors this.
                switch (cGame.lastKey) {
                    case 1: { // up
                        if (this.state == 0) {
                            this.setState((byte) 4);
                        } else {
                            this.setState((byte) 5);
                        }
                        // Jumping while standing on tile 6 replaces the jump with state 16,
                        // leaving the jump state as prevState.
                        if ((te = cGame.world.tileAt(this.pos.x, this.pos.y)) == 6) {
                            this.setState((byte) 16);
                        }
                        break;
                    }
                    case 2: // left
                        if (this.state != 0) {
                            this.setState((byte) 0);
                            break;
                        }
                        this.setState((byte) 2);
                        break;
                    case 5: // right
                        if (this.state != 1) {
                            this.setState((byte) 1);
                            break;
                        }
                        this.setState((byte) 3);
                        break;
                    case 6: // down
                        if (this.state == 0) {
                            this.setState((byte) 12);
                            break;
                        }
                        this.setState((byte) 13);
                        break;
                    case 8: // fire
                        if (this.state == 0) {
                            this.setState((byte) 8);
                            break;
                        }
                        this.setState((byte) 9);
                        break;
                    default:
                        break;
                }
                return;

            case 2: // walk
            case 3:
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 2) {
                        this.setState((byte) 18);
                    } else {
                        this.setState((byte) 19);
                    }
                    return;
                }
                if (this.dir > 0) {
                    this.dir = -1;
                    if ((te = cGame.world.tileAt(this.pos.x, this.pos.y)) == 6) {
                        this.setState((byte) 16);
                    }
                    return;
                }
                if (this.moveStep((byte) 2, this.side, false, (byte) 5) == 0) {
                    if (this.state == 2) {
                        this.setState((byte) 6);
                    } else {
                        this.setState((byte) 7);
                    }
                    return;
                }
                // The opposite key stops the walk without turning, so reversing from walking left
                // takes three ticks of the right key: idle 0, turned idle 1, then walk 3. Keys
                // without a case here leave the walk state set but move nothing.
                switch (cGame.lastKey) {
                    case -10000:
                        if (this.state == 2) {
                            this.setState((byte) 0);
                            break;
                        }
                        this.setState((byte) 1);
                        break;
                    case 2: // left
                        if (this.state == 2) {
                            this.moveStep((byte) 4, this.side, true, (byte) 1);
                            break;
                        }
                        this.setState((byte) 1);
                        break;
                    case 5: // right
                        if (this.state == 3) {
                            this.moveStep((byte) 3, this.side, true, (byte) 2);
                            break;
                        }
                        this.setState((byte) 0);
                        break;
                    case 8: // fire
                        if (this.state == 2) {
                            this.setState((byte) 8);
                            break;
                        }
                        this.setState((byte) 9);
                        break;
                    default:
                        break;
                }
                return;

            case 4: // jump
            case 5:
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 4) {
                        this.setState((byte) 18);
                        return;
                    }
                    this.setState((byte) 19);
                    return;
                }

                // A ledge grab needs the side step of the arc to hit tile 1, the tile 32 to that
                // side at head height to be 0 or 6, and the tile one row lower to be 1. sw keeps
                // the last tile read, which feeds the tile 6 test below.
                if (this.state == 4) {
                    // wall ahead with free space above it: grab the ledge
                    if ((sw = this.moveStep((byte) 4,
                            (byte) (this.climbSteps[this.sign].x + this.climbBoost),
                            true, (byte) 0)) == 1
                            && ((sw = cGame.world.tileAt(this.pos.x - 32, this.pos.y - this.size.y)) == 0 || sw == 6)
                            && (sw = cGame.world.tileAt(this.pos.x - 32, this.pos.y - this.size.y + 32)) == 1) {
                        // target first holds the tile coordinates of the free cell, then that
                        // cell's centre x and a y side pixels above the top of the solid tile
                        // below it. For cell (3, 5) with side 4 this is (112, 188); the player is
                        // parked at x 128, the edge shared with its own column, until the climb
                        // animation ends.
                        this.target = new Point2D(cGame.world.toTile(
                                this.pos.x - 32, this.pos.y - this.size.y));
                        this.target.setPosition(
                                (target.x + 1) * 32 - 16,
                                (target.y + 1) * 32 - this.side);

                        this.pos.setPosition(
                                target.x + 16,
                                target.y + this.size.y / 2);
                        cGame.world.resetView = 1;

                        this.setState((byte) 10);
                        return;
                    }
                    // In the second half of the arc (sign 3 or more, half of 7 rounded down) a
                    // tile 6 met by the side step or the ledge tests switches to state 16.
                    if (sw == 6 && this.sign >= (this.climbSteps.length >> 1)) {
                        this.setState((byte) 16);
                        return;
                    }
                } else {
                    if ((sw = this.moveStep((byte) 3,
                            (byte) (this.climbSteps[this.sign].x + this.climbBoost),
                            true, (byte) 0)) == 1
                            && ((sw = cGame.world.tileAt(this.pos.x + 32, this.pos.y - this.size.y)) == 0 || sw == 6)
                            && (sw = cGame.world.tileAt(this.pos.x + 32, this.pos.y - this.size.y + 32)) == 1) {
                        // Right-hand ledge: target.x * 32 + 16 is the same cell centre the left
                        // formula gives, and the player is parked 16 to its left, on the cell's
                        // left edge.
                        this.target = new Point2D(cGame.world.toTile(
                                this.pos.x + 32, this.pos.y - this.size.y));
                        this.target.setPosition(
                                (target.x) * 32 + 16,
                                (target.y + 1) * 32 - this.side);

                        this.pos.setPosition(target.x - 16, target.y + this.size.y / 2);
                        cGame.world.resetView = 1;
                        this.setState((byte) 11);
                        return;
                    }
                    if (sw == 6 && this.sign >= (this.climbSteps.length >> 1)) {
                        this.setState((byte) 16);
                        return;
                    }
                }

                // The vertical step uses the bottom-corner mask 5, and applyGravity still pulls
                // down by side after walkUpdate, so with side 4 the first three steps rise at most
                // 12 - 4 = 8 each.
                this.moveStep((byte) 1,
                        (byte) (this.climbSteps[this.sign].y + this.climbBoost), true, (byte) 5);

                // sign indexes climbSteps, so the arc lasts seven ticks unless a ledge, tile 6 or
                // damage ends it first; climbBoost adds to both axes of every step.
                this.sign++;
                // jump arc finished
                if (this.sign >= this.climbSteps.length) {
                    this.sign = 0;
                    if (this.state == 4) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                break;

            case 6: // fall
            case 7:
                // sign counts ticks spent falling; together with the gravity step after
                // walkUpdate, a falling player drops up to 2 * side per tick.
                this.sign++;
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 6) {
                        this.setState((byte) 18);
                        return;
                    }
                    this.setState((byte) 19);
                    return;
                }
                // landed
                if (this.moveStep((byte) 2, this.side, true, (byte) 5) != 0) {
                    // fall damage after a long fall
                    if (this.sign > 10) {
                        // sign 11 to 14 adds 1, 15 to 19 adds 2, 20 to 24 adds 3: sign 23 gives
                        // (23 - 10) / 5 + 1 = 3. The damage is applied by the next state's dmg
                        // check.
                        this.dmg += (this.sign - 10) / 5 + 1;
                    }
                    if (this.state == 6) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                break;

            case 8: // attack
            case 9:
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 8) {
                        this.setState((byte) 18);
                        return;
                    }
                    this.setState((byte) 19);
                    return;
                }

                // hitting frame
                if (this.frame == 1) {
                    // sign counts ticks on the hitting frame; only the first of them lunges side +
                    // 2 toward the facing side.
                    this.sign++;
                    if (this.sign == 1) {
                        // lunge forward
                        if (this.state == 8) {
                            this.moveStep((byte) 4,
                                    (byte) (this.side + 2), true, (byte) 1);
                        } else {
                            this.moveStep((byte) 3,
                                    (byte) (this.side + 2), true, (byte) 2);
                        }
                    }

                    // A lunge that leaves a blocking tile on the facing edge of the box (mask 1
                    // left, 2 right) cancels the attack back to the state before it.
                    sw = this.state;
                    if (sw == 8) {
                        // blocked: go back to the previous state
                        if ((te = this.probeTile(this.pos, (byte) 1)) != 0 && te != 6) {
                            this.setState(this.prevState);
                        }
                    } else if ((te = this.probeTile(this.pos, (byte) 2)) != 0 && te != 6) {
                        this.setState(this.prevState);
                    }

                    // Any object with hp above 0, active this tick and timer0 at or below 0 can be
                    // hit. dmg is overwritten with hitDamage rather than added, so several ticks
                    // on frame 1 do not stack; traps never qualify because trapInit sets their hp
                    // to 0.
                    for (int i1 = 0; i1 < cGame.objects.length; i1++) {
                        cObject u;
                        if ((u = cGame.objects[i1]) != null && u.hp > 0 && u.active) {
                            if (this.state == 8) {
                                // Probes sit on the front edge of the player's box at mid-height
                                // and one pixel above the feet, inside the victim's strict box.
                                if ((u.collideWithXY(
                                        this.pos.x - (this.size.x >> 1),
                                        this.pos.y - (this.size.y >> 1))
                                        || u.collideWithXY(
                                                this.pos.x - (this.size.x >> 1),
                                                this.pos.y - 1))
                                        && u.timer0 <= 0) {
                                    u.dmg = this.hitDamage;
                                }
                            } else if ((u.collideWithXY(
                                    this.pos.x + (this.size.x >> 1),
                                    this.pos.y - (this.size.y >> 1))
                                    || u.collideWithXY(
                                            this.pos.x + (this.size.x
                                                    >> 1), this.pos.y - 1))
                                    && u.timer0 <= 0) {
                                u.dmg = this.hitDamage;
                            }
                        }
                    }
                }

                // The attack ends on the first tick animDone reads 1, returning to idle with the
                // same facing.
                if (this.animDone == 1) {
                    if (this.state == 8) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                break;

            case 10: // climb onto a ledge
            case 11:
                // Nothing moves during the climb; when the animation wraps the player is placed at
                // the target computed at the grab.
                if (this.animDone == 1) {
                    cGame.world.resetView = 1;
                    this.pos.setPosition(this.target);
                    if (this.state == 10) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                break;

            case 12: // crouch
            case 13:
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 12) {
                        this.setState((byte) 18);
                        return;
                    }
                    this.setState((byte) 19);
                    return;
                }
                if (this.moveStep((byte) 2, this.side, false, (byte) 5) == 0) {
                    if (this.state == 12) {
                        this.setState((byte) 6);
                        return;
                    }
                    this.setState((byte) 7);
                    return;
                }

                switch (cGame.lastKey) {
                    case 1: { // up: stand up
                        // setState has already loaded frame 0's size for the standing state, so
                        // the six-point probe below tests the taller box at the current pos and
                        // falls back to the crouch when it does not fit.
                        if (this.state == 12) {
                            this.setState((byte) 0);
                        } else {
                            this.setState((byte) 1);
                        }
                        // no room to stand: stay down
                        if ((te = this.probeTile(this.pos, (byte) 0)) != 0 && te != 6) {
                            this.setState(this.prevState);
                        }
                        break;
                    }
                    case 2: // left
                        if (this.state != 12) {
                            this.setState((byte) 12);
                            break;
                        }
                        this.setState((byte) 14);
                        break;
                    case 5: // right
                        if (this.state != 13) {
                            this.setState((byte) 13);
                            break;
                        }
                        this.setState((byte) 15);
                        break;
                    case 8: { // fire
                        if (this.state == 12) {
                            this.setState((byte) 8);
                        } else {
                            this.setState((byte) 9);
                        }
                        // Attacking from a crouch uses the same fit test with the attack state's
                        // first frame box.
                        if ((te = this.probeTile(this.pos, (byte) 0)) != 0 && te != 6) {
                            this.setState(this.prevState);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 14: // crawl
            case 15:
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (this.state == 14) {
                        this.setState((byte) 18);
                        return;
                    }
                    this.setState((byte) 19);
                    return;
                }
                if (this.moveStep((byte) 2, this.side, false, (byte) 5) == 0) {
                    if (this.state == 14) {
                        this.setState((byte) 6);
                        return;
                    }
                    this.setState((byte) 7);
                    return;
                }

                // As with walking, the opposite key stops the crawl without turning, and -10000
                // returns to the crouch with the same facing.
                switch (cGame.lastKey) {
                    case -10000:
                        if (this.state == 14) {
                            this.setState((byte) 12);
                            break;
                        }
                        this.setState((byte) 13);
                        break;
                    case 2: // left
                        if (this.state == 14) {
                            this.moveStep((byte) 4, this.side, true, (byte) 1);
                            break;
                        }
                        this.setState((byte) 13);
                        break;
                    case 5: // right
                        if (this.state == 15) {
                            this.moveStep((byte) 3, this.side, true, (byte) 2);
                            break;
                        }
                        this.setState((byte) 12);
                        break;
                    default:
                        break;
                }
                return;

            case 16: // on a tile 6
            case 17:
                // sign counts ticks in 16 and 17; on the second tick of an entry into 16 that did
                // not come from 17, world.resetView is set to 1.
                this.sign++;
                if (this.sign == 2 && this.state == 16 && this.prevState != 17) {
                    cGame.world.resetView = 1;
                }

                // Damage here always leads to hurt state 18, whatever the facing.
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    this.setState((byte) 18);
                    return;
                }
                switch (cGame.lastKey) {
                    case -10000:
                        if (this.state == 17) {
                            this.setState((byte) 16);
                        }
                        break;
                    case 1: { // up
                        if (this.state == 16) {
                            this.setState((byte) 17);
                        }
                        // Up moves side with the top-corner mask 3 and, when that found tile 0,
                        // another side with all six probes, so one tick covers up to 2 * side; a
                        // result of 6 allows only the first step.
                        if ((sw = this.moveStep((byte) 1, this.side, true, (byte) 3)) == 0) {
                            this.moveStep((byte) 1, this.side, true, (byte) 0);
                        }
                        break;
                    }
                    case 2: // left
                        // Left and right leave the tile by starting a jump, whose arc runs from
                        // climbSteps[0].
                        this.setState((byte) 4);
                        break;
                    case 5: // right
                        this.setState((byte) 5);
                        break;
                    case 6: { // down
                        if (this.state == 16) {
                            this.setState((byte) 17);
                        }
                        // Down moves side with mask 4; once the tile reached is 0 the player goes
                        // to idle and gravity applies again.
                        if ((sw = this.moveStep((byte) 2, this.side, true, (byte) 4)) == 0) {
                            this.setState((byte) 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;

            case 18: // hurt
            case 19:
                // knockback
                if (this.sign == 0) {
                    // On the first hurt tick the player is pushed 2 * side away from the facing:
                    // state 18, facing left, moves right.
                    if (this.state == 18) {
                        this.moveStep((byte) 3,
                                (byte) (2 * this.side), true, (byte) 2);
                    } else {
                        this.moveStep((byte) 4,
                                (byte) (2 * this.side), true, (byte) 1);
                    }
                }
                this.sign++;
                // Refreshed on every hurt tick, so the 5000 of invulnerability counts from the end
                // of the hurt animation.
                this.timer0 = 5000;
                if (this.animDone == 1) {
                    if (this.hp <= 0) {
                        this.setState((byte) 20);
                        return;
                    }
                    if (this.state == 18) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                break;

            case 20: // dead
                this.timer0 -= (int) cGame.frameDelta;
                //blink, then disappear
                if (Math.abs(this.timer0) > 2000) {
                    // The dead timer runs from 0 into negative values: beyond 2000 in size sign
                    // becomes -1 and draw blinks the sprite, beyond 4000 state -1 drops the player
                    // from update and draw.
                    this.sign = -1;
                } else {
                    this.sign = 1;
                }
                if (Math.abs(this.timer0) > 4000) {
                    this.state = -1;
                }
                break;
            default:
                break;
        }
    }

    // walking enemy states (in each pair the first faces left, the second right)
    // 0/1 patrol, 2/3 chase, 4/5 attack, 6/7 hurt, 8 dead
    final void hopInit(byte _state) {
        // Same rule as walkInit: each state's total time divided by its frame count, which must be
        // nonzero.
        this.sign = 0;
        this.frame = 0;
        this.state = _state;
        this.frameCount = cGame.frameCounts[this.grp][this.state];

        switch (this.state) {
            case 0: // patrol
            case 1:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 2: // chase
            case 3:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 4: // attack
            case 5:
                this.frameDuration = 1000 / this.frameCount;
                return;
            case 6: // hurt
            case 7:
                // Hurt calls playTrack with 8 for groups 3 and 4 and with 6 for the others.
                switch (this.grp) {
                    case 3:
                    case 4:
                        cGame.playTrack(8, 1);
                        break;
                    default:
                        cGame.playTrack(6, 1);
                        break;
                }
                this.frameDuration = 1500 / this.frameCount;
                return;
            case 8: // dead
                // Reset so the dead state counts timer0 down from 0.
                this.timer0 = 0;
                this.frameDuration = 1500 / this.frameCount;
                break;
            default:
                break;
        }
    }

    final void hopUpdate() {
        // As for the player, damage landing while timer0 is positive is discarded.
        if (this.timer0 > 0) {
            this.timer0 -= (int) cGame.frameDelta;
            this.dmg = 0;
        }

        // projectile
        if (this.projectile != null) {
            // The shot moves 16 before its hit test; since it also moved 16 when spawned, its
            // first test is 32 ahead of the firing point.
            this.projectile.move(this.dir, 16);
            if (cGame.player.touches(this.projectile)) {
                // An invulnerable player lets the shot pass: it adds no damage, is not removed and
                // flies on until a blocking tile. This damage adds to dmg, while melee hits
                // overwrite it.
                if (cGame.player.timer0 <= 0) {
                    cGame.player.dmg += this.hitDamage;
                    this.projectile = null;
                }
            } else {
                byte te;
                // Tiles 0 and 6 let the shot fly on; any other tile removes it.
                if ((te = (byte) cGame.world.tileAt(
                        this.projectile.x, this.projectile.y)) != 0 && te != 6) {
                    this.projectile = null;
                }
            }
        }

        switch (this.state) {
            case 0: // patrol
            case 1: {
                // The hurt state follows the player's state: 8, attacking to the left, gives 7
                // with knockback left; anything else gives 6 with knockback right.
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 7);
                        return;
                    }
                    this.setState((byte) 6);
                    return;
                }

                Point2D pPos = this.waypoints[this.waypointIndex];
                byte fGot;
                // state is written directly, so the animation is not restarted and size and offset
                // follow the new facing at the next frame change. A direction other than 3 or 4
                // neither turns nor moves.
                switch (fGot = Point2D.directionTo(this.pos, pPos)) {
                    case 3: {
                        this.state = 1;
                        this.moveStep(fGot, this.side, true, (byte) 2);
                        break;
                    }
                    case 4: {
                        this.state = 0;
                        this.moveStep(fGot, this.side, true, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }

                // patrol point reached: head for the next one
                if (Math.abs(this.pos.x - pPos.x) < this.side << 1) {
                    // Only x is compared: with side 2 the waypoint counts as reached once the x
                    // gap is below 4.
                    this.waypointIndex++;
                    if (this.waypointIndex >= this.waypoints.length) {
                        this.waypointIndex = 0;
                    }
                }

                // The player must come within 48 of a look point stepped out along the direction
                // just taken; groups 1 to 4 all map facing 0 to chase 2 and facing 1 to chase 3.
                if (this.lookToward(cGame.player.pos, fGot, this.sign2)) {
                    switch (this.grp) {
                        case 1:
                            if (this.state == 0) {
                                this.setState((byte) 2);
                                break;
                            }
                            this.setState((byte) 3);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            if (this.state == 0) {
                                this.setState((byte) 2);
                                break;
                            }
                            this.setState((byte) 3);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 2: // chase
            case 3: {
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 7);
                        return;
                    }
                    this.setState((byte) 6);
                    return;
                }

                // group 1 shoots as soon as its last projectile is gone
                if (this.grp == 1) {
                    // Group 1 never walks while chasing: with no shot in flight it attacks at
                    // once, otherwise it waits here without checking sight.
                    if (this.projectile == null) {
                        if (this.state == 2) {
                            this.setState((byte) 4);
                            return;
                        }
                        this.setState((byte) 5);
                        return;
                    }
                    break;
                }
                // Saved so the step toward the player can be undone.
                Point2D pBackup = new Point2D(this.pos);
                byte fGot;
                switch (fGot = Point2D.directionTo(this.pos, cGame.player.pos)) {
                    case 3: {
                        this.state = 3;
                        this.moveStep(fGot, this.side, true, (byte) 2);
                        break;
                    }
                    case 4: {
                        this.state = 2;
                        this.moveStep(fGot, this.side, true, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }
                // do not walk off a ledge
                if (this.moveStep((byte) 2, (byte) 16, false, (byte) 5) == 0) {
                    // When nothing blocks 16 below the bottom corners after the step, the step is
                    // undone, so the enemy stops at a drop but keeps the new facing.
                    this.pos.setPosition(pBackup);
                }
                // player out of sight
                if (!this.lookToward(cGame.player.pos, fGot, this.sign2)) {
                    // Sight is tested after moving, along the direction just taken.
                    if (this.state == 2) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                // close enough to attack
                if (this.pos.manhattanDistance(cGame.player.pos.x, cGame.player.pos.y) < this.size.x) {
                    // Attacks once the distance to the player drops below its own current frame
                    // width.
                    if (this.state == 2) {
                        this.setState((byte) 4);
                        return;
                    }
                    this.setState((byte) 5);
                    return;
                }
                break;
            }
            case 4: // attack
            case 5: {
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 7);
                        return;
                    }
                    this.setState((byte) 6);
                    return;
                }
                int dd;
                // dd turns the facing into a move direction: 4 for state 4, 3 for state 5.
                if (this.state == 4) {
                    dd = 4;
                } else {
                    dd = 3;
                }
                if (!this.lookToward(cGame.player.pos, (byte) dd, this.sign2)) {
                    if (this.state == 4) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                switch (this.grp) {
                    case 1:
                        // fire a projectile
                        if (this.projectile == null && this.frame == 1) {
                            // Shots spawn 30 above pos and one 16 step ahead, only on frame 1 and
                            // only after the previous shot is gone.
                            this.projectile = new Point2D(this.pos.x, this.pos.y - 30);
                            if (this.state == 4) {
                                this.dir = 4;
                            } else {
                                this.dir = 3;
                            }
                            this.projectile.move(this.dir, 16);
                        }
                        // Group 1 goes back to chase, which attacks again as soon as the shot is
                        // gone.
                        if (this.animDone == 1) {
                            if (this.state == 4) {
                                this.setState((byte) 2);
                                break;
                            }
                            this.setState((byte) 3);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // melee hit
                        if (this.frame == 1) {
                            // Melee probes the front edge at mid-height and 3 above the feet, only
                            // on frame 1; like the player's attack, dmg is overwritten.
                            if (this.state == 4) {
                                if ((cGame.player.collideWithXY(
                                        this.pos.x - (this.size.x >> 1),
                                        this.pos.y - (this.size.y >> 1))
                                        || cGame.player.collideWithXY(
                                                this.pos.x - (this.size.x >> 1),
                                                this.pos.y - 3))
                                        && cGame.player.timer0 <= 0) {
                                    cGame.player.dmg = this.hitDamage;
                                }
                            } else if ((cGame.player.collideWithXY(
                                    this.pos.x + (this.size.x >> 1),
                                    this.pos.y - (this.size.y >> 1))
                                    || cGame.player.collideWithXY(
                                            this.pos.x + (this.size.x
                                                    >> 1), this.pos.y - 3))
                                    && cGame.player.timer0 <= 0) {
                                cGame.player.dmg = this.hitDamage;
                            }
                        }
                        // Melee groups return to patrol, not chase, after each attack; sight
                        // decides again from there.
                        if (this.animDone == 1) {
                            if (this.state == 4) {
                                this.setState((byte) 0);
                                break;
                            }
                            this.setState((byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 6: // hurt
            case 7:
                // knockback
                if (this.sign == 0) {
                    // Knockback is 4 * side away from the facing on the first hurt tick; timer0 is
                    // set to 2000 on every tick, so the cooldown starts when the hurt animation
                    // ends.
                    if (this.state == 6) {
                        this.moveStep((byte) 3,
                                (byte) (this.side << 2), true, (byte) 2);
                    } else {
                        this.moveStep((byte) 4,
                                (byte) (this.side << 2), true, (byte) 1);
                    }
                }
                this.sign++;
                this.timer0 = 2000;
                if (this.animDone == 1) {
                    // Death is decided only here, from hp, after the hurt animation.
                    if (this.hp <= 0) {
                        this.setState((byte) 8);
                        return;
                    }
                    if (this.state == 6) {
                        this.setState((byte) 0);
                        return;
                    }
                    this.setState((byte) 1);
                    return;
                }
                break;
            case 8: // dead
                this.timer0 -= (int) cGame.frameDelta;
                //blink, then disappear
                if (Math.abs(this.timer0) > 2000) {
                    this.sign = -1;
                } else {
                    this.sign = 1;
                }
                // Score rises by 100 on the tick the enemy is removed, 4000 into its death timer.
                if (Math.abs(this.timer0) > 4000) {
                    this.state = -1;
                    cGame.score += 100;
                }
                break;
            default:
                break;
        }
    }

    // trap and pickup states: 0 waiting for the player, 1 triggered
    final void trapInit(byte _state) {
        // Every state change resets the elapsed time and hp; hp 0 keeps traps out of the player's
        // attack loop.
        this.sign2 = 0;
        this.hp = 0;
        this.sign = 0;
        this.frame = 0;
        this.state = _state;
        this.frameCount = cGame.frameCounts[this.grp][this.state];
        switch (this.state) {
            case 0: // waiting
                // Groups 8, 9, 10 and 13 leave the triggered state when its animation first wraps,
                // so these totals (500 default, 10000, 20000, 6000) set how long they last.
                this.frameDuration = 2000 / this.frameCount;
                return;
            case 1: // triggered
                switch (this.grp) {
                    case 9:
                        this.frameDuration = 10000 / this.frameCount;
                        return;
                    case 10:
                        this.frameDuration = 20000 / this.frameCount;
                        return;
                    case 12:
                        this.frameDuration = 500 / this.frameCount;
                        return;
                    case 13:
                        this.frameDuration = 6000 / this.frameCount;
                        return;
                    default:
                        this.frameDuration = 500 / this.frameCount;
                        return;
                }
            default:
                break;
        }
    }

    final void trapUpdate() {
        switch (this.state) {
            // State 0 waits for a trigger, mostly the player's distance to pos falling within
            // size.x.
            case 0:
                switch (this.grp) {
                    case 8: // restores one health point, up to 3
                        if (cGame.player.pos.manhattanDistance(this.pos.x, this.pos.y) <= this.size.x) {
                            // Health goes up by one, capped at 3, and the pickup switches to state
                            // 1 so it heals only once.
                            cGame.player.hp++;
                            if (cGame.player.hp > 3) {
                                cGame.player.hp = 3;
                            }
                            this.setState((byte) 1);
                        }
                        break;
                    case 9:
                        if (cGame.player.pos.manhattanDistance(this.pos.x, this.pos.y) <= this.size.x) {
                            this.setState((byte) 1);
                        }
                        break;
                    case 10:
                        if (cGame.player.pos.manhattanDistance(
                                this.pos.x, this.pos.y) <= this.size.x) {
                            this.setState((byte) 1);
                        }
                        break;
                    case 11: // hurts on contact
                        if (cGame.player.pos.manhattanDistance(this.pos.x, this.pos.y) <= this.size.x
                                && cGame.player.timer0 <= 0) {
                            // Group 11 never changes state and hurts on every tick of contact once
                            // the player's timer0 has run out.
                            cGame.player.dmg = this.hitDamage;
                        }
                        break;
                    case 12:
                        // Group 12 cycles by itself: one state-0 loop harmless, then state 1,
                        // where contact hurts, until that loop ends.
                        if (this.animDone == 1) {
                            this.setState((byte) 1);
                        }
                        break;
                    case 13:
                        if (cGame.player.pos.manhattanDistance(
                                this.pos.x, this.pos.y) <= 4 * (this.size.x / 5)) {
                            // Triggers within four fifths of its width, dividing first: a width of
                            // 22 gives 4 * 4 = 16.
                            this.setState((byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (this.grp) {
                    case 8: // fly away and vanish
                        // Moves 32 per tick along direction 6 until its triggered animation wraps,
                        // then state -1 removes it.
                        this.pos.move((byte) 6, 32);
                        if (this.animDone == 1) {
                            this.state = -1;
                            return;
                        }
                        break;
                    case 9: // follows the player and keeps them invulnerable for a while
                        // sign2 adds up frameDelta since triggering, and the player's timer0 is
                        // held at 5000 each tick, keeping damage off. Below 6000 the pickup
                        // follows the player, left by its own width and above the player's
                        // mid-height; from 6000 to 9000 it also blinks through timer0 1; after
                        // that both timers are cleared and it moves off along direction 5.
                        this.sign2 += (int) cGame.frameDelta;
                        cGame.player.timer0 = 5000;
                        if (this.sign2 < 6000) {
                            this.pos.setPosition(cGame.player.pos.x - this.size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + this.size.y));
                        } else if (this.sign2 < 9000) {
                            this.timer0 = 1;
                            this.pos.setPosition(cGame.player.pos.x - this.size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + this.size.y));
                        } else {
                            this.timer0 = 0;
                            cGame.player.timer0 = 0;
                            this.pos.move((byte) 5, 32);
                        }
                        if (this.animDone == 1) {
                            // Removal clears the player's timer0 as well, ending the protection at
                            // once.
                            cGame.player.timer0 = 0;
                            this.state = -1;
                            return;
                        }
                        break;
                    case 10: // follows the player and raises the jump for a while
                        this.sign2 += (int) cGame.frameDelta;
                        // Same timing as group 9 with limits 16000 and 19000, placed on the
                        // player's right, and climbBoost 4 instead of invulnerability: every jump
                        // step gains 4 on both axes until the boost is cleared.
                        cGame.player.climbBoost = 4;
                        if (this.sign2 < 16000) {
                            this.pos.setPosition(cGame.player.pos.x + this.size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + this.size.y));
                        } else if (this.sign2 < 19000) {
                            this.timer0 = 1;
                            this.pos.setPosition(cGame.player.pos.x + this.size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + this.size.y));
                        } else {
                            this.timer0 = 0;
                            cGame.player.climbBoost = 0;
                            this.pos.move((byte) 1, 32);
                        }
                        if (this.animDone == 1) {
                            cGame.player.climbBoost = 0;
                            this.state = -1;
                            return;
                        }
                        break;
                    case 11:
                        return;
                    case 12: // hurts on contact while active
                        // Contact hurts only in state 1; the trap returns to waiting when its
                        // active loop ends.
                        if (cGame.player.pos.manhattanDistance(this.pos.x, this.pos.y) <= this.size.x
                                && cGame.player.timer0 <= 0) {
                            cGame.player.dmg = this.hitDamage;
                        }
                        if (this.animDone == 1) {
                            this.setState((byte) 0);
                            return;
                        }
                        break;
                    case 13: // rises away after a while
                        // Rises 32 per tick once more than 5000 has passed and is removed when its
                        // 6000 animation wraps.
                        this.sign2 += (int) cGame.frameDelta;
                        if (this.sign2 > 5000) {
                            this.pos.move((byte) 1, 32);
                        }
                        if (this.animDone == 1) {
                            this.state = -1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // heavy enemy states (in each pair the first faces left, the second right)
    // 0 wait, 1/2 patrol, 3/4 charge, 5/6 melee attack, 7/8 shoot,
    // 9/10 stunned, 11/12 hurt, 13 dead
    final void shootInit(byte _state) {
        // Same per-frame duration rule as the other inits; frame counts must be nonzero.
        this.sign = 0;
        this.frame = 0;
        this.state = _state;
        this.frameCount = cGame.frameCounts[this.grp][this.state];

        switch (this.state) {
            case 0: // wait
                this.frameDuration = 500 / this.frameCount;
                return;
            case 1: // patrol
            case 2:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 3: // charge
            case 4:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 5: // melee attack
            case 6:
                // Melee lasts 1200 in total for group 6 and 900 for group 7.
                if (this.grp == 6) {
                    this.frameDuration = 1200 / this.frameCount;
                    return;
                }
                this.frameDuration = 900 / this.frameCount;
                return;
            case 7: // shoot
            case 8:
                this.frameDuration = 800 / this.frameCount;
                return;
            case 9: // stunned
            case 10:
                this.frameDuration = 500 / this.frameCount;
                return;
            case 11: // hurt
            case 12:
                if (this.grp == 7) {
                    // Hurt calls playTrack with 7 for group 7 and with 6 otherwise.
                    cGame.playTrack(7, 1);
                } else {
                    cGame.playTrack(6, 1);
                }
                this.frameDuration = 1500 / this.frameCount;
                return;
            case 13: // dead
                this.timer0 = 0;
                this.frameDuration = 1500 / this.frameCount;
                break;
            default:
                break;
        }
    }

    final void shootUpdate() {
        // Heavy enemies lose hp only in the wait state 0; each other state that reads dmg turns a
        // hit into a stun and clears it.
        if (this.timer0 > 0) {
            this.timer0 -= (int) cGame.frameDelta;
            this.dmg = 0;
        }

        // projectile
        if (this.projectile != null) {
            this.projectile.move(this.dir, 16);
            if (cGame.player.touches(this.projectile)) {
                if (cGame.player.timer0 <= 0) {
                    cGame.player.dmg += this.hitDamage;
                    this.projectile = null;
                }
            } else if (cGame.world.tileAt(this.projectile.x,
                    this.projectile.y) != 0) {
                // Unlike the walking enemies' shots, any nonzero tile, tile 6 included, stops this
                // one.
                this.projectile = null;
            }
        }

        switch (this.state) {
            case 0: // wait
                // The hurt state follows the player's state: 8 gives 11 with knockback left,
                // anything else 12 with knockback right.
                if (this.dmg > 0) {
                    this.hp -= this.dmg;
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 11);
                        return;
                    }
                    this.setState((byte) 12);
                    return;
                }
                // start patrolling after ten animation loops
                if (this.animDone == 1) {
                    this.sign++;
                    // sign * 500 >= 5000 is the same as sign >= 10, counted on ticks where
                    // animDone reads 1.
                    if (this.sign * 500 >= 5000) {
                        this.setState((byte) 1);
                        return;
                    }
                }
                break;
            case 1: // patrol
            case 2: {
                // hits only stun in this state
                if (this.dmg > 0) {
                    // Stun direction follows the player's state: 8 gives 10, others 9; stunned 9
                    // resumes patrol in 1 and 10 in 2.
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 10);
                        return;
                    }
                    this.setState((byte) 9);
                    return;
                }

                Point2D pPos = this.waypoints[this.waypointIndex];
                byte fGot;
                // Here right gives state 2 and left state 1, written directly without restarting
                // the animation.
                switch (fGot = Point2D.directionTo(this.pos, pPos)) {
                    case 3: {
                        this.state = 2;
                        this.moveStep(fGot, this.side, true, (byte) 2);
                        break;
                    }
                    case 4: {
                        this.state = 1;
                        this.moveStep(fGot, this.side, true, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }
                if (Math.abs(this.pos.x - pPos.x) < this.side << 1) {
                    this.waypointIndex++;
                    if (this.waypointIndex >= this.waypoints.length) {
                        this.waypointIndex = 0;
                    }
                }

                if (this.animDone == 1) {
                    this.sign++;
                    // after ten loops, attack a player who is far enough away
                    if (this.sign * 500 >= 5000
                            && this.pos.manhattanDistance(
                                    cGame.player.pos.x, cGame.player.pos.y)
                            > this.size.x * 3) {
                        // target copies the player's position at the decision, so the charge aims
                        // where the player stood; the decision needs the player more than three
                        // frame widths away.
                        this.target = new Point2D(cGame.player.pos);
                        byte toTarget = Point2D.directionTo(this.pos, this.target);
                        // `chargeTurn` flips on every attack decision. Until `options[1]` is set,
                        // charge and shot strictly alternate. After that, `randomInt(10)` above 3
                        // means a charge. If the result ranges over 0 to 9, that is 6 in 10.
                        this.chargeTurn = !this.chargeTurn;
                        if (!cGame.options[1]) {
                            // alternate between charge and shot
                            if (this.chargeTurn) {
                                if (toTarget == 4) {
                                    this.setState((byte) 3);
                                    return;
                                }
                                this.setState((byte) 4);
                                return;
                            }
                            if (toTarget == 4) {
                                this.setState((byte) 7);
                                return;
                            }
                            this.setState((byte) 8);
                            return;
                        }
                        // pick charge or shot at random
                        int r = cGame.randomInt(10);
                        if (r > 3) {
                            if (toTarget == 4) {
                                this.setState((byte) 3);
                                return;
                            }
                            this.setState((byte) 4);
                            return;
                        }
                        if (toTarget == 4) {
                            this.setState((byte) 7);
                            return;
                        }
                        this.setState((byte) 8);
                        return;
                    }
                }
                break;
            }
            case 3: // charge
            case 4: {
                if (this.dmg > 0) {
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 10);
                        return;
                    }
                    this.setState((byte) 9);
                    return;
                }
                byte fGot;
                // Charges move 2 * side toward the saved target, rewriting the facing directly.
                switch (fGot = Point2D.directionTo(this.pos, this.target)) {
                    case 3: {
                        this.state = 4;
                        this.moveStep(fGot,
                                (byte) (this.side << 1), true, (byte) 2);
                        break;
                    }
                    case 4: {
                        this.state = 3;
                        this.moveStep(fGot,
                                (byte) (this.side << 1), true, (byte) 1);
                        break;
                    }
                    default:
                        break;
                }
                // target point or player reached: attack
                if (this.grp == 7) {
                    // Group 7 stops charging within 3 * size.x of the target or the player; group
                    // 6 needs the target within size.x or the player within size.x + 4.
                    if ((this.pos.manhattanDistance(
                            this.target.x, this.target.y) < this.size.x * 3
                            || this.pos.manhattanDistance(cGame.player.pos.x,
                                    cGame.player.pos.y) < this.size.x * 3)) {
                        if (this.state == 3) {
                            this.setState((byte) 5);
                            return;
                        }
                        this.setState((byte) 6);
                        return;
                    }
                    break;
                }
                if ((this.pos.manhattanDistance(
                        this.target.x, this.target.y) < this.size.x
                        || this.pos.manhattanDistance(
                                cGame.player.pos.x, cGame.player.pos.y) < this.size.x + 4)) {
                    if (this.state == 3) {
                        this.setState((byte) 5);
                        return;
                    }
                    this.setState((byte) 6);
                    return;
                }
                break;
            }
            case 5: // melee attack
            case 6:
                // sign counts every melee tick.
                this.sign++;
                if (this.dmg > 0) {
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 10);
                        return;
                    }
                    this.setState((byte) 9);
                    return;
                }

                // hitting frame
                if (this.frame == 1 && this.grp == 6 || this.frame == 2 && this.grp == 7) {
                    // group 7 lunges once per attack
                    if (this.frame == 2 && this.grp == 7 && this.sign > 0) {
                        // sign -120 keeps sign from exceeding 0 again for 120 more ticks, so the
                        // lunge runs once per attack even when frame 2 lasts several ticks. It
                        // moves 2 * side with the centre-only mask 6.
                        this.sign = -120;
                        if (this.state == 5) {
                            this.moveStep((byte) 4,
                                    (byte) (this.side << 1), true, (byte) 6);
                        } else {
                            this.moveStep((byte) 3,
                                    (byte) (this.side << 1), true, (byte) 6);
                        }
                    }
                    // Same front-edge probes as the walking enemies' melee; dmg is overwritten,
                    // and only when the player's timer0 is at or below 0.
                    if (this.state == 5) {
                        if ((cGame.player.collideWithXY(
                                this.pos.x - (this.size.x >> 1),
                                this.pos.y - (this.size.y >> 1))
                                || cGame.player.collideWithXY(
                                        this.pos.x - (this.size.x >> 1),
                                        this.pos.y - 3))
                                && cGame.player.timer0 <= 0) {
                            cGame.player.dmg = this.hitDamage;
                        }
                    } else if ((cGame.player.collideWithXY(
                            this.pos.x + (this.size.x >> 1),
                            this.pos.y - (this.size.y >> 1))
                            || cGame.player.collideWithXY(
                                    this.pos.x + (this.size.x
                                            >> 1), this.pos.y - 3))
                            && cGame.player.timer0 <= 0) {
                        cGame.player.dmg = this.hitDamage;
                    }
                }
                // Every melee ends in the wait state 0, which counts its loops again before
                // patrolling.
                if (this.animDone == 1) {
                    this.setState((byte) 0);
                    return;
                }
                break;
            case 7: // shoot
            case 8:
                if (this.dmg > 0) {
                    this.dmg = 0;
                    if (cGame.player.state == 8) {
                        this.setState((byte) 10);
                        return;
                    }
                    this.setState((byte) 9);
                    return;
                }
                // The shot fires on the first tick of this state if none is in flight; with a shot
                // still flying, the attack fires nothing.
                if (this.projectile == null) {
                    this.projectile = new Point2D(this.pos.x, this.pos.y - 30);
                    if (this.state == 7) {
                        this.dir = 4;
                    } else {
                        this.dir = 3;
                    }
                    this.projectile.move(this.dir, 16);
                }
                if (this.animDone == 1) {
                    this.setState((byte) 0);
                    return;
                }
                break;
            case 9: // stunned
            case 10:
                // The stun only waits for its animation; dmg is not read here.
                if (this.animDone == 1) {
                    if (this.state == 9) {
                        this.setState((byte) 1);
                        return;
                    }
                    this.setState((byte) 2);
                    return;
                }
                break;
            case 11: // hurt
            case 12:
                // knockback
                if (this.sign == 0) {
                    // Knockback is 4 * side on the first hurt tick, state 11 to the left and 12 to
                    // the right; timer0 is refreshed to 2000 on every tick.
                    if (this.state == 11) {
                        this.moveStep((byte) 4,
                                (byte) (this.side << 2), true, (byte) 1);
                    } else {
                        this.moveStep((byte) 3,
                                (byte) (this.side << 2), true, (byte) 2);
                    }
                }
                this.sign++;
                this.timer0 = 2000;
                if (this.animDone == 1) {
                    if (this.hp <= 0) {
                        this.setState((byte) 13);
                        return;
                    }
                    if (this.state == 11) {
                        this.setState((byte) 1);
                        return;
                    }
                    this.setState((byte) 2);
                    return;
                }
                break;
            case 13: // dead
                this.timer0 -= (int) cGame.frameDelta;
                //blink, then disappear
                if (Math.abs(this.timer0) > 2000) {
                    this.sign = -1;
                } else {
                    this.sign = 1;
                }
                if (Math.abs(this.timer0) > 4000) {
                    // Removal adds 500 to the score.
                    this.state = -1;
                    cGame.score += 500;
                }
                break;
            default:
                break;
        }
    }
}
