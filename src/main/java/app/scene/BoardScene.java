/*
 * Renders the 3D board and turns screen input into board actions. The constructor makes the
 * perspective camera, the ChessBoardNode controller and an orbit controller that drives the
 * camera. onAttach must run before any frame, since it reads the quality and camera mode
 * preferences and creates the offscreen target and the shader programs that the passes and
 * onUpdate use. onFrameEnd chooses passes by quality, touch handlers cast a ray through the
 * touched pixel into controller.pickSquare, and the setters forward to the controller after
 * syncState.
 */
package app.scene;

import android.content.Context;

import app.board.BoardListener;
import app.move.Move;
import app.board2.Marker;
import app.chess.FrameListener;
import app.chess.Prefs;
import app.chess.StringIds;
import app.engine.MatchMode;
import app.gl.scene.DampedMotion;
import app.gl.scene.OffscreenTarget;
import app.gl.scene.OrbitCamera;
import app.gl.scene.PerspectiveCamera;
import app.gl.scene.PositionListener;
import app.gl.scene.RenderItem;
import app.gl.scene.RenderPass;
import app.gl.scene.RenderScene;
import app.gl.scene.Renderable;
import app.gl.scene.SceneGroup;
import app.gl.scene.ScreenRay;
import app.gl.scene.VertexNode;
import app.gl.scene.Visitable;
import app.overlay.BorderStyle;
import app.shader.DefaultHighProgram;
import app.shader.DefaultLowProgram;
import app.shader.DefaultMediumProgram;
import app.shader.LineProgram;
import app.shader.ShadowMapProgram;
import chess.Board;
import geometry.Rgba;
import geometry.Vector2;
import geometry.Vector3;

public class BoardScene extends RenderScene {
    private DampedMotion camera;
    private OrbitCamera orbit;
    /**
     * Holds the DefaultHighProgram from createPieceModel, used by shadowPass.
     */
    private DefaultHighProgram orbitCamera;
    /**
     * Holds the DefaultMediumProgram from createPieceColor, used by mediumPass.
     */
    private DefaultMediumProgram pieceModel;
    /**
     * Holds the DefaultLowProgram from createPieceTexture, used by lowPass.
     */
    private DefaultLowProgram pieceTexture;
    /**
     * Holds the ShadowMapProgram from createOverlay, used by highPass.
     */
    private ShadowMapProgram pieceColor;
    /**
     * Holds the LineProgram from createShadowMap, used by overlayPass.
     */
    private LineProgram shadowMap;
    private ChessBoardNode controller;
    /**
     * Set for the rest of a drag when its first event missed every square or used several buttons;
     * later events then rotate the orbit.
     */
    private boolean inputLocked = false;
    /**
     * Set for the rest of a drag when its first event hit a square; later events keep picking.
     */
    private boolean dragging = false;
    /**
     * Offscreen target made in onAttach; every mesh pass hands it to its program, and onUpdate
     * moves it.
     */
    private OffscreenTarget boardNode;
    private PerspectiveCamera projection;
    /**
     * Replaced in onAttach by the stored preference, which defaults to HIGH.
     */
    private Quality quality = Quality.MEDIUM;
    private CameraMode cameraMode = CameraMode.TRACK_VIEW;

    private RenderPass shadowPass = new RenderPass() {
        public void render(Visitable entity, Renderable renderable, float[] world, float[] view, float[] projection) {
            if (entity instanceof SceneGroup && (renderable instanceof RenderItem)) {
                RenderItem item = (RenderItem) renderable;
                SceneGroup group = (SceneGroup) entity;
                // Skips entities that are not SceneGroups and items that are not RenderItems; the
                // group resolves material and textures per item.
                BoardScene.this.orbitCamera.draw(item.getOwnerLevel(), item.getIndex(), item.getOwner().getVertices(), item.getBuffer().getCount() * 3, group.resolveMaterial(item), boardNode, group.resolveTexture(item), group.getOverrideTexture(item), world, view, projection);
            }
        }
    };
    private RenderPass mediumPass = new RenderPass() {
        public void render(Visitable entity, Renderable renderable, float[] world, float[] view, float[] projection) {
            if (entity instanceof SceneGroup && (renderable instanceof RenderItem)) {
                RenderItem item = (RenderItem) renderable;
                SceneGroup group = (SceneGroup) entity;
                BoardScene.this.pieceModel.draw(item.getOwnerLevel(), item.getIndex(), item.getOwner().getVertices(), item.getBuffer().getCount() * 3, group.resolveMaterial(item), boardNode, group.resolveTexture(item), group.getOverrideTexture(item), world, view, projection);
            }
        }
    };
    private RenderPass lowPass = new RenderPass() {
        public void render(Visitable entity, Renderable renderable, float[] world, float[] view, float[] projection) {
            if (entity instanceof SceneGroup && (renderable instanceof RenderItem)) {
                RenderItem item = (RenderItem) renderable;
                SceneGroup group = (SceneGroup) entity;
                BoardScene.this.pieceTexture.draw(item.getOwnerLevel(), item.getIndex(), item.getOwner().getVertices(), item.getBuffer().getCount() * 3, group.resolveMaterial(item), boardNode, group.resolveTexture(item), group.getOverrideTexture(item), world, view, projection);
            }
        }
    };
    private RenderPass highPass = new RenderPass() {
        public void render(Visitable entity, Renderable renderable, float[] world, float[] view, float[] projection) {
            if (renderable instanceof RenderItem) {
                RenderItem item = (RenderItem) renderable;
                // Unlike the other mesh passes, this one accepts any entity, and only geometry and
                // boardNode reach the program, with no material or texture.
                BoardScene.this.pieceColor.draw(item.getOwnerLevel(), item.getIndex(), item.getOwner().getVertices(), item.getBuffer().getCount() * 3, boardNode, world, view, projection);
            }
        }
    };
    private RenderPass overlayPass = new RenderPass() {
        @Override
        public void render(Visitable entity, Renderable renderable, float[] world, float[] view, float[] projection) {
            // Only VertexNodes are drawn here, each with its own buffer and colour.
            if (entity instanceof VertexNode) {
                VertexNode vertexNode = (VertexNode) entity;
                shadowMap.draw(vertexNode.getBuffer(), vertexNode.getColor(), world, view, projection);
            }
        }
    };

    public BoardScene(Context context, FrameListener listener) {
        super(context, listener);
        // Order matters: orbit takes the projection as its position listener, so the projection
        // must exist first.
        projection = createProjection();
        controller = createController();
        orbit = createOrbit(projection);
    }

    @Override
    protected void applyProjection(float width, float height) {
        projection.setViewport(width, height);
    }

    @Override
    protected void onFrameEnd() {
        // ULTRA and HIGH first render into boardNode with highPass, then to the camera with
        // shadowPass, whose program receives boardNode. MEDIUM and LOW draw once, to the camera.
        switch (quality) {
            case ULTRA:
            case HIGH:
                renderToTarget(boardNode, highPass, overlayPass);
                renderToTarget(projection, shadowPass, overlayPass);
                break;
            case MEDIUM:
                renderToTarget(projection, mediumPass, overlayPass);
                break;
            case LOW:
            default:
                renderToTarget(projection, lowPass, overlayPass);
                break;
        }
    }

    public void handleTap(Vector2 point) {
        syncState();

        Vector3 nearPoint = new Vector3();
        Vector3 farPoint = new Vector3();
        computeRayEnds(point, nearPoint, farPoint);
        // Picks with the last argument true, unlike drags, then clears hover.
        controller.pickSquare(nearPoint, farPoint, true);
        controller.updateHover(false);
    }

    protected ChessBoardNode createController() {
        return new ChessBoardNode(this, resources);
    }

    protected DefaultHighProgram createPieceModel() {
        // Like the other program factories here, this returns null when construction throws, so
        // the field it fills in onAttach stays null.
        try {
            return new DefaultHighProgram(context);
        } catch (Exception e) {
            return null;
        }
    }

    protected DefaultLowProgram createPieceTexture() {
        try {
            return new DefaultLowProgram(context);
        } catch (Exception e) {
            return null;
        }
    }

    protected DefaultMediumProgram createPieceColor() {
        try {
            return new DefaultMediumProgram(context);
        } catch (Exception e) {
            return null;
        }
    }

    protected LineProgram createShadowMap() {
        try {
            return new LineProgram(context);
        } catch (Exception e) {
            return null;
        }
    }

    protected PerspectiveCamera createProjection() {
        return new PerspectiveCamera(this, 45.0f, 0.01f, 30.0f);
    }

    protected OrbitCamera createOrbit(PositionListener projection) {
        // Starts at radius 13 with angles (pi/4, pi/2). Radius is held to 5..20, and
        // setAzimuthLimits bounds the angle to 0.175..1.3957964, which is pi/2 minus 0.175.
        OrbitCamera camera = new OrbitCamera(projection, 13.0f, new Vector2(0.7853982f, 1.5707964f));
        camera.setRadiusLimits(5.0f, 20.0f);
        camera.setAzimuthLimits(0.175f, 1.3957964f);
        return camera;
    }

    protected OffscreenTarget createBoardNode() {
        // The size comes from shadowMapSize, so quality must be read before this runs, as onAttach
        // does.
        OffscreenTarget node = new OffscreenTarget(this, resources, 0, shadowMapSize(), shadowMapSize(), 50.0f, 9.0f, 25.0f);
        // Placed 10 up and 10 out at 45 degrees, about (7.07, 10, 7.07), the same spot onUpdate
        // gives for the starting orbit angle.
        node.setLocation(new Vector3(((float) Math.cos(0.7853981633974483d)) * 10.0f, 10.0f, ((float) Math.sin(0.7853981633974483d)) * 10.0f));
        node.setScale(new Vector3(0, 0, 0));
        node.setAmbient(new Rgba(0.7f, 0.7f, 0.7f, 1));
        node.setDiffuse(new Rgba(1.0f, 1.0f, 1.0f, 1));
        node.setSpecular(new Rgba(1.0f, 1.0f, 1.0f, 1));
        return node;
    }

    protected DampedMotion createCamera(PositionListener projection) {
        return new DampedMotion(projection, 1.0f, 10.0f);
    }

    protected ShadowMapProgram createOverlay() {
        try {
            return new ShadowMapProgram(context);
        } catch (Exception e) {
            return null;
        }
    }

    public void handleDrag(Vector2 point, Vector2 deltaPoint, boolean multiButton) {
        syncState();

        Vector3 nearPoint = new Vector3();
        Vector3 farPoint = new Vector3();
        computeRayEnds(point, nearPoint, farPoint);
        // The first event of a drag fixes the mode; later events either keep picking or rotate the
        // orbit.
        if (inputLocked || dragging) {
            if (dragging) {
                controller.pickSquare(nearPoint, farPoint, false);
            } else if (inputLocked) {
                // Pixels become radians at 1/100: dragging 50 px right turns the second angle by
                // -0.5, and dragging 50 px down turns the first by +0.5.
                orbit.rotate(new Vector2(deltaPoint.y / 100.0f, (-deltaPoint.x) / 100.0f));
            }
        } else if (!controller.pickSquare(nearPoint, farPoint, false) || multiButton) {
            inputLocked = true;
        } else {
            dragging = true;
        }
    }

    public void handleDragEnd(Vector2 point) {
        syncState();
        controller.updateHover(false);
        // Clearing both flags lets the next drag choose its mode afresh.
        inputLocked = false;
        dragging = false;
    }

    @Override
    protected void onUpdate(float delta) {
        switch (cameraMode) {
            case TRACK_VIEW:
                // Keeps the target on a radius-10 circle at height 10, pi/4 behind the orbit
                // angle: at the starting angle pi/2 it sits at about (7.07, 10, 7.07).
                double angle = ((double) orbit.getAngles().y) - 0.7853981633974483d;
                boardNode.setLocation(new Vector3(((float) Math.cos(angle)) * 10.0f, 10.0f, ((float) Math.sin(angle)) * 10.0f));
                break;
            case FIXED_POSITION:
            default:
                break;
        }
    }

    protected int shadowMapSize() {
        // Only ULTRA gets a 2048 target; every other quality gets 1024.
        switch (quality) {
            case ULTRA:
                return 2048;
            default:
                return 1024;
        }
    }

    /**
     * Each setter calls syncState before touching the controller; setReadyCallback alone does not.
     */
    public void setInputEnabled(boolean flipped) {
        syncState();
        controller.setFlipped(flipped);
    }

    public void setAutoRotate(boolean enabled) {
        syncState();
        controller.setInteractive(enabled);
    }

    public void setPlayerState(Board whiteMove, boolean blackMove, boolean whiteTurn) {
        syncState();
        controller.setBoard(whiteMove, blackMove, whiteTurn);
    }

    public void setPieceModel(Move whitePiece, MatchMode matchMode, BorderStyle blackPiece) {
        syncState();
        controller.setMarkedLayer(whitePiece, matchMode, blackPiece);
    }

    public void setPieceTexture(Move move, BorderStyle turn) {
        syncState();
        controller.setPlainLayer(move, turn);
    }

    public void setReadyCallback(BoardListener listener) {
        controller.setListener(listener);
    }

    public void setPieceColor(Move move, BorderStyle turn) {
        syncState();
        controller.setOverlayLayer(move, turn);
    }

    public void setMoveSpeed(int moveSpeed) {
        syncState();
        controller.setHighlightIndex(moveSpeed);
    }

    public void setPieces(Iterable<Marker> items) {
        syncState();
        controller.setHighlights(items);
    }

    public void setHighlights(Integer[] squaresInRange) {
        syncState();
        controller.setPieceValues(squaresInRange);
    }

    protected void computeRayEnds(Vector2 location, Vector3 nearPoint, Vector3 farPoint) {
        // Screen y grows downward, so it is flipped against the camera height; depths 0 and 1 give
        // the points on the near and far planes.
        int[] viewport = new int[]{0, 0, this.projection.getWidth(), this.projection.getHeight()};
        ScreenRay.castRay(location.x, this.projection.getHeight() - location.y, 0.0f, this.projection.getViewMatrix(), projectionMatrix, this.projection.getProjectionMatrix(), viewport, nearPoint);
        ScreenRay.castRay(location.x, this.projection.getHeight() - location.y, 1.0f, this.projection.getViewMatrix(), projectionMatrix, this.projection.getProjectionMatrix(), viewport, farPoint);
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        // valueOf throws if the stored text names no constant; HIGH and TRACK_VIEW are used when
        // nothing is stored.
        this.quality = Quality.valueOf(Prefs.getString(context, StringIds.QUALITY_PREF, Quality.HIGH.toString()));
        this.cameraMode = CameraMode.valueOf(Prefs.getString(context, StringIds.CAMERA_MODE_PREF, CameraMode.TRACK_VIEW.toString()));
        // boardNode is assigned first and then passed to createCamera as its position listener.
        this.camera = createCamera(this.boardNode = createBoardNode());
        this.orbitCamera = createPieceModel();
        this.pieceModel = createPieceColor();
        this.pieceTexture = createPieceTexture();
        this.pieceColor = createOverlay();
        this.shadowMap = createShadowMap();
        // The controller and the target join the scene before initialize and syncState run.
        addChild(this.controller);
        addChild(this.boardNode);
        this.orbit.rotate(new Vector2(0.0f, 0.0f));
        this.controller.initialize();
        syncState();
    }

    public void setZoom(float zoom) {
        syncState();
        controller.updateHover(false);
        // Zoom input is scaled down by 10 before it reaches the orbit.
        orbit.zoom(zoom / 10.0f);
    }
}
