/*
 * Serves as an RGB filter that gives every visible pixel one fixed alpha, and also as a trail over
 * a 50-pixel square. setCorners fills four corners and eight curve points. addId and advance grow
 * the id count and progress. The draw methods place images from sheet at curve points, so
 * setCorners must run before drawing.
 */
package calronix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.RGBImageFilter;

public class MarkerTrail extends RGBImageFilter {
	public int alpha;
	public int pointCount, centerX, centerY, frame, progress, lastProgress, imageX, imageY;
	public int[] xs, ys, curveX, curveY;
	public int[] ids;
	public int idCount;
	public Image image, markerImage;
	public BoardCanvas sheet;

	public void reset() {
		progress = 0;
		lastProgress = 0;
	}
	
	/**
	 * Fully transparent pixels pass unchanged. With canFilterIndexColorModel set, indexed images
	 * are filtered through their colour table.
	 */
	public int filterRGB(int x, int y, int rgb) {
		if ((rgb >>> 24)>0) {
			return ((alpha << 24) | (rgb & 0xffffff));
		}
		else  return rgb;
	}
	// Set the corners of the trail image
	public void setCorners(int x0, int y0, int corner) {
		int i;
		try {
			// The order is always clockwise, so xs[0] and xs[2] are opposite corners in every
			// case. Other corner values leave the corners unchanged.
			switch (corner) {
				case 0 : // Clockwise from top right
					xs[0] = x0+50; ys[0] = y0;
					xs[1] = x0+50; ys[1] = y0+50;
					xs[2] = x0; ys[2] = y0+50;
					xs[3] = x0; ys[3] = y0;
					break;
				case 1 : // Clockwise from bottom right
					xs[0] = x0+50; ys[0] = y0+50;
					xs[1] = x0; ys[1] = y0+50;
					xs[2] = x0; ys[2] = y0;
					xs[3] = x0+50; ys[3] = y0;
					break;
				case 2 : // Clockwise from bottom left
					xs[0] = x0; ys[0] = y0+50;
					xs[1] = x0; ys[1] = y0;
					xs[2] = x0+50; ys[2] = y0;
					xs[3] = x0+50; ys[3] = y0+50;
					break;
				case 3 : // Clockwise from top left
					xs[0] = x0; ys[0] = y0;
					xs[1] = x0+50; ys[1] = y0;
					xs[2] = x0+50; ys[2] = y0+50;
					xs[3] = x0; ys[3] = y0+50;
					break;
			}
			// Points 0 to 3 lie halfway from the centre to each edge midpoint, and points 4 to 7
			// lie midway between neighbours among them. For corner 3 at (0,0): (13,25), (25,13),
			// (37,25), (25,37), then (19,19), (31,19), (31,31), (19,31). Java truncates -50/4 to
			// -12, which gives 13.
			centerX = x0+25;
			centerY = y0+25;
			curveX[0] = (xs[pointCount-1]+xs[0]-2*centerX)/4+centerX;
			curveY[0] = (ys[pointCount-1]+ys[0]-2*centerY)/4+centerY;
			for (i=0;i<pointCount-1;i++) {
				curveX[i+1] = (xs[i]+xs[i+1]-2*centerX)/4+centerX;
				curveY[i+1] = (ys[i]+ys[i+1]-2*centerY)/4+centerY;
				curveX[i+pointCount] = (curveX[i]+curveX[i+1])/2;
				curveY[i+pointCount] = (curveY[i]+curveY[i+1])/2;
			}
			curveX[2*pointCount-1] = (curveX[0]+curveX[pointCount-1])/2;
			curveY[2*pointCount-1] = (curveY[0]+curveY[pointCount-1])/2;
		}
		catch (NullPointerException e) {}
	}
	// Add a player to the trail list
	public void addId(int id) {
		// A repeated id is ignored; ids has room for 8.
		int i;
		boolean newId = true;
		for (i=0;i<idCount;i++) {
			if (ids[i] == id) newId = false;
		}
		if (newId) {
			ids[idCount] = id;
			idCount++;
		}
	}
	// Set references to images and their coordinates
	public void setImages(Image picture, int x, int y, Image marker) {
		image = picture;
		imageX = x;
		imageY = y;
		markerImage = marker;
	}

	public boolean isDone() {
		return (progress >= idCount);
	}

	public boolean isStart() {
		return (progress == 0);
	}

	public boolean isLast() {
		return (progress == idCount-1);
	}
	// Advance trail with new image
	public void advance(int newProgress, int newFrame) {
		// lastProgress keeps the old progress only when a new frame follows some progress.
		// Progress grows only while below 8, the curve point count.
		lastProgress = 0;
		if (progress > 0 && newFrame != frame)	lastProgress = progress;
		if (progress < pointCount*2) progress = progress+newProgress;
		frame = newFrame;
	}

	/**
	 * Resets progress to 0, so a second call returns 0.
	 */
	public int takeProgress() {
		int temp;
		temp = progress;
		progress = 0;
		return temp;
	}

	public void drawFrame(int coordX, int coordY, Graphics g) {
		g.drawImage(sheet.playerImages[frame], coordX-5, coordY-5, sheet);
	}
	
	public void drawCurrentMarker(Graphics g, int doodleIndex) {
		g.drawImage(sheet.filteredImages[doodleIndex], 
			curveX[progress]-6, curveY[progress]-6, sheet);
	}

	/**
	 * One marker per id on curve points in order, so three ids mark points 0 to 2.
	 */
	public void paint(Graphics g) {
		int i;
		g.drawImage(image, imageX, imageY, sheet);
		for (i=0;i<idCount;i++) {
			g.drawImage(markerImage,
			curveX[i]-4, curveY[i]-4, sheet);
		}

	}

	// Draw outline
	public void drawOutline(Color c, Graphics g) {
		Polygon p = new Polygon();
		int i;

		for (i=0;i<pointCount;i++) {
			p.addPoint(xs[i], ys[i]);
		}
		// Repeating the first corner closes the outline.
		p.addPoint(xs[0], ys[0]);
		g.setColor(c);
		g.drawPolygon(p);

	}
	// Draw trail
	public void drawTrail(Graphics g) {
		int i;

		for (i=0;i<progress;i++) {
			drawFrame(curveX[i], curveY[i], g);
		}
	}

	/**
	 * An inclusive bounding-box test between opposite corners 0 and 2.
	 */
	public boolean containsPoint(int x, int y) {
		if (x < xs[0] && x < xs[2]) return false;
		if (x > xs[0] && x > xs[2]) return false;
		if (y < ys[0] && y < ys[2]) return false;
		if (y > ys[0] && y > ys[2]) return false;
		return true;
	}

	public int getLastProgress() {
		return lastProgress;
	}

	public MarkerTrail(BoardCanvas sheet, int alpha) {
		this.alpha = alpha;
		canFilterIndexColorModel = true;
		this.sheet = sheet;
		pointCount = 4;
		xs = new int[pointCount];
		ys = new int[pointCount];
		curveX = new int[pointCount*2];
		curveY = new int[pointCount*2];
		centerX = 0;
		centerY = 0;
		idCount = 0;
		ids = new int[pointCount*2];
		reset();
	}

}
