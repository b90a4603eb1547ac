/*
 * Draws and animates one passenger, a man or a ghost, as it stands on a river bank, walks into the
 * boat, rows across, walks off, or plays an eating animation. The state field selects the
 * behaviour: 0 standing, 1 boarding, 2 in the boat, 3 leaving the boat, 4 eating. update moves the
 * position and moves the sprite between the Game.canvas leftBank, rightBank and boat slots, and
 * draw renders the same fields each frame. loadImages must run before any Sprite is built, because
 * the constructor takes its image from characterImages.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {


    /**
     * 0 selects the man image and 1 the ghost; the constructor sets it to n / 3, so indices 0 to 2
     * are men and 3 to 5 are ghosts.
     */
    int variant = 0;
    /**
     * Slot in the bank arrays and in xLeft and xRight, fixed at construction.
     */
    int index;
    int state = 0;
    int x, y;

    static Image[] characterImages;
    static Image oarImage;
    static Image selectImage;
    static Image[] eatImages;

    Image image;
    boolean facingLeft;
    // seat in the boat: 0 or 1
    int seat = 0;
    /**
     * The parity of tick picks the walking or rowing frame and also indexes eatImages, and counter
     * paces the eating frames.
     */
    int tick, counter;
    /**
     * Shared by all sprites; its parity switches the oar between two poses while rowing.
     */
    public static int globalTick;
    boolean jumping = false;
    boolean selected;
    
    
    /**
     * In state 1, a value of 1 means leaving the left bank, walking right and drawn mirrored; in
     * state 3, 0 means landing on the left bank.
     */
    int side;

    /**
     * Standing x positions on each bank, one per index; the left-bank values step outward, so
     * index 5 at -4 starts past the screen edge.
     */
    short[] xRight = {125, 132, 139, 148, 156, 164};
    short[] xLeft = {36, 28, 21, 12, 4, -4};
    
    DirectGraphics directGraphics;
    
    

    public static void loadImages() {
        if (characterImages == null) {
            characterImages = new Image[]{
                Game.loadImage("/man"),
                Game.loadImage("/ghost")
            };

            oarImage = Game.loadImage("/oar");
            selectImage = Game.loadImage("/sel");
            eatImages = new Image[]{
                Game.loadImage("/eat"),
                Game.loadImage("/eat1")
            };
        }
    }

    public Sprite(int n) {
        // Example: n = 4 gives variant 1 (ghost), index 4 and a starting x of 156 on the right
        // bank.
        variant = n / 3;
        image = characterImages[variant];
        index = n;
        x = xRight[n];
        y = 90;
        facingLeft = false;
    }

    public final void draw(Graphics g) {
        // Reset the clip to the full screen
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        
        // Getting an instance of this to use it during the painting
        directGraphics = DirectUtils.getDirectGraphics(g);

        // The selection marker sits just above the sprite and is hidden while the boat is moving.
        if (selected && !Game.canvas.moving) {
            g.drawImage(selectImage, x + 4, y - selectImage.getHeight(), 0);
        }

        switch (state) {
		case 0:
			//man
			if (facingLeft)
				x = xLeft[index];
			else
				x = xRight[index];

			if (variant == 0) {
				// Each image is a strip of frames: the clip is one frame wide, and shifting the
				// image left by an offset brings the wanted frame into that window.
				g.setClip(x, y, 15, 30);
				if (facingLeft) {
					// A mirrored strip needs the larger offset to place a frame inside the clip.
					directGraphics.drawImage(image, x - 41, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				} else {
					g.drawImage(image, x - 14, y, 0);
				}
			}
			//ghost
			else if (variant == 1) {
				g.setClip(x, y, 16, 28);
				if (facingLeft) {
					directGraphics.drawImage(image, x - 41, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				} else {
					g.drawImage(image, x - 15, y, 0);
				}
			}
			break;

		case 1:
			if (side == 1) {
				if (variant == 0) {
					g.setClip(x, y, 15, 30);
					// While jumping, the strip is drawn without shifting, so one fixed frame shows
					// for the hop.
					if (jumping)
						directGraphics.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
					else
						directGraphics.drawImage(image, x - 41 - tick % 2 * 15, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				} else if (variant == 1) {
					g.setClip(x, y, 15, 30);
					if (jumping)
						directGraphics.drawImage(image, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
					else
						directGraphics.drawImage(image, x - 43 - tick % 2 * 15, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				}
			} else {
				if (variant == 0) {
					g.setClip(x, y, 14, 30);
					if (jumping)
						g.drawImage(image, x, y, 0);
					else
						g.drawImage(image, x - tick % 2 * 14, y, 0);
				}
				else if (variant == 1) {
					g.setClip(x, y, 15, 30);
					if (jumping)
						g.drawImage(image, x, y, 0);
					else
						g.drawImage(image, x - tick % 2 * 15, y, 0);
				}
			}
			break;

		case 2:
			//man in the boat
			if(variant==0){
				int boatX = Game.canvas.boatX;
				// Seat 0 sits 10 pixels and seat 1 sits 22 pixels right of the boat's x; x and y
				// are overwritten so that leaving the boat later starts from where the sprite was
				// drawn.
				if (seat == 0) {
					boatX += 10;
				} else {
					boatX += 22;
				}
				x = boatX;
				y = 99;
				if (side == 0) {
					g.setClip(boatX, 99, 13, 23);
					g.drawImage(image, boatX - 30 - tick % 2 * 13, 99, 0);
					// The clip is reset before drawing the oar so that the oar is not cut to the
					// passenger's frame.
					g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					// The oar alternates between a mirrored and a plain pose on each globalTick,
					// at different x offsets for each side.
					if (globalTick % 2 == 0) {
						directGraphics.drawImage(oarImage, boatX - 11, 116, 0, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						g.drawImage(oarImage, boatX + 2, 116, 0);
					}
				} else {
					g.setClip(boatX, 99, 13, 23);
					directGraphics.drawImage(image, boatX - 15 - tick % 2 * 13, 99, 0, DirectGraphics.FLIP_HORIZONTAL);
					g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					if (globalTick % 2 == 0) {
						directGraphics.drawImage(oarImage, boatX - 2, 116, 0, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						g.drawImage(oarImage, boatX + 11, 116, 0);
					}
				}
			}//ghost in the boat
			else{
				int boatX = Game.canvas.boatX;
				if (seat == 0) {
					boatX += 10;
				} else {
					boatX += 22;
				}
				x = boatX;
				y = 99;
				if (side == 0) {
					g.setClip(boatX, 99, 14, 23);
					g.drawImage(image, boatX - 31 - tick % 2 * 14, 99, 0);
					g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					if (globalTick % 2 == 0) {
						directGraphics.drawImage(oarImage, boatX - 11, 116, 0, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						g.drawImage(oarImage, boatX + 2, 116, 0);
					}
				} else {
					g.setClip(boatX, 99, 14, 23);
					directGraphics.drawImage(image, boatX - 14 - tick % 2 * 14, 99, 0, DirectGraphics.FLIP_HORIZONTAL);
					g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					if (globalTick % 2 == 0) {
						directGraphics.drawImage(oarImage, boatX - 2, 116, 0, DirectGraphics.FLIP_HORIZONTAL);
					} else {
						g.drawImage(oarImage, boatX + 11, 116, 0);
					}
				}
			}
			break;

		case 3:
			if (side == 0) {
				if (variant == 0) {
					g.setClip(x, y, 14, 30);
					g.drawImage(image, x - tick % 2 * 14, y, 0);
				} else if (variant == 1) {
					g.setClip(x, y, 15, 30);
					g.drawImage(image, x - tick % 2 * 15, y, 0);
				}
			} else {
				if (variant == 0) {
					g.setClip(x, y, 15, 30);
					directGraphics.drawImage(image, x - 41 - tick % 2 * 15, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				} else if (variant == 1) {
					g.setClip(x, y, 15, 30);
					directGraphics.drawImage(image, x - 43 - tick % 2 * 15, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				}
			}
			break;

		case 4:
			// Only ghosts have an eating animation, and eatImages has only frames 0 and 1, so a
			// man in state 4 draws nothing.
			if (variant == 1 && tick < 2)
				if (facingLeft) {
					directGraphics.drawImage(eatImages[tick], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				} else {
					g.drawImage(eatImages[tick], x, y, 0);
				}
			break;
        }
		
    }

    public final void update() {
        switch (state) {

            case 1:
                tick++;
                // Leaving the left bank walks right to x 50, and leaving the right bank walks left
                // to 127. Reaching that point sets jumping, and the next update seats the sprite
                // in boat[seat].
                if (side == 1) {
                    if (jumping) {
                        // Clearing the bank slot and filling boat[seat] happen in the same update,
                        // so the sprite is never held in both.
                        Game.canvas.leftBank[index] = null;
                        Game.canvas.boat[seat] = this;
                        state = 2;
                        jumping = false;
                        return;
                    }
                    x += 2;
                    if (x >= 50) {
                        jumping = true;
                        return;
                    }

                } else {
                    if (jumping) {
                        Game.canvas.rightBank[index] = null;
                        Game.canvas.boat[seat] = this;
                        state = 2;
                        jumping = false;
                        return;
                    }
                    x -= 2;

                    if (x <= 127) {
                        jumping = true;
                        return;
                    }
                }
                break;

            case 3:
                tick++;
                // y goes back to the bank height because state 2 set it to 99.
                y = 90;
                if (side == 0) {
                    x -= 2;
                    // Overshoot is clamped to the slot, e.g. with xLeft[0] = 36, x = 37 steps to
                    // 35 and is set back to 36.
                    if (x <= xLeft[index]) {
                        x = xLeft[index];
                        Game.canvas.leftBank[index] = this;
                        Game.canvas.boat[seat] = null;
                        state = 0;
                        facingLeft = true;
                        // Track 1 plays only when a sprite lands on the left bank, and only if the
                        // canvas has a music player.
                        if(Game.canvas.music != null) Game.canvas.music.playTrack(1);
                    }

                } else {
                    x += 2;
                    if (x >= xRight[index]) {
                        x = xRight[index];
                        Game.canvas.rightBank[index] = this;
                        Game.canvas.boat[seat] = null;
                        state = 0;
                        facingLeft = false;
                    }
                }
                break;
            case 4:
                // counter is compared before it is incremented, so a frame advances on every sixth
                // update; tick reaches 2 after twelve updates, which ends the animation.
                if (counter++ > 4) {
                    tick++;
                    counter = 0;
                    if (tick >= 2) {
                        state = 0;
                        Game.canvas.countdown--;
                    }
                }
                break;
        }
    }

    public final void startEating() {
        tick = counter = 0;
        state = 4;
        // countdown rises for each sprite that starts eating and falls when its animation ends, so
        // it counts the sprites still eating.
        Game.canvas.countdown++;
    }

}
