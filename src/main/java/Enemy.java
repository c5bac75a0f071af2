/*
 * Drives one fighting sprite per instance over a static set of rectangular platforms, either
 * steered by a key bitmask or by its own AI. Each tick a caller feeds updateState a *_PRESSED
 * bitmask, directly or through reactToPlayer and reactToTarget, which turn distances into key
 * presses. decideAction maps keys to an action number, and the state switch either walks, jumps
 * and checks ground through turn or starts an attack through setAnimation. All collision goes
 * through findPlatform against the arrays setLevelLayout fills, so that call must come before any
 * movement. takeHit lowers health and calls die at zero, and the static attackPhase and hitLanded
 * fields link kind 0 attacks to damage taken by other kinds.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Enemy extends Sprite {
  /**
   * moveStep indexes moveSpeeds, so horizontal speed per tick is moveSpeeds[moveStep]. These frame
   * arrays are the kind 0 defaults that setupByKind replaces for other kinds.
   */
  private int moveStep = 0, idleFrames[] = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1},
      deathFrames[] = {12, 12, 13, 13, 14, 14, 14},
      walkFrames[] = {5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12},
      guardFrames[] = {4}, fallFrames[] = {14}, jumpFrames[] = {13};
  /**
   * state codes used below: 0 idle, 1 walking or jumping, 2 guarding (entered by down), 4 falling,
   * 5 dying, 6 playing an attack or hurt sequence that returns to idle when its frames wrap.
   */
  public int state, frameWidth, frameHeight;
  /**
   * jumping is true only during the rising ticks of a jump. falling marks a kind 0 attack started
   * in mid air, which keeps dropping in state 6 until it lands.
   */
  private boolean jumping, falling;
  /**
   * hurt is cleared when a state 6 sequence wraps in the react methods, and by die for kinds 0 and
   * below.
   */
  public boolean hurt, facingRight;
  /**
   * jumpSpeeds[jumpStep] is the upward step for each rising tick. moveSpeeds runs from 0 when
   * standing up to the top speed at its last index.
   */
  private int[] jumpSpeeds = {14, 10, 7, 5, 3, 1},
      moveSpeeds = {0, 1, 3, 6};
  /**
   * verticalSpeed grows by 2 each falling tick (2, 4, 6), so after three ticks a fall has covered
   * 12 px.
   */
  private int jumpStep = 0, verticalSpeed = 0;
  public int kind, health = 50;
  /**
   * Start point and travel of a projectile, set by tryThrow only while hasThrown is false.
   * throwFacingRight keeps the direction the sprite faced at throw time.
   */
  public int projectileX, projectileY, projectileOffset;
  public boolean hasThrown, throwFacingRight;
  /**
   * Earliest time, in milliseconds, at which tryThrow may start another throw.
   */
  private long nextThrowTime;
  /**
   * Static, so the layout chosen through any instance's setLevelLayout applies to every Enemy.
   * Entry i is the rectangle at platformX[i], platformY[i], sized platformWidth[i] by
   * platformHeight[i].
   */
  private static int platformX[], platformY[], platformWidth[], platformHeight[];
  /**
   * Counts blink ticks after the death frames. It restarts at 0 on every tick in which a death
   * frame still advances.
   */
  private int blinkCount;
  /**
   * Static and shared by all instances. The kind 0 sprite writes attackPhase, which other kinds
   * read in takeHit to decide how much damage a hit deals; takeHit sets hitLanded once it does.
   */
  public static int turnDirection, attackPhase;
  /**
   * hitLanded stops a kind 0 attack in state 6 from switching direction once a hit has registered.
   * It is cleared when that attack ends or when an air attack lands.
   */
  public static boolean hitLanded;

  public Enemy(Image spriteSheet, int frameWidth, int frameHeight, int kind) {
    super(spriteSheet, frameWidth, frameHeight);

    this.kind = kind;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;

    facingRight = true;

    // Runs before the idle sequence is set, so kinds other than 0 start on their own idle frames.
    setupByKind();

    state = 0;
    setFrameSequence(idleFrames);
  }

  private void setupByKind() {
    // Each kind swaps in its own frame sequences and kind 0 keeps the field defaults. The
    // one-element fallFrames and guardFrames arrays are overwritten in place.
    if (kind > 0)
      switch (kind) {
      // Kinds 1, 3 and 4 end with guardFrames[0] = 2. Kind 1 returns before the shared line, so it
      // sets that value itself and also gets a fifth speed of 8.
      case 1:
      case 3:
      case 4:
        switch (kind) {
        case 1:
          idleFrames = new int[] {0, 0, 1, 1};
          fallFrames[0] = 0;
          walkFrames = new int[] {4, 5, 6, 7, 8, 9, 10, 11};
          guardFrames[0] = 2;
          moveSpeeds = new int[] {0, 1, 3, 6, 8};
          return;
        case 3:
          idleFrames = new int[] {0, 0, 0, 1, 1, 1};
          fallFrames[0] = 0;
          walkFrames = new int[] {4, 5, 6, 7, 8, 9, 10, 11};
          break;
        case 4:
          idleFrames = new int[] {0, 0, 0, 1, 1, 1};
          fallFrames[0] = 23;
          walkFrames = new int[] {3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
          break;
        }
        guardFrames[0] = 2;
        return;
      case 2:
        idleFrames = new int[] {0};
        fallFrames[0] = 0;
        walkFrames = new int[] {4, 5, 6, 7, 8, 9, 10, 11};
        guardFrames[0] = 1;
        return;
      }
    else if (kind < 0)
      if (kind == -10)
        idleFrames = new int[] {0, 1, 2, 3};
      else {
        // Negative kinds other than -10 replace the fall, idle and walk frames. Kind -10 keeps
        // every default except idle.
        fallFrames[0] = 0;
        idleFrames = new int[] {3, 3, 3, 4, 4};
        walkFrames = new int[] {5, 6, 7, 8, 9};
      }
  }

  /**
   * Fills the shared platform arrays for a layout and reads GameScreen's screen and level sizes at
   * call time, so those must already be set. In the default layout, indices 0 and 4 are the side
   * walls and 1 to 3 are floors 320 px apart, at y 249, 569 and 889.
   */
  public final void setLevelLayout(int layoutType) {
    switch (layoutType) {
    default:
      platformX = new int[] {0, 16, 16, 16, 1264};
      platformY = new int[] {0, 249, 569, 889, 0};
      platformWidth = new int[] {16, 1264, 1264, 1264, 16};
      platformHeight = new int[] {900, 90, 90, 90, 944};
      break;
    case -1:
      platformX = new int[] { 32, GameScreen.screenWidth - 32, 16 };
      platformY = new int[] { 0, 0, 256 };
      platformWidth = new int[] { 16, 16, GameScreen.screenWidth };
      platformHeight = new int[] { GameScreen.screenHeight, GameScreen.screenHeight, 16 };
      break;
    case 2:
    case 4:
      platformX = new int[] { 0, GameScreen.levelWidth, 16 };
      platformY = new int[] { 0, 0, GameScreen.screenHeight };
      platformWidth = new int[] { 16, 16, GameScreen.levelWidth };
      platformHeight = new int[] { 900, GameScreen.screenHeight, 16 };
      break;
    case 3:
      // Layout 3 has walls 0 and 1, a ground strip 2 that ends at x 912, and ledges 3 to 7 that
      // sit 32 px above the ground line. reset treats indices above 2 as ledges.
      platformX = new int[] { 0, GameScreen.levelWidth, 16, 896, 1184, 1504, 1840, GameScreen.levelWidth - 128 };
      platformY = new int[] { 0, 0, GameScreen.screenHeight, GameScreen.screenHeight - 32, GameScreen.screenHeight - 32, GameScreen.screenHeight - 32,
          GameScreen.screenHeight - 32, GameScreen.screenHeight - 32 };
      platformWidth = new int[] { 16, 16, 896, 208, 240, 240, 1056, 128 };
      platformHeight = new int[] { 900, GameScreen.screenHeight, 16, 16, 16, 16, 16, 16 };
    }

    setVisible(true);
  }

  /**
   * Returns the highest index whose rectangle overlaps this sprite's frame box, or -1. The tests
   * are strict, so a sprite resting exactly on a floor does not overlap it: at y 200 with
   * frameHeight 49 the box ends at 249, and a floor at y 249 fails 249 < 249.
   */
  private int findPlatform() {
    int minX = getX(), minY = getY(), maxX = minX + frameWidth, maxY = minY + frameHeight, x, y, maxX2, maxY2;

    for (int index = platformX.length - 1; index >= 0; --index) {
      x = platformX[index];
      y = platformY[index];

      maxX2 = x + platformWidth[index];
      maxY2 = y + platformHeight[index];

      if (x < maxX && y < maxY && maxX2 > minX && maxY2 > minY)
        return index;
    }

    return -1;
  }

  /**
   * Restores full health, right facing and idle. Kinds above 0 are also shown again and moved
   * forward by a kind-specific distance, so kind 1 at x 100 respawns at 450.
   */
  public final void reset() {
    health = 50;

    if (!facingRight) {
      setTransform(Sprite.TRANS_NONE);
      facingRight = true;
    }

    state = 0;
    setFrameSequence(idleFrames);

    if (kind > 0) {
      setVisible(true);

      switch (kind) {
      case 1:
        setPosition(getX() + 350, getY());
        break;
      case 2:
        setPosition(getX() + 200, getY());
        break;
      case 3:
        setPosition(getX() + 230, getY());
      }

      int index = findPlatform();

      // Lifts the sprite onto the top of any platform it now sits inside.
      if (index >= 0)
        setPosition(getX(), platformY[index] - frameHeight);

      // In stage 3 a 5 px drop probe checks for ground just below. With none, the sprite steps
      // right one frame width at a time until it meets a rectangle, then lands two frame widths
      // inside that rectangle's left edge.
      if (GameScreen.stage == 3 && getX() < GameScreen.levelWidth) {
        move(0, 5);

        if ((index = findPlatform()) < 0) {
          while ((index = findPlatform()) < 0)
            move(frameWidth, 0);

          setPosition(platformX[index] + (frameWidth << 1), platformY[index] - frameHeight);
        } else {
          move(0, -5);

          // On a layout 3 ledge, the sprite is pulled back one frame width if it hangs off either
          // end.
          if (index > 2) {
            if (getX() < platformX[index])
              move(frameWidth, 0);
            else if (getX() + frameWidth > platformX[index] + platformWidth[index])
              move(-frameWidth, 0);
            else
              return;
          }
        }
      }
    }
  }

  /**
   * Starts the dying state 5 that updateState and the react methods step through. A kind above 0
   * that is outside 1 to 4 keeps its current frame sequence.
   */
  public final void die() {
    if (kind > 0) {
      state = 5;

      try {
        // A clip already playing is not restarted.
        if (GameScreen.volume > 0 && GameScreen.sounds[2].getState() != Player.STARTED)
          GameScreen.sounds[2].start();
      } catch (MediaException e) {
        e.printStackTrace();
      }

      switch (kind) {
      case 1:
        deathFrames = new int[] {12, 13, 14};
        break;
      case 2:
        deathFrames = new int[] {20, 21, 22};
        break;
      case 3:
        deathFrames = new int[] {12, 13, 17, 18};
        break;
      case 4:
        deathFrames = new int[] {28, 28, 29, 29, 29, 30, 30, 30};
        break;
      default:
        return;
      }

      setFrameSequence(deathFrames);
    } else {
      // Kinds 0 and below also zero health and the shared attack statics, so the next life starts
      // with no attack under way.
      state = 5;
      deathFrames = new int[] {38, 38, 39, 40, 40};
      setFrameSequence(deathFrames);

      health = 0;
      turnDirection = 0;
      attackPhase = 0;
      hitLanded = false;
      hurt = false;
    }
  }

  /**
   * keys is a GameCanvas key state bitmask of the *_PRESSED bits. The result is 0 left, 1 right,
   * 2 up, 3 down, 4 up-left, 5 up-right, 6 to 10 attacks, or -1 for nothing. Fire is tested
   * first, so an attack wins over movement.
   */
  private int decideAction(int keys) {
    if ((keys & GameCanvas.FIRE_PRESSED) != 0) { // attacks
      if ((keys & GameCanvas.UP_PRESSED) != 0) {
        return 7;
      } else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
        return 9;
      } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
        return 10;
      } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
        return 8;
      }

      return 6;
    }

    if ((keys & GameCanvas.UP_PRESSED) != 0) {
      if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
        // A nonzero turnDirection blocks the kind 0 sprite on that side. Pressing toward the
        // blocked side gives the matching sideways attack when the sprite faces away from it, and
        // -1 when it faces it.
        if (kind == 0 && turnDirection < 0) {
          return facingRight ? 9 : -1;
        }

        return 4;
      } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
        if (kind == 0 && turnDirection > 0) {
          return facingRight ? -1 : 10;
        }

        return 5;
      }

      return 2;
    } else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
      if (kind == 0 && turnDirection < 0) {
        return facingRight ? 9 : -1;
      }

      return 0;
    } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
      if (kind == 0 && turnDirection > 0) {
        return facingRight ? -1 : 10;
      }

      return 1;
    } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
      return 3;
    } else {
      return -1;
    }
  }

  // Mirrors the sprite for the current facing and shifts it back out of any platform it overlaps.
  private void applyFacing() {
    if (facingRight) {
      setTransform(Sprite.TRANS_NONE);

      move(-frameWidth, 0);

      while (findPlatform() >= 0)
        move(1, 0);
    } else {
      setTransform(Sprite.TRANS_MIRROR);

      move(frameWidth, 0);

      while (findPlatform() >= 0)
        move(-1, 0);
    }
  }

  /**
   * Runs one movement tick: it turns if needed and moves by moveSpeeds[moveStep], undoing the move
   * if it hits a wall. It then either advances a rising jump or checks for ground, entering
   * falling state 4 when none is found.
   */
  private void turn(boolean right) {
    if (right != facingRight) {
      facingRight = right;
      moveStep = 0;

      applyFacing();
    }

    // In stage 3, kinds above 0 only turn and show idle frames; they never walk.
    if (GameScreen.stage == 3 && kind > 0) {
      setFrameSequence(idleFrames);
      return;
    }

    if (right) {
      move(moveSpeeds[moveStep], 0);

      if (findPlatform() >= 0)
        move(-moveSpeeds[moveStep], 0);
    } else {
      move(-moveSpeeds[moveStep], 0);

      if (findPlatform() >= 0)
        move(moveSpeeds[moveStep], 0);
    }

    // jumping covers only the rising part of a jump. jumpSpeeds[0..4] lift the sprite 14+10+7+5+3
    // = 39 px over five ticks, then falling starts.
    if (jumping) {
      if (jumpStep < 5) {
        move(0, -jumpSpeeds[jumpStep]);

        int index = findPlatform();

        // Hitting a ceiling while rising places the sprite just under it and switches straight to
        // falling.
        if (index >= 0) {
          setPosition(getX(), platformY[index] + platformHeight[index]);

          jumping = false;
          jumpStep = 0;
          verticalSpeed = 0;
          state = 4;
          setFrameSequence(fallFrames);
          return;
        } else {
          ++jumpStep;
          return;
        }
      } else {
        // After the fifth rising tick, control drops through to the falling setup below.
        jumping = false;
        jumpStep = 0;
      }
    } else {
      // When not rising, a sprite overlapping a rectangle is lifted onto its top. Otherwise a 1 px
      // probe below tells standing from walking off an edge, because findPlatform does not count a
      // floor the sprite only touches.
      int index = findPlatform();

      if (index >= 0) {
        setPosition(getX(), platformY[index] - frameHeight);
        return;
      } else {
        move(0, 1);
        index = findPlatform();

        if (index >= 0) {
          move(0, -1);
          return;
        }
      }
    }

    verticalSpeed = 0;
    state = 4;
    setFrameSequence(fallFrames);
  }

  /**
   * Advances one tick from a key bitmask and returns true only after the death frames and blinking
   * have finished. The checks run in order: dying, state 6 animations, movement (taken while
   * jumping or for actions below 6), a mid-air attack from state 4, and last a ground attack
   * through setAnimation.
   */
  public final boolean updateState(int keys) {
    if (state == 5) {
      if (getFrame() < deathFrames.length - 1) {
        nextFrame();
        blinkCount = 0;
        return false;
      }

      // The 15 blink ticks alternate hidden and shown, starting hidden. The sprite therefore ends
      // hidden, because blinkCount 14 gives 14 % 2 == 0.
      if (blinkCount < 15) {
        setVisible(blinkCount++ % 2 != 0);
        return false;
      }

      return true;
    }

    int action = decideAction(keys);

    if (state == 6) {
      // An air attack keeps dropping with the same +2 acceleration as state 4 until it lands, and
      // then clears the shared attack flags.
      if (falling) {
        verticalSpeed += 2;
        move(0, verticalSpeed);

        int index = findPlatform();

        if (index >= 0) {
          setPosition(getX(), platformY[index] - frameHeight);
          verticalSpeed = 0;
          moveStep = 0;
          state = 0;
          setFrameSequence(idleFrames);
          falling = false;

          hitLanded = false;
          attackPhase = 0;
          return false;
        }
      } else {
        // While its attack has not connected, a new attack direction from the kind 0 sprite
        // replaces the running sequence instead of waiting for it to end.
        if (kind == 0 && action > 6 && !hitLanded) {
          setAnimation(action);
          return false;
        }

        nextFrame();

        // Frame 0 after nextFrame means the sequence has wrapped, so the attack or hurt animation
        // is over.
        if (getFrame() == 0) {
          state = 0;
          setFrameSequence(idleFrames);

          if (kind == 0) {
            hitLanded = false;
            attackPhase = 0;
          }
        }
      }

      return false;
    }

    // While jumping, attack keys also take this path, so no attack can start during the rise.
    if (jumping || action < 6) {
      switch (state) {
      case 0:
        switch (action) {
        case 0:
          if (facingRight) {
            facingRight = false;
            moveStep = 0;
            applyFacing();
          }

          state = 1;
          setFrameSequence(walkFrames);
          return false;

        case 1:
          if (!facingRight) {
            facingRight = true;
            moveStep = 0;
            applyFacing();
          }

          state = 1;
          setFrameSequence(walkFrames);
          return false;

        case 2:
        case 4:
        case 5:
          // A diagonal jump that changes facing starts at moveStep 4. In state 1 the jumping
          // branches lower any step above 3 before turn reads moveSpeeds.
          if (!jumping) {
            if (action == 4) {
              if (facingRight) {
                facingRight = false;
                moveStep = 4;
                applyFacing();
              }
            } else if (action == 5) {
              if (!facingRight) {
                facingRight = true;
                moveStep = 4;
                applyFacing();
              }
            }

            state = 1;
            jumping = true;
            setFrameSequence(jumpFrames);
          }

          return false;

        case 3:
          state = 2;
          setFrameSequence(guardFrames);
          return false;

        default:
          nextFrame();
          return false;
        }

      case 1:
        switch (action) {
        // Action 5 starts a jump if none is rising and falls through into the right-walk case.
        // Action 4 below does the same into the left-walk case.
        case 5:
          if (!jumping) {
            jumping = true;
            setFrameSequence(jumpFrames);
          }

        case 1:
          // In the air, speed only decays toward step 3 and the facing is kept. On the ground each
          // tick raises moveStep by one up to the last index, so the default table goes 0, 1, 2, 3
          // over three ticks.
          if (jumping) {
            if (moveStep > 3)
              --moveStep;

            turn(facingRight);
          } else {
            ++moveStep;

            if (moveStep >= moveSpeeds.length)
              moveStep = moveSpeeds.length - 1;

            turn(true);
            nextFrame();
          }

          return false;

        case 2:
          if (!jumping) {
            jumping = true;
            setFrameSequence(jumpFrames);
          } else {
            if (moveStep > 3)
              --moveStep;

            turn(facingRight);
          }

          return false;

        case 3:
          if (!jumping) {
            state = 2;
            setFrameSequence(guardFrames);
          }

          return false;

        case 4:
          if (!jumping) {
            jumping = true;
            setFrameSequence(jumpFrames);
          }

        case 0:
          if (jumping) {
            if (moveStep > 3)
              --moveStep;

            turn(facingRight);
          } else {
            ++moveStep;

            if (moveStep >= moveSpeeds.length)
              moveStep = moveSpeeds.length - 1;

            turn(false);
            nextFrame();
          }

          return false;

        default:
          // With no keys pressed, a walk slows one step per tick and goes back to idle once
          // moveStep is 0 and no jump is rising.
          if (moveStep > 0) {
            --moveStep;
            turn(facingRight);
            nextFrame();
            return false;
          } else if (jumping) {
            turn(facingRight);
            return false;
          }

          state = 0;
          setFrameSequence(idleFrames);

          return false;
        }

      case 2:
        switch (action) {
        // From guard, a direction opposite the facing only turns the sprite. Pressing it again
        // starts a walk.
        case 0:
          if (facingRight) {
            facingRight = false;
            moveStep = 0;
            applyFacing();
            return false;
          }

          state = 1;
          setFrameSequence(walkFrames);
          return false;

        case 1:
          if (!facingRight) {
            facingRight = true;
            moveStep = 0;
            applyFacing();
            return false;
          }

          state = 1;
          setFrameSequence(walkFrames);
          return false;

        // Up from guard stands back to idle instead of jumping.
        case 2:
        case 4:
        case 5:
          state = 0;
          setFrameSequence(idleFrames);
          return false;
        }

        return false;

      case 4:
        // A fall keeps its horizontal speed and drops it to 0 on hitting a wall. It lands on the
        // first rectangle the drop reaches.
        verticalSpeed += 2;

        if (moveStep > 0) {
          int speed = facingRight ? moveSpeeds[moveStep] : -moveSpeeds[moveStep];

          move(speed, 0);

          if (findPlatform() >= 0) {
            move(-speed, 0);
            moveStep = 0;
          }
        }

        move(0, verticalSpeed);

        int index = findPlatform();

        if (index >= 0) {
          setPosition(getX(), platformY[index] - frameHeight);
          verticalSpeed = 0;
          moveStep = 0;
          state = 0;
          setFrameSequence(idleFrames);
        } else
          return false;
        break;

      case 5:
        if (getFrame() < deathFrames.length - 1)
          nextFrame();
      }

      return false;
    }

    // Reached only with an attack action while falling. Only the kind 0 sprite can attack here, as
    // a falling strike with attackPhase 1.
    if (state == 4) {
      if (kind == 0) {
        falling = true;
        attackPhase = 1;
        setFrameSequence(new int[] { 15 });
        state = 6;
      }

      return false;
    }

    setAnimation(action);
    return false;
  }

  /**
   * Starts the attack sequence for an action and always ends in state 6. For kind 1 the state is
   * set after tryThrow, so it overwrites a guard that tryThrow triggers through updateState.
   */
  private void setAnimation(int action) {
    if (kind > 0) {
      switch (kind) {
      case 1:
        tryThrow();
        break;

      case 2:
        setFrameSequence(new int[] { 10, 10, 10, 11, 11, 11, 12, 12, 12, 13, 13, 13, 14, 14, 14, 15, 15, 15 });
        break;

      case 3:
        setFrameSequence(new int[] { 14, 14, 14, 15, 15, 15, 16, 16, 16 });
      }
    } else
      switch (action) {
      case 9:
        // Actions 9 and 10 depend on facing. A side attack toward the back uses frames 18 to 19
        // with attackPhase -1, and one toward the front uses frames 16 to 17 with phase 2.
        // Checking the phase first keeps a sequence that is already playing from restarting.
        if (facingRight) {
          if (attackPhase != -1) {
            setFrameSequence(new int[] { 18, 19, 19, 19 });
            attackPhase = -1;
          }
        } else if (attackPhase != 2) {
          setFrameSequence(new int[] { 16, 17, 17, 17 });
          attackPhase = 2;
        }
        break;

      case 10:
        if (facingRight) {
          if (attackPhase != 2) {
            setFrameSequence(new int[] { 16, 17, 17, 17 });
            attackPhase = 2;
          }
        } else if (attackPhase != -1) {
          setFrameSequence(new int[] { 18, 19, 19, 19 });
          attackPhase = -1;
        }
        break;

      case 6:
        // From guard, the basic attack becomes the low attack with phase 3. Otherwise it is phase
        // 1, with one of three sequences picked by randomInt.
        if (state == 2) {
          setFrameSequence(new int[] { 29, 30, 30, 31, 31, 31, 31 });
          attackPhase = 3;
        } else {
          attackPhase = 1;

          if (GameScreen.randomInt(100) < 80)
            setFrameSequence(new int[] { 20, 23, 23, 23, 24, 24, 24 });
          else if (GameScreen.randomInt(10) < 3)
            setFrameSequence(new int[] { 20, 20, 25, 25, 25 });
          else
            setFrameSequence(new int[] { 20, 20, 21, 21, 21, 22, 22, 22 });
        }
        break;

      case 7:
        if (attackPhase != 3) {
          setFrameSequence(new int[] { 26, 27, 27, 28, 28, 28, 28 });
          attackPhase = 3;
        }
        break;

      case 8:
        if (attackPhase != 3) {
          setFrameSequence(new int[] { 29, 30, 30, 31, 31, 31, 31 });
          attackPhase = 3;
        }
      }

    state = 6;
  }

  /**
   * Allows at most one throw per 5000 ms. Inside the cooldown it raises guard through updateState
   * when randomInt(10) returns 0. The timer restarts even while hasThrown still marks an earlier
   * throw, and in that case no new projectile is set.
   */
  private void tryThrow() {
    if (nextThrowTime > System.currentTimeMillis()) {
      if (GameScreen.randomInt(10) == 0)
        updateState(GameCanvas.DOWN_PRESSED);

      return;
    }

    nextThrowTime = System.currentTimeMillis() + 5000;

    if (!hasThrown) {
      hasThrown = true;
      throwFacingRight = facingRight;
      projectileOffset = 0;

      // The projectile starts just past the facing edge, 44 px down when guarding and 20 px down
      // otherwise.
      projectileX = facingRight ? getX() + frameWidth : getX() - 5;
      projectileY = state == 2 ? getY() + 44 : getY() + 20;
    }
  }

  /**
   * Tests strict overlap between this frame box and the given corners, so shared edges do not
   * count.
   */
  public final boolean overlaps(int minX2, int minY2, int maxX2, int maxY2) {
    int minX1 = getX(), maxX1 = getX() + frameWidth, minY1 = getY(), maxY1 = getY() + frameHeight;
    return minX1 < maxX2 && minY1 < maxY2 && maxX1 > minX2 && maxY1 > minY2;
  }

  /**
   * AI tick for kinds 1 to 3 toward a target at playerX, issued as key presses through
   * updateState. A finished death respawns the sprite through reset, and a state 6 sequence plays
   * out and then clears hurt.
   */
  public final void reactToPlayer(int playerX, boolean otherInContact) {
    if (state == 5) {
      if (getFrame() < deathFrames.length - 1) {
        nextFrame();
        blinkCount = 0;
        return;
      }

      if (blinkCount < 15) {
        setVisible(blinkCount++ % 2 != 0);
        return;
      }

      reset();
    } else if (state == 6) {
      nextFrame();

      if (getFrame() == 0) {
        state = 0;
        setFrameSequence(idleFrames);
        hurt = false;
      }
    } else
      switch (kind) {
      case 2:
      case 3:
        // The player spans playerX to playerX + 55. When another enemy touches it, the box widens
        // by 55 px on each side.
        int minX = getX(), minY = getY(), playerRight = playerX + 55, bandLeft, bandRight;
        int attackRadius;

        // When another enemy touches the player, this one only backs away inside the widened box,
        // stepping away from the player's centre at playerX + 27. Outside that box it idles.
        if (otherInContact) {
          attackRadius = 25;

          if (overlaps(playerX - attackRadius - 30, minY, playerRight + attackRadius + 30, minY + frameHeight)) {
            if (minX < playerX + 27)
              updateState(GameCanvas.LEFT_PRESSED);
            else
              updateState(GameCanvas.RIGHT_PRESSED);
          } else {
            state = 0;
            setFrameSequence(idleFrames);
          }
        } else if (overlaps(playerX, minY, playerRight, minY + frameHeight)) {
          // Inside the player's box it attacks only from its own side. Facing right and left of
          // centre, it snaps to playerX - 20 (kind 2) or playerX - 30 and attacks. Facing left and
          // right of centre, it attacks from playerRight - 15 or - 20 when randomInt(10) < 3 and
          // guards otherwise. In every other case it walks on through.
          if (facingRight) {
            if (minX < playerX + 27) {
              setPosition(playerX - (kind == 2 ? 20 : 30), getY());
              updateState(GameCanvas.FIRE_PRESSED);
            } else
              updateState(GameCanvas.RIGHT_PRESSED);
          } else if (minX < playerX + 27)
            updateState(GameCanvas.LEFT_PRESSED);
          else if (GameScreen.randomInt(10) < 3) {
            setPosition(playerRight - (kind == 2 ? 15 : 20), getY());
            updateState(GameCanvas.FIRE_PRESSED);
          } else
            updateState(GameCanvas.DOWN_PRESSED);
        } else if (playerRight < minX)
          updateState(GameCanvas.LEFT_PRESSED);
        else if (playerX > minX)
          updateState(GameCanvas.RIGHT_PRESSED);
        else
          updateState(facingRight ? GameCanvas.RIGHT_PRESSED : GameCanvas.LEFT_PRESSED);

        return;

      case 1:
        minX = getX();
        minY = getY();
        playerRight = playerX + 55;
        // Kind 1 keeps a band 70 px wide on each side of the player. Inside the player's box it
        // keeps walking the way it faces. Inside the band it throws on randomInt(5) values 1 to 3
        // and guards on 4, but only when facing right within 27 px of bandLeft or facing left
        // beyond that point; otherwise it walks. Outside the band it walks toward the player.
        bandLeft = playerX - 70;
        bandRight = playerRight + 70;

        if (overlaps(playerX, minY, playerRight, minY + frameHeight)) {
          if (facingRight)
            updateState(GameCanvas.RIGHT_PRESSED);
          else
            updateState(GameCanvas.LEFT_PRESSED);
        } else if (overlaps(bandLeft, minY, bandRight, minY + frameHeight)) {
          if (facingRight)
            if (minX < bandLeft + 27)
              switch (GameScreen.randomInt(5)) {
              case 1:
              case 2:
              case 3:
                updateState(GameCanvas.FIRE_PRESSED);
                break;
              case 4:
                updateState(GameCanvas.DOWN_PRESSED);
              }
            else
              updateState(GameCanvas.RIGHT_PRESSED);
          else if (minX < bandLeft + 27)
            updateState(GameCanvas.LEFT_PRESSED);
          else
            switch (GameScreen.randomInt(5)) {
            case 1:
            case 2:
            case 3:
              updateState(GameCanvas.FIRE_PRESSED);
              break;
            case 4:
              updateState(GameCanvas.DOWN_PRESSED);
            }
        } else if (bandRight < minX)
          updateState(GameCanvas.LEFT_PRESSED);
        else if (bandLeft > minX)
          updateState(GameCanvas.RIGHT_PRESSED);
      }
  }

  /**
   * AI tick against an opponent Enemy, with an optional 22 by 19 px target box. A finished death
   * only shows the sprite again and stays in state 5. Below 25 health with a target, it heads for
   * the target and guards on it. Above 35 it approaches and fights. From 16 to 35 it prefers the
   * target and guarding. At 15 or below with no target, it jumps, guards and paces.
   */
  public final void reactToTarget(int[] targetPos, Enemy opponent, boolean inContact) {
    if (state == 5) {
      if (getFrame() < deathFrames.length - 1) {
        nextFrame();
        blinkCount = 0;
        return;
      }

      if (blinkCount < 15) {
        setVisible(blinkCount++ % 2 != 0);
        return;
      }

      setVisible(true);
    } else if (state == 6) {
      nextFrame();

      if (getFrame() == 0) {
        state = 0;
        setFrameSequence(idleFrames);
        hurt = false;
      }
    } else if (targetPos != null && health < 25) {
      if (overlaps(targetPos[0], targetPos[1], targetPos[0] + 22, targetPos[1] + 19))
        updateState(GameCanvas.DOWN_PRESSED);
      else if (targetPos[0] < getX())
        updateState(GameCanvas.LEFT_PRESSED);
      else
        updateState(GameCanvas.RIGHT_PRESSED);
    } else if (health > 35) {
      // In contact it attacks through chase, unless its last hit has registered, in which case it
      // only lets the current frames advance.
      if (!inContact) {
        if (opponent.getX() < getX())
          updateState(GameCanvas.LEFT_PRESSED);
        else
          updateState(GameCanvas.RIGHT_PRESSED);
      } else if (state != 6)
        if (hitLanded)
          nextFrame();
        else
          chase(opponent);
    } else if (health > 15) {
      if (!inContact) {
        if (targetPos != null) {
          if (overlaps(targetPos[0], targetPos[1], targetPos[0] + 22, targetPos[1] + 19))
            updateState(GameCanvas.DOWN_PRESSED);
          else if (targetPos[0] < getX())
            updateState(GameCanvas.LEFT_PRESSED);
          else
            updateState(GameCanvas.RIGHT_PRESSED);
        } else if (GameScreen.randomInt(10) < 2)
          updateState(GameCanvas.UP_PRESSED);
        else
          updateState(GameCanvas.DOWN_PRESSED);
      } else if (GameScreen.randomInt(20) < 5) {
        // Pacing stays between x 50 and 400 by turning back at either bound.
        if (getX() < 50)
          updateState(GameCanvas.RIGHT_PRESSED);
        else if (getX() > 400)
          updateState(GameCanvas.LEFT_PRESSED);
        else if (facingRight)
          updateState(GameCanvas.RIGHT_PRESSED);
        else
          updateState(GameCanvas.LEFT_PRESSED);
      } else if (state != 6)
        if (hitLanded)
          nextFrame();
        else
          chase(opponent);
    } else {
      // A roll of 1 jumps and ends the tick. Rolls 2 to 4 guard and then still pace in the same
      // tick.
      switch (GameScreen.randomInt(10)) {
      case 1:
        updateState(GameCanvas.UP_PRESSED);
        return;
      case 2:
      case 3:
      case 4:
        updateState(GameCanvas.DOWN_PRESSED);
      }

      if (getX() < 50)
        updateState(GameCanvas.RIGHT_PRESSED);
      else if (getX() > 400)
        updateState(GameCanvas.LEFT_PRESSED);
      else if (facingRight)
        updateState(GameCanvas.RIGHT_PRESSED);
      else
        updateState(GameCanvas.LEFT_PRESSED);
    }
  }

  /**
   * Attacks the opponent without going through takeHit. It positions itself, picks an action,
   * lowers opponent.health directly and sets an attack sequence, ending in state 6, so score,
   * sounds and hitLanded are left untouched.
   */
  private void chase(Enemy opponent) {
    move(0, 5);

    // With no ground within 5 px below, it walks away from the opponent's side instead of
    // attacking.
    if (findPlatform() < 0) {
      move(0, -5);

      if (opponent.getX() < getX())
        updateState(GameCanvas.RIGHT_PRESSED);
      else
        updateState(GameCanvas.LEFT_PRESSED);
    } else {
      move(0, -5);

      // Faces the opponent, taking its centre as getX() + 27, and flips the transform without the
      // wall correction that applyFacing does.
      if (opponent.getX() + 27 < getX()) {
        if (facingRight) {
          facingRight = false;
          setTransform(Sprite.TRANS_MIRROR);
        }
      } else if (!facingRight) {
        facingRight = true;
        setTransform(Sprite.TRANS_NONE);
      }

      // Snaps 35 px from the opponent on the side it faces, then picks action 6 + randomInt(5).
      setPosition(facingRight ? opponent.getX() - 35 : opponent.getX() + 35, getY());

      int action = 6 + GameScreen.randomInt(5);

      // Against a guarding opponent, the low action 8 is forced when randomInt(10) < 3.
      if (opponent.state == 2 && GameScreen.randomInt(10) < 3)
        action = 8;

      // A jumping opponent takes no damage. A guarding opponent takes 1 only from action 8.
      // Otherwise the opponent loses 2 for actions above 6 and 1 for action 6.
      if (!opponent.jumping) {
        if (opponent.state == 2) {
          if (action == 8)
            --opponent.health;
        } else
          opponent.health -= action > 6 ? 2 : 1;
      }

      switch (action) {
      case 6:
        if (state == 2)
          setFrameSequence(new int[] { 18, 18, 19, 19, 19 });
        else if (GameScreen.randomInt(100) < 60)
          setFrameSequence(new int[] { 10, 10, 11, 11, 12, 12, 13, 13 });
        else if (GameScreen.randomInt(10) < 3)
          setFrameSequence(new int[] { 20, 20, 25, 25, 25 });
        else
          setFrameSequence(new int[] { 23, 23, 24, 24, 25, 25, 25 });
        break;
      case 7:
        setFrameSequence(new int[] { 16, 16, 17, 17, 17 });
        break;
      case 8:
        setFrameSequence(new int[] { 18, 18, 19, 19, 19 });
        break;
      case 9:
        if (facingRight)
          setFrameSequence(new int[] { 14, 14, 14 });
        else
          setFrameSequence(new int[] { 15, 15, 15 });
        break;
      case 10:
        if (facingRight)
          setFrameSequence(new int[] { 15, 15, 15 });
        else
          setFrameSequence(new int[] { 14, 14, 14 });
      }

      state = 6;
    }
  }

  /**
   * Applies a hit and returns true when it counts. For kinds above 0, damage and score follow the
   * shared kind 0 attackPhase: phase 1 gives 5 score and 5 damage, phase 3 gives 25 and 18, and
   * phase 2 gives 15 and 12. Kind 4 takes 1, 4 and 2 damage instead. hitType is read only for
   * kinds 0 and below.
   */
  public final boolean takeHit(int hitType) {
    int x, y;

    if (kind > 0) {
      // Jumping avoids every hit, and guarding avoids all hits except phase 3.
      if (jumping || (state == 2 && attackPhase != 3))
        return false;

      hitLanded = true;

      try {
        if (GameScreen.volume > 0 && GameScreen.sounds[1].getState() != Player.STARTED) {
          GameScreen.sounds[1].start();
        }
      } catch (MediaException e) {
        e.printStackTrace();
      }

      x = getX() + GameScreen.randomInt(30);
      y = getY() + 5;

      switch (attackPhase) {
      case 1:
        GameScreen.score += 5;
        health -= kind == 4 ? 1 : 5;
        break;
      case 3:
        GameScreen.score += 25;
        health -= kind == 4 ? 4 : 18;
        break;
      // Phase -1 falls through into phase 2, and kind 1 loses 25 more first, so from 50 health it
      // drops to 13.
      case -1:
        if (kind == 1)
          health -= 25;
      case 2:
        GameScreen.score += 15;
        health -= kind == 4 ? 2 : 12;
      }

      // A walking target keeps its walk frames. Otherwise a hurt sequence plays, and only kind 2
      // also enters state 6 so the sequence returns it to idle.
      if (state != 1)
        switch (kind) {
        case 1:
          setFrameSequence(new int[] { 0, 0, 1, 1 });
          break;
        case 2:
          state = 6;
          setFrameSequence(new int[] { 16, 16, 20, 20 });
          break;
        case 3:
          setFrameSequence(new int[] { 12, 12, 13, 13 });
          y += 15;
          break;
        case 4:
          switch (attackPhase) {
          case -1:
            setFrameSequence(new int[] { 24, 24, 24, 24 });
            break;
          case 2:
            setFrameSequence(new int[] { 28, 28, 28, 28, 29 });
            break;
          case 3:
            setFrameSequence(new int[] { 29, 29, 29, 29, 29 });
            break;
          default:
            setFrameSequence(new int[] { 26, 26, 26, 26, 26 });
          }
          y += 15;
        }

      // The hit spark is drawn at a randomInt(30) px offset along the sprite's top, 15 px lower
      // for kinds 3 and 4.
      GameScreen.hitSprite.setPosition(x, y);
      GameScreen.hitSprite.paint(GameScreen.graphics);
    } else {
      // hitType 2, the gun man's shot, deals 8 and is blocked while jumping, guarding, falling or
      // mid heavy attack. Other hits deal 5 and land only when no attack is under way.
      if (hitType == 2)
      {
        if (jumping || state == 2 || falling || attackPhase == 3)
          return false;

        health -= 8;
      } else {
        if (jumping || attackPhase != 0)
          return false;

        health -= 5;
      }
    }

    // Health never stays negative. Reaching 0 starts the death sequence through die.
    if (health <= 0) {
      health = 0;
      die();
    }

    return true;
  }
}
