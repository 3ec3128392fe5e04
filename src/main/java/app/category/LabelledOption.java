/*
 * Gives an option a label and a description, each read through an Android context.
 */
package app.category;

import android.content.Context;

public interface LabelledOption
{
	String getLabel( Context context );

	String getDescription( Context context );
}
