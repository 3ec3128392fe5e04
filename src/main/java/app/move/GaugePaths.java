/*
 * Builds closed android.graphics.Path polygons from geometry: an arrow between two board cells and
 * a tapered gauge needle. Both find a unit direction and its normal, then place points half a
 * width to each side along the normal.
 */
package app.move;

import android.graphics.Path;

/**
 * Paths of the board arrows and of the material gauge's needle.
 */
public class GaugePaths {

	/**
	 * An arrow from the centre of the move's from cell to the centre of its to cell. Cells are
	 * placed as the move indicators place them: rank 1 at the bottom unless flipped.
	 */
	public static Path createPath(int top, int left, int cellWidth, int cellHeight, boolean flipped, Move move) {
		// Flipping maps square s to 63 - s, which turns the board half a turn. With left = top = 0
		// and 100-pixel cells, square 0 centres at (50, 750) unflipped and at (750, 50) flipped.
		int from = flipped ? 63 - move.getFromSquare() : move.getFromSquare();
		int to = flipped ? 63 - move.getToSquare() : move.getToSquare();
		float fromX = left + (from % 8) * cellWidth + cellWidth / 2f;
		float fromY = top + (7 - from / 8) * cellHeight + cellHeight / 2f;
		float toX = left + (to % 8) * cellWidth + cellWidth / 2f;
		float toY = top + (7 - to / 8) * cellHeight + cellHeight / 2f;

		float dx = toX - fromX;
		float dy = toY - fromY;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		Path path = new Path();
		// From and to in the same cell give zero length, and returning an empty path avoids
		// dividing by it.
		if (length == 0) {
			return path;
		}
		// Unit direction and its normal.
		float ux = dx / length;
		float uy = dy / length;
		float nx = -uy;
		float ny = ux;
		float shaft = cellWidth / 10f;
		float headWidth = cellWidth / 3f;
		// The head length is capped at the arrow length so its base never falls behind the arrow's
		// start. All widths use cellWidth, even for tall cells.
		float headLength = Math.min(cellWidth / 3f, length);
		float baseX = toX - ux * headLength;
		float baseY = toY - uy * headLength;

		path.moveTo(fromX + nx * shaft / 2, fromY + ny * shaft / 2);
		path.lineTo(baseX + nx * shaft / 2, baseY + ny * shaft / 2);
		path.lineTo(baseX + nx * headWidth / 2, baseY + ny * headWidth / 2);
		path.lineTo(toX, toY);
		path.lineTo(baseX - nx * headWidth / 2, baseY - ny * headWidth / 2);
		path.lineTo(baseX - nx * shaft / 2, baseY - ny * shaft / 2);
		path.lineTo(fromX - nx * shaft / 2, fromY - ny * shaft / 2);
		path.close();
		return path;
	}

	/**
	 * A needle from the pivot (x, y), radius long, depth wide at the pivot and bevel wide at its
	 * tip. An angle of 180 degrees points straight up; smaller angles lean right.
	 */
	public static Path createNeedlePath(float x, float y, float radius, float bevel, float depth, float angleDegrees) {
		double angle = Math.toRadians(angleDegrees);
		float ux = (float) Math.sin(angle);
		// x uses sin and y uses cos, so 180 degrees gives the direction (0, -1), up on screen, and
		// 90 degrees gives (1, 0), to the right. A radius of 100 at pivot (200, 200) and 180
		// degrees puts the tip at (200, 100).
		float uy = (float) Math.cos(angle);
		float nx = -uy;
		float ny = ux;
		float tipX = x + ux * radius;
		float tipY = y + uy * radius;

		Path path = new Path();
		path.moveTo(x + nx * depth / 2, y + ny * depth / 2);
		path.lineTo(tipX + nx * bevel / 2, tipY + ny * bevel / 2);
		path.lineTo(tipX - nx * bevel / 2, tipY - ny * bevel / 2);
		path.lineTo(x - nx * depth / 2, y - ny * depth / 2);
		path.close();
		return path;
	}
}
