/*
 * Shows one chess piece on an 8 by 8 grid centred on the origin and animates it through a queue.
 * Lifting in, moveTo and leaveBoard each append a MotionParams and update targetSquare at once.
 * onUpdate hands queued entries one at a time to a MotionAnimator, whose callback writes this
 * group's position, and each entry's onStop then sets square. New motions start from targetSquare,
 * so chained moves line up.
 */
package app.scene;

import app.chess.FrameListener;
import app.gl.scene.Mesh;
import app.gl.scene.MotionAnimator;
import app.gl.scene.MotionListener;
import app.gl.scene.MotionParams;
import app.gl.scene.PositionListener;
import app.gl.scene.RenderScene;
import app.gl.scene.SceneGroup;
import chess.Piece;
import geometry.Rgba;
import geometry.Vector3;

import java.util.ArrayList;
import java.util.List;

public class BoardPiece extends SceneGroup {
    private List<MotionParams> animations = new ArrayList<>();
    private PieceListener pieceListener;
    private MotionAnimator animator;
    private Piece owner;
    /**
     * Square the piece rests on, or -1 while hidden, off the board or still lifting in.
     */
    private int square;
    /**
     * Square the piece will rest on once the queue drains.
     */
    private int targetSquare;

    public BoardPiece(RenderScene scene, FrameListener listener, Mesh mesh, Piece owner, int square, boolean startLifted, PieceListener pieceListener) {
        super(scene, listener, mesh);
        this.pieceListener = pieceListener;
        this.visible = false;
        this.square = -1;
        this.owner = owner;
        // White pieces get a lighter material and face -90 degrees about y; black ones get a
        // darker material and face +90.
        if (owner.isWhite()) {
            this.defaultMaterial.setAmbient(new Rgba(0.5f, 0.5f, 0.5f, 1));
            this.defaultMaterial.setDiffuse(new Rgba(0.8f, 0.8f, 0.8f, 1));
            this.rotation.y = -90.0f;
        } else {
            this.defaultMaterial.setAmbient(new Rgba(0.1f, 0.1f, 0.1f, 1));
            this.defaultMaterial.setDiffuse(new Rgba(0.4f, 0.4f, 0.4f, 1));
            this.rotation.y = 90.0f;
        }
        this.defaultMaterial.setSpecular(new Rgba(1, 1, 1, 1));
        this.defaultMaterial.setShininess(77);
        this.useDefaultMaterial = true;
        this.animator = new MotionAnimator(new PositionListener() {
            public void onPosition(Vector3 position) {
                BoardPiece.this.setPosition(position.x, position.y, position.z);
            }
        });
        if (square >= 0 && square < 64) {
            // The piece starts hidden 10 units above its square. The motion shows it at that point
            // when it starts and places it on the square when it stops.
            if (startLifted) {
                this.square = -1;
                final int startSquare = square;
                final Vector3 endPos = positionOf(startSquare, 10.0f);
                final Vector3 startPos = positionOf(startSquare, 0.0f);
                this.animations.add(new MotionParams(endPos, startPos, 20.0f, 20.0f, new MotionListener() {
                    public void onStart() {
                        BoardPiece.this.position.copyFrom(endPos);
                        BoardPiece.this.visible = true;
                    }

                    public void onStop() {
                        BoardPiece.this.placeOnSquare(startSquare);
                    }
                }));
                this.targetSquare = square;
                return;
            }
            placeOnSquare(square);
            this.targetSquare = square;
        }
    }

    private Vector3 positionOf(int square, float y) {
        // Column square % 8 and row square / 8 are shifted by 3.5 to centre the board, with row 0
        // at +z: square 0 gives (-3.5, y, 3.5) and square 63 gives (3.5, y, -3.5).
        int x = square % 8;
        return new Vector3(((float) x) + -3.5f, y, ((float) (7 - (square / 8))) + -3.5f);
    }

    private void placeOnSquare(int square) {
        // Values outside 0..63, such as -1 after leaving, hide the piece but are still recorded.
        if (square < 0 || square >= 64) {
            this.visible = false;
            this.square = square;
            return;
        }
        this.position.copyFrom(positionOf(square, 0.0f));
        this.visible = true;
        this.square = square;
    }

    public int getSquare() {
        return this.square;
    }

    public int getTargetSquare() {
        return this.targetSquare;
    }

    public Piece getOwner() {
        return this.owner;
    }

    public void moveTo(int endSquare) {
        final int destination = endSquare;
        // Starts from targetSquare rather than square, so a move queued behind a pending one
        // begins where that one ends.
        this.animations.add(new MotionParams(positionOf(this.targetSquare, 0.0f), positionOf(endSquare, 0.0f), 10.0f, 10.0f, new MotionListener() {
            public void onStart() {
            }

            public void onStop() {
                BoardPiece.this.placeOnSquare(destination);
            }
        }));
        this.targetSquare = endSquare;
    }

    public void leaveBoard() {
        int current = this.square;
        // Acts only while the piece rests on the board. It lifts the piece 10 units above
        // targetSquare, then hides it and notifies the listener.
        if (current >= 0 && current < 64) {
            this.animations.add(new MotionParams(positionOf(this.targetSquare, 0.0f), positionOf(this.targetSquare, 10.0f), 20.0f, 20.0f, new MotionListener() {
                public void onStart() {
                }

                public void onStop() {
                    BoardPiece.this.placeOnSquare(-1);
                    BoardPiece.this.pieceListener.onPieceLeft(BoardPiece.this);
                }
            }));
            this.targetSquare = -1;
        }
    }

    protected void onUpdate(float delta) {
        // advance the animation in steps of about 10 ms
        int updates = (int) (delta / 0.01f);
        // A delta under 0.01 still takes one step; a delta of 0.035 gives 3 steps of about 0.0117.
        if (updates == 0) {
            updates = 1;
        }
        float stepDelta = delta / ((float) updates);
        for (int step = 0; step < updates; step++) {
            this.animator.update(stepDelta);
            // A finished motion is followed at once by the next queued one, so queued motions run
            // back to back within a frame.
            if (this.animator.isStopped() && this.animations.size() > 0) {
                MotionParams params = this.animations.remove(0);
                this.animator.start(params);
            }
        }
        if (this.animator.isRunning()) {
            releaseResources();
        }
    }
}
