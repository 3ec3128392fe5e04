/*
 * Lists the two tablebase kinds. Both constants return the same shared label, and each constant's
 * own resource ID is returned as its description.
 */
package app.category;

import android.content.Context;

import app.chess.StringIds;

public enum TablebaseType implements LabelledOption
{
	GAVIOTA( StringIds.tablebase_gaviota ),
	SYZYGY( StringIds.tablebase_syzygy );

	private final int labelRes;

	TablebaseType( int labelRes )
	{
		this.labelRes = labelRes;
	}

	@Override
	public String getDescription( Context context )
	{
		return context.getString( labelRes );
	}

	@Override
	public String getLabel( Context context )
	{
		return context.getString( StringIds.tablebase_label );
	}
}
