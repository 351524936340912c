/*
 * Runs one game creature, which can be the player (team 0), a team-1 creature that charges up and
 * guards, or a team-2 creature that moves in formation around a level point. Call init first to
 * allocate the arrays. Then set kind and call respawn, which places the creature and calls
 * resetState to load its spawnTable row. After that, updateActor runs once per tick and draw once
 * per frame; stop releases the arrays. Every step shares the status bit field, the positions array
 * and GameEngine globals. Within a tick, updateActor reads input or aims, ticks the attack stages,
 * calls steer to pick the sprite frame, and then fires on the last attack frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions use fixed point: map units are shifted left by 8, so 256 is one unit and >> 8 gives
 * whole units. Angles run from 0 to 255 for a full turn, and >> 5 gives the octant (0 to 7) that
 * indexes 8-wide rows of animFrames.
 */
public class Creature extends AnimatedSprite {
   /**
    * Selects this creature's spawnTable row, which starts at kind * 11. For team 2, each hit
    * lowers kind by one, so it also counts the remaining forms; kind 14 is the player's stunned
    * form.
    */
   public int kind;
   /**
    * Actor index used in chain formation: slot 5 leads, and every other slot follows
    * actors[chainSlot - 1].
    */
   public int chainSlot;
   public int dataOffset;
   /**
    * Bits copied from spawnTable column 10. They choose the shot patterns: 1, 2, 4, 8 and 128 in
    * spawnEffects, 16 for the death shards in hit, 32 for the ray fan and 64 for the spread in
    * fireProjectiles.
    */
   public int abilityMask;
   /**
    * Direction of movement. targetHeading is the direction the sprite faces, and steer keeps it in
    * step with this value.
    */
   public int heading;
   /**
    * Either -64 or +64: the quarter-turn added to heading for sideways movement, set from the
    * input masks in updateState.
    */
   public int angleOffset;
   public int targetHeading;
   public int frameBase;
   /**
    * 0 is idle and 1 is attacking; 2 is set while status bit 1024 (guard) is held. It chooses the
    * animation row along with stage.
    */
   public int animState;
   public int sequence;
   /**
    * Ranges from 0 to 255 and is changed only through fade, except where it is set directly. It
    * gates control and hides team 2 at 16 or below, and draw uses it as the paint scale.
    */
   public int energy;
   public int tickCount;
   public int tickLimit;
   /**
    * While positive, each updateActor toggles bit 4096, and draw uses that bit to shake the sprite
    * by one pixel.
    */
   public int jumpTimer;
   public int stunTimer;
   /**
    * Attack charge stage, capped at spawnTable column 2. Each stage has two animation rows, for
    * animState 0 and 1.
    */
   public int stage;
   public int moveStep;
   /**
    * Slots 0/1 hold the current x,y. Slots 2/3, 4/5, 6/7 and 8/9 hold the last four positions,
    * newest first. Slots 10/11 hold the spawn point, and slots 12/13 hold the formation anchor or
    * a scratch probe point used by advance.
    */
   public int[] positions;
   /**
    * Fixed-point radius from the anchor in positions 12/13, used by moveInFormation to place team
    * 2 on a circle.
    */
   public int distance;
   /**
    * Four shock rings of 8 shorts each: x, y, radius, growth per tick, and an active flag, with
    * centres in whole map units.
    */
   public short[] effects;
   /**
    * Tile cache for the current position, refreshed after each move; advance compares tileIndex
    * with the tile ahead.
    */
   public int tileIndex;
   public int tileType;
   public int tileSlope;
   /**
    * Grows by 320 on each retreat call and is capped at 2559.
    */
   public int retreatSpeed;
   public int[] auxValues;

   /**
    * params[0] is the actor slot and params[3] is the team. kind is left at -1, so the caller must
    * set a real kind before respawn reads spawnTable through resetState.
    */
   public void init(int[] params) {
      this.slot = params[0];
      this.team = params[3];
      this.clipFlag = 2;
      this.kind = -1;
      this.effects = new short[32];
      this.positions = new int[14];
      this.auxValues = new int[8];
   }

   /**
    * Drops the per-creature arrays. Calling update or draw afterwards would fail on the null
    * arrays until init runs again.
    */
   public void stop() {
      super.releaseBuffers();
      this.auxValues = null;
      this.effects = null;
      this.positions = null;
   }

   /**
    * Puts the creature back at its spawn point (positions 10/11) and sets bit 256. With setGlobals
    * true it also reloads its spawnTable data and animation. Otherwise it only sets bit 16384 and
    * keeps its current stage and state.
    */
   public void respawn(boolean setGlobals) {
      this.pivotZ = 0;
      this.drawOffsetX = 0;
      this.drawOffsetY = 0;
      this.charge = 1;
      this.stunTimer = 0;
      // Each level owns a 6-entry block of spawnTable starting at 209. Entries +0/+1 are the point
      // that creatures aim and retreat toward, and +2/+3 are the formation centre. For example,
      // level 3 reads from 227.
      int levelBase = 209 + 6 * GameEngine.currentLevel;
      this.status |= 256;
      this.distance = this.distanceTo(
         this.positions[10],
         this.positions[11],
         GameEngine.spawnTable[levelBase + 2] << 8,
         GameEngine.spawnTable[levelBase + 3] << 8
      );
      // resetState must run before assignAnimation, because it sets dataOffset, the index used for
      // column 0.
      if (setGlobals) {
         this.resetState();
         GameEngine.assignAnimation(this.slot, GameEngine.spawnTable[this.dataOffset + 0]);
      } else {
         this.status |= 16384;
      }

      if (this.team == 2) {
         // Team 2 orbits the level point in slots 12/13; position 0/1 is rebuilt from distance and
         // heading so moveWithInput can keep moving it.
         this.positions[12] = GameEngine.spawnTable[levelBase + 2] << 8;
         this.positions[13] = GameEngine.spawnTable[levelBase + 3] << 8;
         // Recovers the angle from the centre to the spawn point, so that centre plus (distance,
         // heading) lands back on the spawn point.
         this.heading = Draw.angleTo(this.positions[10] - this.positions[12], this.positions[11] - this.positions[13]);
         this.positions[0] = this.positions[12] + Draw.cosMul(this.distance, this.heading);
         this.positions[1] = this.positions[13] + Draw.sinMul(this.distance, this.heading);
         this.targetHeading = Draw.angleTo(
            (GameEngine.spawnTable[levelBase + 0] << 8) - this.positions[0], (GameEngine.spawnTable[levelBase + 1] << 8) - this.positions[1]
         );
         // Holds the pixel gap left by trig rounding between the rebuilt position and the spawn
         // point. draw subtracts it, so the sprite still appears on its spawn pixel.
         this.drawOffsetX = -((this.positions[10] >> 8) - (this.positions[0] >> 8));
         this.drawOffsetY = -((this.positions[11] >> 8) - (this.positions[1] >> 8));
         // seed the position history with the start point
         this.positions[4] = this.positions[2] = this.positions[8] = this.positions[6] = this.positions[0];
         this.positions[5] = this.positions[3] = this.positions[9] = this.positions[7] = this.positions[1];
      } else {
         if (this.team == 1) {
            // Each team-1 kind from 15 upward has a save byte from index 50 upward; for example,
            // kind 17 reads index 52. A set byte restores the guarded state (bit 1024, animState
            // 2, charge 3).
            int stateIndex = 50 + (this.kind - 15);
            if (GameEngine.saveState[stateIndex] > 0) {
               this.status |= 1024;
               this.animState = 2;
               this.charge = 3;
            }
         } else {
            // On levels other than 27 and 28 the player starts stunned: die(false) starts the
            // rings and the stun timer, or reverts a kind-14 player to its saved kind.
            if (GameEngine.currentLevel != 27 && GameEngine.currentLevel != 28) {
               this.die(false);
            }

            // Centres a 10 by 10 iris box on the spawn pixel, in screen space, by subtracting 5
            // from each side and adding the screen origin.
            GameEngine.irisX = this.positions[10] >> 8;
            GameEngine.irisY = this.positions[11] >> 8;
            GameEngine.irisWidth = 10;
            GameEngine.irisHeight = 10;
            GameEngine.irisX = GameEngine.irisX + (Screen.originX - 5);
            GameEngine.irisY = GameEngine.irisY + (Screen.originY - 5);
         }

         this.moveStep = 0;
         // Both heading and facing start at 192, so steer has no turn to make on the first tick.
         this.heading = 192;
         this.targetHeading = 192;
         this.positions[0] = this.positions[4] = this.positions[2] = this.positions[10];
         this.positions[1] = this.positions[5] = this.positions[3] = this.positions[11];
      }

      if (setGlobals) {
         // Picks the sprite frame for the new state right away, instead of waiting for the next
         // updateActor.
         this.steer();
      }

      // Tiles are looked up at a size of 10 map units, which is the same size clampStep snaps to.
      this.tileType = GameEngine.tileTypeAt(this.positions[0], this.positions[1], 10);
      this.tileIndex = GameEngine.tileIndexAt(this.positions[0], this.positions[1], 10);
      this.tileSlope = GameEngine.tileSlope(this.tileIndex);
   }

   /**
    * Loads the spawnTable row for kind: column 1 is the animation row block (times 8 frames),
    * column 5 the base tick limit and column 10 the ability bits. The status word becomes bits 1,
    * 8, 32768, 262144 and 1048576 only, so the creature is visible, steer reloads its frame, and
    * an attack may start.
    */
   public void resetState() {
      this.dataOffset = this.kind * 11;
      this.energy = 0;
      this.clipY = 0;
      this.stage = 0;
      this.tickCount = 0;
      this.abilityMask = GameEngine.spawnTable[this.dataOffset + 10];
      this.frameBase = GameEngine.spawnTable[this.dataOffset + 1] * 8;
      this.animState = 0;
      this.stage = 0;
      this.sequence = 0;
      this.tickLimit = GameEngine.spawnTable[this.dataOffset + 5];
      this.status = 1343497;
      this.status &= ~524288;
   }

   /**
    * For the player, a facing change is held back for one call (bit 2097152 set). On each later
    * call, targetHeading moves one octant back toward heading along the shorter way. For example,
    * heading 192 and target 0 give clockwise 64 and counter-clockwise 192, so the target drops to
    * 224 and then to 192. It then chooses and loads the frame for the facing.
    */
   public void steer() {
      if (this.team == 0) {
         if (this.targetHeading != this.heading) {
            // Starting a turn ends any sideways-walk frame; bit 32768 stops loadFrame for the
            // frame that steer picks next.
            if ((this.status & 524288) != 0) {
               this.status &= ~524288;
               this.status |= 32768;
            }

            if ((this.status & 2097152) != 0) {
               // Both differences are taken modulo 256, so whichever is smaller tells which way is
               // shorter.
               int clockwise = this.targetHeading - this.heading;
               int counterClockwise = this.heading - this.targetHeading;
               if (clockwise < 0) {
                  clockwise += 256;
               }

               if (counterClockwise < 0) {
                  counterClockwise += 256;
               }

               if (clockwise < counterClockwise) {
                  this.targetHeading -= 32;
               } else {
                  this.targetHeading += 32;
               }
            } else {
               this.status |= 2097152;
            }
         } else {
            this.status &= ~2097152;
         }
      }

      this.targetHeading = GameEngine.wrapAngle(this.targetHeading);
      // The first 8 animFrames entries hold the mirror flags for each facing octant.
      this.mirror = GameEngine.animFrames[this.targetHeading >> 5];
      this.buildVertices(true);
      short frame;
      if ((this.status & 524288) != 0) {
         // The sideways-walk frames sit in row 95 when moving at +64 and row 96 otherwise.
         int row = this.angleOffset == 64 ? 95 : 96;
         frame = GameEngine.animFrames[row * 8 + (this.targetHeading >> 5)];
      } else {
         // The row is frameBase + stage * 2 + animState. For example, frameBase 16, stage 1,
         // animState 1 and facing 64 give 16 + 24 + 2 = 42.
         frame = GameEngine.animFrames[this.frameBase + (this.stage * 2 + this.animState) * 8 + (this.targetHeading >> 5)];
      }

      // The sequence is reset only when the frame changes, or when bit 262144 forces a reload
      // after resetState or advanceStage.
      if (getCurrentIndex(this) != frame || (this.status & 262144) != 0) {
         this.setSequence(frame);
         if ((this.status & 32768) == 0 && this.team != 1) {
            this.loadFrame(this.sequence);
         }

         // ~294912 clears bits 32768 and 262144 together, the two set by advanceStage.
         this.status &= ~294912;
      }
   }

   /**
    * A kind-14 player hit with setGlobals false goes back to the kind stored in save byte 43 and
    * clears bit 4. In every other case the creature is stunned for 60 ticks, and the shock rings
    * start.
    */
   public void die(boolean setGlobals) {
      if (this.kind == 14 && !setGlobals) {
         this.kind = GameEngine.saveState[43];
         this.resetState();
         this.status &= ~4;
      } else {
         this.stunTimer = 60;
         this.status |= 8388608;
         this.initEffects();
      }
   }

   /**
    * Probes the point one map unit (256) ahead along heading for a map object. A probe can mark a
    * dialog as seen, and an exit zone (matchA) stores its destination in the save state; when
    * activate is true it also starts the iris transition.
    */
   public void control(boolean activate) {
      boolean allowed = true;
      int probeX = this.positions[0] + Draw.cosMul(256L, this.heading);
      int probeY = this.positions[1] + Draw.sinMul(256L, this.heading);
      // The probe rectangle has zero size, so only objects that cover this single point are found.
      if (Screen.countMatches(probeX, probeY, probeX, probeY) != 0) {
         if (Screen.matchC != -1 && (GameEngine.gameFlags & 16) == 0) {
            // A dialog id is the low 12 bits of matchC plus 116. A save bit set at id - 116 means
            // it was already shown, so the dialog is cancelled; a locked dialog sets that bit now.
            GameEngine.pendingDialog = (Screen.matchC & 4095) + 116;
            if (Screen.getBit(GameEngine.saveState, GameEngine.pendingDialog - 116, 0, 1, GameEngine.itemFlagOffset)) {
               GameEngine.pendingDialog = -1;
            } else if (GameEngine.isLocked(GameEngine.pendingDialog)) {
               Screen.setBit(GameEngine.saveState, GameEngine.pendingDialog - 116, 0, 1, GameEngine.itemFlagOffset);
            }
         }

         // Save byte 29 is the living team-2 count, so exits stay shut while any remain.
         if (GameEngine.saveState[29] != 0) {
            return;
         }

         short zone = (short) Screen.matchA;
         if (zone == -1) {
            return;
         }

         // An activating player with energy must first fade out by 37 per call, and only once bit
         // 131072 is set. From 255 the seventh call reaches 0, fade returns true, and the exit
         // goes ahead.
         if (this.energy > 0 && activate) {
            if ((this.status & 131072) != 0) {
               if (!this.fade(-37)) {
                  allowed = false;
               }
            } else {
               allowed = false;
            }
         }

         if (allowed) {
            if (activate) {
               if (GameEngine.currentLevel == 28) {
                  GameEngine.gameFlags |= 67108864;
               }

               // The low 9 bits of the zone id minus 49 give the destination stored in save byte
               // 1. Save byte 48 also receives it, but only when the exit is activated.
               GameEngine.saveState[1] = GameEngine.saveState[48] = (byte)((zone & 511) - 49);
            } else {
               GameEngine.saveState[1] = (byte)((zone & 511) - 49);
            }

            if (activate) {
               // The upper 16 bits of matchA pick a 5-entry record in mapObjects. The four entries
               // after the record start are read in order as x1, y1, x2 and y2 for the iris box.
               int rectIndex = (short)(Screen.matchA >> 16 & 65535) * 5;
               // The colour pair depends on whether the low 9 bits of the record index are below
               // currentLevel.
               if ((rectIndex & 511) < GameEngine.currentLevel) {
                  GameEngine.irisColorFrom = 65535;
                  GameEngine.irisColorTo = 16777215;
               } else {
                  GameEngine.irisColorFrom = 16711680;
                  GameEngine.irisColorTo = 16776960;
               }

               GameEngine.irisX = Screen.mapObjects[++rectIndex];
               GameEngine.irisY = Screen.mapObjects[++rectIndex];
               GameEngine.irisWidth = Screen.mapObjects[++rectIndex] - GameEngine.irisX;
               GameEngine.irisHeight = Screen.mapObjects[++rectIndex] - GameEngine.irisY;
               // The corner is shifted into fixed point for the screen conversion, then back to
               // pixels.
               GameEngine.irisX = Screen.toScreenX(0, GameEngine.irisX << 8) >> 8;
               GameEngine.irisY = Screen.toScreenY(0, GameEngine.irisY << 8) >> 8;
               // Level 25 with destination 0 uses transition 3; every other exit uses transition
               // 1.
               if (GameEngine.currentLevel == 25 && GameEngine.saveState[48] == 0) {
                  GameEngine.startTransition(3);
               } else {
                  GameEngine.startTransition(1);
               }
            }
         }
      }
   }

   /**
    * Adds delta and clamps energy to 0..255. It returns true only when the clamp is reached in the
    * direction of delta. For example, 240 + 32 is clamped to 255 and returns true, while 240 - 32
    * gives 208 and returns false. A full creature keeps returning true for each positive delta.
    */
   public boolean fade(int delta) {
      boolean limitHit = false;
      this.energy += delta;
      if (this.energy >= 255) {
         this.energy = 255;
         if (delta > 0) {
            limitHit = true;
         }
      } else if (this.energy <= 0) {
         this.energy = 0;
         if (delta < 0) {
            limitHit = true;
         }
      }

      return limitHit;
   }

   /**
    * Per-tick driver, which always returns 0. Deactivated creatures (bit 512) are skipped. Bits 2
    * and 4 stop the sprite animation from advancing; spawnEffects sets bit 4 when the shot cap is
    * full.
    */
   public int updateActor() {
      if ((this.status & 512) != 0) {
         return 0;
      } else {
         if ((this.status & 6) == 0) {
            this.update();
            this.sequence = getFrameIndex(this);
         }

         if (this.jumpTimer > 0) {
            this.jumpTimer--;
            this.status ^= 4096;
         }

         // Fade-in rises by 32 per tick. From 0 the eighth call reaches the clamp and sets bit
         // 131072. A kind-14 player only turns during the fade-in and skips the rest of the tick.
         if (((this.status & 65536) == 0 || this.team != 1) && (this.kind != 7 || (this.status & 131072) == 0)) {
            if (this.fade(32)) {
               this.status |= 131072;
            } else if (this.kind == 14 && (this.status & 131072) == 0) {
               this.steer();
               return 0;
            }
         }

         if (this.team != 1) {
            if (this.team == 0) {
               if (GameEngine.gameMode == 1) {
                  GameEngine.irisRadius >>= 1;
                  // Energy falls as the halved flash level grows. Example: at irisRadius 0 energy
                  // is 255.
                  this.energy = 255 - 255 * GameEngine.irisRadius / Screen.scaleBase;
               }

               this.updateState();
               // Bit 32 is set while none of the keys in mask 191 are held.
               if ((Screen.keyState & 191) == 0) {
                  this.status |= 32;
               } else {
                  this.status &= ~32;
               }

               // Exits and dialogs are probed only outside mode 1 and when bit 256 (blocked) is
               // clear.
               if (GameEngine.gameMode != 1 && (this.status & 256) == 0) {
                  this.control(true);
               }
            } else {
               this.aimAtPlayer();
            }

            // 1056768 is bits 8192 and 1048576: a requested attack while ready, limited by the
            // slot count for team 0.
            if ((this.status & 1056768) == 1056768
               && (GameEngine.projectileCounts[0] < GameEngine.spawnTable[this.dataOffset + 3] || this.team != 0 && this.stage > 0)) {
               // The attack starts with the tick count reset. An attack started during another
               // attack restarts it at stage 0. Bits 32768 and 262144 make steer reset the
               // sequence, and clearing 8192 and 1048576 means one request gives one attack.
               this.tickCount = 0;
               this.tickLimit = GameEngine.spawnTable[this.dataOffset + 5];
               if (this.animState == 1) {
                  this.stage = 0;
               } else {
                  this.animState = 1;
               }

               this.status |= 294912;
               this.status &= ~1056768;
            } else if (this.animState == 1) {
               // When the attack animation ends, the creature goes back to idle at stage 0 and may
               // attack again.
               if (isFinished(this)) {
                  this.animState = 0;
                  this.status |= 32768;
                  this.stage = 0;
                  this.status |= 1048576;
               }
            } else if (this.animState == 0) {
               // Team 0 at stage 0 does not tick; updateState moves it on instead.
               if (this.stage < GameEngine.spawnTable[this.dataOffset + 2] && (this.stage > 0 || this.team != 0)) {
                  this.tickCount++;
               }

               if (this.tickCount >= this.tickLimit) {
                  // The tick limit is measured from the last reset, and advanceStage raises it
                  // with each stage.
                  this.advanceStage();
               }
            }
         } else {
            // Team 1 neither moves nor aims; it only picks its guard or hit pose.
            this.updateStance();
         }

         // Runs after all state changes, so the frame shown matches this tick's animState and
         // stage.
         this.steer();
         // Shots come out once, at the end of the attack frame; team 1 never fires.
         if (this.animState == 1 && isFrameDone(this) && this.team != 1) {
            // The player fires along its facing; team 2 fires the ability patterns from its anchor
            // points.
            if (this.team == 0) {
               this.fireProjectiles();
            } else {
               this.spawnEffects();
            }
         }

         // Bit 2048 marks a hit in this tick. Clearing it after updateStance means the hit pose
         // lasts one tick.
         this.status &= ~2048;
         return 0;
      }
   }

   /**
    * Player logic for one tick: it runs the stun and rings, checks for blocking tiles, reads the
    * sideways keys to move, charges stage 1 when shots are free, and records attack presses.
    */
   public void updateState() {
      boolean canMove = false;
      // The stun timer counts down only in mode 2 with no blocking game flags. While stunned,
      // finished rings are started again, and the stun bit clears only once the timer is out and
      // no rings are running.
      if ((this.status & 8388608) != 0) {
         if (GameEngine.gameMode == 2 && (GameEngine.gameFlags & 50333696) == 0) {
            this.stunTimer--;
         }

         if ((this.status & 65536) != 0) {
            this.updateEffects();
         } else {
            this.initEffects();
         }

         if (this.stunTimer <= 0) {
            this.stunTimer = 0;
            if ((this.status & 65536) == 0) {
               this.status &= ~8388608;
            }
         }
      }

      if ((this.status & 256) == 0) {
         int tile;
         // Tile types 5 and up need a second check one unit behind, along the sign of the heading
         // on each axis. If that tile is also type 5 or up, the player counts as blocked.
         if (this.tileType < 5) {
            tile = GameEngine.tileIndexAt(this.positions[0], this.positions[1], 10);
         } else {
            int stepX = Draw.cosMul(256L, this.heading);
            int stepY = Draw.sinMul(256L, this.heading);
            int backX;
            if (stepX > 0) {
               backX = 256;
            } else if (stepX < 0) {
               backX = -256;
            } else {
               backX = 0;
            }

            int backY;
            if (stepY > 0) {
               backY = 256;
            } else if (stepY < 0) {
               backY = -256;
            } else {
               backY = 0;
            }

            tile = GameEngine.tileIndexAt(this.positions[0] - backX, this.positions[1] - backY, 10);
            if (GameEngine.tileTypeAt(this.positions[0] - backX, this.positions[1] - backY, 10) >= 5) {
               this.status |= 256;
            }
         }

         // A burning tile blocks as well. The index is checked for -1 before use.
         if (tile >= 0 && GameEngine.burningTiles[tile] > 0) {
            this.status |= 256;
         }
      }

      int facing;
      // When save byte 47 is 2, the masks are read for facing 192 whatever the heading is.
      if (GameEngine.saveState[47] != 2) {
         facing = this.heading;
      } else {
         facing = 192;
      }

      // input masks for the two sideways directions, per facing octant
      int maskIndex = 776 + (facing >> 5);
      short leftMask = GameEngine.animFrames[maskIndex + 0];
      short rightMask = GameEngine.animFrames[maskIndex + 8];
      // Left is tested first, so holding both directions moves at -64.
      if ((Screen.keyState & leftMask) == 0 && (Screen.keysPressed & leftMask) == 0) {
         if ((Screen.keyState & rightMask) != 0 || (Screen.keysPressed & rightMask) != 0) {
            this.angleOffset = 64;
            canMove = true;
         }
      } else {
         this.angleOffset = -64;
         canMove = true;
      }

      // A blocked player is pulled back by retreat instead of walking, and the sideways frame
      // ends.
      if ((this.status & 256) != 0) {
         this.retreat();
         this.status &= ~524288;
         this.status |= 32768;
      } else if (canMove && this.targetHeading == this.heading) {
         // In kind 14 the sideways-walk frame (bits 524288 and 32768) shows only while idle.
         if (this.kind == 14) {
            if (this.animState == 0) {
               this.status |= 557056;
            } else {
               this.status &= ~524288;
               this.status |= 32768;
            }
         }

         // The step length comes from spawnTable column 7. It is taken only when not turning,
         // because steer changes targetHeading separately.
         this.advance(GameEngine.spawnTable[this.dataOffset + 7]);
      } else {
         this.status &= ~524288;
         if (this.kind == 14) {
            this.status |= 32768;
         }
      }

      // Stage 0 goes on to stage 1 at once while the count of live shots is below the cap in
      // spawnTable column 3.
      if (this.stage == 0 && GameEngine.projectileCounts[0] < GameEngine.spawnTable[this.dataOffset + 3]) {
         this.advanceStage();
      }

      // Key bit 1 requests an attack (bit 8192), except in mode 1 or under the blocking game
      // flags.
      if (GameEngine.gameMode != 1 && (GameEngine.gameFlags & 16779264) == 0 && (Screen.keysPressed & 1) != 0) {
         this.status |= 8192;
      }

      // Refreshes the tile cache from the position after the move, for the next tick's tests and
      // for advance.
      this.tileType = GameEngine.tileTypeAt(this.positions[0], this.positions[1], 10);
      this.tileIndex = GameEngine.tileIndexAt(this.positions[0], this.positions[1], 10);
      this.tileSlope = GameEngine.tileSlope(this.tileIndex);
   }

   /**
    * Non-player aim: it turns its facing toward the level's point (+0/+1). When idle, and not kind
    * 7, it may request an attack at random.
    */
   public void aimAtPlayer() {
      int levelBase = 209 + 6 * GameEngine.currentLevel;
      this.targetHeading = Draw.angleTo(
         (GameEngine.spawnTable[levelBase + 0] << 8) - this.positions[0], (GameEngine.spawnTable[levelBase + 1] << 8) - this.positions[1]
      );
      // The random draw succeeds only on 0. Its bound, (spawnInterval + 72 * living count) / (1 +
      // save byte 28), makes attacks rarer while more team-2 creatures live. For example, 100, 2
      // living and 1 give 244 / 2 = 122.
      if (this.kind != 7
         && (GameEngine.waveFlags & 262144) == 0
         && this.animState != 1
         && this.animState == 0
         && Screen.random(0, (GameEngine.spawnInterval + 72 * GameEngine.saveState[29]) / (1 + GameEngine.saveState[28])) == 0) {
         this.status |= 8192;
      }
   }

   public void updateStance() {
      // When not guarding it is always visible and shows the hit pose only in the tick bit 2048 is
      // set. When guarding it shows animState 2.
      if ((this.status & 1024) == 0) {
         this.status |= 1;
         if ((this.status & 2048) == 0) {
            this.animState = 0;
         } else {
            this.animState = 1;
         }
      } else {
         // Blinks the visible bit while charge is at or under 1.
         if (this.charge <= 1) {
            this.status ^= 1;
         }

         this.animState = 2;
      }

      // Kind 18 runs its own rings, which hit starts while it is guarding.
      if (this.kind == 18 && (this.status & 65536) != 0) {
         this.updateEffects();
      }
   }

   /**
    * Applies a hit to this creature. shotType indexes a 17-byte projectileDefs template; 17 marks
    * an objective shot, and -1 means no template. What a hit does depends on the team: the player
    * is stunned or ends, team 2 loses a form, and team 1 builds or spends its guard charge.
    */
   public void hit(int shotType, int shotAngle) {
      boolean objective = shotType == 17;
      byte flags;
      if (shotType != -1) {
         // Templates are 17 bytes each; byte 15 holds the flags, and shotType -1 has no template.
         flags = GameEngine.projectileDefs[shotType * 17 + 15];
      } else {
         flags = 0;
      }

      if (this.team == 0) {
         // Shot type 6 is collected, not harmful. It increments the int at save offset 31 and
         // fills the gauge in save byte 30; at 32 the gauge wraps to 0 and setAllActorsAnim(false)
         // runs. It then shows a popup of 1 and scores 10.
         if (shotType == 6) {
            int count = Screen.readInt(GameEngine.saveState, 31);
            count++;
            Screen.writeInt(GameEngine.saveState, 31, count);
            if ((GameEngine.gameFlags & 16779264) == 0) {
               GameEngine.saveState[30]++;
               if (GameEngine.saveState[30] >= 32) {
                  GameEngine.saveState[30] = 0;
                  GameEngine.setAllActorsAnim(false);
               }
            }

            this.addProgress(true, 1, 10);
         } else if ((this.status & 8388608) == 0) {
            GameEngine.spawnProjectile(this.positions[0], this.positions[1], 0, shotAngle, 2560, 0, 9, 1);
            this.status |= 2048;
            if ((GameEngine.optionBits & 2) != 0) {
               Draw.vibrate(GameCanvas.display, 30, 1);
            }

            if (this.kind != 14) {
               GameEngine.setPauseMode(true, 1);
               GameEngine.gameFlags |= 262144;
               this.kind = 14;
               this.resetState();
               this.die(true);
               this.status &= ~4;
            } else {
               this.deactivate(false);
            }
         }
      } else if (this.team == 2) {
         this.status |= 2048;
         // The player's position sets the distance reward below.
         Creature player = GameEngine.actors[0];
         if (this.kind != 7) {
            GameEngine.spawnProjectile(this.positions[0], this.positions[1], 0, shotAngle, 2560, 0, 9, 1);
            // Each hit takes one form away. While kind stays at 0 or above, the creature reloads
            // as the next lower row and stays alive.
            this.kind--;
            this.status &= ~4;
            if (this.kind >= 0 && !objective) {
               this.addProgress(false, 0, 10);
               if ((this.abilityMask & 16) != 0) {
                  // With ability bit 16, eight shards fly out 32 apart, a full circle, from vertex
                  // 6 of the sprite. Their speed grows by 5 per unit of save byte 28.
                  for (int shard = 0; shard < 8; shard++) {
                     GameEngine.spawnProjectile(
                        this.positions[0] + this.vertices[12],
                        this.positions[1] + this.vertices[13],
                        0,
                        shard * 32,
                        160 + 5 * GameEngine.saveState[28],
                        0,
                        3,
                        1
                     );
                  }
               }

               this.resetState();
            } else {
               // The reward is (distance in units * 5 / scaleBase) + 1, and the points are 100
               // times that. For example, 40 units apart with a scaleBase of 20 gives 11 and 1100
               // points.
               this.kind = 0;
               this.deactivate(objective);
               int reward = (this.distanceTo(this.positions[0], this.positions[1], player.positions[0], player.positions[1]) >> 8) * 5 / Screen.scaleBase;
               reward++;
               this.addProgress(true, reward, 100 * reward);
            }
         } else {
            // Kind 7 keeps its kind and pays on every hit. Each hit also takes 32 energy, so from
            // 255 the eighth hit empties it and deactivates it.
            int reward = (this.distanceTo(this.positions[0], this.positions[1], player.positions[0], player.positions[1]) >> 8) * 5 / Screen.scaleBase;
            reward++;
            int points = 100 * reward;
            if (GameEngine.tileTypeAt(this.positions[0], this.positions[1], 10) >= 5) {
               GameEngine.spawnProjectile(this.positions[0], this.positions[1], 0, Screen.random(128, 256), 1280, 0, 6, 1);
            }

            this.addProgress(true, reward, points);
            if (this.fade(-32)) {
               this.deactivate(objective);
            }
         }
      } else {
         // Shots with flag bit 128 build charge while unguarded, one per hit, and charge 3 starts
         // the guard. Kind 17 then gets 10 charges.
         if ((flags & 128) != 0) {
            if ((this.status & 1024) == 0) {
               this.charge++;
               this.jumpTimer = 1;
            } else if (this.animState == 2) {
               if (this.kind == 17) {
                  // three shots spread around the snapped incoming angle
                  int baseAngle = shotAngle >> 5 << 5;
                  baseAngle -= 32;

                  for (int shot = 0; shot < 3; shot++) {
                     int angle = GameEngine.wrapAngle(baseAngle + shot * 32);
                     int part = angle / 32;
                     GameEngine.spawnProjectile(
                        this.positions[0] + (getAnchorPoint(part) >> 16 << 8),
                        this.positions[1] + ((short)getAnchorPoint(part) << 8),
                        0,
                        angle,
                        1440,
                        0,
                        0,
                        1
                     );
                  }

                  this.charge--;
               } else if (this.kind == 18) {
                  // Kind 18 starts its rings only when none are running, beginning from zero
                  // energy with the fade bit cleared.
                  if ((this.status & 65536) == 0) {
                     this.energy = 0;
                     this.status &= ~131072;
                     this.initEffects();
                     this.charge--;
                  }
               } else {
                  this.jumpTimer = 1;
               }
            }

            if (this.charge >= 3 && (this.status & 1024) == 0) {
               this.status |= 1024;
               if (this.kind == 17) {
                  this.charge = 10;
               }
            }
         } else if ((this.status & 1024) != 0) {
            this.jumpTimer = 1;
            // While guarding, other shots use up charge: flags 45 cost kinds 15 and 16 one charge,
            // and a shot with no template drops kind 15 to 0.
            if (flags == 45 && (this.kind == 15 || this.kind == 16)) {
               this.charge--;
            } else if (shotType == -1 && this.kind == 15) {
               this.charge = 0;
            }
         }

         // With no charge left the guard ends; otherwise bit 2048 shows the hit pose for this
         // tick.
         if (this.charge <= 0) {
            this.status &= ~1024;
            this.animState = 0;
         } else {
            this.status |= 2048;
         }
      }
   }

   /**
    * Ends the creature once (bit 512 stops any repeat). The last team-2 creature completes the
    * level, and the player fails it. It leaves an effect of type 8 for an objective shot and type
    * 7 otherwise.
    */
   public void deactivate(boolean objective) {
      if ((this.status & 512) != 0) {
         return;
      }

      GameEngine.flashColor = 16777215;
      GameEngine.gameFlags |= 262144;
      if (this.team == 2) {
         // Index 29 counts living team-2 creatures; the last one starts the next round.
         GameEngine.saveState[29]--;
         if (GameEngine.saveState[29] == 0) {
            GameEngine.completeLevel();
         }
      } else if (this.team == 0) {
         GameEngine.failLevel();
         GameEngine.setPauseMode(true, 1);
      }

      GameEngine.spawnProjectile(this.positions[0], this.positions[1], 0, 0, 0, 0, objective ? 8 : 7, 1);
      this.status |= 512;
   }

   /**
    * Moves up one attack stage, up to the cap in spawnTable column 2, and forces steer to reset
    * the sequence. Below the cap the tick limit grows with the stage: with base 20, stage 1 waits
    * 40 ticks and stage 2 waits 60. At the cap the limit is left alone, and updateActor stops
    * ticking.
    */
   public void advanceStage() {
      if (this.stage < GameEngine.spawnTable[this.dataOffset + 2]) {
         this.status |= 294912;
         this.stage++;
         if (this.stage < GameEngine.spawnTable[this.dataOffset + 2]) {
            this.tickLimit = GameEngine.spawnTable[this.dataOffset + 5] * (this.stage + 1);
            this.tickCount = 0;
         }
      }
   }

   public void fireProjectiles() {
      if ((GameEngine.optionBits & 2) != 0) {
         Draw.vibrate(GameCanvas.display, 30, 1);
      }

      // Fires one shot from each anchor point of the current frame.
      int count = getAnchorCount(this);
      int spreadStart;
      if (this.mirror != 0) {
         // Shots are spaced 8 angle steps apart. For count 3 and facing 64 they start at 60 and
         // give 60, 68 and 76. When mirrored they start at 52, and the slots count - part (3, 2,
         // 1) give the same three angles in reverse.
         spreadStart = this.targetHeading - 4 * count;
      } else {
         spreadStart = this.targetHeading - 4 * (count >> 1);
      }

      int projectileType = GameEngine.spawnTable[this.dataOffset + 4];

      for (int part = 0; part < count; part++) {
         int offsetX = getAnchorPoint(part) >> 16 << 8;
         int offsetY = (short)getAnchorPoint(part) << 8;
         if ((this.abilityMask & 64) != 0) {
            int slot;
            if (this.mirror != 0) {
               slot = count - part;
            } else {
               slot = part;
            }

            GameEngine.spawnProjectile(
               this.positions[0] + offsetX,
               this.positions[1] + offsetY,
               0,
               spreadStart + slot * 8,
               1440,
               0,
               projectileType,
               GameEngine.spawnTable[this.dataOffset + 6]
            );
         } else {
            // Type 16 scales its speed and power with the stage. For example, stage 2 gives (6 <<
            // 8) * 10 / 16 = 960 and power 4; every other type uses 1440 and power from spawnTable
            // column 6.
            GameEngine.spawnProjectile(
               this.positions[0] + offsetX,
               this.positions[1] + offsetY,
               0,
               this.targetHeading,
               projectileType != 16 ? 1440 : (this.stage * 3 << 8) * 10 / 16,
               0,
               projectileType,
               projectileType != 16 ? GameEngine.spawnTable[this.dataOffset + 6] : this.stage << 1
            );
         }
      }
   }

   /**
    * Team-2 attack. Each anchor point on a tile of type 5 or up fires the first pattern found in
    * abilityMask, in the order 1, 2, 4, 8, 128. Then bit 32 adds a ray fan.
    */
   public void spawnEffects() {
      Creature player = GameEngine.actors[0];
      int speedBonus = GameEngine.saveState[28] * 5;
      int count = getAnchorCount(this);
      // When the projectile group 1 count plus this volley would pass 12, nothing fires. Bit 4 is
      // set instead, and it also stops the sprite animation in updateActor until a volley fits.
      if (GameEngine.projectileCounts[1] + count > 12) {
         this.status |= 4;
      } else {
         this.status &= ~4;

         do {
            // The loop runs from the last anchor point down to the first and runs once for each
            // anchor point.
            int spawnX = this.positions[0] + (getAnchorPoint(count - 1) >> 16 << 8);
            int spawnY = this.positions[1] + ((short)getAnchorPoint(count - 1) << 8);
            if (GameEngine.tileTypeAt(spawnX, spawnY, 10) >= 5) {
               if ((this.abilityMask & 1) != 0) {
                  // fire along the dominant axis towards the player
                  int deltaX = player.positions[0] - this.positions[0];
                  int deltaY = player.positions[1] - this.positions[1];
                  int angle;
                  // Only the larger axis counts. For example, deltaX -50 and deltaY 20 give 128; a
                  // deltaY of 0 or less on the longer y axis gives 192.
                  if (Math.abs(deltaX) > Math.abs(deltaY)) {
                     if (deltaX < 0) {
                        angle = 128;
                     } else {
                        angle = 0;
                     }
                  } else if (deltaY <= 0) {
                     angle = 192;
                  } else {
                     angle = 64;
                  }

                  GameEngine.spawnProjectile(spawnX, spawnY, 0, angle, 160 + speedBonus, 0, 3, GameEngine.spawnTable[this.dataOffset + 6]);
               } else if ((this.abilityMask & 2) != 0) {
                  // Same speed as bit 1, but the angle to the player is snapped to its octant.
                  GameEngine.spawnProjectile(
                     spawnX,
                     spawnY,
                     0,
                     Draw.angleTo(player.positions[0] - this.positions[0], player.positions[1] - this.positions[1]) >> 5 << 5,
                     160 + speedBonus,
                     0,
                     3,
                     GameEngine.spawnTable[this.dataOffset + 6]
                  );
               } else if ((this.abilityMask & 4) != 0) {
                  GameEngine.spawnProjectile(spawnX, spawnY, 0, Draw.angleTo(player.positions[0] - this.positions[0], player.positions[1] - this.positions[1]), 240 + speedBonus, 0, 3, GameEngine.spawnTable[this.dataOffset + 6]);
               } else if ((this.abilityMask & 8) != 0) {
                  // Bit 8 fires straight away from the player, using projectile type 5.
                  GameEngine.spawnProjectile(spawnX, spawnY, 0, Draw.angleTo(this.positions[0] - player.positions[0], this.positions[1] - player.positions[1]), 240 + speedBonus, 0, 5, GameEngine.spawnTable[this.dataOffset + 6]);
               } else if ((this.abilityMask & 128) != 0) {
                  GameEngine.spawnProjectile(spawnX, spawnY, 0, this.targetHeading, 320 + speedBonus, 0, 4, GameEngine.spawnTable[this.dataOffset + 6]);
               }
            }
         } while (--count > 0);

         if ((this.abilityMask & 32) != 0) {
            // Angles are facing + 64 + 21 * (ray + 1), with the middle ray left out. For facing 0
            // that gives 85, 106, 148 and 169. Every ray starts at sprite vertex 6, so one tile
            // test covers them all.
            for (int ray = 0; ray < 5; ray++) {
               if (ray != 2
                  && GameEngine.tileTypeAt(this.positions[0] + this.vertices[12], this.positions[1] + this.vertices[13], 10) >= 5) {
                  GameEngine.spawnProjectile(
                     this.positions[0] + this.vertices[12],
                     this.positions[1] + this.vertices[13],
                     0,
                     GameEngine.wrapAngle(this.targetHeading + 64 + (1 + ray) * 21),
                     960 + speedBonus,
                     0,
                     4,
                     GameEngine.spawnTable[this.dataOffset + 6]
                  );
               }
            }
         }
      }
   }

   /**
    * Adds points to the current score (levelScores[0]), capped at 999999, and keeps the best score
    * (levelScores[1]) at least as high. The popup uses projectile type 13, with the value shifted
    * into its speed field and the angle cut down to a quarter turn from the player's facing.
    */
   public void addProgress(boolean showPopup, int popupValue, int points) {
      Creature player = GameEngine.actors[0];
      if (showPopup) {
         GameEngine.spawnProjectile(this.positions[0], this.positions[1], 4, player.targetHeading & -64, popupValue << 8, 0, 13, 0);
      }

      int previous = GameEngine.levelScores[0];
      GameEngine.levelScores[0] += points;
      if (GameEngine.levelScores[0] >= 999999) {
         GameEngine.levelScores[0] = 999999;
      }

      // flag the moment the score first passes the best score
      if (previous < GameEngine.levelScores[1] && GameEngine.levelScores[0] >= GameEngine.levelScores[1]) {
         GameEngine.tick = 0;
         GameEngine.gameFlags |= 1073741824;
      }

      if (GameEngine.levelScores[0] >= GameEngine.levelScores[1]) {
         GameEngine.levelScores[1] = GameEngine.levelScores[0];
      }
   }

   /**
    * Starts all four rings at this creature's centre. Other teams flash the screen, start at
    * radius 12 and grow by 5, 3, 1 and 1 per tick. The player starts at radius 1 and grows by 2,
    * 1, 1 and 1, because growth is cut by 2 for each ring with a minimum of 1.
    */
   public void initEffects() {
      int growth;
      if (this.team != 0) {
         GameEngine.flashColor = 16777215;
         GameEngine.gameFlags |= 262144;
         growth = 5;
      } else {
         growth = 2;
      }

      this.status |= 65536;
      int centerX = this.positions[0] >> 8;
      int centerY = this.positions[1] >> 8;

      // four rings: x, y, radius, growth, active
      for (int ring = 0; ring < 32; ring += 8) {
         this.effects[ring + 0] = (short)centerX;
         this.effects[ring + 1] = (short)centerY;
         if (this.team != 0) {
            this.effects[ring + 2] = 12;
         } else {
            this.effects[ring + 2] = 1;
         }

         this.effects[ring + 4] = 1;
         this.effects[ring + 3] = (short)growth;
         growth -= 2;
         if (growth <= 1) {
            growth = 1;
         }
      }
   }

   /**
    * Grows each active ring by its growth step. A ring past the maximum radius (10 for the player,
    * 100 otherwise) is switched off. Rings still live set jumpTimer 2 on actors 5 to 33 inside
    * them, so those actors shake.
    */
   public void updateEffects() {
      int maxRadius;
      if (this.team == 0) {
         maxRadius = 10;
      } else {
         maxRadius = 100;
         GameEngine.gameFlags |= 8388608;
      }

      int activeRings = 0;

      for (int ring = 0; ring < 32; ring += 8) {
         if (this.effects[ring + 4] != 0) {
            this.effects[ring + 2] = (short)(this.effects[ring + 2] + this.effects[ring + 3]);
            // For example, a player ring from radius 1 growing by 2 goes 3, 5, 7, 9, then 11,
            // which switches it off on the fifth tick.
            if (this.effects[ring + 2] > maxRadius) {
               this.effects[ring + 4] = 0;
            } else {
               activeRings++;

               for (int index = 5; index < 34; index++) {
                  Creature other = GameEngine.actors[index];
                  if ((other.status & 8) != 0 && (other.status & 512) == 0) {
                     int otherX = other.positions[0] >> 8;
                     int otherY = other.positions[1] >> 8;
                     int deltaX = this.effects[ring + 0] - otherX;
                     int deltaY = this.effects[ring + 1] - otherY;
                     if (deltaX * deltaX + deltaY * deltaY <= this.effects[ring + 2] * this.effects[ring + 2]) {
                        other.jumpTimer = 2;
                     }
                  }
               }
            }

            // Every ring active when this tick began clears projectile slots 3 to 14 within its
            // radius, including a ring just switched off above.
            for (int slot = 3; slot < 15; slot++) {
               if (GameEngine.projectileState[slot] != -1) {
                  int actorX = GameEngine.projectilePos[slot * 2 + 0] >> 8;
                  int actorY = GameEngine.projectilePos[slot * 2 + 1] >> 8;
                  int deltaX = this.effects[ring + 0] - actorX;
                  int deltaY = this.effects[ring + 1] - actorY;
                  if (deltaX * deltaX + deltaY * deltaY <= this.effects[ring + 2] * this.effects[ring + 2]) {
                     // The template number is in bits 19 to 23 of the slot state, and byte 1 of
                     // the template gives the group count to decrement.
                     int template = GameEngine.projectileState[slot] >> 19 & 31;
                     byte group = GameEngine.projectileDefs[template * 17 + 1];
                     GameEngine.spawnProjectile(actorX << 8, actorY << 8, 0, 0, 0, 0, 12, 1);
                     GameEngine.projectileState[slot] = -1;
                     GameEngine.projectileCounts[group]--;
                  }
               }
            }
         }
      }

      // Rings end when none are active, or early for non-player teams when blocking status bits
      // are set.
      if (activeRings == 0 || (GameEngine.gameFlags & 16779264) != 0 && this.team != 0) {
         // Ending the rings also stops every shaking actor and clears the game flag set while
         // non-player rings run.
         this.status &= ~65536;
         if (this.team != 0) {
            GameEngine.gameFlags &= ~8388608;

            for (int index = 5; index < 34; index++) {
               Creature other = GameEngine.actors[index];
               if ((other.status & 8) != 0) {
                  other.jumpTimer = 0;
               }
            }
         }
      }
   }

   /**
    * Draws each active ring as concentric circles shifted forward along the facing by spawnTable
    * column 9. Ring n draws 4 - n circles, each one pixel smaller than the last, with the blend
    * amount rising by 256 per circle.
    */
   public void drawEffects(Graphics graphics) {
      int ring = 0;
      int ringNumber = 0;

      while (ring < 32) {
         if (this.effects[ring + 4] != 0) {
            int radius = this.effects[ring + 2];
            int centerX = Screen.originX
               + Draw.cosMul(GameEngine.spawnTable[this.dataOffset + 9], this.targetHeading)
               + Screen.mapToScreenX(0, this.positions[0] >> 8);
            int centerY = Screen.originY
               + Draw.sinMul(GameEngine.spawnTable[this.dataOffset + 9], this.targetHeading)
               + Screen.mapToScreenY(0, this.positions[1] >> 8);

            for (int line = 0; line < 4 - ringNumber; line++) {
               Draw.setColor(graphics, Screen.blendColor(16777215, 16776960, line << 8));
               Draw.drawArc(graphics, centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
               radius--;
            }
         }

         ring += 8;
         ringNumber++;
      }
   }

   /**
    * Moves a team-2 creature one formation step, controlled by waveFlags. The anchor shifts on x
    * (1/2) and y (8/4), the radius shrinks or grows (512/256), collapses to 0 (1024), or the
    * creature turns (65536, 16, 32). It returns false while a collapse is still under way, or when
    * a dry run finds the next spot blocked.
    */
   public boolean moveInFormation(int step, boolean dryRun) {
      boolean settled = true;
      int newHeading = this.heading;
      // The step is scaled by 10/16; for example, 256 becomes 160.
      int scaledStep = step * 10 / 16;
      int newDistance = this.distance;
      Creature player = GameEngine.actors[0];
      int anchorX = this.positions[12];
      int anchorY = this.positions[13];
      // Wave bit 32768 pulls the creature back to its spawn point, closing 1/8 of the gap per
      // call. It snaps there once within 160, which is 0.625 units.
      if ((GameEngine.waveFlags & 32768) != 0) {
         if (Math.abs(this.positions[0] - this.positions[10]) <= 160) {
            this.positions[0] = this.positions[10];
         } else {
            this.positions[0] = this.positions[0] - (this.positions[0] - this.positions[10] >> 3);
         }

         if (Math.abs(this.positions[1] - this.positions[11]) <= 160) {
            this.positions[1] = this.positions[11];
         } else {
            this.positions[1] = this.positions[1] - (this.positions[1] - this.positions[11] >> 3);
         }

         return true;
      } else {
         if ((GameEngine.waveFlags & 1) != 0) {
            anchorX += scaledStep;
         } else if ((GameEngine.waveFlags & 2) != 0) {
            anchorX -= scaledStep;
         }

         if ((GameEngine.waveFlags & 8) != 0) {
            anchorY -= scaledStep;
         } else if ((GameEngine.waveFlags & 4) != 0) {
            anchorY += scaledStep;
         }

         if ((GameEngine.waveFlags & 512) != 0) {
            newDistance = this.distance - scaledStep;
         } else if ((GameEngine.waveFlags & 256) != 0) {
            newDistance = this.distance + scaledStep;
         } else if ((GameEngine.waveFlags & 1024) != 0) {
            if (newDistance > 0) {
               newDistance -= scaledStep;
            }

            if (newDistance <= 0) {
               newDistance = 0;
            } else {
               settled = false;
            }
         }

         if ((GameEngine.waveFlags & 65536) != 0) {
            // Turns toward the side of the half of layerData[4] where the player is, by step >> 8
            // angle steps per call.
            if (player.positions[0] >> 8 != Screen.layerData[4] >> 1) {
               if (player.positions[0] >> 8 > Screen.layerData[4] >> 1) {
                  newHeading = GameEngine.wrapAngle(this.heading + (step >> 8));
               } else {
                  newHeading = GameEngine.wrapAngle(this.heading - (step >> 8));
               }
            }
         } else if ((GameEngine.waveFlags & 16) != 0) {
            newHeading = GameEngine.wrapAngle(this.heading + (step >> 8));
         } else if ((GameEngine.waveFlags & 32) != 0) {
            newHeading = GameEngine.wrapAngle(this.heading - (step >> 8));
         }

         // In chain mode the leader (slot 5) moves a fixed scaledStep out from its own position
         // each call, instead of circling.
         if ((GameEngine.waveFlags & 128) != 0 && this.chainSlot == 5) {
            newDistance = scaledStep;
         }

         int nextX = anchorX + Draw.cosMul(newDistance, newHeading);
         int nextY = anchorY + Draw.sinMul(newDistance, newHeading);
         // A dry run only checks the next spot, but the leader's random heading change still takes
         // effect.
         if (dryRun) {
            if ((GameEngine.waveFlags & 128) != 0 && this.chainSlot == 5) {
               this.heading += Screen.random(64, -64);
               this.heading = GameEngine.wrapAngle(this.heading);
            }

            // Wave bit 16384, or a deactivated creature without wave bit 8192, passes without a
            // tile test.
            if ((GameEngine.waveFlags & 16384) != 0 || (this.status & 512) != 0 && (GameEngine.waveFlags & 8192) == 0) {
               return true;
            }

            if (GameEngine.tileTypeAt(nextX, nextY, 10) < 5) {
               return false;
            }
         } else {
            // shift the position history by one entry
            this.positions[8] = this.positions[6];
            this.positions[9] = this.positions[7];
            this.positions[6] = this.positions[4];
            this.positions[7] = this.positions[5];
            this.positions[4] = this.positions[2];
            this.positions[5] = this.positions[3];
            this.positions[2] = this.positions[0];
            this.positions[3] = this.positions[1];
            if ((GameEngine.waveFlags & 128) != 0) {
               // The leader becomes its own anchor at the new spot. On a tile of type under 5 it
               // slides back toward its last position and takes any heading found; otherwise it
               // turns at random when wave bit 524288 is set.
               if (this.chainSlot == 5) {
                  this.distance = 0;
                  this.heading = newHeading;
                  this.positions[0] = this.positions[12] = nextX;
                  this.positions[1] = this.positions[13] = nextY;
                  if (GameEngine.tileTypeAt(nextX, nextY, 10) < 5) {
                     int slideHeading = GameEngine.moveTowards(this.positions, 0, 1, this.positions[2], this.positions[3], newHeading, true, false);
                     if (slideHeading != -1) {
                        this.heading = slideHeading;
                     }
                  } else if ((GameEngine.waveFlags & 524288) != 0) {
                     this.heading += Screen.random(step >> 8, -(step >> 8));
                     this.heading = GameEngine.wrapAngle(this.heading);
                  }
               } else {
                  // follow the segment ahead in the chain
                  int leaderX = GameEngine.actors[5].positions[0];
                  int leaderY = GameEngine.actors[5].positions[1];
                  int trailX = GameEngine.actors[this.chainSlot - 1].positions[8];
                  int trailY = GameEngine.actors[this.chainSlot - 1].positions[9];
                  this.positions[12] = leaderX;
                  this.positions[13] = leaderY;
                  this.distance = this.distanceTo(this.positions[0], this.positions[1], leaderX, leaderY);
                  this.heading = Draw.angleTo(this.positions[0] - this.positions[12], this.positions[1] - this.positions[13]);
                  this.positions[0] = trailX;
                  this.positions[1] = trailY;
               }
            } else {
               this.distance = newDistance;
               this.heading = newHeading;
               this.positions[0] = nextX;
               this.positions[1] = nextY;
               this.positions[12] = anchorX;
               this.positions[13] = anchorY;
            }
         }

         return settled;
      }
   }

   /**
    * Moves the player by moveBy along heading + angleOffset. Within the same tile it moves
    * straight. On a tile change it snaps to the tile edge, then tries several single-unit probe
    * points (positions 12/13) with moveTowards to slide along the boundary. If every probe fails
    * it sets bit 256, and updateState then retreats.
    */
   public void advance(int moveBy) {
      int moveAngle = GameEngine.wrapAngle(this.heading + this.angleOffset);
      int nextTile = GameEngine.tileIndexAt(
         this.positions[0] + Draw.cosMul(moveBy, this.heading + this.angleOffset),
         this.positions[1] + Draw.sinMul(moveBy, this.heading + this.angleOffset),
         10
      );
      if (this.tileIndex != nextTile) {
         // Sets positions 0/1 on the tile edge, and can snap heading to a slope. Only the sign of
         // the returned amount is used below.
         int remaining = this.clampStep(moveBy);
         // Each axis is reduced to -256, 0 or +256 by the sign of the move, so every probe is one
         // unit per axis.
         int sideX = Draw.cosMul(256L, this.heading + this.angleOffset);
         int sideY = Draw.sinMul(256L, this.heading + this.angleOffset);
         if (sideX > 0) {
            sideX = 256;
         }

         if (sideX < 0) {
            sideX = -256;
         }

         if (sideY > 0) {
            sideY = 256;
         }

         if (sideY < 0) {
            sideY = -256;
         }

         this.positions[12] = this.positions[0] + sideX;
         this.positions[13] = this.positions[1] + sideY;
         int forwardX = Draw.cosMul(256L, this.heading);
         int forwardY = Draw.sinMul(256L, this.heading);
         int backX;
         if (forwardX > 0) {
            backX = 256;
         } else if (forwardX < 0) {
            backX = -256;
         } else {
            backX = 0;
         }

         int backY;
         if (forwardY > 0) {
            backY = 256;
         } else if (forwardY < 0) {
            backY = -256;
         } else {
            backY = 0;
         }

         // The first probe steps one unit in the move direction, returning -1 when it cannot.
         int firstHeading = GameEngine.moveTowards(this.positions, 12, 13, this.positions[0], this.positions[1], moveAngle, false, false);
         int newHeading;
         if (firstHeading == -1) {
            int fromX = this.positions[12];
            int fromY = this.positions[13];
            this.positions[12] -= backX;
            this.positions[13] -= backY;
            newHeading = GameEngine.moveTowards(this.positions, 12, 13, fromX, fromY, moveAngle, false, false);
         } else {
            int startX = this.positions[0];
            int startY = this.positions[1];
            this.positions[0] = this.positions[12];
            this.positions[1] = this.positions[13];
            // The second probe is taken halfway between heading and the move direction. For
            // example, heading 0 with offset 64 gives angle 32, a diagonal.
            int midAngle = this.heading + this.heading + this.angleOffset >> 1;
            backX = Draw.cosMul(256L, midAngle);
            backY = Draw.sinMul(256L, midAngle);
            if (backX > 0) {
               backX = 256;
            }

            if (backX < 0) {
               backX = -256;
            }

            if (backY > 0) {
               backY = 256;
            }

            if (backY < 0) {
               backY = -256;
            }

            this.positions[12] = startX + backX;
            this.positions[13] = startY + backY;
            newHeading = GameEngine.moveTowards(this.positions, 12, 13, startX, startY, moveAngle, false, false);
            // If the diagonal fails, the position after the first probe is kept along with its
            // heading.
            if (newHeading == -1) {
               this.positions[12] = this.positions[0];
               this.positions[13] = this.positions[1];
               newHeading = firstHeading;
            }
         }

         if (newHeading == -1) {
            int fromX = this.positions[12];
            int fromY = this.positions[13];
            this.positions[12] = this.positions[0] - backX;
            this.positions[13] = this.positions[1] - backY;
            newHeading = GameEngine.moveTowards(this.positions, 12, 13, fromX, fromY, moveAngle, false, false);
         }

         // On success it commits the probe point and adds one more unit along the move direction,
         // by sign only.
         if (newHeading != -1) {
            this.heading = newHeading;
            this.positions[0] = this.positions[12];
            this.positions[1] = this.positions[13];
            int pushX = Draw.cosMul(remaining, this.heading + this.angleOffset);
            int pushY = Draw.sinMul(remaining, this.heading + this.angleOffset);
            if (pushX > 0) {
               pushX = 256;
            }

            if (pushX < 0) {
               pushX = -256;
            }

            if (pushY > 0) {
               pushY = 256;
            }

            if (pushY < 0) {
               pushY = -256;
            }

            this.positions[0] += pushX;
            this.positions[1] += pushY;
         } else {
            this.status |= 256;
         }
      } else {
         this.positions[0] += Draw.cosMul(moveBy, this.heading + this.angleOffset);
         this.positions[1] += Draw.sinMul(moveBy, this.heading + this.angleOffset);
      }
   }

   /**
    * Snaps the position to the edge of its 10-unit tile along the axis of travel: the far edge
    * when moving in the positive direction, the tile start otherwise. For example, x = 37 units
    * moving right becomes 39, and moving left becomes 30. It returns the part of step not yet
    * used, never less than 256.
    */
   public int clampStep(int step) {
      int startX = this.positions[0];
      int startY = this.positions[1];
      // snap to the edge of the current 10-unit tile in the direction of travel
      if (this.heading > 128 && this.heading <= 255 && this.angleOffset > 0 || this.heading < 128 && this.heading > 0 && this.angleOffset < 0) {
         this.positions[0] = (this.positions[0] >> 8) / 10;
         this.positions[0]++;
         this.positions[0] *= 10;
         this.positions[0]--;
         this.positions[0] <<= 8;
      } else if (this.heading > 128 && this.heading <= 255 && this.angleOffset < 0 || this.heading < 128 && this.heading > 0 && this.angleOffset > 0) {
         this.positions[0] = (this.positions[0] >> 8) / 10;
         this.positions[0] *= 10;
         this.positions[0] <<= 8;
      } else if (this.heading == 0 && this.angleOffset < 0 || this.heading == 128 && this.angleOffset > 0) {
         this.positions[1] = (this.positions[1] >> 8) / 10;
         this.positions[1] *= 10;
         this.positions[1] <<= 8;
      } else if (this.heading == 128 && this.angleOffset < 0 || this.heading == 0 && this.angleOffset > 0) {
         this.positions[1] = (this.positions[1] >> 8) / 10;
         this.positions[1]++;
         this.positions[1] *= 10;
         this.positions[1]--;
         this.positions[1] <<= 8;
      }

      // Slope tiles (types 3 and 4) also align the position and may change heading.
      if (this.tileType >= 3 && this.tileType < 5) {
         int alignedHeading = GameEngine.snapToSlope(this.positions, 0, 1, true, 0);
         if (alignedHeading != -1) {
            this.heading = alignedHeading;
         }
      }

      int left = step - this.distanceTo(startX, startY, this.positions[0], this.positions[1]);
      if (left < 256) {
         left = 256;
      }

      return left;
   }

   /**
    * Each call moves toward the level's point (+0/+1) at a speed rising by 320, with a cap of 2559
    * after the eighth call. It then resolves the move with moveTowards. When moveTowards finds a
    * heading, blocked bit 256 is cleared; otherwise the heading is set to the angle from that
    * point.
    */
   public void retreat() {
      // The speed grows every call up to 2559.
      this.retreatSpeed += 320;
      if (this.retreatSpeed >= 2560) {
         this.retreatSpeed = 2559;
      }

      int levelBase = 209 + 6 * GameEngine.currentLevel;
      int awayAngle = Draw.angleTo(this.positions[0] - (GameEngine.spawnTable[levelBase + 0] << 8), this.positions[1] - (GameEngine.spawnTable[levelBase + 1] << 8));
      int startX = this.positions[0];
      int startY = this.positions[1];
      this.positions[0] -= Draw.cosMul(this.retreatSpeed, awayAngle);
      this.positions[1] -= Draw.sinMul(this.retreatSpeed, awayAngle);
      int newHeading = GameEngine.moveTowards(this.positions, 0, 1, startX, startY, awayAngle, true, false);
      if (newHeading != -1) {
         this.status &= ~256;
         this.heading = newHeading;
      } else {
         this.heading = GameEngine.wrapAngle(awayAngle);
      }
   }

   /**
    * Products are computed in int, so each delta should stay under 46341 fixed-point (about 181
    * units) for the sum of squares to fit.
    */
   public int distanceTo(int x1, int y1, int x2, int y2) {
      int deltaX = x1 - x2;
      int deltaY = y1 - y2;
      return Draw.sqrt(deltaX * deltaX + deltaY * deltaY);
   }

   /**
    * Draws only when bit 1 is set. The shake bit moves the sprite by one pixel, the mirror flags
    * nudge it by one pixel, and the rings are drawn on top while they run.
    */
   public void draw(Graphics graphics) {
      if ((this.status & 1) == 0) {
         return;
      }

      this.screenX = Screen.toScreenX(0, this.positions[0]) >> 8;
      this.screenY = Screen.toScreenY(0, this.positions[1]) >> 8;
      if (this.jumpTimer > 0) {
         int shake = (this.status & 4096) != 0 ? 1 : -1;
         this.screenY = this.screenY + shake;
      }

      int drawX = this.screenX - this.drawOffsetX;
      int drawY = this.screenY - this.drawOffsetY;
      // Mirror bit 2 moves x right by one pixel, and a clear bit 1 moves y down by one pixel.
      if ((this.mirror & 2) != 0) {
         drawX++;
      }

      if ((this.mirror & 1) == 0) {
         drawY++;
      }

      // Team 2 is hidden when dead or with energy at 16 or below; others draw at a scale of at
      // least 16.
      if (this.team == 2 && ((this.status & 512) != 0 || this.energy <= 16)) {
         return;
      }

      int splitHorizontal = 0;
      int splitVertical = 0;
      int scale = this.energy;
      if (scale <= 16) {
         scale = 16;
      }

      // The scale sits above the two split bits, both 0 here.
      this.paint(graphics, drawX, drawY, (scale & 255) << 2 | (splitHorizontal & 1) << 1 | (splitVertical & 1) << 0);
      if ((this.status & 65536) != 0) {
         this.drawEffects(graphics);
      }
   }

   /**
    * HUD compass drawn from one of four 24-entry layouts in arrowGeometry, chosen by the quadrant
    * of compassAngle. Entries 0 and 1 give the digit step, 2 to 5 the origins of the two score
    * slots, 10 to 13 the button box, and 14 and 15 the gauge origin.
    */
   public void drawAim(Graphics graphics) {
      int layout = GameEngine.compassAngle / 64 * 24;
      // The quadrant also picks a set of 10 digit frames: digit frame = character code - 48 ('0')
      // + quadrant * 10.
      int digitBase = GameEngine.compassAngle >> 6;
      int gaugeAngle = (GameEngine.compassAngle & -64) + 64;
      int slot = 0;
      // slot is 0, so only the current score (levelScores[0]) is drawn.
      if (slot < 2) {
         // Called without a Graphics, it returns the number of digits. They are then read back
         // from Screen.digitBuffer and drawn from the last buffer entry to the first, moving along
         // the layout step by 4 units each time.
         int digitCount = Screen.drawNumber(null, GameEngine.levelScores[slot], 0, 0, 6, false, -2, 0);
         int advance = 0;

         while (--digitCount >= 0) {
            Screen.drawAnimation(
               graphics,
               GameEngine.arrowGeometry[layout + 2 + slot * 2] + GameEngine.arrowGeometry[layout + 0] * advance,
               GameEngine.arrowGeometry[layout + 3 + slot * 2] + GameEngine.arrowGeometry[layout + 1] * advance,
               0,
               Screen.digitBuffer[digitCount] - 48 + digitBase * 10,
               -1,
               true,
               0,
               (byte[])Screen.getResource(GameEngine.animationHandles[4])
            );
            advance += 4;
         }
      }

      Screen.drawButton(
         graphics,
         16777215,
         0,
         GameEngine.arrowGeometry[layout + 10],
         GameEngine.arrowGeometry[layout + 11],
         GameEngine.arrowGeometry[layout + 12],
         GameEngine.arrowGeometry[layout + 13],
         1
      );
      // Gauge length runs from 0 to 11 pixels as save byte 30 goes from 0 to 31. For example, 16
      // gives 6. It points one quarter turn past the start of the compass quadrant.
      int gaugeLength = GameEngine.saveState[30] * 12 / 32;
      int lineX = Draw.cosMul(gaugeLength, gaugeAngle) + Draw.sinMul(0L, gaugeAngle);
      int lineY = Draw.sinMul(gaugeLength, gaugeAngle) + Draw.cosMul(0L, gaugeAngle);
      // A gauge with any length is kept at least one pixel on each axis, so a straight gauge still
      // shows.
      if (lineX == 0 && gaugeLength != 0) {
         lineX = 1;
      }

      if (lineY == 0 && gaugeLength != 0) {
         lineY = 1;
      }

      Screen.fillOffsetRect(
         graphics,
         16776960,
         GameEngine.arrowGeometry[layout + 14],
         GameEngine.arrowGeometry[layout + 15],
         lineX,
         lineY
      );
   }
}
