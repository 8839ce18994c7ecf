/*
 * Draws one card on the canvas, either its rank and suit from strip images held by the BoardCanvas
 * or its back, and keeps where it was drawn so contains() can hit-test later taps; compareTo()
 * orders cards by rank alone.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 The <code>Card</code> class encapsulates a single card in single
 player card games. Each card has a rank and a suit.
*/
 
public final class Card {
        
	/** Size of a card on the screen. */
	static byte CARD_WIDTH = 14;
	static byte CARD_HEIGHT = 15;

	private BoardCanvas table;
	byte rank;
	byte suit;
	/**
	 * Top-left corner from the latest draw(); a card never drawn hit-tests against (0,0).
	 */
	int x, y;
	boolean highlighted;

	/** The constructor for the card. */
	public Card(BoardCanvas table, byte aRank, byte aSuit) {
		this.table = table;
		rank = aRank;
		suit = aSuit;
	}

	public final void draw(Graphics g, int xIn, int yIn, boolean highlightCard) {

		x = xIn;
		y = yIn;
		
		if (highlightCard) {
			g.setColor(255,255,255);
			g.fillRoundRect(xIn,yIn,CARD_WIDTH,CARD_HEIGHT,4,4);
			if (table.suitImageLarge != null) {
				g.setClip(xIn+CARD_WIDTH/2-6,yIn+2,5,7);
				// rankImage is a strip of 6-pixel-wide glyphs starting at rank 2; shifting it left
				// by (rank-2)*6 puts the wanted glyph in the 5-pixel clip, so rank 5 shifts 18
				// pixels.
				g.drawImage(table.rankImage,xIn+CARD_WIDTH/2-6-((rank-2)*6),yIn+2,
			    Graphics.TOP|Graphics.LEFT);
				g.setClip(xIn+CARD_WIDTH/2+2,yIn+2,5,6);
				g.drawImage(table.suitImage,xIn+CARD_WIDTH/2+2-((suit-1)*6),yIn+2,
			    Graphics.TOP|Graphics.LEFT);
				g.setClip(xIn+CARD_WIDTH/2-6,yIn+CARD_HEIGHT-14,13,12);
				// Large suit glyphs are 13 pixels apart, so suit 3 shifts the strip 26 pixels
				// left.
				g.drawImage(table.suitImageLarge,xIn+CARD_WIDTH/2-6-((suit-1)*13),yIn+CARD_HEIGHT-14,
			    Graphics.TOP|Graphics.LEFT);
			}
			else {
				g.setClip(xIn+CARD_WIDTH/2-5,yIn+CARD_HEIGHT/2-4,5,7);
				g.drawImage(table.rankImage,xIn+CARD_WIDTH/2-5-(rank-2)*6,yIn+CARD_HEIGHT/2-4,
					Graphics.TOP|Graphics.LEFT);
				g.setClip(xIn+CARD_WIDTH/2+1,yIn+CARD_HEIGHT/2-4,5,6);
				g.drawImage(table.suitImage,xIn+CARD_WIDTH/2+1-(suit-1)*6,yIn+CARD_HEIGHT/2-4,
					Graphics.TOP|Graphics.LEFT);
			}
			// Resetting the clip to the whole canvas keeps later drawing from being confined to
			// the last glyph window.
			g.setClip(0,0,table.getWidth(),table.getHeight());
			g.setColor(0);
			g.drawRoundRect(x,y,CARD_WIDTH,CARD_HEIGHT,4,4);
		}
		else {
			if (Display.getDisplay(table.game).isColor()) {	
				g.setColor(181,107,255);
			} 
			else {
				g.setColor(255,255,255);
			}
			g.fillRoundRect(xIn,yIn,CARD_WIDTH,CARD_HEIGHT,4,4);
			if (Display.getDisplay(table.game).isColor()) {
				g.drawImage(table.cardBack, xIn+CARD_WIDTH/2, yIn+CARD_HEIGHT/2,Graphics.HCENTER|Graphics.VCENTER);
			}
			g.setColor(0);
			g.drawRoundRect(xIn,yIn,CARD_WIDTH,CARD_HEIGHT,4,4);
		}
	}
	

	/**
	 * Bounds are half-open: with x at 10 and width 14, px 23 hits and px 24 misses.
	 */
	public final boolean contains(int px, int py) {
		if (px >= x && px - x < CARD_WIDTH && py >= y && py - y < CARD_HEIGHT) {
			return true;
		}
		return false;
	}

	
	/**
	 * Suit is ignored, so two cards of equal rank compare as 0.
	 */
	public final int compareTo(Card card) {
		if (rank < card.rank) {
			return -1;
		}
		else if (rank > card.rank) {
			return 1;
		}
		return 0;		
	}

	
	public final String toString() {
		return new StringBuffer().append("[Card rank=").append(rank).append(",suit=").append(suit).append("]").toString();
	}
}
