package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.chess.EndgameType;
import app.gl.scene.Material;
import app.gl.scene.Mesh;
import app.gl.scene.OffscreenTarget;
import app.gl.scene.PerspectiveCamera;
import app.gl.scene.RenderItem;
import app.gl.scene.Texture;
import app.gl.scene.VertexBuffer;
import app.overlay.BorderStyle;
import app.overlay.InsetBorderMarker;
import app.shader.DefaultHighProgram;
import app.shader.ShadowMapProgram;
import chess.Board;
import chess.ChessGame;
import chess.Move;
import chess.MoveType;
import chess.Piece;
import chess.Triple;
import geometry.Vector3;
import model.FaceDefinition;
import model.ModelDefinition;
import model.SceneModel;

/**
 * The 3D board's scene under Robolectric (GL calls do nothing): pieces follow the game, the
 * placeholder models load.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardSceneTest {
	/**
	 * Taken from the renderer in `setUp`; the private field names `"scene"` and `"controller"`
	 * must match those classes' fields.
	 */
	private SceneRenderer renderer;
	private BoardScene scene;
	private ChessBoardNode node;

	/**
	 * The fields are read before `onSurfaceCreated`, so the tests hold the same objects the
	 * surface callbacks set up.
	 */
	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		renderer = new SceneRenderer(context);
		scene = ReflectionHelpers.getField(renderer, "scene");
		node = ReflectionHelpers.getField(scene, "controller");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
	}

	@Test
	public void aMoveAnimatesThePieceToItsTargetSquare() {
		Board board = new ChessGame(new Triple(), new Triple());
		renderer.setPlayerState(board, false, true);
		// Board coordinates are x = file minus 3.5 and z = 3.5 minus rank, with files and ranks
		// counted from 0. g1 (square 6) is therefore at (2.5, 3.5).
		BoardPiece knight = node.findPiece(Piece.WHITE_KNIGHT, 6);
		assertEquals(32, ReflectionHelpers.<List<?>>getField(node, "pieces").size());
		assertTrue(knight.getPosition().x == 2.5f && knight.getPosition().z == 3.5f);

		// Ng1-f3
		Move move = board.getSquaresInRange(6, 21, MoveType.NORMAL).iterator().next();
		board.movePiece(move, new Triple(), new Triple(), true);
		// The target is set at once, while the piece's square stays g1 until it lands.
		assertEquals(21, knight.getTargetSquare());
		scene.advance(0.3f);
		// On its way: still on g1, between g1 (2.5, 3.5) and f3 (1.5, 1.5).
		assertEquals(6, knight.getSquare());
		assertTrue(knight.getPosition().x < 2.5f && knight.getPosition().x > 1.5f);
		assertTrue(knight.getPosition().z < 3.5f && knight.getPosition().z > 1.5f);
		// Another second of steps, 1.3 seconds in all, is enough for the knight to land at f3
		// (1.5, 1.5) on the board plane.
		for (int i = 0; i < 10; i++) {
			scene.advance(0.1f);
		}
		assertEquals(21, knight.getSquare());
		assertEquals(1.5f, knight.getPosition().x, 1e-5f);
		assertEquals(0.0f, knight.getPosition().y, 1e-5f);
		assertEquals(1.5f, knight.getPosition().z, 1e-5f);
		// The piece found at f3 is the same object that started on g1, not a new one.
		assertTrue(node.findPiece(Piece.WHITE_KNIGHT, 21) == knight);
	}

	@Test
	public void aPieceThatLeftA1AndIsCapturedNoLongerMatchesA1() {
		// White rook on a1, black bishop on b3 (square 17), and the two kings. The bishop can then
		// take on a2 (square 8).
		Board board = new ChessGame("4k3/8/8/8/8/1b6/8/R3K3 w - - 0 1", new Triple(), new Triple());
		renderer.setPlayerState(board, false, true);
		BoardPiece rook = node.findPiece(Piece.WHITE_ROOK, 0);
		// Ra2 Bxa2, the capture coming before the rook has landed
		board.movePiece(board.getSquaresInRange(0, 8, MoveType.NORMAL).iterator().next(), new Triple(), new Triple(), true);
		board.movePiece(board.getSquaresInRange(17, 8, MoveType.NORMAL).iterator().next(), new Triple(), new Triple(), true);
		// After 0.6 seconds the rook has landed on a2 and is being lifted away. Its square is now
		// 8, so a search for a rook on a1 finds nothing.
		for (int i = 0; i < 6; i++) {
			scene.advance(0.1f);
		}
		// Landed on a2 and rising off the board: it no longer matches a1.
		assertEquals(8, rook.getSquare());
		assertTrue(rook.getPosition().y > 0.0f);
		assertNull(node.findPiece(Piece.WHITE_ROOK, 0));
		// Two more seconds remove the rook entirely, leaving the two kings and the bishop.
		for (int i = 0; i < 20; i++) {
			scene.advance(0.1f);
		}
		// Then it is removed.
		assertFalse(children(node).containsKey(rook));
		assertEquals(3, ReflectionHelpers.<List<?>>getField(node, "pieces").size());
		assertEquals(8, node.findPiece(Piece.BLACK_BISHOP, 8).getSquare());
	}

	@Test
	public void theProgramsGetTheProjectionViewAndModelMatricesInThatOrder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		renderer.setPlayerState(new ChessGame(new Triple(), new Triple()), false, true);
		List<float[][]> lit = new ArrayList<>();
		List<float[][]> shadow = new ArrayList<>();
		// The fields `"orbitCamera"` and `"pieceColor"` hold the lit and shadow programs. Each is
		// replaced by a subclass that records the three matrices of every draw. Projection and
		// view are kept by reference for the `==` checks below, and the model matrix is cloned.
		ReflectionHelpers.setField(scene, "orbitCamera", new DefaultHighProgram(context) {
			@Override
			public void draw(int vbo, int ibo, VertexBuffer vb, int ic, Material mat, OffscreenTarget light, Texture txt0, Texture txt1, float[] proj, float[] view, float[] model) {
				lit.add(new float[][]{proj, view, model.clone()});
			}
		});
		ReflectionHelpers.setField(scene, "pieceColor", new ShadowMapProgram(context) {
			@Override
			public void draw(int vbo, int ibo, VertexBuffer vb, int ic, OffscreenTarget light, float[] proj, float[] view, float[] model) {
				shadow.add(new float[][]{proj, view, model.clone()});
			}
		});
		// HIGH quality (the default): the shadow pass from the light, then the lit pass.
		scene.advance(0.01f);
		PerspectiveCamera camera = ReflectionHelpers.getField(scene, "projection");
		OffscreenTarget light = ReflectionHelpers.getField(scene, "boardNode");
		// the board and 32 pieces
		assertEquals(33, lit.size());
		assertEquals(33, shadow.size());
		// Reference equality: the programs receive the camera's and the light target's own arrays.
		assertTrue(lit.get(0)[0] == camera.getProjectionMatrix() && lit.get(0)[1] == camera.getViewMatrix());
		assertTrue(shadow.get(0)[0] == light.getProjectionMatrix() && shadow.get(0)[1] == light.getViewMatrix());
		// The board's model matrix is the identity; a piece's moves it onto its square.
		float[] identity = new float[16];
		android.opengl.Matrix.setIdentityM(identity, 0);
		assertTrue(Arrays.equals(identity, lit.get(0)[2]));
		// Index 12 of a column-major 4 by 4 matrix is the x translation. The first piece drawn
		// after the board is on file a, at 0 minus 3.5.
		assertEquals(-3.5f, lit.get(1)[2][12], 1e-5f);
	}

	@Test
	public void eachMoveLayerIsPaintedOncePerRepaint() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> painted = new ArrayList<>();
		ReflectionHelpers.setField(node, "plainLayer", new InsetBorderMarker(context, BorderStyle.BORDER_AND_ARROW, 0, 0, 64, 64, false, new app.move.Move(12, 28)) {
			@Override
			public void drawBorder(Canvas canvas) {
				painted.add("border");
			}

			@Override
			public void drawArrow(Canvas canvas) {
				painted.add("arrow");
			}
		});
		node.setHighlightIndex(12);
		assertEquals(List.of("border", "arrow"), painted);
	}

	@Test
	public void aNewSurfaceDoesNotAddTheSceneNodesTwice() {
		// `setUp` has already created the surface once. A second call must leave the scene with
		// its two nodes and the board node with only its hover cross, since no game is set.
		renderer.onSurfaceCreated(null, null);
		assertEquals(2, ReflectionHelpers.<List<?>>getField(scene, "children").size());
		// the board node keeps one hover cross
		assertEquals(1, children(node).size());
	}

	@Test
	public void aGameSetBeforeTheSurfaceExistsShowsItsPiecesOnceTheSurfaceIsCreated() {
		// The game is set before any surface exists; its pieces must appear when the surface is
		// created.
		SceneRenderer later = new SceneRenderer(RuntimeEnvironment.getApplication());
		later.setPlayerState(new ChessGame(new Triple(), new Triple()), false, true);
		later.onSurfaceCreated(null, null);
		ChessBoardNode board = ReflectionHelpers.getField(ReflectionHelpers.getField(later, "scene"), "controller");
		// the hover cross and 32 pieces
		assertEquals(33, children(board).size());
	}

	@Test
	public void thePlaceholderModelsLoadWithTheirObjects() {
		// The board object is 64 quads, one per square, all with the same checker material.
		SceneModel boardModel = scene.createBuffer(EndgameType.chessBoardModel, EndgameType.chessBoardMaterial, true);
		ModelDefinition chessBoard = boardModel.getObject("ChessBoard");
		assertEquals(64, chessBoard.getFaceCount());
		for (FaceDefinition face : chessBoard.getFaces()) {
			assertEquals(4, face.vertexCount);
			assertEquals("chessboard_checker_marble", face.material.name);
		}
		// a8's corner (-4, 0, -4) is the top left of the overlay bitmap
		FaceDefinition a8 = findFace(chessBoard, -4.0f, -4.0f);
		int corner = indexOf(chessBoard, a8, -4.0f, -4.0f);
		assertEquals(0.0f, chessBoard.getTexCoord(a8.texCoordIndices[corner]).x, 1e-5f);
		assertEquals(0.0f, chessBoard.getTexCoord(a8.texCoordIndices[corner]).y, 1e-5f);
		// Quads: 4 vertices and 2 triangles each fit the mesh buffers.
		Mesh mesh = Mesh.create(scene, chessBoard);
		RenderItem checker = mesh.getPart("chessboard_checker_marble");
		assertEquals(128, checker.getBuffer().getCount());
		assertEquals(256, mesh.getVertices().getVertexCount());
		assertNotNull(checker.getMaterial().getDiffuseTexture());

		assertNotNull(scene.createBuffer(EndgameType.planeModel, EndgameType.planeMaterial, true).getObject("Plane"));
		SceneModel pieces = scene.createBuffer(EndgameType.piecesModel, EndgameType.piecesMaterial, true);
		// A face with more than three vertices gives more than one triangle, so each piece's
		// buffer count must be at least its face count.
		for (String name : new String[]{"Piece1_PawnMesh", "Piece2_BishopMesh", "Piece3_CastleMesh", "Piece4_QueenMesh", "Piece5_KingMesh", "Piece6_KnightMesh"}) {
			ModelDefinition piece = pieces.getObject(name);
			assertTrue(name, piece.getFaceCount() > 0);
			Mesh pieceMesh = Mesh.create(scene, piece);
			assertTrue(name, pieceMesh.getPart("piece").getBuffer().getCount() >= piece.getFaceCount());
		}
	}

	private static Map<?, ?> children(ChessBoardNode node) {
		return ReflectionHelpers.getField(node, "childMap");
	}

	/**
	 * Returns the first face with a corner at the given x and z, ignoring y, or null if none has
	 * one.
	 */
	private static FaceDefinition findFace(ModelDefinition model, float x, float z) {
		for (FaceDefinition face : model.getFaces()) {
			if (indexOf(model, face, x, z) >= 0) {
				return face;
			}
		}
		return null;
	}

	/**
	 * Exact float comparison: the corner must match the model's coordinates bit for bit. Returns
	 * -1 when no corner matches.
	 */
	private static int indexOf(ModelDefinition model, FaceDefinition face, float x, float z) {
		for (int i = 0; i < face.vertexCount; i++) {
			Vector3 vertex = model.getVertex(face.vertexIndices[i]);
			if (vertex.x == x && vertex.z == z) {
				return i;
			}
		}
		return -1;
	}
}
