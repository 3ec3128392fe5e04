package app.category;

import app.chess.StringIds;
import app.chess.DrawableIds;

/**
 * <p>
 * Enumerate the panel types.
 * </p>
 */
public enum PanelType
{
	/**
	 * Icons may be shared, as both server panels use the same one, so only the label identifies a
	 * panel.
	 */
	HAWK_CHESS_SERVER( StringIds.panel_hawk_chess_server,
		DrawableIds.ic_server ),
	FREE_CHESS_SERVER( StringIds.panel_free_chess_server,
		DrawableIds.ic_server ),
	BOARDS( StringIds.panel_boards,
		DrawableIds.ic_boards ),
	GAMES( StringIds.panel_games,
		DrawableIds.ic_games ),
	PLAYERS( StringIds.panel_players,
		DrawableIds.ic_players ),
	SEEKS( StringIds.panel_seeks,
		DrawableIds.ic_seeks ),
	LIBRARIES( StringIds.panel_libraries,
		DrawableIds.ic_libraries ),
	BOARD_SETUP( StringIds.panel_board_setup,
		DrawableIds.ic_board_setup ),
	OPENING_BOOKS( StringIds.panel_opening_books,
		DrawableIds.ic_opening_books ),
	ENDGAME_TABLES( StringIds.panel_endgame_tables,
		DrawableIds.ic_endgame_tables ),
	ENGINES( StringIds.panel_engines,
		DrawableIds.ic_engines ),
	TOURNAMENTS( StringIds.panel_tournaments,
		DrawableIds.ic_tournaments ),
	CHALLENGES( StringIds.panel_challenges,
		DrawableIds.ic_challenges );

	/**
	 * Find and return the panel type with the matching label.
	 *
	 * @param labelRes Built-in label resource ID.
	 * @return Panel type with the matching label, or {@code null} if no
	 *         matching panel type was found.
	 */
	public static PanelType fromLabelRes( int labelRes )
	{
		// Linear scan in declaration order where the first panel with an equal label ID wins.
		// Label IDs must stay distinct for this lookup to be one-to-one. Returns null when nothing
		// matches, so callers must check for it.
		for( PanelType panelType : values() )
		{
			if( panelType.getLabelRes() == labelRes )
			{
				return panelType;
			}
		}

		return null;
	}

	private final int iconRes;

	private final int labelRes;

	PanelType( int labelRes,
		int iconRes )
	{
		this.labelRes = labelRes;
		this.iconRes = iconRes;
	}

	/**
	 * Return the built-in icon resource ID for this panel type.
	 *
	 * @return Built-in icon resource ID for this panel type.
	 */
	public int getIconRes()
	{
		return iconRes;
	}

	/**
	 * Return the built-in label resource ID for this panel type.
	 *
	 * @return Built-in label resource ID for this panel type.
	 */
	public int getLabelRes()
	{
		return labelRes;
	}
}
